package com.dordarex.dicom.client;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseListener;

import java.io.PrintStream;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * One row per instance sent: file, the status of its C-STORE-RSP, the
 * storage commitment result, SOP instance and class UID. Rows change on the
 * event thread only.
 */
class StorageCmtTableModel extends AbstractTableModel {

    /**
     * Each status and commit result is also printed to this stream, so the Log tab keeps a record
     * after rows change.
     */
    StorageCmtTableModel(PrintStream log) {
        _log = log;
    }

    /**
     * A listener for the C-STORE-RSP of obj as it is now (the caller may
     * change it for the next store); the response adds a row.
     */
    IDimseListener getStorageListener(DicomObject obj, final String fileName)
    throws DicomException {
        // 62: SOP class UID, 63: SOP instance UID
        final String cuid = obj.getS(62);
        final String iuid = obj.getS(63);
        // The UIDs are read before the listener is returned, so later changes to obj, such as a
        // new instance UID per frame, do not alter this row.
        return new IDimseListener() {
            public void dimseReceived(DimseExchange as, DicomMessage rsp)
            throws DicomException {
                // 9: status
                final String status = "0x" + Integer.toHexString(rsp.getI(9));
                _log.println("C-STORE " + fileName + " [" + iuid + "] status "
                        + status);
                // Rows are added on the event thread because the table reads _rows there.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The Commit column stays empty until an N-EVENT-REPORT names this
                        // instance.
                        _rows.addElement(new String[] { fileName, status, "",
                                iuid, cuid });
                        fireTableRowsInserted(_rows.size() - 1, _rows.size() - 1);
                    }
                });
            }
        };
    }

    /**
     * The listener for the N-EVENT-REPORT-RQ of a storage commitment: marks
     * the rows of the referenced (121) and the failed (120) instances.
     */
    IDimseListener getCmtResultListener() {
        return _cmtResultListener;
    }

    boolean isCommited(int row) {
        // True only for the exact COMMITTED text; an empty or failed result counts as not
        // committed.
        return COMMITTED.equals(((String[]) _rows.elementAt(row))[2]);
    }

    /**
     * A new item with the referenced SOP class (115) and instance (116) of
     * the row.
     */
    DicomObject getSopReferenceAt(int row) throws DicomException {
        String[] r = (String[]) _rows.elementAt(row);
        DicomObject item = new DicomObject();
        // Index 4 is the class UID and index 3 the instance UID, following the COLUMNS order.
        item.set(115, r[4]);
        item.set(116, r[3]);
        return item;
    }

    public int getRowCount() {
        return _rows.size();
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    public Object getValueAt(int row, int column) {
        return ((String[]) _rows.elementAt(row))[column];
    }

    // ---------------- Helper Methods -----------------------------
    private final IDimseListener _cmtResultListener = new IDimseListener() {
        public void dimseReceived(DimseExchange as, DicomMessage rq)
        throws DicomException {
            DicomObject data = rq.getDataset();
            // 121: referenced SOP sequence, 120: failed SOP sequence (size -1
            // when absent), 116: referenced SOP instance UID, 119: failure reason
            int n = Math.max(data.getSize(121), 0);
            int m = Math.max(data.getSize(120), 0);
            // Referenced items take slots 0 to n-1 and failed items n to n+m-1, so iuids[i] and
            // results[i] stay paired; with 2 referenced and 1 failed, index 2 holds the failure.
            final String[] iuids = new String[n + m];
            final String[] results = new String[n + m];
            for (int i = 0; i < n; ++i) {
                iuids[i] = ((DicomObject) data.get(121, i)).getS(116);
                results[i] = COMMITTED;
            }
            for (int i = 0; i < m; ++i) {
                DicomObject item = (DicomObject) data.get(120, i);
                iuids[n + i] = item.getS(116);
                results[n + i] = "failed 0x"
                        + Integer.toHexString(item.getI(119));
            }
            for (int i = 0; i < iuids.length; ++i)
                _log.println("Commit [" + iuids[i] + "] " + results[i]);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Every row with a matching instance UID is updated, so a UID sent twice marks
                    // both rows; a UID with no row is ignored.
                    for (int i = 0; i < iuids.length; ++i) {
                        for (int row = 0; row < _rows.size(); ++row) {
                            String[] r = (String[]) _rows.elementAt(row);
                            if (r[3].equals(iuids[i])) {
                                r[2] = results[i];
                                fireTableRowsUpdated(row, row);
                            }
                        }
                    }
                }
            });
        }
    };

    // ---------------- Data Members -----------------------------
    private static final String[] COLUMNS = {
        "File", "Store", "Commit", "SOP Instance UID", "SOP Class UID" };
    private static final String COMMITTED = "committed";
    private final PrintStream _log;
    // String[] per row, one value per column
    private final Vector _rows = new Vector();
}

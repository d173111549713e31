/*
 * Tests StorageSCU's defaults and its commitment table. The first test loads the bundled
 * properties, runs the parameter checks, and checks that every key is present. It then checks the
 * request built from chosen SOP classes and transfer syntaxes, and that bad values are rejected.
 * The second test feeds storage responses and commitment reports to StorageCmtTableModel. It waits
 * for the event queue before each assertion, because the model's changes only show once queued
 * events have run.
 */
package com.dordarex.dicom.client;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Request;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.IDimseListener;
import com.dordarex.dicom.util.CheckParam;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

public class StorageSCUClientTest extends TestCase {

    /** The resource StorageSCU falls back to, as it loads it. */
    private Properties load() throws Exception {
        Properties props = new Properties();
        // Resolved relative to StorageSCU's package. A missing resource makes props.load fail the
        // test.
        InputStream in = StorageSCU.class.getResourceAsStream("StorageSCU.properties");
        props.load(in);
        in.close();
        return props;
    }

    public void testResourcePassesChecksAndBuildsRequest() throws Exception {
        Properties props = load();
        CheckParam.verify(props, StorageSCUParam.CHECKS);
        for (int i = 0; i < StorageSCUParam.KEYS.length; i++)
            assertNotNull(StorageSCUParam.KEYS[i], props.getProperty(StorageSCUParam.KEYS[i]));

        // The space after the comma must be tolerated, since this list still builds a valid
        // request.
        props.setProperty("SOPClasses", "CT, MR");
        props.setProperty("TransferSyntaxes", "EVRBE,JPEG14SV1");
        Request rq = new StorageSCUParam(props).getRequest();
        assertEquals("STORESCP", rq.getCalledTitle());
        // Two fixed contexts plus one each for CT and MR.
        assertEquals(4, rq.getPresentationContexts());
        // verification and storage commitment first, then one per SOP class
        assertEquals(4097, rq.getAbstractSyntax(0).getConstant());
        assertEquals(4100, rq.getAbstractSyntax(1).getConstant());
        // Index 3 is the second listed SOP class, MR. CT is at index 2.
        assertEquals("1.2.840.10008.5.1.4.1.1.4", rq.getAbstractSyntax(3).getValue());
        // One per entry of the TransferSyntaxes list. Index 1 is the second entry, JPEG14SV1.
        assertEquals(2, rq.getTransferSyntaxes(3));
        assertEquals(8197, rq.getTransferSyntax(3, 1).getConstant());

        props.setProperty("SOPClasses", "CT,XX");
        try {
            new StorageSCUParam(props).getRequest();
            fail("unknown SOP class XX");
        } catch (IllegalArgumentException e) {
        }
        // a Props edit gets the check of the file load at the next click
        props.setProperty("Port", "abc");
        try {
            // The constructor checks the values itself, so a bad port fails before getRequest is
            // called.
            new StorageSCUParam(props);
            fail("Port=abc");
        } catch (IllegalArgumentException e) {
            assertEquals("Port=abc is not in range [1,65535]", e.getMessage());
        }
    }

    private void flushEventQueue() throws Exception {
        // invokeAndWait returns only after the events queued before this empty task have run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    public void testCommitTableMarksRowsFromReports() throws Exception {
        StorageCmtTableModel model = new StorageCmtTableModel(
                new PrintStream(new ByteArrayOutputStream()));
        DicomObject obj = new DicomObject();
        obj.set(62, "1.2.840.10008.5.1.4.1.1.2");
        obj.set(63, "1.2.3.1");
        IDimseListener first = model.getStorageListener(obj, "mf.dcm");
        // the next frame of the same object
        obj.set(63, "1.2.3.2");
        // The same DicomObject is changed and reused under the same file name, yet it must give a
        // second row.
        IDimseListener second = model.getStorageListener(obj, "mf.dcm");
        DicomMessage rsp = new DicomMessage((byte) 1, UID.getUIDEntry(4108), 0x8001, 1, null);
        rsp.status(0);
        first.dimseReceived(null, rsp);
        second.dimseReceived(null, rsp);
        flushEventQueue();
        // One row per listener that got the status-0 response.
        assertEquals(2, model.getRowCount());

        // one report with only the referenced list, one with only the failed list
        DicomObject data = new DicomObject();
        // The first report lists row 0's reference under tag 121 only.
        data.append(121, model.getSopReferenceAt(0));
        model.getCmtResultListener().dimseReceived(null, new DicomMessage((byte) 1,
                UID.getUIDEntry(4100), 0x0100, 1, data));
        DicomObject failed = model.getSopReferenceAt(1);
        // The failed entry carries 0x0112 under tag 119. The table then shows it in hex without
        // leading zeros.
        failed.set(119, new Integer(0x0112));
        data = new DicomObject();
        data.append(120, failed);
        model.getCmtResultListener().dimseReceived(null, new DicomMessage((byte) 1,
                UID.getUIDEntry(4100), 0x0100, 2, data));
        flushEventQueue();
        assertTrue(model.isCommited(0));
        assertFalse(model.isCommited(1));
        assertEquals("failed 0x112", model.getValueAt(1, 2));
        // Column 3 shows row 1's value for tag 63, that of the second frame.
        assertEquals("1.2.3.2", model.getValueAt(1, 3));
    }
}

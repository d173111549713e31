package com.dordarex.dicom.print;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Request;
import com.dordarex.dicom.framework.DefNEventReportSCU;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.DimseRqManager;
import com.dordarex.dicom.framework.IDimseListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Print Management SCU: sends the IPrintManagement operations on one
 * association to a Print SCP and waits for each response. Film session, film
 * box, printer and grayscale/color image box travel on the presentation
 * context of the Basic Grayscale (12289) or Color (12290) Print Management
 * Meta SOP class; Presentation LUT, Annotation Box, Overlay Box, Print Job and
 * Printer Configuration Retrieval on their own. N-EVENT-REPORTs of the printer
 * and of print jobs are passed on to the registered listeners.
 */
public class PrintManagementSCU implements IPrintManagement {

    /**
     * Reports of both SOP classes go to the one handler, which sorts them into job or status
     * listeners by SOP class UID.
     */
    public PrintManagementSCU() {
        _rqManager.regNEventReportScp(uid(4152), _eventReportSCU);
        _rqManager.regNEventReportScp(uid(4151), _eventReportSCU);
    }

    // *****************************************************************************
    // Association
    // *****************************************************************************
    /**
     * Opens the association; a reject of the printer throws a DicomException
     * naming it.
     */
    public void connect(String host, int port, Request rq)
            throws IOException, DicomException {
        _assoc = DimseExchange.requestAssociation(host, port, rq, _rqManager, 0, 0);
    }

    /**
     * Releases the association; film session and film box are forgotten.
     */
    public void release() throws IOException, InterruptedException {
        try {
            _assoc.release();
        } finally {
            // This runs in finally, so the state is cleared even when release throws. Later
            // requests then fail with "not connected" instead of reaching the old association.
            _assoc = null;
            clearFilmSession();
        }
    }

    // *****************************************************************************
    // Getters
    // *****************************************************************************
    public String getFilmSessionUID() {
        return _filmSessionUID;
    }

    public String getFilmBoxUID() {
        return _filmBoxUID;
    }

    public int countImageBoxes() {
        return _imageBoxUIDs.length;
    }

    public int countAnnotationBoxes() {
        return _annotationBoxUIDs.length;
    }

    /**
     * Positions start with 1, in the order of the Referenced Image Box
     * Sequence of the film box.
     */
    public boolean isEnabled(int pos) {
        // Example: with 6 image boxes, positions 1 to 6 are enabled and 0 and 7 are not. Without a
        // film box, no position is enabled.
        return pos >= 1 && pos <= _imageBoxUIDs.length;
    }

    public boolean isFilmSession() {
        return _filmSessionUID != null;
    }

    public boolean isGrayscaleFilmSession() {
        return _filmSessionUID != null && _metaSOPClass == 12289;
    }

    public boolean isColorFilmSession() {
        return _filmSessionUID != null && _metaSOPClass == 12290;
    }

    public boolean isFilmBox() {
        return _filmBoxUID != null;
    }

    // *****************************************************************************
    // Printer Status Operations
    // *****************************************************************************
    public DicomMessage getGrayscalePrinterStatus() throws Exception {
        // Printer SOP class on the grayscale meta SOP class, well-known instance 16385
        return invoke(rq(12289, 0x0110, 4152, uid(16385), null));
    }

    public DicomMessage getColorPrinterStatus() throws Exception {
        return invoke(rq(12290, 0x0110, 4152, uid(16385), null));
    }

    public DicomMessage getPrinterConfiguration() throws Exception {
        return invoke(rq(4153, 0x0110, 4153, uid(16387), null));
    }

    public void addPrinterStatusListener(IDimseListener listener) {
        // Vector is synchronized, so listeners may be added or removed from another thread while
        // reports arrive.
        _printerStatusListeners.addElement(listener);
    }

    public void removePrinterStatusListener(IDimseListener listener) {
        _printerStatusListeners.removeElement(listener);
    }

    public void addPrinterJobListener(IDimseListener listener) {
        _printerJobListeners.addElement(listener);
    }

    public void removePrinterJobListener(IDimseListener listener) {
        _printerJobListeners.removeElement(listener);
    }

    public DicomMessage getPrintJobStatus(String SOPInstanceUID) throws Exception {
        return invoke(rq(4151, 0x0110, 4151, SOPInstanceUID, null));
    }

    // *****************************************************************************
    // Film Session Operations
    // *****************************************************************************
    public DicomMessage createGrayscaleFilmSession(DicomObject attrs) throws Exception {
        return createFilmSession(12289, attrs);
    }

    public DicomMessage createColorFilmSession(DicomObject attrs) throws Exception {
        return createFilmSession(12290, attrs);
    }

    public DicomMessage setFilmSession(DicomObject attrs) throws Exception {
        return invoke(rq(_metaSOPClass, 0x0120, 4146, _filmSessionUID, attrs));
    }

    public DicomMessage printFilmSession() throws Exception {
        return invoke(action(rq(_metaSOPClass, 0x0130, 4146, _filmSessionUID, null)));
    }

    public DicomMessage deleteFilmSession() throws Exception {
        // On failure the UIDs are kept, so the session can still be addressed.
        DicomMessage rsp = invoke(rq(_metaSOPClass, 0x0150, 4146, _filmSessionUID, null));
        // the film boxes of the session go with it
        if (success(rsp))
            clearFilmSession();
        return rsp;
    }

    // *****************************************************************************
    // Film Box Operations
    // *****************************************************************************
    /**
     * Adds the reference to the film session to attrs; the image and
     * annotation boxes of the response are remembered by position.
     */
    public DicomMessage createFilmBox(DicomObject attrs) throws Exception {
        // The caller's attrs is changed in place and keeps the film session reference afterwards.
        // The instance UID is the one from the last successful createFilmSession.
        DicomObject ref = new DicomObject();
        // 115/116: Referenced SOP Class/Instance UID, 725: Referenced Film Session Sequence
        ref.set(115, uid(4146));
        ref.set(116, _filmSessionUID);
        attrs.set(725, ref);
        DicomMessage rsp = invoke(rq(_metaSOPClass, 0x0140, 4147, null, attrs));
        if (success(rsp)) {
            // 13: affected SOP instance UID
            _filmBoxUID = rsp.getS(13);
            DicomObject box = rsp.getDataset();
            // 726: Referenced Image Box Sequence, 727: Referenced Basic Annotation Box Sequence
            _imageBoxUIDs = box == null ? new String[0] : refUIDs(box, 726);
            _annotationBoxUIDs = box == null ? new String[0] : refUIDs(box, 727);
        }
        return rsp;
    }

    public DicomMessage setFilmBox(DicomObject attrs) throws Exception {
        return invoke(rq(_metaSOPClass, 0x0120, 4147, _filmBoxUID, attrs));
    }

    public DicomMessage printFilmBox() throws Exception {
        return invoke(action(rq(_metaSOPClass, 0x0130, 4147, _filmBoxUID, null)));
    }

    public DicomMessage deleteFilmBox() throws Exception {
        DicomMessage rsp = invoke(rq(_metaSOPClass, 0x0150, 4147, _filmBoxUID, null));
        // On failure the film box UID and both position lists are kept.
        if (success(rsp)) {
            _filmBoxUID = null;
            _imageBoxUIDs = _annotationBoxUIDs = new String[0];
        }
        return rsp;
    }

    // *****************************************************************************
    // Image Box Operations
    // *****************************************************************************
    public DicomMessage setGrayscaleImageBox(int position, DicomObject attrs,
            DicomObject data) throws Exception {
        // 732: Basic Grayscale Image Sequence
        return setImageBox(4148, 732, position, attrs, data);
    }

    public DicomMessage setColorImageBox(int position, DicomObject attrs, DicomObject data)
    throws Exception {
        // 733: Basic Color Image Sequence
        return setImageBox(4149, 733, position, attrs, data);
    }

    public DicomMessage setAnnotationBox(int position, String text) throws Exception {
        DicomObject attrs = new DicomObject();
        // 1806: Annotation Position, 1807: Text String
        attrs.set(1806, new Integer(position));
        attrs.set(1807, text);
        // Positions start with 1, as for image boxes. Outside 1..countAnnotationBoxes() this
        // throws ArrayIndexOutOfBoundsException before anything is sent.
        return invoke(rq(4150, 0x0120, 4150, _annotationBoxUIDs[position - 1], attrs));
    }

    // *****************************************************************************
    // (Color) Presentation LUT Operations
    // *****************************************************************************
    public DicomMessage createPresentationLUT(String iuid, DicomObject attrs) throws Exception {
        return invoke(rq(4145, 0x0140, 4145, iuid, attrs));
    }

    public DicomMessage createPresentationLUT(String iuid, int cnt, int bits, int[] data,
            String expl) throws Exception {
        DicomObject lut = new DicomObject();
        // 506: LUT Descriptor, 507: LUT Explanation, 509: LUT Data, two bytes
        // per entry, low byte first as PrintManagementUtils packs them
        lut.set(506, new Integer(cnt), 0);
        lut.set(506, new Integer(0), 1);
        lut.set(506, new Integer(bits), 2);
        if (expl != null)
            lut.set(507, expl);
        // Example: 256 entries give 512 bytes, and an entry of 0x1FFFF keeps only 0xFFFF. cnt goes
        // into the descriptor as given and is not checked against data.length.
        byte[] b = new byte[data.length << 1];
        for (int i = 0, k = 0; i < data.length; i++) {
            b[k++] = (byte) data[i];
            b[k++] = (byte) (data[i] >> 8);
        }
        lut.set(509, b);
        DicomObject attrs = new DicomObject();
        // 1239: Presentation LUT Sequence
        attrs.set(1239, lut);
        return createPresentationLUT(iuid, attrs);
    }

    public DicomMessage createShapePresentationLUT(String iuid, String shape) throws Exception {
        DicomObject attrs = new DicomObject();
        // 1240: Presentation LUT Shape
        attrs.set(1240, shape);
        return createPresentationLUT(iuid, attrs);
    }

    public DicomMessage deletePresentationLUT(String iuid) throws Exception {
        return invoke(rq(4145, 0x0150, 4145, iuid, null));
    }

    // *****************************************************************************
    // Overlay Box Operations
    // *****************************************************************************
    public DicomMessage createOverlayBox(String iuid, DicomObject boxAttrs, DicomObject ovlAttrs)
    throws Exception {
        // Box attributes are copied before overlay attributes. If both are null, an empty dataset
        // is sent. The caller's objects are not changed.
        return invoke(rq(4160, 0x0140, 4160, iuid, merge(boxAttrs, ovlAttrs)));
    }

    public DicomMessage setOverlayBox(String iuid, DicomObject boxAttrs, DicomObject ovlAttrs)
    throws Exception {
        return invoke(rq(4160, 0x0120, 4160, iuid, merge(boxAttrs, ovlAttrs)));
    }

    public DicomMessage deleteOverlayBox(String iuid) throws Exception {
        return invoke(rq(4160, 0x0150, 4160, iuid, null));
    }

    // *****************************************************************************
    // Private
    // *****************************************************************************
    /**
     * Success or a warning (0xBxxx).
     */
    private static boolean success(DicomMessage rsp) throws DicomException {
        // 9: status
        int status = rsp.getI(9);
        // Example: 0x0000 and 0xB007 count as success, while 0xA700 and 0xC000 do not.
        return status == 0 || (status & 0xF000) == 0xB000;
    }

    /**
     * Failure becomes unchecked so that the constructor and the event handler need not declare
     * IllegalValueException. Only the message is kept.
     */
    private static String uid(int code) {
        try {
            return UID.toString(code);
        } catch (IllegalValueException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private DicomMessage createFilmSession(int metaSOPClass, DicomObject attrs)
            throws Exception {
        DicomMessage rsp = invoke(rq(metaSOPClass, 0x0140, 4146, null, attrs));
        if (success(rsp)) {
            // The meta SOP class changes only on success. Release and delete do not reset it, so
            // it stays at the last created kind, starting from 12289.
            _metaSOPClass = metaSOPClass;
            // 13: affected SOP instance UID
            _filmSessionUID = rsp.getS(13);
        }
        return rsp;
    }

    private DicomMessage setImageBox(int cuid, int seq, int position,
            DicomObject attrs, DicomObject data) throws Exception {
        // A non-null attrs is changed in place: the position and the image sequence stay set on
        // the caller's object.
        if (attrs == null)
            attrs = new DicomObject();
        // 729: Image Box Position
        attrs.set(729, new Integer(position));
        attrs.set(seq, data);
        // A position outside 1..countImageBoxes() throws ArrayIndexOutOfBoundsException before
        // anything is sent.
        return invoke(rq(_metaSOPClass, 0x0120, cuid, _imageBoxUIDs[position - 1], attrs));
    }

    private static DicomObject merge(DicomObject boxAttrs, DicomObject ovlAttrs)
            throws DicomException {
        DicomObject attrs = new DicomObject();
        if (boxAttrs != null)
            attrs.setVRs(boxAttrs);
        if (ovlAttrs != null)
            attrs.setVRs(ovlAttrs);
        return attrs;
    }

    private static String[] refUIDs(DicomObject box, int seq) throws DicomException {
        // A negative size is treated as an empty sequence. Each entry is the 116 value of one
        // item, kept in sequence order.
        int n = Math.max(0, box.getSize(seq));
        String[] uids = new String[n];
        for (int i = 0; i < n; i++)
            uids[i] = ((DicomObject) box.get(seq, i)).getS(116);
        return uids;
    }

    private void clearFilmSession() {
        _filmSessionUID = _filmBoxUID = null;
        _imageBoxUIDs = _annotationBoxUIDs = new String[0];
    }

    /**
     * A request on the accepted presentation context of asid for the SOP
     * class cuid: the instance is the affected one of an N-CREATE (none: the
     * printer chooses), the requested one otherwise.
     */
    private DicomMessage rq(int asid, int cmd, int cuid, String iuid, DicomObject data)
            throws Exception {
        // Every operation passes through here, so this check runs before invoke touches _assoc.
        if (_assoc == null)
            throw new IOException("not connected");
        // The presentation context is chosen by asid, not by cuid. So film box and image box
        // requests travel on the context of the film session's meta SOP class.
        DicomMessage rq = new DicomMessage(_assoc.getPresentationContext(asid),
                UID.getUIDEntry(asid), cmd, _assoc.nextMessageID(), data);
        // 0x0140 is N-CREATE, which carries the affected SOP class and an optional affected
        // instance. N-GET (0x0110), N-SET (0x0120), N-ACTION (0x0130) and N-DELETE (0x0150) name
        // the requested instance instead.
        if (cmd != 0x0140)
            rq.requestedSOP(uid(cuid), iuid);
        else {
            // 1: affected SOP class UID, 13: affected SOP instance UID
            rq.set(1, uid(cuid));
            if (iuid != null)
                rq.set(13, iuid);
        }
        return rq;
    }

    private static DicomMessage action(DicomMessage rq) throws DicomException {
        // 17: action type id, 1 = print
        rq.set(17, new Integer(1));
        return rq;
    }

    /**
     * Sends the request and waits for its response.
     */
    private DicomMessage invoke(DicomMessage rq) throws Exception {
        final DicomMessage[] rsp = new DicomMessage[1];
        // The response comes back through this listener. A one-element array carries it out,
        // because the anonymous class can only capture final locals.
        _assoc.sendRQ(rq, new IDimseListener() {
            public void dimseReceived(DimseExchange assoc, DicomMessage msg) {
                rsp[0] = msg;
            }
        });
        // Waiting for all outstanding responses makes every operation synchronous: only one
        // request is ever in flight, so rsp[0] belongs to this request. If the association closes
        // first, rsp[0] stays null.
        _assoc.waitForAllRSP();
        if (rsp[0] == null)
            throw new IOException("no response from " + _assoc.remoteAET()
                    + ", association closed");
        return rsp[0];
    }

    /**
     * Passes N-EVENT-REPORTs of the Print Job SOP class to the job listeners,
     * those of the Printer SOP class to the status listeners.
     */
    private final DefNEventReportSCU _eventReportSCU = new DefNEventReportSCU() {
        protected int eventReport(DimseExchange assoc, String cuid, String iuid,
                DicomMessage rq, DicomMessage rsp) throws DicomException {
            // Any SOP class other than the one from uid(4151) goes to the status listeners.
            Vector listeners = uid(4151).equals(cuid) ? _printerJobListeners
                    : _printerStatusListeners;
            // Iterating over a clone lets a listener add or remove listeners during delivery
            // without disturbing this loop.
            for (Enumeration e = ((Vector) listeners.clone()).elements();
                    e.hasMoreElements();) {
                try {
                    ((IDimseListener) e.nextElement()).dimseReceived(assoc, rq);
                } catch (IOException x) {
                    // An IOException from one listener is logged, and the remaining listeners
                    // still get the report. Any other exception ends delivery and propagates.
                    x.printStackTrace(Debug.out);
                }
            }
            // Status 0 is returned for every report, whatever the listeners did.
            return 0;
        }
    };

    // ---------------- Data Members ------------------------
    private final DimseRqManager _rqManager = new DimseRqManager();
    private DimseExchange _assoc = null;
    /**
     * Because of this default, film box and image box requests made before any film session use
     * the grayscale context.
     */
    private int _metaSOPClass = 12289;
    private String _filmSessionUID = null;
    private String _filmBoxUID = null;
    private String[] _imageBoxUIDs = new String[0];
    private String[] _annotationBoxUIDs = new String[0];
    private final Vector _printerStatusListeners = new Vector();
    private final Vector _printerJobListeners = new Vector();
}

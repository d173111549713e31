package com.dordarex.dicom.service;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;
import com.dordarex.dicom.framework.Acceptor;
import com.dordarex.dicom.framework.AdvancedAcceptancePolicy;
import com.dordarex.dicom.framework.DefAcceptorListener;
import com.dordarex.dicom.framework.DefNEventReportSCU;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.DimseRqManager;
import com.dordarex.dicom.framework.IAcceptancePolicy;
import com.dordarex.dicom.framework.IDimseListener;
import com.dordarex.dicom.framework.VerboseAssociation;
import com.dordarex.dicom.util.UIDUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;

/**
 * Storage SCU and Storage Commitment Push Model SCU. It requests one
 * association at a time, on which it sends C-ECHO, C-STORE (through
 * getConnection().cstoreAsync) and the storage commitment N-ACTION. The
 * N-EVENT-REPORT with the result is taken on that association, or on an
 * association the SCP requests to the port given to start(); it goes to the
 * listener given to commit() for its transaction.
 */
public class StorageCmtSCU implements StorageCmtConstants {

    public StorageCmtSCU() {
        // The server in start() and the own association share _rqManager, so reports on either
        // reach _eventReportSCU.
        _rqManager.regNEventReportScp(SOP_CLASS_UID, _eventReportSCU);
    }

    /**
     * Milliseconds: assoc bounds the wait for the A-ASSOCIATE-AC (and, as
     * server, for the A-ASSOCIATE-RQ), release the wait for the A-RELEASE-RP.
     * 0 means no limit.
     */
    public void setARTIM(int assoc, int release) {
        _artimAssoc = assoc;
        _artimRelease = release;
    }

    /**
     * When set, the server takes only associations from the called title of
     * the last connect() to its calling title.
     */
    public void setCheckAET(boolean checkAET) {
        // Read when start() runs; a later change has no effect on a running server.
        _checkAET = checkAET;
    }

    /**
     * Max PDU size the server accepts; the own association takes the one of
     * its Request.
     */
    public void setMaxPduSize(int maxPduSize) {
        // Read only by start(), so it must be set before that call.
        _maxPduSize = maxPduSize;
    }

    public void setMultiThreadTCP(boolean multiThreadTCP) {
        _multiThreadTCP = multiThreadTCP;
    }

    public void setMultiThreadAssoc(boolean multiThreadAssoc) {
        _multiThreadAssoc = multiThreadAssoc;
    }

    /**
     * The exchange of the last association, open or not; null before the
     * first connect().
     */
    public DimseExchange getConnection() {
        return _connection;
    }

    public boolean isConnected() {
        // A local copy, so a concurrent connect() cannot change the exchange between the null
        // check and its use.
        DimseExchange con = _connection;
        return con != null && con.getAssociation().isOpen();
    }

    public boolean isEnabled(int asid) {
        DimseExchange con = _connection;
        return con != null && con.isEnabled(asid);
    }

    /**
     * Requests the association and starts reading on it.
     * @exception DicomException if the peer rejects it or does not answer
     *            within the ARTIM.
     */
    public void connect(String host, int port, Request rq)
    throws IOException, DicomException, IllegalValueException {
        // _rqManager lets a report arriving on this association reach _eventReportSCU. _request
        // changes only after a successful request, so a failed connect() keeps the old titles for
        // the check.
        _connection = DimseExchange.requestAssociation(host, port, rq,
                _rqManager, _artimAssoc, _artimRelease);
        _request = rq;
    }

    /**
     * Sends a C-ECHO-RQ and waits for the answers of every outstanding
     * request. Returns the status of the C-ECHO-RSP, -1 if none came.
     */
    public int echo() throws IOException, DicomException,
    IllegalValueException, InterruptedException {
        // 4097: verification SOP class
        return request(new DicomMessage(_connection.getPresentationContext(4097),
                UID.getUIDEntry(4097), 0x0030, _connection.nextMessageID(), null));
    }

    /**
     * Sends the storage commitment N-ACTION-RQ for the references (121) held
     * by refSopSeqHolder, which becomes its data set with a new transaction UID
     * (118). Waits for the answers of every outstanding request. Returns the
     * transaction UID; resultListener gets the N-EVENT-REPORT-RQ of this
     * transaction if the N-ACTION-RSP tells success.
     */
    public String commit(DicomObject refSopSeqHolder,
            IDimseListener resultListener) throws IOException, DicomException,
    IllegalValueException, InterruptedException {
        // A new transaction UID per call; it is written into the caller's object.
        String tuid = UIDUtils.createUID();
        // 118: transaction UID
        refSopSeqHolder.set(118, tuid);
        DicomMessage rq = new DicomMessage(_connection.getPresentationContext(4100),
                UID.getUIDEntry(4100), 0x0130, _connection.nextMessageID(),
                refSopSeqHolder);
        rq.requestedSOP(SOP_CLASS_UID, SOP_INSTANCE_UID);
        // 17: action type id, 1 = request storage commitment
        rq.set(17, new Integer(1));
        // Registered before sending: the report may follow the response at once.
        _transactions.put(tuid, resultListener);
        // Any non-zero status, including -1 when no response came, drops the listener, so a later
        // report for this UID is refused.
        if (request(rq) != 0)
            _transactions.remove(tuid);
        // The UID is returned even when the N-ACTION failed.
        return tuid;
    }

    /**
     * Waits for the outstanding responses and releases the association.
     */
    public void release() throws IOException, InterruptedException {
        // Does nothing before the first connect().
        DimseExchange con = _connection;
        if (con != null)
            con.release();
    }

    /**
     * Starts the server that takes the N-EVENT-REPORT on associations the
     * storage commitment SCP requests.
     */
    public void start(int port) throws IOException, IllegalValueException {
        final AdvancedAcceptancePolicy policy = new AdvancedAcceptancePolicy();
        policy.addPresentationContext(4100, new int[] { 8193, 8194, 8195 });
        // the requestor acts as SCP of the storage commitment
        policy.setScuScpRoleSelection(4100, 0, 1);
        policy.setMaxPduSize(_maxPduSize);
        // Captured once, so the check stays fixed while the server runs.
        final boolean checkAET = _checkAET;
        IAcceptancePolicy titles = new IAcceptancePolicy() {
            public synchronized Response prepareResponse(VerboseAssociation as,
                    Request rq) throws IllegalValueException {
                // Read per association, so the title check follows the latest connect(). Our
                // calling title must be the called title, and the peer we called must be the
                // calling one. synchronized because the shared policy is changed before each use.
                Request own = _request;
                boolean check = checkAET && own != null;
                policy.setCalledTitle(check ? own.getCallingTitle() : null);
                policy.setCallingTitles(check
                        ? new String[] { own.getCalledTitle() } : null);
                return policy.prepareResponse(as, rq);
            }
        };
        DefAcceptorListener listener =
                new DefAcceptorListener(_multiThreadAssoc, _rqManager, false, false);
        // The listener's ARTIM is the release timeout.
        listener.setARTIM(_artimRelease);
        // Opening the ServerSocket throws IOException if the port cannot be bound.
        _acceptor = new Acceptor(new ServerSocket(port), _multiThreadTCP,
                titles, listener);
        _acceptor.setARTIM(_artimAssoc, _artimRelease);
        _server = new Thread(_acceptor);
        _server.start();
        if (Debug.DEBUG > 0)
            Debug.out.println("jdicom: waiting for storage commitment results on port "
                    + port);
    }

    /**
     * Closes the server socket; abortChildren aborts the associations being
     * served, wait waits for the server thread to end.
     */
    public void stop(boolean abortChildren, boolean wait)
    throws InterruptedException {
        // Does nothing if start() was never called.
        if (_acceptor == null)
            return;
        _acceptor.stop(abortChildren);
        if (wait)
            _server.join();
    }

    public boolean isServerRunning() {
        return _server != null && _server.isAlive();
    }

    // ---------------- Helper Methods -----------------------------
    // sends rq, waits for every response and returns the status of its own
    private int request(DicomMessage rq) throws IOException, DicomException,
    InterruptedException {
        // Stays -1 if no response to rq arrives.
        final int[] status = { -1 };
        _connection.sendRQ(rq, new IDimseListener() {
            public void dimseReceived(DimseExchange as, DicomMessage rsp)
            throws DicomException {
                // 3: command field, 9: status, 11: error comment
                status[0] = rsp.getI(9);
                Debug.out.println("jdicom: " + as.remoteAET() + " command 0x"
                        + Integer.toHexString(rsp.getI(3)) + ", status 0x"
                        + Integer.toHexString(status[0])
                        + (rsp.getSize(11) > 0 ? ", " + rsp.getS(11) : ""));
            }
        });
        // Waits for every outstanding response, not only this one, so status[0] is set if one
        // came.
        _connection.waitForAllRSP();
        return status[0];
    }

    // hands the N-EVENT-REPORT-RQ to the listener of its transaction
    private final DefNEventReportSCU _eventReportSCU = new DefNEventReportSCU() {
        protected int eventReport(DimseExchange as, String cuid, String iuid,
                DicomMessage rq, DicomMessage rsp) throws DicomException {
            DicomObject data = rq.getDataset();
            // 118: transaction UID
            String tuid = data != null && data.getSize(118) > 0
                    ? data.getS(118) : null;
            // remove means each transaction takes one report; a second report with the same UID is
            // refused.
            IDimseListener listener = tuid == null ? null
                    : (IDimseListener) _transactions.remove(tuid);
            if (listener == null) {
                Debug.out.println("jdicom: " + as.remoteAET()
                        + " storage commitment result of unknown transaction "
                        + tuid);
                // A missing or unknown transaction UID is answered with PROCESSING_FAILURE, and no
                // listener is called.
                return PROCESSING_FAILURE;
            }
            try {
                listener.dimseReceived(as, rq);
            } catch (IOException e) {
                // Only the message of the IOException is kept.
                throw new DicomException(e.getMessage());
            }
            return 0;
        }
    };

    // ---------------- Data Members -----------------------------
    private final DimseRqManager _rqManager = new DimseRqManager();
    // transaction UID -> IDimseListener of the result
    private final Hashtable _transactions = new Hashtable();
    private DimseExchange _connection = null;
    private Request _request = null;
    private Acceptor _acceptor = null;
    private Thread _server = null;
    private int _artimAssoc = 5000;
    private int _artimRelease = 5000;
    private boolean _checkAET = false;
    private int _maxPduSize = 16384;
    private boolean _multiThreadTCP = true;
    private boolean _multiThreadAssoc = true;
}

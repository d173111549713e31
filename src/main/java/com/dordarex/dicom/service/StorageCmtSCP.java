package com.dordarex.dicom.service;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Request;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseListener;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.dordarex.dicom.util.AET;
import com.dordarex.dicom.util.AETable;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Storage Commitment Push Model SCP. Answers the N-ACTION-RQ with the status
 * of IStrategy.prepare, then sends the result of IStrategy.commit as
 * N-EVENT-REPORT-RQ: at once on the same association, or, after a report
 * delay, on the same association if it is still open, else on a new one to
 * the requestor's entry in the AE table.
 */
public class StorageCmtSCP implements IDimseRqListener, StorageCmtConstants {

    /** Checks and commits the storage of the referenced instances. */
    public interface IStrategy {
        /**
         * Called before the N-ACTION-RSP with the action information
         * <code>cmdRQ</code>; tab is kept for commit. Returns the status of
         * the response; on failure an error comment (11) set on
         * <code>nactRQ</code> goes into it.
         */
        int prepare(DimseExchange as, DicomObject cmdRQ, DicomMessage nactRQ,
                Hashtable tab);

        /**
         * Fills the event information <code>cmdRSP</code>; nactRQ is null if
         * the report is delayed. Returns 0, or a failure status for which
         * every reference is reported failed.
         */
        int commit(DimseExchange as, DicomObject cmdRQ, DicomMessage nactRQ,
                Hashtable tab, DicomObject cmdRSP);
    }

    /**
     * aets is used only when a delayed report finds the original association closed.
     */
    public StorageCmtSCP(AETable aets, IStrategy strategy) {
        _aets = aets;
        _strategy = strategy;
    }

    public void setMaxPduSize(int maxPduSize) {
        _maxPduSize = maxPduSize;
    }

    /**
     * Milliseconds to wait for the A-ASSOCIATE-AC and the A-RELEASE-RP of a
     * new association.
     */
    public void setARTIM(int artim) {
        _artim = artim;
    }

    /** Milliseconds from the N-ACTION-RSP to the report; 0 sends it at once. */
    public void setReportDelay(int delay) {
        _reportDelay = delay;
    }

    public void handleRQ(final DimseExchange as, int msgId, String cuid,
            DicomMessage rq) throws IOException, DicomException {
        final DicomObject cmdRQ = rq.getDataset();
        // One table per request carries the state of prepare to commit, even across the delay
        // thread.
        final Hashtable tab = new Hashtable();
        int status = _strategy.prepare(as, cmdRQ, rq, tab);
        DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
                rq.getAbstractSyntax(), 0x8130, msgId, null);
        // 14: requested SOP instance UID, 11: error comment
        rsp.affectedSOP(cuid, rq.getS(14));
        rsp.status(status);
        // The error comment is copied only on failure.
        if (status != 0 && rq.getSize(11) > 0) {
            rsp.set(11, rq.get(11));
        }
        // The N-ACTION-RSP goes out before any report, so the requestor sees the response first.
        as.getAssociation().sendMessage(rsp);
        // After a failed prepare, commit is never called and no report is sent.
        if (status != 0) {
            return;
        }
        if (_reportDelay == 0) {
            // Without delay the report is sent in this thread, and commit gets the N-ACTION-RQ.
            report(as, cmdRQ, rq, tab);
            return;
        }
        // Each delayed request gets its own thread. An interrupt only shortens the sleep, and the
        // report is still sent, with nactRQ null.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(_reportDelay);
                } catch (InterruptedException ignore) {
                }
                report(as, cmdRQ, null, tab);
            }
        }).start();
    }

    public boolean handleCancelRQ(DimseExchange as, int msgId)
            throws DicomException {
        // Cancel is not supported for N-ACTION; the request is always refused with an exception.
        throw new DicomException("Error: cancel request for N-ACTION service");
    }

// Private -------------------------------------------------------

    private void report(DimseExchange as, DicomObject cmdRQ,
            DicomMessage nactRQ, Hashtable tab) {
        try {
            DicomObject info = new DicomObject();
            // Any non-zero result discards what commit filled in and reports every reference
            // failed.
            if (_strategy.commit(as, cmdRQ, nactRQ, tab, info) != 0) {
                info = failAll(cmdRQ);
            }
            // An association still open is reused, even after a delay.
            if (as.getAssociation().isOpen()) {
                sendEventReport(as, info);
                return;
            }
            // The lookup uses the remote title of the original association; an unknown title is
            // only logged, and no report is sent.
            AET aet = _aets.lookup(as.remoteAET());
            if (aet == null) {
                Debug.out.println("jdicom: cannot report storage commitment "
                        + "result to unknown AE " + as.remoteAET());
                return;
            }
            Request rq = new Request();
            rq.setCalledTitle(aet.title);
            // The calling title is the local title of the original association, so the requestor
            // sees the same AE.
            rq.setCallingTitle(as.localAET());
            rq.setMaxPduSize(_maxPduSize);
            // Only the storage commitment class is proposed, with a single transfer syntax.
            rq.addPresentationContext(4100, new int[] { 8193 });
            // the requestor acts as SCP of the storage commitment
            rq.setScuScpRoleSelection(UID.getUIDEntry(4100), 0, 1);
            DimseExchange ex = DimseExchange.requestAssociation(aet.host,
                    aet.port, rq, null, _artim, _artim);
            sendEventReport(ex, info);
            ex.release();
        } catch (Exception e) {
            // Every failure of the report is only logged; nothing is retried.
            Debug.out.println("jdicom: storage commitment report failed: " + e);
        }
    }

    // event type 1: all committed, 2: failures (120: failed SOP sequence)
    private void sendEventReport(DimseExchange as, DicomObject info)
            throws IOException, DicomException, IllegalValueException,
            InterruptedException {
        DicomMessage rq = new DicomMessage(as.getPresentationContext(4100),
                UID.getUIDEntry(4100), 0x0100, as.nextMessageID(), info);
        rq.affectedSOP(SOP_CLASS_UID, SOP_INSTANCE_UID);
        // 15: event type id
        rq.set(15, new Integer(info.getSize(120) > 0 ? 2 : 1));
        as.sendRQ(rq, new IDimseListener() {
            public void dimseReceived(DimseExchange ex, DicomMessage rsp)
                    throws DicomException {
                if (Debug.DEBUG > 0) Debug.out.println("jdicom: " + ex.remoteAET()
                        + " N-EVENT-REPORT-RSP status 0x"
                        + Integer.toHexString(rsp.getI(9)));
            }
        });
    }

    // every reference (121) failed (120) with processing failure (119)
    private static DicomObject failAll(DicomObject cmdRQ) throws DicomException {
        DicomObject info = new DicomObject();
        // The transaction UID is copied so that the requestor can match the result. With no
        // references (121), there are no 120 items and the report goes out as event type 1.
        info.set(118, cmdRQ.get(118));
        for (int i = 0, n = cmdRQ.getSize(121); i < n; ++i) {
            // Every reference item must be a DicomObject, or the cast throws.
            DicomObject ref = (DicomObject)cmdRQ.get(121, i);
            DicomObject failed = new DicomObject();
            failed.set(115, ref.get(115));
            failed.set(116, ref.get(116));
            failed.set(119, new Integer(PROCESSING_FAILURE));
            info.append(120, failed);
        }
        return info;
    }

    private final AETable _aets;
    private final IStrategy _strategy;
    private int _maxPduSize = 16384;
    private int _artim = 5000;
    private int _reportDelay = 0;
}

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
import com.dordarex.dicom.framework.IMultiResponse;

import java.io.IOException;
import java.util.Vector;

/**
 * The C-STORE sub-operations of a C-MOVE, sent on an association of their
 * own to the move destination. Each call of nextResponse stores one instance
 * and gives the pending C-MOVE-RSP with the counts, the last one the final
 * response; then the association is released.
 */
public class MoveStorageSCU implements IMultiResponse {

    /** Gives the objects to store. */
    public interface IStrategy {
        /** Returns the object with the <code>index</code>th instance UID. */
        DicomObject load(int index) throws IOException, DicomException;
    }

    /**
     * instanceUIDs[i] must name the object strategy.load(i) returns, since the C-STORE takes its
     * instance UID from the array, not from the loaded object.
     */
    public MoveStorageSCU(IStrategy strategy, String moveOriginatorAET,
            int moveOriginatorMsgId, String[] instanceUIDs, int[] asids) {
        _strategy = strategy;
        _moveOriginatorAET = moveOriginatorAET;
        _moveOriginatorMsgId = moveOriginatorMsgId;
        _iuids = instanceUIDs;
    }

    /**
     * Read only by connect(), so it must be set before that call.
     */
    public void setMaxNumOpInvoked(int max) {
        _maxNumOpInvoked = max;
    }

    public void setMaxPduSize(int max) {
        _maxPduSize = max;
    }

    /** C-STORE priority: 0 medium, 1 high, 2 low. */
    public void setPriority(int priority) {
        _priority = priority;
    }

    /**
     * Milliseconds to wait for the A-ASSOCIATE-AC and for the A-RELEASE-RP;
     * 0 means no limit.
     */
    public void setARTIM(int artim) {
        _artim = artim;
    }

    /**
     * Requests the association, proposing each abstract syntax with the
     * uncompressed transfer syntaxes.
     */
    public void connect(String host, int port, String calledAET,
            String callingAET, int[] asids) throws IOException,
            DicomException, IllegalValueException {
        Request rq = new Request();
        rq.setCalledTitle(calledAET);
        rq.setCallingTitle(callingAET);
        rq.setMaxPduSize(_maxPduSize);
        rq.setMaxOperationsInvoked(_maxNumOpInvoked);
        for (int i = 0; i < asids.length; ++i) {
            rq.addPresentationContext(asids[i], new int[] { 8194, 8193, 8195 });
        }
        // _artim bounds both the wait for the A-ASSOCIATE-AC and the wait for the A-RELEASE-RP.
        _ex = DimseExchange.requestAssociation(host, port, rq, null, _artim, _artim);
    }

    public boolean isConnected() {
        return _ex != null && _ex.getAssociation().isOpen();
    }

    public int nextResponse(DimseExchange assoc, DicomMessage rsp)
            throws DicomException {
        // The end is checked both before and after the store, so the call that stores the last
        // instance also gives the final response. With 3 UIDs the first two calls return pending
        // with remaining 2 and then 1, and the third returns final with remaining 0. With no UIDs
        // the first call is final, with all counts 0 and status 0.
        if (!_canceled && _next < _iuids.length) {
            store(_next++);
            if (!_canceled && _next < _iuids.length) {
                setCounts(rsp, _iuids.length - _next);
                return 0xFF00;
            }
        }
        // A failed release is only logged, so the final response still goes out.
        try {
            _ex.release();
        } catch (Exception e) {
            Debug.out.println("jdicom: " + e);
        }
        // After a cancel, remaining counts the instances never sent.
        setCounts(rsp, _iuids.length - _next);
        if (_failed.size() > 0) {
            // 1603: failed SOP instance UID list
            DicomObject ds = new DicomObject();
            for (int i = 0; i < _failed.size(); ++i) {
                ds.append(1603, _failed.elementAt(i));
            }
            rsp.setDataset(ds);
        }
        // A cancel outranks failures and warnings; the counts and the failed list still go out.
        if (_canceled) {
            return 0xFE00;
        }
        // Success needs every instance completed with no warning. Any completed or warned instance
        // next to a failure gives 0xB000.
        if (_failed.size() == 0 && _warning == 0) {
            return 0;
        }
        // all failed, or some failed or gave a warning
        return _completed == 0 && _warning == 0 ? 0xA702 : 0xB000;
    }

    /**
     * Only a flag: a store in progress still finishes, and the next nextResponse gives the final
     * response.
     */
    public void cancel() {
        _canceled = true;
    }

// Private -------------------------------------------------------

    // sends the C-STORE-RQ of one instance and waits for its response
    private void store(int index) {
        final String iuid = _iuids[index];
        // Stays -1 if loading, sending or waiting throws or no response arrives, and -1 counts as
        // a failure.
        final int[] status = { -1 };
        try {
            DicomObject ds = _strategy.load(index);
            String cuid = ds.getS(62);
            // The context is found by the SOP class read from the loaded object, not by the
            // position of the UID.
            byte pcid = _ex.getPresentationContext(
                    UID.getUIDEntry(cuid).getConstant());
            DicomMessage rq = new DicomMessage(pcid,
                    _ex.getAssociation().getAbstractSyntax(pcid), 0x0001,
                    _ex.nextMessageID(), ds);
            rq.affectedSOP(cuid, iuid);
            // 7: priority, 22/23: move originator AE title / message id
            rq.set(7, new Integer(_priority));
            rq.set(22, _moveOriginatorAET);
            rq.set(23, new Integer(_moveOriginatorMsgId));
            _ex.sendRQ(rq, new IDimseListener() {
                public void dimseReceived(DimseExchange as, DicomMessage rsp)
                        throws DicomException {
                    status[0] = rsp.getI(9);
                }
            });
            // Waiting here makes sure the listener has set status[0] before it is read below.
            _ex.waitForAllRSP();
        } catch (Exception e) {
            Debug.out.println("jdicom: C-STORE of " + iuid + " failed: " + e);
        }
        if (status[0] == 0) {
            ++_completed;
        } else if ((status[0] & 0xF000) == 0xB000) {
            ++_warning;
        } else {
            _failed.addElement(iuid);
        }
    }

    // 18-21: remaining, completed, failed and warning sub-operations
    private void setCounts(DicomMessage rsp, int remaining)
            throws DicomException {
        rsp.set(18, new Integer(remaining));
        rsp.set(19, new Integer(_completed));
        rsp.set(20, new Integer(_failed.size()));
        rsp.set(21, new Integer(_warning));
    }

    private final IStrategy _strategy;
    private final String _moveOriginatorAET;
    private final int _moveOriginatorMsgId;
    private final String[] _iuids;
    private int _maxNumOpInvoked = 1;
    private int _maxPduSize = 16384;
    private int _priority = 0;
    private int _artim = 5000;
    private DimseExchange _ex = null;
    private int _next = 0;
    private int _completed = 0;
    private int _warning = 0;
    private final Vector _failed = new Vector();
    private volatile boolean _canceled = false;
}

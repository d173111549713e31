/*
 * Runs a test print server on its own thread on a free local port. The constructor registers this
 * listener for N-CREATE, N-DELETE, N-ACTION and N-SET on three SOP classes, opens a ServerSocket
 * on port 0 and starts an Acceptor. handleRQ logs each request and its data set in the public
 * vectors and then answers success. Tests connect to port, inspect the vectors and call stop when
 * they are done.
 */
package com.dordarex.dicom.print;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.dordarex.dicom.framework.Acceptor;
import com.dordarex.dicom.framework.DefAcceptorListener;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.DimseRqManager;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.dordarex.dicom.framework.SimpleAcceptancePolicy;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

/**
 * Grayscale print SCP for the tests, built from the framework: called title
 * PRINTER, one image box per film box. It records "command:SOP class" of each
 * request and keeps its data set.
 */
public class PrintSCP implements IDimseRqListener {

    /**
     * Entries take the form '<hex command>:<SOP class short name>' in arrival order, and datasets
     * holds the matching data set at the same index; both vectors are filled on the acceptor's
     * side and read by the test.
     */
    public final Vector requests = new Vector();
    public final Vector datasets = new Vector();
    public final int port;
    private final Acceptor acceptor;

    public PrintSCP() throws Exception {
        DimseRqManager mgr = new DimseRqManager();
        mgr.regNCreateScp(UID.toString(4146), this);
        mgr.regNDeleteScp(UID.toString(4146), this);
        mgr.regNCreateScp(UID.toString(4147), this);
        mgr.regNActionScp(UID.toString(4147), this);
        mgr.regNSetScp(UID.toString(4148), this);
        // Port 0 lets the system choose a free port, which is read back into port for clients.
        ServerSocket ss = new ServerSocket(0);
        port = ss.getLocalPort();
        acceptor = new Acceptor(ss, true, new SimpleAcceptancePolicy("PRINTER", null,
                new int[] { 12289 }, 16384, 1, 1), new DefAcceptorListener(false, mgr, false, false));
        // The acceptor runs on its own thread, so the constructor returns at once.
        new Thread(acceptor).start();
    }

    public void stop() {
        acceptor.stop(true);
    }

    public void handleRQ(DimseExchange ex, int msgId, String cuid, DicomMessage rq)
            throws IOException, DicomException, IllegalValueException, UnknownUIDException {
        // 3: command field, 13/14: affected/requested SOP instance UID
        int cmd = rq.getI(3);
        requests.addElement(Integer.toHexString(cmd) + ":" + UID.getUIDEntry(cuid).getShortName());
        // A request with no data set is logged as an empty DicomObject, which keeps both vectors
        // the same length.
        datasets.addElement(rq.getDataset() == null ? new DicomObject() : rq.getDataset());
        // For command 0x0140 the new instance UID is the class UID plus '.1'; for other commands
        // the requested instance UID from tag 14 is echoed.
        String iuid = cmd == 0x0140 ? cuid + ".1" : rq.getS(14);
        DicomObject data = null;
        // Only a 0x0140 request for this class gets a data set back: one reference item to a fixed
        // instance of another class, stored under tag 726.
        if (cmd == 0x0140 && cuid.equals(UID.toString(4147))) {
            data = new DicomObject();
            DicomObject ref = new DicomObject();
            ref.set(115, UID.toString(4148));
            ref.set(116, "1.2.3.4.1");
            data.set(726, ref);
        }
        DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
                rq.getAbstractSyntax(), cmd | 0x8000, msgId, data);
        rsp.affectedSOP(cuid, iuid);
        rsp.status(0);
        ex.getAssociation().sendMessage(rsp);
    }

    public boolean handleCancelRQ(DimseExchange ex, int msgId) {
        // Returns false for every cancel request.
        return false;
    }
}

/*
 * Runs a storage and storage commitment SCP on a free local port through the framework's Acceptor
 * and checks StorageCmtSCU against it. setUp registers the echo, store and action handlers. The
 * store handler fills stored, which the action handler then consults to sort each referenced
 * instance into committed or failed before sending the result as a request of its own. That result
 * goes back on the SCU's association or, when reportPort is set, on a new association to the SCU's
 * own server, and resultRecorder collects it for commit() to poll. tearDown releases and stops the
 * SCU, then stops the acceptor.
 */
package com.dordarex.dicom.service;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Request;
import com.dordarex.dicom.framework.Acceptor;
import com.dordarex.dicom.framework.DefAcceptorListener;
import com.dordarex.dicom.framework.DefCEchoSCP;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.DimseRqManager;
import com.dordarex.dicom.framework.IDimseListener;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.dordarex.dicom.framework.SimpleAcceptancePolicy;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import junit.framework.TestCase;

public class StorageCmtSCUTest extends TestCase {

    private Acceptor acceptor;
    /**
     * A fresh SCU per test method, since a JUnit 3 TestCase is created anew for each test, which
     * also resets sent and stored.
     */
    private StorageCmtSCU scu = new StorageCmtSCU();
    private int port;
    /** SOP instance UID -> data set, as the peer stored them. */
    private final Hashtable stored = new Hashtable();
    /** Where the peer sends the commitment result; 0: on the same association. */
    private int reportPort = 0;
    /**
     * Requests handed to resultRecorder; commit() clears it and polls it for the commitment
     * result.
     */
    private final Vector results = new Vector();
    /**
     * Responses to the cstoreAsync calls made by store(), in arrival order.
     */
    private final Vector storeResults = new Vector();
    private int sent = 0;

    private final IDimseListener storeRecorder = new IDimseListener() {
        public void dimseReceived(DimseExchange as, DicomMessage rsp) {
            storeResults.addElement(rsp);
        }
    };

    private final IDimseListener resultRecorder = new IDimseListener() {
        public void dimseReceived(DimseExchange as, DicomMessage rq) {
            results.addElement(rq);
        }
    };

    /**
     * Discards the response to the result request that cmtSCP sends.
     */
    private final IDimseListener ignore = new IDimseListener() {
        public void dimseReceived(DimseExchange as, DicomMessage rsp) {
        }
    };

    /** A storage and storage commitment SCP built from the framework. */
    private final IDimseRqListener storeSCP = new IDimseRqListener() {
        // Keys the data set by the value at 13 of the request, which is the instance UID store()
        // passed and returned, then answers with status 0 on the same association.
        public void handleRQ(DimseExchange ex, int msgId, String cuid,
                DicomMessage rq) throws java.io.IOException, DicomException {
            stored.put(rq.getS(13), rq.getDataset());
            DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
                    rq.getAbstractSyntax(), 0x8001, msgId, null);
            rsp.affectedSOP(cuid, rq.getS(13));
            rsp.status(0);
            ex.getAssociation().sendMessage(rsp);
        }

        public boolean handleCancelRQ(DimseExchange ex, int msgId) {
            return false;
        }
    };

    private final IDimseRqListener cmtSCP = new IDimseRqListener() {
        public void handleRQ(DimseExchange ex, int msgId, String cuid,
                DicomMessage rq) throws java.io.IOException, DicomException,
                IllegalValueException {
            // Answers the action first, then, still inside this call, builds the result from the
            // request's references and sends it.
            DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
                    rq.getAbstractSyntax(), 0x8130, msgId, null);
            rsp.status(0);
            ex.getAssociation().sendMessage(rsp);
            DicomObject data = rq.getDataset();
            DicomObject result = new DicomObject();
            // Copies the value at 118, which commit() compares with what scu.commit returned.
            result.set(118, data.get(118));
            // getSize gives -1 for an absent sequence, as the last test asserts, so a request
            // without 121 yields a result with no references.
            for (int i = 0; i < data.getSize(121); i++) {
                DicomObject ref = (DicomObject) data.get(121, i);
                // References whose instance UID the store handler recorded go under 121; all
                // others get a status at 119 and go under 120.
                if (stored.containsKey(ref.getS(116))) {
                    result.append(121, ref);
                } else {
                    ref.set(119, new Integer(0x0112)); // no such object instance
                    result.append(120, ref);
                }
            }
            // With reportPort set, the result travels on a new association to the SCU's own
            // server, with the titles swapped and a role selection for 4100; otherwise it reuses
            // the action's association.
            DimseExchange to = ex;
            if (reportPort != 0) {
                // the requestor of this association acts as SCP
                Request req = new Request();
                req.setCalledTitle("SCU");
                req.setCallingTitle("SCP");
                req.addPresentationContext(4100, new int[] { 8193 });
                req.setScuScpRoleSelection(UID.getUIDEntry(4100), 0, 1);
                to = DimseExchange.requestAssociation("127.0.0.1", reportPort, req, null, 0, 0);
            }
            // Context and message ID come from to, which may be the newly opened association.
            DicomMessage report = new DicomMessage(to.getPresentationContext(4100),
                    UID.getUIDEntry(4100), 0x0100, to.nextMessageID(), result);
            report.affectedSOP(StorageCmtConstants.SOP_CLASS_UID,
                    StorageCmtConstants.SOP_INSTANCE_UID);
            // 15 is 2 when any reference failed, else 1: the first commit in the test, with 1.2.9
            // unknown, sends 2, the second sends 1.
            report.set(15, new Integer(result.getSize(120) > 0 ? 2 : 1));
            try {
                to.sendRQ(report, ignore);
                // Only the association opened here is released; the SCU's association stays open
                // for further calls.
                if (to != ex)
                    to.release();
            } catch (InterruptedException e) {
                // handleRQ may only throw its declared checked exceptions, so an interrupt while
                // sending is rethrown as InterruptedIOException.
                throw new java.io.InterruptedIOException();
            }
        }

        public boolean handleCancelRQ(DimseExchange ex, int msgId) {
            return false;
        }
    };

    protected void setUp() throws Exception {
        DimseRqManager mgr = new DimseRqManager();
        mgr.regCEchoScp("1.2.840.10008.1.1", DefCEchoSCP.getInstance());
        mgr.regCStoreScp("1.2.840.10008.5.1.4.1.1.2", storeSCP);
        mgr.regNActionScp(StorageCmtConstants.SOP_CLASS_UID, cmtSCP);
        // A ServerSocket on port 0 takes any free port, which the tests read from port.
        ServerSocket ss = new ServerSocket(0);
        port = ss.getLocalPort();
        // The policy names the title SCP and the abstract syntaxes 4097, 4100 and 4108, the same
        // ones request() proposes.
        acceptor = new Acceptor(ss, true, new SimpleAcceptancePolicy("SCP", null,
                new int[] { 4097, 4100, 4108 }, 16384, 1, 1),
                new DefAcceptorListener(true, mgr, false, false));
        // The acceptor runs on its own thread so setUp returns while it waits for associations.
        new Thread(acceptor).start();
    }

    protected void tearDown() throws Exception {
        // release() and stop() run here even after a test has already called them.
        scu.release();
        scu.stop(true, true);
        acceptor.stop(true);
    }

    /**
     * Proposes 4097, 4100 and 4108 under the given called title, offering 8194 before 8193 for
     * 4108.
     */
    private Request request(String called) throws Exception {
        Request rq = new Request();
        rq.setCalledTitle(called);
        rq.setCallingTitle("SCU");
        rq.addPresentationContext(4097, new int[] { 8193 });
        rq.addPresentationContext(4100, new int[] { 8193 });
        rq.addPresentationContext(4108, new int[] { 8194, 8193 });
        return rq;
    }

    /**
     * Sends a minimal data set on the SCU's connection without waiting for the response, which
     * goes to storeRecorder; callers check stored only after release().
     */
    private String store(String name) throws Exception {
        DicomObject ct = new DicomObject();
        String iuid = "1.2.3." + (++sent);
        ct.set(62, "1.2.840.10008.5.1.4.1.1.2");
        ct.set(63, iuid);
        ct.set(147, name);
        DimseExchange con = scu.getConnection();
        con.cstoreAsync(con.getPresentationContext(4108), ct.getS(62), iuid, 0,
                ct, storeRecorder);
        return iuid;
    }

    /**
     * Builds one item under 121 per UID with 115 and 116, asks the SCU to commit them and waits up
     * to 100 times 50 ms, 5 seconds, for the result; if none came, elementAt(0) throws
     * ArrayIndexOutOfBoundsException.
     */
    private DicomObject commit(String[] iuids) throws Exception {
        DicomObject refs = new DicomObject();
        for (int i = 0; i < iuids.length; i++) {
            DicomObject ref = new DicomObject();
            ref.set(115, "1.2.840.10008.5.1.4.1.1.2");
            ref.set(116, iuids[i]);
            refs.append(121, ref);
        }
        // Cleared before the request so a result from an earlier call is not read again.
        results.clear();
        String tuid = scu.commit(refs, resultRecorder);
        for (int i = 0; i < 100 && results.size() < 1; i++)
            Thread.sleep(50);
        DicomMessage report = (DicomMessage) results.elementAt(0);
        assertEquals(tuid, report.getDataset().getS(118));
        return report.getDataset();
    }

    public void testConnectEchoStoreRelease() throws Exception {
        try {
            // The acceptor's policy only takes the called title SCP, so connect must throw with a
            // message naming the rejection and leave the SCU unconnected.
            scu.connect("127.0.0.1", port, request("OTHER"));
            fail("called title OTHER accepted");
        } catch (DicomException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("rejected") != -1);
        }
        assertFalse(scu.isConnected());

        scu.connect("127.0.0.1", port, request("SCP"));
        assertTrue(scu.isEnabled(4108));
        assertEquals(0, scu.echo());
        store("Doe^John");
        store("Roe^Jane");
        scu.release();
        assertFalse(scu.isConnected());
        assertEquals(2, stored.size());
        assertEquals("Roe^Jane", ((DicomObject) stored.get("1.2.3.2")).getS(147));
        assertEquals(2, storeResults.size());
        // Index 1 is the second store response, and 9 carries its status, 0 here.
        assertEquals(0, ((DicomMessage) storeResults.elementAt(1)).getI(9));
    }

    public void testCommitOnSameAndOwnAssociation() throws Exception {
        // Opening and closing a ServerSocket on port 0 finds a port that was free a moment ago,
        // for the SCU's own server.
        ServerSocket free = new ServerSocket(0);
        int cmtPort = free.getLocalPort();
        free.close();
        scu.setCheckAET(true);
        scu.start(cmtPort);
        assertTrue(scu.isServerRunning());
        scu.connect("127.0.0.1", port, request("SCP"));
        String iuid = store("Doe^John");

        // 1.2.9 was never stored, so it comes back under 120 with 0x0112 at 119, while the stored
        // UID is under 121.
        DicomObject result = commit(new String[] { iuid, "1.2.9" });
        assertEquals(iuid, ((DicomObject) result.get(121, 0)).getS(116));
        DicomObject failed = (DicomObject) result.get(120, 0);
        assertEquals("1.2.9", failed.getS(116));
        assertEquals(0x0112, failed.getI(119));

        // From here on cmtSCP reports on a new association to the SCU's server at cmtPort.
        reportPort = cmtPort;
        result = commit(new String[] { iuid });
        assertEquals(1, result.getSize(121));
        assertEquals(-1, result.getSize(120)); // none failed

        // Stops the SCU's server; tearDown stops it again.
        scu.stop(true, true);
        assertFalse(scu.isServerRunning());
    }
}

/*
 * Runs a framework DICOM server and its clients over a loopback socket in one JVM. startServer
 * registers handlers with a DimseRqManager, wraps them in an Acceptor with a
 * SimpleAcceptancePolicy and runs it on its own thread. associate and connect then open client
 * associations to that port. Server-side handlers and association callbacks append to events, and
 * client responses append to received through recorder; the test thread reads both and polls them
 * with waitFor because other threads write them. Each test calls startServer before connecting,
 * and tearDown stops the acceptor and clears the static command dump directory.
 */
package com.dordarex.dicom.framework;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Reject;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import junit.framework.TestCase;

public class DimseExchangeTest extends TestCase {

    private Acceptor acceptor;
    private int port;
    /**
     * Server threads (the event report handler and the association listener) fill this and the
     * test thread reads it; Vector's synchronized methods keep appends and size checks consistent
     * across threads.
     */
    private final Vector events = new Vector();
    /**
     * Entries look like "2:211": the message id in decimal, a colon, then the status in hex. Tests
     * compare whole lists as strings, so arrival order matters.
     */
    private final Vector received = new Vector();

    /** Records "message id:status" of every response. */
    private final IDimseListener recorder = new IDimseListener() {
        public void dimseReceived(DimseExchange assoc, DicomMessage msg)
                throws DicomException {
            received.addElement(msg.getI(5) + ":" + Integer.toHexString(msg.getI(9)));
        }
    };

    /** One pending response, then waits for the cancel (0xC000 if none comes). */
    private class WaitingMoveSCP extends DefCMoveSCP {
        /**
         * Each move request gets a fresh responder, so first and canceled belong to that one
         * request only.
         */
        protected IMultiResponse query(DimseExchange assoc, int pcid,
                String sopCUID, DicomMessage moveRQ) {
            return new IMultiResponse() {
                boolean first = true, canceled;

                // Synchronized so that the wait here and the notifyAll in cancel share the
                // responder's monitor; wait releases it, which lets cancel run while a response is
                // still pending.
                public synchronized int nextResponse(DimseExchange as,
                        DicomMessage rsp) throws DicomException {
                    rsp.set(18, new Integer(1)); // remaining sub-operations
                    if (first) {
                        first = false;
                        return 0xFF00;
                    }
                    // After the first pending response, this blocks for up to 5 seconds in 100 ms
                    // waits. A cancel ends the wait early and yields 0xFE00; a timeout yields
                    // 0xC000, which would break the status list expected in
                    // testAsyncWindowCancelAndRelease.
                    long end = System.currentTimeMillis() + 5000;
                    while (!canceled && System.currentTimeMillis() < end)
                        try {
                            wait(100);
                        } catch (InterruptedException e) {
                        }
                    return canceled ? 0xFE00 : 0xC000;
                }

                public synchronized void cancel() {
                    canceled = true;
                    notifyAll();
                }
            };
        }
    }

    /** Built as RisServer.start() builds its server. */
    private void startServer(boolean queueRQ) throws Exception {
        // Handlers are keyed by SOP class UID. Requests for classes registered nowhere here get
        // the error statuses asserted in testEventReportUnknownServiceAndAbort.
        DimseRqManager mgr = new DimseRqManager();
        mgr.regCEchoScp("1.2.840.10008.1.1", new DefCEchoSCP());
        mgr.regCMoveScp("1.2.840.10008.5.1.4.1.2.1.2", new WaitingMoveSCP());
        mgr.regCStoreScp("1.2.840.10008.5.1.4.1.1.2", DefCEchoSCP.getInstance());
        // Records each event report as "instance UID:event type" and answers status 0.
        mgr.regNEventReportScp("1.2.840.10008.1.20.1", new DefNEventReportSCU() {
            protected int eventReport(DimseExchange dimseex, String cuid,
                    String iuid, DicomMessage rq, DicomMessage rsp)
                    throws DicomException {
                events.addElement(iuid + ":" + rq.getI(15));
                return 0;
            }
        });
        // Accepts the called title RIS and the five abstract syntax ids listed.
        // testAsyncWindowCancelAndRelease expects the acknowledgement built from this policy to
        // grant two outstanding operations.
        SimpleAcceptancePolicy policy = new SimpleAcceptancePolicy("RIS", null,
                new int[] { 4097, 4155, 4100, 4141, 4112 }, 16384, 2, 1);
        // Port 0 lets the system pick a free port, and associate later connects to it.
        ServerSocket ss = new ServerSocket(0);
        port = ss.getLocalPort();
        // queueRQ is passed through to the listener. testAsyncWindowCancelAndRelease turns it on,
        // and its expected order has the second move answered only after the first has ended.
        acceptor = new Acceptor(ss, true, policy, new DefAcceptorListener(true,
                mgr, queueRQ, false));
        // Only received releases, received aborts and socket closes are recorded here, so events
        // holds just these plus event reports.
        acceptor.addAssociationListener(new IAssociationListener() {
            public void associateRequestReceived(VerboseAssociation a, Request r) {}
            public void associateResponseReceived(VerboseAssociation a, Response r) {}
            public void associateRequestSent(VerboseAssociation a, Request r) {}
            public void associateResponseSent(VerboseAssociation a, Response r) {}
            public void releaseRequestReceived(VerboseAssociation a) {
                events.addElement("release");
            }
            public void releaseResponseReceived(VerboseAssociation a) {}
            public void releaseRequestSent(VerboseAssociation a) {}
            public void releaseResponseSent(VerboseAssociation a) {}
            public void abortReceived(VerboseAssociation a, Abort abort) {
                events.addElement("abort");
            }
            public void abortSent(VerboseAssociation a, int source, int reason) {}
            public void socketClosed(VerboseAssociation a) {
                events.addElement("closed");
            }
        });
        // Running the acceptor on its own thread leaves the test thread free to act as the client.
        new Thread(acceptor).start();
    }

    protected void tearDown() {
        acceptor.stop(true);
        // The dump directory is a static field, so clearing it keeps later tests from writing
        // command dumps into a directory this test has deleted.
        Debug.dumpCmdsetIntoDir = null;
    }

    /**
     * Sends the association request but does not read the response, so the caller can read either
     * a Reject, as testEchoThroughAcceptor does, or an acceptance, as connect does.
     */
    private VerboseAssociation associate(String called) throws Exception {
        Request rq = new Request();
        rq.setCalledTitle(called);
        rq.setCallingTitle("SCU");
        // Proposes the same five abstract syntax ids the policy accepts, each with the single
        // transfer syntax id 8193.
        rq.addPresentationContext(4097, new int[] { 8193 });
        rq.addPresentationContext(4155, new int[] { 8193 });
        rq.addPresentationContext(4100, new int[] { 8193 });
        rq.addPresentationContext(4141, new int[] { 8193 });
        rq.addPresentationContext(4112, new int[] { 8193 });
        rq.setMaxOperationsInvoked(0);
        VerboseAssociation as = new VerboseAssociation(new Socket("127.0.0.1", port));
        as.sendAssociateRequest(rq);
        return as;
    }

    /**
     * Takes the response to be an acceptance. The DimseExchange then runs on its own thread so
     * responses reach listeners while the test thread keeps sending.
     */
    private DimseExchange connect() throws Exception {
        VerboseAssociation as = associate("RIS");
        as.receiveAssociateResponse();
        DimseExchange ex = new DimseExchange(as, null, false, false, 1);
        new Thread(ex).start();
        return ex;
    }

    /**
     * Message ids come from ex.nextMessageID, so requests built in order on a new exchange get 1,
     * 2, 3; the expected "id:status" strings depend on this.
     */
    private DicomMessage rq(DimseExchange ex, int asid, int cmd, DicomObject data)
            throws Exception {
        return new DicomMessage(ex.getPresentationContext(asid),
                UID.getUIDEntry(asid), cmd, ex.nextMessageID(), data);
    }

    /**
     * Polls every 50 ms for at most 100 rounds, about 5 seconds, and returns without failing on
     * timeout; the assertions that follow report any missing entry.
     */
    private void waitFor(Vector v, int n) throws Exception {
        for (int i = 0; i < 100 && v.size() < n; i++)
            Thread.sleep(50);
    }

    public void testEchoThroughAcceptor() throws Exception {
        // createTempFile reserves a unique name; deleting that file and making a directory under
        // the same name gives an empty dump directory.
        File dir = File.createTempFile("cmd", "");
        dir.delete();
        dir.mkdir();
        Debug.dumpCmdsetIntoDir = dir.getPath();
        startServer(false);

        // The called title OTHER is expected to be rejected. Waiting for one event and then
        // clearing the list means the rest of the test sees only events from the accepted
        // association.
        Reject rj = (Reject) associate("OTHER").receiveAssociateResponse();
        assertEquals(Reject.USER_CALLED_AETITLE_NOT_RECOGNIZED, rj.getReason());
        waitFor(events, 1);
        events.clear();

        DimseExchange ex = connect();
        // A single request with no data set on context 4097; its response is expected as message 1
        // with status 0.
        ex.sendRQ(rq(ex, 4097, 0x0030, null), recorder);
        ex.waitForAllRSP();
        assertEquals("1:0", received.elementAt(0));
        ex.release();
        assertFalse(ex.getAssociation().isOpen());
        waitFor(events, 2);
        assertEquals("[release, closed]", events.toString());

        // both sides are in this JVM: the request and the response are dumped
        File[] dumps = dir.listFiles();
        assertEquals(2, dumps.length);
        int fields = 0;
        // Each dump is read back as a command set in transfer syntax 8193 and then deleted. ORing
        // field 3 of both gives 0x0030 | 0x8000 = 0x8030, which shows one request and one response
        // were dumped, in whichever order listFiles returns them.
        for (int i = 0; i < dumps.length; i++) {
            DicomObject cmd = new DicomObject();
            java.io.InputStream in = new java.io.FileInputStream(dumps[i]);
            cmd.read(in, 8193, true);
            in.close();
            dumps[i].delete();
            fields |= cmd.getI(3);
        }
        dir.delete();
        assertEquals(0x8030, fields);
    }

    public void testEventReportUnknownServiceAndAbort() throws Exception {
        startServer(false);
        DimseExchange ex = connect();
        // All three requests are sent without waiting, so they are outstanding together before
        // waitForAllRSP; their ids 1, 2, 3 follow send order.
        DicomMessage report = rq(ex, 4100, 0x0100, null);
        report.affectedSOP("1.2.840.10008.1.20.1", "1.2.840.10008.1.20.1.1");
        report.set(15, new Integer(1)); // event type id
        ex.sendRQ(report, recorder);
        // no C-FIND service at all, no C-STORE service for MR
        ex.sendRQ(rq(ex, 4141, 0x0020, null), recorder);
        DicomObject mr = new DicomObject();
        mr.set(147, "Doe^John");
        DicomMessage store = rq(ex, 4112, 0x0001, mr);
        store.affectedSOP("1.2.840.10008.5.1.4.1.1.4", "1.2.3");
        ex.sendRQ(store, recorder);
        ex.waitForAllRSP();
        // Message 1, the event report, succeeds; messages 2 and 3 are expected back with statuses
        // 0x211 and 0x122.
        assertEquals("[1:0, 2:211, 3:122]", received.toString());
        assertEquals("1.2.840.10008.1.20.1.1:1", events.elementAt(0));

        // Aborting and then closing the socket should show up on the server as abort, then closed,
        // at indices 1 and 2, after the event report at index 0.
        ex.getAssociation().sendAbort(Abort.DICOM_UL_SERVICE_USER, 0);
        ex.getAssociation().closesocket();
        waitFor(events, 3);
        assertEquals("abort", events.elementAt(1));
        assertEquals("closed", events.elementAt(2));
    }

    public void testAsyncWindowCancelAndRelease() throws Exception {
        startServer(true);
        final DimseExchange ex = connect();
        // the policy grants two outstanding operations
        assertEquals(2, ex.getAssociation().getAcknowledge().getMaxOperationsInvoked());
        // The two moves fill the window of two outstanding operations.
        DicomMessage move1 = rq(ex, 4155, 0x0021, new DicomObject());
        ex.sendRQ(move1, recorder);
        ex.sendRQ(rq(ex, 4155, 0x0021, new DicomObject()), recorder);
        // The echo goes out from a separate thread because its sendRQ is expected to block until
        // one of the moves completes.
        final DicomMessage echo = rq(ex, 4097, 0x0030, null);
        Thread third = new Thread() {
            public void run() {
                try {
                    ex.sendRQ(echo, recorder);
                } catch (Exception e) {
                }
            }
        };
        third.start();
        // After the first pending response, another 300 ms must pass with the third sender still
        // blocked. So far only message 1 has answered; the second move has no response yet.
        waitFor(received, 1);
        third.join(300);
        assertTrue("third request waits for the window", third.isAlive());
        assertEquals("[1:ff00]", received.toString());

        // cancel the moves in turn; the echo follows
        ex.getAssociation().sendMessage(new DicomMessage(move1.getPresentationContext(),
                move1.getAbstractSyntax(), 0x0FFF, 1, null));
        // Each cancel is built by hand as command 0x0FFF addressed to a message id on the first
        // move's context. For id 1, WaitingMoveSCP returns 0xFE00 and the second move then gets
        // its pending response, which makes three entries.
        waitFor(received, 3);
        // Cancelling message 2 frees the window, so the third thread's echo goes out and is
        // answered as message 3 with status 0.
        ex.getAssociation().sendMessage(new DicomMessage(move1.getPresentationContext(),
                move1.getAbstractSyntax(), 0x0FFF, 2, null));
        third.join(5000);
        ex.waitForAllRSP();
        assertEquals("[1:ff00, 1:fe00, 2:ff00, 2:fe00, 3:0]", received.toString());
        ex.release();
        assertFalse(ex.getAssociation().isOpen());
    }
}

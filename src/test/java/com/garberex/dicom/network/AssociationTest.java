/*
 * Tests Association end to end over a loopback socket: a Peer thread accepts one connection on the
 * test's ServerSocket and acts as acceptor, while the test method is the requester. The main test
 * negotiates contexts, roles, operation counts and PDU sizes through ResponsePolicy, sends a
 * command and a data set, reads the echo PDU by PDU from the raw socket and releases. The other
 * tests check the reasons ResponsePolicy gives for rejections, reading a request PDU from a stream
 * that yields one byte a call, and an abort.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import junit.framework.TestCase;

public class AssociationTest extends TestCase {

    /**
     * Opened in setUp and closed in tearDown; each Peer accepts one connection from it.
     */
    private ServerSocket server;

    /** Runs serve() on the accepted side of one connection. */
    private abstract class Peer extends Thread {
        /**
         * Holds what serve threw, so check can rethrow it on the test thread, where JUnit reports
         * it.
         */
        Exception failure;

        Peer() {
            // The thread starts in the constructor, so serve runs as soon as the anonymous Peer is
            // created and blocks in accept until the test connects.
            start();
        }

        public void run() {
            try {
                serve(new Association(server.accept()));
            } catch (Exception e) {
                failure = e;
            }
        }

        abstract void serve(Association as) throws Exception;

        void check() throws Exception {
            // Waits at most 10 seconds; a peer still running after that passes check unless it had
            // already recorded a failure.
            join(10000);
            if (failure != null)
                throw failure;
        }
    }

    protected void setUp() throws Exception {
        server = new ServerSocket(0);
    }

    protected void tearDown() throws Exception {
        server.close();
    }

    private Association connect() throws Exception {
        return new Association(new Socket("127.0.0.1", server.getLocalPort()));
    }

    private static Request request(String called, String calling) throws Exception {
        Request rq = new Request();
        rq.setCalledTitle(called);
        rq.setCallingTitle(calling);
        // The first context proposed, with id 1, for abstract syntax 4097 with 8194 and 8193.
        rq.addPresentationContext(4097, new int[] { 8194, 8193 });
        return rq;
    }

    public void testNegotiateTransferAndRelease() throws Exception {
        Peer acceptor = new Peer() {
            void serve(Association as) throws Exception {
                Request rq = as.receiveAssociateRequest();
                assertEquals(4, rq.getMaxOperationsInvoked());
                assertEquals(1, rq.getScuRole(4100));
                assertEquals(1, rq.getScpRole(4100));
                // Accepts only abstract syntaxes 4097 and 4100, preferring 8194; the called title
                // must be SCP and the calling one SCU.
                Acknowledge ack = (Acknowledge) ResponsePolicy.prepareResponse(rq,
                        "SCP", new String[] { "SCU" }, new int[] { 4097, 4100 },
                        8194, true);
                ack.setMaxPduSize(1024);
                ack.setMaxOperationsInvoked(2);
                ack.setScuScpRoleSelection(4100, 0, 1);
                as.sendAssociateResponse(ack);
                // echo the command and data set back
                DicomObject cmd = new DicomObject();
                DicomObject data = new DicomObject();
                // receive fills the given object and returns COMMAND, then DATASET, as each is
                // complete.
                assertEquals(Association.COMMAND, as.receive(cmd));
                assertEquals(Association.DATASET, as.receive(data));
                // Replying on the context the request came in keeps syntax 8194, in which the data
                // set is decoded below.
                as.send(as.getReceivedPresentationContext(), cmd, data);
                assertEquals(Association.RELEASE_RQ, as.receive(new DicomObject()));
                as.sendReleaseResponse();
                as.closesocket(2000);
            }
        };
        Association as = connect();
        Request rq = request("SCP", "SCU");
        // This context gets id 3; 4100 is offered only with 8193, not the syntax the acceptor
        // takes, hence result 4 below, while 4099 is not accepted at all.
        byte storageCmt = rq.addPresentationContext(4100, new int[] { 8193 });
        rq.addPresentationContext(4099, new int[] { 8194 });
        rq.setScuScpRoleSelection(UID.getUIDEntry(4100), 1, 1);
        rq.setMaxOperationsInvoked(4);
        rq.setMaxPduSize(300);
        as.sendAssociateRequest(rq);
        Acknowledge ack = (Acknowledge) as.receiveAssociateResponse();
        assertEquals(0, ack.getResult(0));
        assertEquals(4, ack.getResult(1)); // transfer syntax not proposed
        assertEquals(3, ack.getResult(2)); // abstract syntax not accepted
        assertEquals(2, ack.getMaxOperationsInvoked());
        assertEquals(1024, ack.getMaxPduSize());
        assertEquals(1, ack.getScpRole(0));
        assertEquals(1, as.getPresentationContext(4097));
        assertEquals(8194, as.getTransferSyntax((byte) 1).getConstant());
        // 4100 stays disabled because its only context was refused, and asking that context for a
        // syntax throws.
        assertFalse(as.isEnabled(4100));
        try {
            as.getTransferSyntax(storageCmt);
            fail("context 3 was not accepted");
        } catch (com.garberex.dicom.IllegalValueException expected) {
        }

        DicomObject cmd = new DicomObject();
        cmd.set(1, "1.2.840.10008.1.1");
        cmd.set(3, new Integer(0x30));
        cmd.set(11, pad('c', 400)); // larger than one PDU
        DicomObject data = new DicomObject();
        data.set(147, pad('n', 60));
        data.set(1184, new byte[5000]);
        as.send((byte) 1, cmd, data);

        // the echo comes back in PDUs no longer than our maximum of 300
        DataInputStream in = new DataInputStream(as.socket().getInputStream());
        ByteArrayOutputStream[] sets = { new ByteArrayOutputStream(),
                new ByteArrayOutputStream() };
        int pdus = 0;
        // Reads P-DATA-TF PDUs straight from the socket, each as one PDV: type 4, a reserved byte,
        // the PDU length, the PDV length, context id 1 and the control byte. Control bit 0 marks
        // command fragments, so sets[0] collects the command and sets[1] the data set; bit 1 marks
        // the last fragment, and the loop ends when both have ended.
        for (int last = 0; last < 2; pdus++) {
            assertEquals(4, in.read());
            in.read();
            int len = in.readInt();
            // The echo must keep to the 300-byte maximum the request announced; len counts the
            // bytes after the 6-byte header.
            assertTrue("PDU of " + len, len <= 300);
            int pdvlen = in.readInt();
            assertEquals(1, in.read());
            int control = in.read();
            byte[] buf = new byte[pdvlen - 2];
            in.readFully(buf);
            sets[1 - (control & 1)].write(buf);
            if ((control & 2) != 0)
                last++;
        }
        // About 5460 bytes at under 300 a PDU need well over 10 PDUs.
        assertTrue(pdus > 10);
        DicomObject cmd2 = new DicomObject();
        // The command is decoded in 8193 and the data set in 8194, the syntax of context 1.
        cmd2.read(new java.io.ByteArrayInputStream(sets[0].toByteArray()), 8193, true);
        assertEquals(pad('c', 400), cmd2.getS(11).trim());
        DicomObject data2 = new DicomObject();
        data2.read(new java.io.ByteArrayInputStream(sets[1].toByteArray()), 8194, true);
        assertEquals(5000, ((byte[]) data2.get(1184)).length);
        assertEquals(pad('n', 60), data2.getS(147).trim());

        as.sendReleaseRequest();
        assertEquals(Association.RELEASE_RP, as.receive(new DicomObject()));
        as.closesocket();
        acceptor.check();
        assertFalse(as.isOpen());
    }

    private static String pad(char c, int n) {
        StringBuffer sb = new StringBuffer();
        while (sb.length() < n)
            sb.append(c);
        return sb.toString();
    }

    public void testRejects() throws Exception {
        // Four requests, each refused for one reason: wrong called title, unknown calling title,
        // no context the acceptor supports, and an unsupported application context name; reasons
        // gives their standard codes 7, 3, 1 and 2 in the same order.
        Request wrongCalled = request("OTHER", "SCU");
        Request unknownCalling = request("SCP", "STRANGER");
        Request noContext = new Request();
        noContext.setCalledTitle("SCP");
        noContext.setCallingTitle("SCU");
        noContext.addPresentationContext(4100, new int[] { 8193 });
        Request privateContext = request("SCP", "SCU");
        Request[] rqs = { wrongCalled, unknownCalling, noContext, privateContext };
        int[] reasons = { 7, 3, 1, 2 };
        for (int i = 0; i < rqs.length; i++) {
            Peer acceptor = new Peer() {
                void serve(Association as) throws Exception {
                    Response rsp = ResponsePolicy.prepareResponse(as
                            .receiveAssociateRequest(), "SCP",
                            new String[] { "SCU" }, new int[] { 4097 }, 8193, true);
                    as.sendAssociateResponse(rsp);
                    as.closesocket(2000);
                }
            };
            Association as = connect();
            if (rqs[i] == privateContext) {
                // the same request PDU with another application context name
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                new AssociateRequestPdu(rqs[i]).write(new DataOutputStream(bos));
                // ISO-8859-1 maps each byte to one char and back, and the new name has the same
                // length, so only one digit differs and no PDU length changes.
                String pdu = new String(bos.toByteArray(), "ISO-8859-1").replaceFirst(
                        "1.2.840.10008.3.1.1.1", "1.2.840.10008.3.1.1.9");
                as.socket().getOutputStream().write(pdu.getBytes("ISO-8859-1"));
            } else {
                as.sendAssociateRequest(rqs[i]);
            }
            Reject rj = (Reject) as.receiveAssociateResponse();
            // Every case must give a permanent rejection by the service user and leave the
            // association closed.
            assertEquals(Reject.REJECTED_PERMANENT, rj.getResult());
            assertEquals(Reject.DICOM_UL_SERVICE_USER, rj.getSource());
            assertEquals(reasons[i], rj.getReason());
            assertFalse(as.isOpen());
            acceptor.check();
        }
    }

    public void testRequestReadOneByteAtATime() throws Exception {
        Request rq = request("SCP", "SCU");
        // Extended negotiation data for context index 0 must survive the one-byte-at-a-time read
        // below.
        rq.setExtendedNegotiationData(0, new byte[] { 1, 0, 1 });
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new AssociateRequestPdu(rq).write(new DataOutputStream(bos));
        // a stream that gives at most one byte a read, as a socket may
        AssociateRequestPdu pdu = new AssociateRequestPdu();
        pdu.read(new FilterInputStream(new ByteArrayInputStream(bos.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every bulk read at one byte, so the PDU reader has to loop until each field
                // is complete.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        Request read = pdu.getRequest();
        assertEquals("SCU", read.getCallingTitle());
        assertEquals(4097, read.getAbstractSyntax(0).getConstant());
        byte[] info = read.getExtendedNegotiationData(0);
        assertEquals(3, info.length);
        assertEquals(1, info[2]);
    }

    public void testAbort() throws Exception {
        Peer acceptor = new Peer() {
            void serve(Association as) throws Exception {
                // With null titles the request is still acknowledged, as the requester asserts.
                as.sendAssociateResponse(ResponsePolicy.prepareResponse(as
                        .receiveAssociateRequest(), null, null,
                        new int[] { 4097 }, 8193, true));
                // The acceptor sees the abort as ABORT from receive, with the source the requester
                // gave.
                assertEquals(Association.ABORT, as.receive(new DicomObject()));
                assertEquals(Abort.DICOM_UL_SERVICE_USER, as.getAbort().getSource());
                as.closesocket();
            }
        };
        Association as = connect();
        as.sendAssociateRequest(request("SCP", "SCU"));
        assertTrue(as.receiveAssociateResponse() instanceof Acknowledge);
        as.sendAbort(Abort.DICOM_UL_SERVICE_USER, 0);
        acceptor.check();
        // the acceptor has closed its side
        assertEquals(-1, as.socket().getInputStream().read());
        as.closesocket();
    }
}

package com.garberex.dicom.network;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/**
 * One DICOM association on a socket (PS3.8): negotiates it as requestor or
 * acceptor, holds the accepted presentation contexts, carries command and data
 * sets in P-DATA-TF PDUs cut to the peer's maximum PDU size and ends it by
 * release or abort.
 */
public class Association {
    // What receive() has read.
    public static final int COMMAND = 1, DATASET = 2, RELEASE_RQ = 5,
            RELEASE_RP = 6, ABORT = 7;

    /**
     * Buffered output: nothing reaches the socket before flush. Every writer holds the lock on out
     * so that PDUs from concurrent threads do not interleave.
     */
    private Socket socket;

    private DataInputStream in;

    private DataOutputStream out;

    /**
     * Set once, under the lock on this, by the first closesocket call.
     */
    private boolean closed;

    private boolean requestor;

    private Request request;

    private Acknowledge acknowledge;

    // accepted presentation context id (Integer 1..255) -> abstract syntax / transfer syntax
    private Hashtable abstractSyntaxes = new Hashtable();

    /**
     * Same keys as abstractSyntaxes and filled at the same moment.
     */
    private Hashtable transferSyntaxes = new Hashtable();

    // the PDU being read and the position of its next PDV
    private byte[] pdu;

    /**
     * Equals pdu.length when the current PDU has no PDVs left.
     */
    private int pduPos;

    private byte receivedPcid;

    private Abort abort;

    public Association(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(new BufferedOutputStream(socket
                .getOutputStream()));
    }

    public Socket socket() {
        return socket;
    }

    public boolean isOpen() {
        return !closed;
    }

    /**
     * Whether this side sent the A-ASSOCIATE-RQ.
     */
    public boolean isRequestor() {
        return requestor;
    }

    public Acknowledge getAcknowledge() {
        return acknowledge;
    }

    public String localAET() {
        if (request == null)
            return null;
        // Requestor sent the RQ, so its own title is the calling one. An acceptor's own title is
        // the called one.
        return requestor ? request.getCallingTitle() : request.getCalledTitle();
    }

    public String remoteAET() {
        if (request == null)
            return null;
        return requestor ? request.getCalledTitle() : request.getCallingTitle();
    }

    // ---------------- establishment ----------------

    public void sendAssociateRequest(Request rq) throws IOException,
            IllegalValueException {
        // Set before writing, so sendPDVs and localAET take the acceptor's limits and titles from
        // the right side.
        requestor = true;
        request = rq;
        synchronized (out) {
            new AssociateRequestPdu(rq).write(out);
            out.flush();
        }
    }

    /**
     * Returns the Acknowledge or the Reject of the peer; a Reject closes the
     * socket.
     */
    public Response receiveAssociateResponse() throws IOException,
            IllegalValueException {
        int type = readPDU();
        if (type == 2) {
            AssociateAcceptPdu ac = new AssociateAcceptPdu();
            ac.read(new ByteArrayInputStream(pdu));
            // Needs the request sent through sendAssociateRequest to map context ids to abstract
            // syntaxes.
            accept(ac.getAcknowledge());
            return acknowledge;
        }
        // Every reply other than an A-ASSOCIATE-AC closes the socket before returning or throwing.
        closesocket();
        if (type == 3)
            return new Reject(pdu[7] & 0xff, pdu[8] & 0xff, pdu[9] & 0xff);
        if (type == 7)
            throw new IOException("A-ABORT received: " + readAbort());
        throw new IllegalValueException("unexpected PDU type " + type
                + " instead of A-ASSOCIATE-AC/RJ");
    }

    /**
     * Blocks for the A-ASSOCIATE-RQ; a socket timeout gives an
     * InterruptedIOException.
     */
    public Request receiveAssociateRequest() throws IOException,
            IllegalValueException {
        int type = readPDU();
        if (type != 1)
            throw new IllegalValueException("unexpected PDU type " + type
                    + " instead of A-ASSOCIATE-RQ");
        AssociateRequestPdu rq = new AssociateRequestPdu();
        rq.read(new ByteArrayInputStream(pdu));
        request = rq.getRequest();
        return request;
    }

    /**
     * Sends an A-ASSOCIATE-AC for an Acknowledge or an A-ASSOCIATE-RJ for a
     * Reject.
     */
    public void sendAssociateResponse(Response rsp) throws IOException,
            IllegalValueException {
        synchronized (out) {
            if (rsp instanceof Acknowledge) {
                new AssociateAcceptPdu((Acknowledge) rsp).write(out);
                // The Acknowledge must answer the request read by receiveAssociateRequest, whose
                // contexts accept() looks up.
                accept((Acknowledge) rsp);
            } else {
                Reject rj = (Reject) rsp;
                writePDU(3, rj.getResult(), rj.getSource(), rj.getReason());
            }
            out.flush();
        }
    }

    // the accepted contexts of the request, with their transfer syntax from the acknowledge
    private void accept(Acknowledge ack) {
        acknowledge = ack;
        for (int i = 0; i < ack.getPresentationContexts(); i++) {
            if (ack.getResult(i) != 0)
                continue;
            // Keyed by the unsigned id (1..255) so lookups from a signed byte agree.
            Integer id = new Integer(ack.getPresentationContextID(i) & 0xff);
            // An accepted id with no matching request context is left out of both tables.
            for (int j = 0; j < request.getPresentationContexts(); j++)
                if (request.getPresentationContextID(j) == ack
                        .getPresentationContextID(i)) {
                    abstractSyntaxes.put(id, request.getAbstractSyntax(j));
                    transferSyntaxes.put(id, ack.getTransferSyntax(i));
                }
        }
    }

    // ---------------- negotiated presentation contexts ----------------

    public UIDEntry getAbstractSyntax(byte pcid) throws IllegalValueException {
        UIDEntry as = (UIDEntry) abstractSyntaxes.get(new Integer(pcid & 0xff));
        if (as == null)
            throw new IllegalValueException("presentation context "
                    + (pcid & 0xff) + " not accepted");
        return as;
    }

    public UIDEntry getTransferSyntax(byte pcid) throws IllegalValueException {
        // Throws for a context not accepted, so the transfer syntax returned is the one stored
        // with it.
        getAbstractSyntax(pcid);
        return (UIDEntry) transferSyntaxes.get(new Integer(pcid & 0xff));
    }

    /**
     * Returns the lowest accepted presentation context of the abstract syntax.
     */
    public byte getPresentationContext(int asid) throws IllegalValueException {
        // Ascending scan, so the lowest accepted id wins when one abstract syntax was accepted on
        // several contexts.
        for (int id = 1; id < 256; id++) {
            UIDEntry as = (UIDEntry) abstractSyntaxes.get(new Integer(id));
            if (as != null && as.getConstant() == asid)
                return (byte) id;
        }
        throw new IllegalValueException("no accepted presentation context for "
                + asid);
    }

    public boolean isEnabled(int asid) {
        try {
            getPresentationContext(asid);
            // An accepted context still reads as disabled once the socket is closed.
            return isOpen();
        } catch (IllegalValueException e) {
            return false;
        }
    }

    // ---------------- data transfer ----------------

    /**
     * Sends the command set (implicit VR little endian, with group length)
     * and, if not null, the data set in the transfer syntax of the context.
     */
    public void send(byte pcid, DicomObject command, DicomObject dataset)
            throws IOException, DicomException {
        int ts = getTransferSyntax(pcid).getConstant();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Both sets are encoded before taking the lock. A DicomException then leaves nothing half
        // sent, and other senders are not held up by encoding.
        command.write(bos, false, 8193, true);
        byte[] cmd = bos.toByteArray();
        byte[] data = null;
        if (dataset != null) {
            bos = new ByteArrayOutputStream();
            dataset.write(bos, false, ts, false);
            data = bos.toByteArray();
        }
        synchronized (out) {
            // Command and data set go out under one lock, so no other set's PDVs can come between
            // them.
            sendPDVs(pcid, 1, cmd);
            if (data != null)
                sendPDVs(pcid, 0, data);
            out.flush();
        }
    }

    // one PDV per P-DATA-TF PDU, each no longer than the peer accepts
    private void sendPDVs(byte pcid, int command, byte[] buf) throws IOException {
        // The peer's limit: a requestor takes it from the A-ASSOCIATE-AC, an acceptor from the
        // A-ASSOCIATE-RQ.
        int maxPdu = requestor ? acknowledge.getMaxPduSize() : request
                .getMaxPduSize();
        // A PDV needs 6 bytes of the PDU: a 4-byte length, the context id and the control byte.
        // With 16384, a 40000-byte set goes as 16378 + 16378 + 7244.
        int max = maxPdu == 0 ? buf.length : maxPdu - 6;
        int pos = 0;
        // do-while, so an empty set still sends one PDV carrying the last flag.
        do {
            int len = Math.min(max, buf.length - pos);
            boolean last = pos + len == buf.length;
            out.write(4);
            out.write(0);
            out.writeInt(6 + len);
            out.writeInt(2 + len);
            out.write(pcid);
            // Control byte: bit 0 marks a command, bit 1 the last fragment of the set.
            out.write(command | (last ? 2 : 0));
            out.write(buf, pos, len);
            pos += len;
        } while (pos < buf.length);
    }

    /**
     * Reads until a whole command or data set of an accepted presentation
     * context has arrived and parses it into obj (command sets in implicit VR
     * little endian, data sets in the transfer syntax of the context), or until
     * an A-RELEASE-RQ/RP or A-ABORT arrives. Returns COMMAND, DATASET,
     * RELEASE_RQ, RELEASE_RP or ABORT.
     */
    public int receive(DicomObject obj) throws IOException, DicomException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (;;) {
            // A new PDU is read only after every PDV of the current one has been used. Several
            // sets in one PDU are therefore returned by successive calls.
            if (pdu == null || pduPos >= pdu.length) {
                int type = readPDU();
                if (type == 5)
                    return RELEASE_RQ;
                if (type == 6)
                    return RELEASE_RP;
                if (type == 7) {
                    abort = readAbort();
                    return ABORT;
                }
                if (type != 4)
                    throw new IllegalValueException("unexpected PDU type "
                            + type);
            }
            // Fewer than 6 bytes left cannot hold a PDV header. The length covers context id and
            // control, so it is at least 2 and must fit after its own 4 bytes.
            int len = pdu.length - pduPos < 6 ? -1 : getInt(pdu, pduPos);
            if (len < 2 || len > pdu.length - pduPos - 4)
                throw new IllegalValueException("invalid PDV length " + len);
            byte pcid = pdu[pduPos + 4];
            int control = pdu[pduPos + 5];
            // Fragments of one set must all carry the same context id.
            if (buf.size() > 0 && pcid != receivedPcid)
                throw new IllegalValueException("PDV of context "
                        + (pcid & 0xff) + " inside a set of context "
                        + (receivedPcid & 0xff));
            receivedPcid = pcid;
            buf.write(pdu, pduPos + 6, len - 2);
            pduPos += 4 + len;
            if ((control & 2) != 0) {
                boolean command = (control & 1) != 0;
                // Throws for a context that was not accepted, even for a command set.
                int ts = getTransferSyntax(pcid).getConstant();
                obj.read(new ByteArrayInputStream(buf.toByteArray()),
                        command ? 8193 : ts, true);
                return command ? COMMAND : DATASET;
            }
        }
    }

    /**
     * The presentation context of the set last read by receive().
     */
    public byte getReceivedPresentationContext() {
        return receivedPcid;
    }

    /**
     * The A-ABORT last read by receive().
     */
    public Abort getAbort() {
        return abort;
    }

    // ---------------- release and abort ----------------

    public void sendReleaseRequest() throws IOException {
        synchronized (out) {
            writePDU(5, 0, 0, 0);
            out.flush();
        }
    }

    public void sendReleaseResponse() throws IOException {
        synchronized (out) {
            writePDU(6, 0, 0, 0);
            out.flush();
        }
    }

    public void sendAbort(int source, int reason) throws IOException {
        synchronized (out) {
            writePDU(7, 0, source, reason);
            out.flush();
        }
    }

    /**
     * Closes the socket now.
     */
    public void closesocket() {
        closesocket(0);
    }

    /**
     * Waits up to artim ms for the peer to close its side, then closes the
     * socket. Returns false if it was closed before.
     */
    public boolean closesocket(int artim) {
        // Only the first caller gets past this check, so the socket is closed once.
        synchronized (this) {
            if (closed)
                return false;
            closed = true;
        }
        try {
            if (artim > 0) {
                socket.setSoTimeout(artim);
                // Drains until the peer closes (-1) or the timeout's exception ends the wait.
                while (in.read() != -1)
                    ;
            }
        } catch (IOException ignore) {
        }
        try {
            socket.close();
        } catch (IOException ignore) {
        }
        return true;
    }

    // ---------------- PDU framing ----------------

    // reads a whole PDU (6-byte header and body) into pdu and returns its type
    private int readPDU() throws IOException {
        byte[] header = new byte[6];
        in.readFully(header);
        // Read as a signed int, so a length of 2^31 or more comes out negative and is refused.
        int len = getInt(header, 2);
        if (len < 0)
            throw new IOException("invalid PDU length " + len);
        pdu = new byte[6 + len];
        System.arraycopy(header, 0, pdu, 0, 6);
        in.readFully(pdu, 6, len);
        // only a P-DATA-TF leaves PDVs for receive() to parse
        pduPos = header[0] == 4 ? 6 : pdu.length;
        // Masked so a type byte over 127 does not come back negative.
        return header[0] & 0xff;
    }

    private Abort readAbort() {
        // A-ABORT body: two reserved bytes at 6 and 7, then source at 8 and reason at 9.
        return new Abort(pdu[8] & 0xff, pdu[9] & 0xff);
    }

    // A-ASSOCIATE-RJ, A-RELEASE-RQ/RP and A-ABORT: a reserved byte and three values
    private void writePDU(int type, int b1, int b2, int b3) throws IOException {
        out.write(type);
        out.write(0);
        // Body length: one reserved byte plus the three values.
        out.writeInt(4);
        out.write(0);
        out.write(b1);
        out.write(b2);
        out.write(b3);
    }

    /**
     * Big-endian unsigned bytes assembled into an int, as the PDU and PDV length fields are sent.
     */
    private static int getInt(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16
                | (b[pos + 2] & 0xff) << 8 | b[pos + 3] & 0xff;
    }
}

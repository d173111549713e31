/*
 * Holds the settings of an association request, with defaults that apply until a setter replaces
 * them. Each presentation context is one index across four parallel vectors, and each add keeps
 * them the same length so index i means the same context in all four. Role selections form a
 * second set of parallel vectors that are keyed by abstract syntax, so a repeated syntax updates
 * its roles in place. The Association class reads the titles, the proposed contexts and the
 * maximum PDU size from this object during negotiation and data transfer.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;

import java.util.Vector;

/**
 * The parameters of an A-ASSOCIATE-RQ: titles, presentation contexts, SCU/SCP
 * role selection, extended negotiation, maximum PDU size and the
 * asynchronous operations window.
 */
public class Request {
    private String calledTitle;

    private String callingTitle;

    /**
     * isPrivateApplicationContext compares against this same literal, so any other value set here
     * makes the request private, and ResponsePolicy rejects such a request outright.
     */
    private String applicationContextUid = "1.2.840.10008.3.1.1.1";

    // parallel lists, one element per presentation context
    private Vector ids = new Vector();

    private Vector abstractSyntaxes = new Vector();

    /**
     * Each element is the UIDEntry[] of transfer syntaxes proposed for that context.
     */
    private Vector transferSyntaxes = new Vector();

    /**
     * Each element is a byte[] or null; null means no extended negotiation for that context.
     */
    private Vector extendedNegotiationData = new Vector();

    // parallel lists, one element per role selection
    private Vector roleAbstractSyntaxes = new Vector();

    private Vector scuRoles = new Vector();

    private Vector scpRoles = new Vector();

    private String implementationClassUID = "1.2.826.0.1.3680043.2.60.0.1.888";

    private String implementationVersionName = "DicomKit JDT 1.0";

    /**
     * When this side is the acceptor, Association cuts outgoing sets to this size minus 6 bytes of
     * PDU and PDV header, so 16384 allows 16378 bytes of set data per PDU; 0 sends each set in a
     * single PDV.
     */
    private int maxPduSize = 16384;

    // 1 is the default of PS3.7 when no window is negotiated, 0 is unlimited
    private int maxOperationsInvoked = 1;

    private int maxOperationsPerformed = 1;

    public Request() {
    }

    public String getCalledTitle() {
        return calledTitle;
    }

    public void setCalledTitle(String calledTitle) {
        this.calledTitle = calledTitle;
    }

    public String getCallingTitle() {
        return callingTitle;
    }

    public void setCallingTitle(String callingTitle) {
        this.callingTitle = callingTitle;
    }

    public void setApplicationContextUid(String applicationContextUid) {
        this.applicationContextUid = applicationContextUid;
    }

    public boolean isPrivateApplicationContext() {
        return !"1.2.840.10008.3.1.1.1".equals(applicationContextUid);
    }

    public int getPresentationContexts() {
        return ids.size();
    }

    public byte getPresentationContextID(int i) {
        // Ids are stored boxed as Byte; an index outside 0..size-1 throws from elementAt.
        return ((Byte) ids.elementAt(i)).byteValue();
    }

    public UIDEntry getAbstractSyntax(int i) {
        return (UIDEntry) abstractSyntaxes.elementAt(i);
    }

    public int getTransferSyntaxes(int i) {
        return ((UIDEntry[]) transferSyntaxes.elementAt(i)).length;
    }

    public UIDEntry getTransferSyntax(int i, int j) {
        return ((UIDEntry[]) transferSyntaxes.elementAt(i))[j];
    }

    /**
     * The id is taken as given, with no check for duplicates or the 128-context limit, and the
     * array is stored by reference rather than copied.
     */
    public void addPresentationContext(byte id, UIDEntry abstractSyntax,
            UIDEntry[] transferSyntaxes) {
        ids.addElement(new Byte(id));
        abstractSyntaxes.addElement(abstractSyntax);
        this.transferSyntaxes.addElement(transferSyntaxes);
        // The null placeholder keeps extendedNegotiationData aligned, so
        // setExtendedNegotiationData(i, ...) can use setElementAt for any existing context.
        extendedNegotiationData.addElement(null);
    }

    /**
     * Adds a presentation context with the next free odd id (1, 3, 5, ...) and
     * returns that id.
     */
    public byte addPresentationContext(int abstractSyntax, int[] transferSyntaxes)
            throws IllegalValueException {
        // Odd ids run 1, 3, ..., 255, which leaves room for exactly 128 contexts; a 129th context
        // would need id 257, which does not fit in a byte.
        if (ids.size() >= 128)
            throw new IllegalValueException("more than 128 presentation contexts");
        // All syntaxes are converted before any list changes, so if a conversion throws, the
        // request stays as it was.
        UIDEntry[] ts = new UIDEntry[transferSyntaxes.length];
        for (int i = 0; i < ts.length; i++)
            ts[i] = UID.getUIDEntry(transferSyntaxes[i]);
        // The id comes only from the current count, not from the ids already present; with 3
        // contexts already added, the new id is 7.
        byte id = (byte) (2 * ids.size() + 1);
        addPresentationContext(id, UID.getUIDEntry(abstractSyntax), ts);
        return id;
    }

    public byte[] getExtendedNegotiationData(int i) {
        return (byte[]) extendedNegotiationData.elementAt(i);
    }

    public void setExtendedNegotiationData(int i, byte[] data) {
        // setElementAt needs i below the number of contexts, so the context must be added first.
        extendedNegotiationData.setElementAt(data, i);
    }

    public String getImplementationClassUID() {
        return implementationClassUID;
    }

    public void setImplementationClassUID(String implementationClassUID) {
        this.implementationClassUID = implementationClassUID;
    }

    public String getImplementationVersionName() {
        return implementationVersionName;
    }

    public void setImplementationVersionName(String implementationVersionName) {
        this.implementationVersionName = implementationVersionName;
    }

    public int getMaxPduSize() {
        return maxPduSize;
    }

    public void setMaxPduSize(int maxPduSize) {
        this.maxPduSize = maxPduSize;
    }

    public int getMaxOperationsInvoked() {
        return maxOperationsInvoked;
    }

    public void setMaxOperationsInvoked(int maxOperationsInvoked) {
        this.maxOperationsInvoked = maxOperationsInvoked;
    }

    public int getMaxOperationsPerformed() {
        return maxOperationsPerformed;
    }

    public void setMaxOperationsPerformed(int maxOperationsPerformed) {
        this.maxOperationsPerformed = maxOperationsPerformed;
    }

    public int getRoles() {
        return roleAbstractSyntaxes.size();
    }

    public UIDEntry getAbstractSyntaxForRole(int i) {
        return (UIDEntry) roleAbstractSyntaxes.elementAt(i);
    }

    public void setScuScpRoleSelection(UIDEntry abstractSyntax, int scuRole,
            int scpRole) {
        // indexOf matches through UIDEntry.equals, so each abstract syntax keeps at most one role
        // entry.
        int i = roleAbstractSyntaxes.indexOf(abstractSyntax);
        if (i == -1) {
            roleAbstractSyntaxes.addElement(abstractSyntax);
            scuRoles.addElement(new Integer(scuRole));
            scpRoles.addElement(new Integer(scpRole));
        } else {
            scuRoles.setElementAt(new Integer(scuRole), i);
            scpRoles.setElementAt(new Integer(scpRole), i);
        }
    }

    /**
     * Returns -1 when no role selection was proposed for the syntax.
     */
    public int getScuRole(UIDEntry abstractSyntax) {
        int i = roleAbstractSyntaxes.indexOf(abstractSyntax);
        // A missing syntax gives -1, which cannot be confused with a role byte because role bytes
        // are in 0..255.
        return i == -1 ? -1 : ((Integer) scuRoles.elementAt(i)).intValue();
    }

    public int getScpRole(UIDEntry abstractSyntax) {
        int i = roleAbstractSyntaxes.indexOf(abstractSyntax);
        return i == -1 ? -1 : ((Integer) scpRoles.elementAt(i)).intValue();
    }

    public int getScuRole(int abstractSyntax) throws IllegalValueException {
        // Converts the constant to its UIDEntry and then looks it up by equality, as the UIDEntry
        // overload does.
        return getScuRole(UID.getUIDEntry(abstractSyntax));
    }

    public int getScpRole(int abstractSyntax) throws IllegalValueException {
        return getScpRole(UID.getUIDEntry(abstractSyntax));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[A-ASSOCIATE-RQ, called: ");
        sb.append(calledTitle).append(", calling: ").append(callingTitle);
        sb.append(", max PDU: ").append(maxPduSize);
        sb.append(", max ops: ").append(maxOperationsInvoked).append('/')
                .append(maxOperationsPerformed);
        for (int i = 0; i < ids.size(); i++) {
            // Masking with 0xff prints ids above 127 unsigned, so id byte -127 appears as 129.
            sb.append("\n pc ").append(getPresentationContextID(i) & 0xff)
                    .append(": ").append(getAbstractSyntax(i));
            for (int j = 0; j < getTransferSyntaxes(i); j++)
                sb.append("\n    ts: ").append(getTransferSyntax(i, j));
        }
        for (int i = 0; i < getRoles(); i++)
            sb.append("\n role ").append(getAbstractSyntaxForRole(i)).append(
                    " scu=").append(scuRoles.elementAt(i)).append(" scp=")
                    .append(scpRoles.elementAt(i));
        return sb.append(']').toString();
    }
}

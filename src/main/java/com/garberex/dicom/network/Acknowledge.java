/*
 * Holds the values of an association acceptance. These are filled either by code building the
 * answer or by AssociateAcceptPdu.read from a received PDU. Presentation contexts and role
 * selections are each kept in parallel Vectors, where index i in every list of a group belongs
 * together. Each add or set method appends to all lists of its group at once, so their lengths
 * stay equal. AssociateAcceptPdu turns the lists and settings into response items and user
 * information sub-items.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;

import java.util.Vector;

/**
 * The parameters of an A-ASSOCIATE-AC: one result and transfer syntax per
 * proposed presentation context (result 0 acceptance, 1 user rejection, 2 no
 * reason, 3 abstract syntax not supported, 4 transfer syntaxes not
 * supported), the granted SCU/SCP roles, maximum PDU size and asynchronous
 * operations window.
 */
public class Acknowledge extends Response {
    /**
     * The titles are written back by AssociateAcceptPdu, padded or cut to 16 bytes.
     */
    private String calledTitle;

    private String callingTitle;

    // parallel lists, one element per presentation context
    private Vector ids = new Vector();

    private Vector results = new Vector();

    private Vector transferSyntaxes = new Vector();

    // parallel lists, one element per role selection
    private Vector roleAbstractSyntaxes = new Vector();

    private Vector scuRoles = new Vector();

    private Vector scpRoles = new Vector();

    /**
     * This value and the version name have no setter. They are only read when AssociateAcceptPdu
     * builds its sub-items.
     */
    private String implementationClassUID = "1.2.826.0.1.3680043.2.60.0.1.888";

    private String implementationVersionName = "DicomKit JDT 1.0";

    /**
     * This default stays in place when a received PDU has no maximum length sub-item.
     */
    private int maxPduSize = 16384;

    /**
     * A window of 1 and 1 is the default. AssociateAcceptPdu leaves out the asynchronous
     * operations sub-item while both values are 1.
     */
    private int maxOperationsInvoked = 1;

    private int maxOperationsPerformed = 1;

    public Acknowledge() {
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

    public void addPresentationContext(byte id, int result, int transferSyntax)
            throws IllegalValueException {
        // The code is resolved through UID.getUIDEntry before anything is added, so an unknown
        // code throws and leaves all three lists unchanged.
        addPresentationContext(id, result, UID.getUIDEntry(transferSyntax));
    }

    /**
     * The transfer syntax may be null. AssociateAcceptPdu.read passes null for contexts that were
     * not accepted, so getTransferSyntax can return null.
     */
    void addPresentationContext(byte id, int result, UIDEntry transferSyntax) {
        ids.addElement(new Byte(id));
        results.addElement(new Integer(result));
        transferSyntaxes.addElement(transferSyntax);
    }

    /**
     * Returns a count, not a list. Valid indexes for the per-context getters run from 0 to count -
     * 1.
     */
    public int getPresentationContexts() {
        return ids.size();
    }

    public byte getPresentationContextID(int i) {
        // The ID is stored as a signed byte, so values above 127 come back negative. toString
        // masks with 0xff to show them as 128 to 255.
        return ((Byte) ids.elementAt(i)).byteValue();
    }

    public int getResult(int i) {
        return ((Integer) results.elementAt(i)).intValue();
    }

    public UIDEntry getTransferSyntax(int i) {
        return (UIDEntry) transferSyntaxes.elementAt(i);
    }

    public void setScuScpRoleSelection(int abstractSyntax, int scuRole,
            int scpRole) throws IllegalValueException {
        // Each call appends a new selection. Repeated calls for the same abstract syntax keep
        // every entry.
        setScuScpRoleSelection(UID.getUIDEntry(abstractSyntax), scuRole, scpRole);
    }

    void setScuScpRoleSelection(UIDEntry abstractSyntax, int scuRole, int scpRole) {
        roleAbstractSyntaxes.addElement(abstractSyntax);
        scuRoles.addElement(new Integer(scuRole));
        scpRoles.addElement(new Integer(scpRole));
    }

    int getRoles() {
        return roleAbstractSyntaxes.size();
    }

    UIDEntry getAbstractSyntaxForRole(int i) {
        return (UIDEntry) roleAbstractSyntaxes.elementAt(i);
    }

    int getScuRole(int i) {
        return ((Integer) scuRoles.elementAt(i)).intValue();
    }

    int getScpRole(int i) {
        return ((Integer) scpRoles.elementAt(i)).intValue();
    }

    String getImplementationClassUID() {
        return implementationClassUID;
    }

    String getImplementationVersionName() {
        return implementationVersionName;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[A-ASSOCIATE-AC, called: ");
        sb.append(calledTitle).append(", calling: ").append(callingTitle);
        sb.append(", max PDU: ").append(maxPduSize);
        sb.append(", max ops: ").append(maxOperationsInvoked).append('/')
                .append(maxOperationsPerformed);
        // Contexts without a transfer syntax print it as null.
        for (int i = 0; i < ids.size(); i++)
            sb.append("\n pc ").append(getPresentationContextID(i) & 0xff)
                    .append(": result ").append(getResult(i)).append(", ts: ")
                    .append(getTransferSyntax(i));
        for (int i = 0; i < getRoles(); i++)
            sb.append("\n role ").append(getAbstractSyntaxForRole(i)).append(
                    " scu=").append(getScuRole(i)).append(" scp=").append(
                    getScpRole(i));
        return sb.append(']').toString();
    }
}

/*
 * Builds and parses the association request message. The Request constructor turns a Request into
 * item objects: one presentation context item per context, an application context item, and a user
 * information item holding sub-items. write emits those items after a fixed 74-byte header. read
 * parses the same layout from a stream and then calls populateRequest to rebuild a Request from
 * the parsed items. getLength must agree byte for byte with what write emits, because write
 * derives the header's length field from it. getRequest returns the rebuilt Request after read,
 * the passed-in one after the Request constructor, and null after the no-argument constructor
 * alone.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

class AssociateRequestPdu {
    /**
     * Expected value of the first byte: read rejects any other value, and write emits it as the
     * type byte.
     */
    private int pduType = 1;

    private char protocolVersion = 0x0001;

    String calledTitle;

    String callingTitle;

    ApplicationContextItem applicationContextItem;

    /**
     * Holds PresentationContextItem objects in wire order. Both constructors create it empty, so
     * read and addPresentationContextItem can append to it straight away.
     */
    Vector presentationContextItems;

    UserInfoItem userInfoItem;

    /**
     * The source of all items when built from a Request, or the result of populateRequest once
     * read has finished.
     */
    Request request;

    public AssociateRequestPdu() {
        presentationContextItems = new Vector();
    }

    public AssociateRequestPdu(Request request) throws IllegalValueException {
        this.request = request;
        calledTitle = request.getCalledTitle();
        callingTitle = request.getCallingTitle();
        presentationContextItems = new Vector();

        applicationContextItem = new ApplicationContextItem();
        // Adds one presentation context item per context in the Request, with its abstract syntax
        // and all its transfer syntaxes in the Request's order. The context ID comes from the
        // Request, not from the loop index.
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            // vul presentation context items
            UIDEntry absSyn = request.getAbstractSyntax(i);
            AbstractSyntaxItem absSynItem = new AbstractSyntaxItem(absSyn);
            Vector transSynItems = new Vector();
            for (int j = 0; j < request.getTransferSyntaxes(i); j++) {
                transSynItems.addElement(new TransferSyntaxItem(request
                        .getTransferSyntax(i, j)));
            }
            PresentationContextItem presentationContextItem = new PresentationContextItem(
                    request.getPresentationContextID(i), absSynItem,
                    transSynItems);
            presentationContextItems.addElement(presentationContextItem);
        }
        userInfoItem = new UserInfoItem();

        ImplementationClassUIDSubItem implementationClassUIDItem = new ImplementationClassUIDSubItem(
                request.getImplementationClassUID());
        ImplementationVersionNameSubItem implementationVersionNameItem = new ImplementationVersionNameSubItem(
                request.getImplementationVersionName());
        MaximumLengthSubItem maximumLengthItem = new MaximumLengthSubItem(
                request.getMaxPduSize());
        // Sub-items are added in a fixed order that write keeps: maximum length, implementation
        // class UID and implementation version name, then the optional role, extended negotiation
        // and asynchronous window items.
        userInfoItem.addSubItem(maximumLengthItem);
        userInfoItem.addSubItem(implementationClassUIDItem);
        userInfoItem.addSubItem(implementationVersionNameItem);

        // maak ScuScpItem voor iedere abstract syntax
        for (int i = 0; i < request.getRoles(); i++) {
            UIDEntry absSyn = request.getAbstractSyntaxForRole(i);
            int scuScpRole = request.getScuRole(absSyn.getConstant());
            int scpScuRole = request.getScpRole(absSyn.getConstant());
            // A role sub-item is added only when the Request gives both an SCU and an SCP role for
            // that abstract syntax. If either getter returns -1, the syntax gets no sub-item.
            if (scuScpRole != -1 && scpScuRole != -1) {
                ScuScpRoleSubItem roleItem = new ScuScpRoleSubItem(absSyn,
                        scuScpRole, scpScuRole);
                userInfoItem.addSubItem(roleItem);
            }
        }

        // maak plaatsruimte voor extended negotiation items
        for (int i = 0; i < request.getPresentationContexts(); i++) {
            // A context whose extended negotiation data is null produces no sub-item. The sub-item
            // is keyed by the context's abstract syntax, not by its context ID.
            byte[] dataField = request.getExtendedNegotiationData(i);
            if (dataField != null) {
                UIDEntry uidEntry = request.getAbstractSyntax(i);
                ExtendedNegotiationSubItem enItem = new ExtendedNegotiationSubItem(
                        uidEntry, dataField);
                userInfoItem.addSubItem(enItem);
            }
        }

        // maak alleen AsynchrononsOperationsWindowSubItem aan als dat nodig is
        if (request.getMaxOperationsInvoked() != 1
                || request.getMaxOperationsPerformed() != 1) {
            // The window sub-item is added only when either limit differs from 1. For example,
            // invoked 1 and performed 1 leaves it out, while invoked 3 and performed 1 adds it
            // with both values.
            AsynchronousOperationsWindowSubItem asyncSubItem = new AsynchronousOperationsWindowSubItem();
            asyncSubItem.setMaxOperationsInvoked(request
                    .getMaxOperationsInvoked());
            asyncSubItem.setMaxOperationsPerformed(request
                    .getMaxOperationsPerformed());
            userInfoItem.addSubItem(asyncSubItem);
        }
    }

    /**
     * Returns null if the object came from the no-argument constructor and read has not yet
     * completed.
     */
    public Request getRequest() throws IllegalValueException {
        return request;
    }

    /**
     * Rebuilds a Request from the parsed items. It runs at the end of read and dereferences
     * applicationContextItem and userInfoItem, so both must have been set by then.
     */
    private void populateRequest() {
        request = new Request();

        request.setCalledTitle(calledTitle);
        request.setCallingTitle(callingTitle);
        request.setApplicationContextUid(applicationContextItem.getUid());

        Vector subItems = userInfoItem.getSubItems();

        for (int i = 0; i < presentationContextItems.size(); i++) {
            PresentationContextItem presentationContextItem = (PresentationContextItem) presentationContextItems
                    .elementAt(i);
            Vector transSyns = presentationContextItem.getTransferSyntaxes();
            UIDEntry absSyn = presentationContextItem.getAbstractSyntaxItem()
                    .getAbstractSyntax();
            UIDEntry transSynsArray[] = new UIDEntry[transSyns.size()];
            for (int j = 0; j < transSyns.size(); j++) {
                transSynsArray[j] = ((TransferSyntaxItem) transSyns
                        .elementAt(j)).getTransferSyntax();
            }
            // The ID, read from the stream as an unsigned byte, is cast back to byte for the
            // Request.
            request.addPresentationContext((byte) presentationContextItem.getID(), absSyn,
                    transSynsArray);
        }

        // user info items
        for (int i = 0; i < subItems.size(); i++) {
            // Sub-items are matched by runtime class, and any other class is ignored. A later
            // sub-item of the same class overwrites the value set by an earlier one.
            SubItem subItem = (SubItem) subItems.elementAt(i);
            if (subItem instanceof ImplementationClassUIDSubItem) {
                request
                        .setImplementationClassUID(((ImplementationClassUIDSubItem) subItem)
                                .getImplementationClassUID());
            } else if (subItem instanceof ImplementationVersionNameSubItem) {
                request
                        .setImplementationVersionName(((ImplementationVersionNameSubItem) subItem)
                                .getImplementationVersionName());
            } else if (subItem instanceof MaximumLengthSubItem) {
                request.setMaxPduSize(((MaximumLengthSubItem) subItem)
                        .getMaxPduSize());
            } else if (subItem instanceof ScuScpRoleSubItem) {
                ScuScpRoleSubItem scuScpRoleSubItem = (ScuScpRoleSubItem) subItem;
                request.setScuScpRoleSelection(scuScpRoleSubItem
                        .getAbstractSyntax(), scuScpRoleSubItem
                        .getScuRole(), scuScpRoleSubItem.getScpRole());
            } else if (subItem instanceof AsynchronousOperationsWindowSubItem) {
                AsynchronousOperationsWindowSubItem asyncItem = (AsynchronousOperationsWindowSubItem) subItem;
                request.setMaxOperationsInvoked(asyncItem
                        .getMaxOperationsInvoked());
                request.setMaxOperationsPerformed(asyncItem
                        .getMaxOperationsPerformed());
            } else if (subItem instanceof ExtendedNegotiationSubItem) {
                ExtendedNegotiationSubItem enSubItem = (ExtendedNegotiationSubItem) subItem;
                UIDEntry absSyn = enSubItem.getUIDEntry();
                // An extended negotiation sub-item names only an abstract syntax. Its data is
                // therefore attached to every presentation context whose abstract syntax UID
                // string is equal, and it is dropped if none matches.
                for (int index = 0; index < request.getPresentationContexts(); index++) {
                    if (request.getAbstractSyntax(index).getValue().equals(
                            absSyn.getValue())) {
                        request.setExtendedNegotiationData(index, enSubItem
                                .getApplicationInfo());
                    }
                }
            }
        }
    }

    public String getCalledTitle() {
        return calledTitle;
    }

    public String getCallingTitle() {
        return callingTitle;
    }

    public ApplicationContextItem getApplicationContextItem() {
        return applicationContextItem;
    }

    public Vector getPresentationContextItems() {
        return presentationContextItems;
    }

    public UserInfoItem getUserInfoItem() {
        return userInfoItem;
    }

    public void setApplicationContextItem(
            ApplicationContextItem applicationContextItem) {
        this.applicationContextItem = applicationContextItem;
    }

    public void setUserInfoItem(UserInfoItem userInfoItem) {
        this.userInfoItem = userInfoItem;
    }

    public void addPresentationContextItem(PresentationContextItem pci) {
        presentationContextItems.addElement(pci);
    }

    /**
     * Counts 74 fixed bytes: type, reserved, 4-byte length, version, reserved, two 16-byte titles
     * and 32 reserved bytes (1+1+4+2+2+16+16+32). It then adds the full length of the application
     * context item, every presentation context item and the user information item.
     */
    public int getLength() {
        int length = 0;
        length += 74 + applicationContextItem.getItemLength(); // Constante deel van
                                                  // AssiociateRequest PDU
        for (int i = 0; i < presentationContextItems.size(); i++) {
            PresentationContextItem pci = (PresentationContextItem) presentationContextItems
                    .elementAt(i);
            length += pci.getLength();
        }
        length += userInfoItem.getLength();
        return length;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(pduType);
        dataOutputStream.write(0);
        // The length field excludes the first six bytes (type, reserved and the field itself). For
        // example, a getLength of 300 writes 294.
        dataOutputStream.writeInt(getLength() - 6);
        dataOutputStream.writeChar(1); // protocol version
        dataOutputStream.writeChar(0);
        // Each title is followed by space bytes (0x20) until 16 are written, matching the 16-byte
        // title fields that read expects.
        dataOutputStream.write(calledTitle.getBytes());
        for (int i = 0; i < (16 - calledTitle.length()); i++)
            dataOutputStream.write(0x20);
        dataOutputStream.write(callingTitle.getBytes());
        for (int i = 0; i < (16 - callingTitle.length()); i++)
            dataOutputStream.write(0x20);
        dataOutputStream.write(new byte[32]); // reserved
        applicationContextItem.write(dataOutputStream);
        for (int i = 0; i < presentationContextItems.size(); i++)
            ((PresentationContextItem) presentationContextItems.elementAt(i))
                    .write(dataOutputStream);
        userInfoItem.write(dataOutputStream);
    }

    public void read(InputStream inputStream) throws IOException,
            IllegalValueException, UnknownUIDException {
        // The pushback stream lets the item loop peek at each type byte and push it back, so each
        // item's own read sees its full header. Only one byte is ever unread at a time, which fits
        // the default pushback buffer.
        PushbackInputStream pbis = new PushbackInputStream(inputStream);
        DataInputStream dataInputStream = new DataInputStream(pbis);
        int i = dataInputStream.read();
        if (i != pduType)
            throw new IllegalValueException(
                    "PDU-type field of Associate Request PDU not " + pduType);
        dataInputStream.read();
        // The received length excludes the first six bytes. Subtracting 2 here and 66 below
        // removes the 68 fixed bytes that follow, so only item bytes remain; for example, 205
        // leaves 137.
        int nrBytesToRead = dataInputStream.readInt();
        protocolVersion = dataInputStream.readChar();
        // strip reserved bytes
        nrBytesToRead -= 2;
        dataInputStream.readChar();
        byte buf[] = new byte[16];
        dataInputStream.readFully(buf);
        calledTitle = new String(buf);
        // trim drops the space padding, and also any leading spaces or control characters.
        calledTitle = calledTitle.trim();
        dataInputStream.readFully(buf);
        callingTitle = new String(buf);
        callingTitle = callingTitle.trim();
        // skip reserved
        dataInputStream.readFully(new byte[32]);
        // strip reserved bytes + common header
        nrBytesToRead -= 66;
        // read the application item
        applicationContextItem = new ApplicationContextItem();
        // Whatever the application context item reports as consumed is taken off the remaining
        // count.
        nrBytesToRead -= applicationContextItem.read(dataInputStream);

        int itemType;
        // knip itemtype van de volgende (Presentation Context Item) eraf
        while (nrBytesToRead > 0) {
            // The loop runs until the item bytes counted from the header are used up. Each branch
            // subtracts exactly what its item consumed, so a wrong count from any item read would
            // throw the loop off.
            itemType = dataInputStream.read();
            if (itemType == 0x20) {
                pbis.unread(0x20);
                PresentationContextItem pci = new PresentationContextItem();
                int nrBytesRead = pci.read(dataInputStream);
                presentationContextItems.addElement(pci);
                nrBytesToRead -= nrBytesRead;
            } else if (itemType == 0x50) {
                pbis.unread(0x50);
                userInfoItem = new UserInfoItem();
                // The user information item reads straight from the pushback stream. The
                // DataInputStream wraps that same stream without buffering, so both see the
                // pushed-back byte and stay in step.
                nrBytesToRead -= userInfoItem.read(pbis);
            } else if (itemType == -1) {
                // read returning -1 means the stream ended before the declared length was
                // consumed.
                throw new EOFException();
            } else {
                // skip items of unrecognised type
                dataInputStream.read();
                // For an item of any other type, the type byte has already been taken. The
                // reserved byte, the 2-byte length and that many content bytes are then discarded,
                // so 4 plus the length is subtracted.
                int itemLength = dataInputStream.readChar();
                dataInputStream.readFully(new byte[itemLength]);
                nrBytesToRead -= 4 + itemLength;
            }
        }
        // Runs only after the whole declared length has been consumed, turning the items into the
        // Request that getRequest returns.
        populateRequest();
    }
}

/*
 * Builds and parses the A-ASSOCIATE-AC PDU. The constructor taking an Acknowledge turns its lists
 * into presentation context response items and user information sub-items in a fixed order:
 * maximum length, implementation class UID, optional asynchronous window, role selections, then
 * version name. write emits the header, titles, application context, items and user information,
 * with a length taken from getLength. read fills a new Acknowledge from the fixed fields and items
 * first, then from the collected user information sub-items. The no-argument constructor suits
 * read, since write needs acknowledge set.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Vector;

/**
 * A-ASSOCIATE-AC PDU (PS3.8 9.3.3): the header of the request PDU, one
 * presentation context response item per proposed context and the user
 * information.
 */
class AssociateAcceptPdu {
    private int pduType = 2;

    private Acknowledge acknowledge;

    private ApplicationContextItem applicationContextItem = new ApplicationContextItem();

    private Vector presentationContextItems = new Vector();

    private UserInfoItem userInfoItem = new UserInfoItem();

    public AssociateAcceptPdu() {
    }

    public AssociateAcceptPdu(Acknowledge acknowledge) {
        this.acknowledge = acknowledge;
        // One response item is made per context index in the same order, keeping IDs, results and
        // transfer syntaxes matched.
        for (int i = 0; i < acknowledge.getPresentationContexts(); i++)
            presentationContextItems.addElement(new PresentationContextResponseItem(
                    acknowledge.getPresentationContextID(i), acknowledge
                            .getResult(i), new TransferSyntaxItem(acknowledge
                            .getTransferSyntax(i))));
        userInfoItem.addSubItem(new MaximumLengthSubItem(acknowledge
                .getMaxPduSize()));
        userInfoItem.addSubItem(new ImplementationClassUIDSubItem(acknowledge
                .getImplementationClassUID()));
        // The sub-item is added only when the window differs from the default of 1 and 1.
        if (acknowledge.getMaxOperationsInvoked() != 1
                || acknowledge.getMaxOperationsPerformed() != 1)
            userInfoItem.addSubItem(new AsynchronousOperationsWindowSubItem(
                    acknowledge.getMaxOperationsInvoked(), acknowledge
                            .getMaxOperationsPerformed()));
        for (int i = 0; i < acknowledge.getRoles(); i++)
            userInfoItem.addSubItem(new ScuScpRoleSubItem(acknowledge
                    .getAbstractSyntaxForRole(i), acknowledge.getScuRole(i),
                    acknowledge.getScpRole(i)));
        userInfoItem.addSubItem(new ImplementationVersionNameSubItem(
                acknowledge.getImplementationVersionName()));
    }

    public Acknowledge getAcknowledge() {
        return acknowledge;
    }

    public int getLength() {
        // 74 is the 6-byte PDU header (type, reserved, length) plus 68 fixed bytes: version 2,
        // reserved 2, two 16-byte titles and 32 reserved.
        int length = 74 + applicationContextItem.getItemLength();
        for (int i = 0; i < presentationContextItems.size(); i++)
            length += ((PresentationContextResponseItem) presentationContextItems
                    .elementAt(i)).getLength();
        return length + userInfoItem.getLength();
    }

    public void write(DataOutputStream dataOutputStream) throws IOException,
            IllegalValueException {
        dataOutputStream.write(pduType);
        dataOutputStream.write(0);
        // The length field excludes the 6-byte header; for example, a total of 200 bytes writes
        // 194.
        dataOutputStream.writeInt(getLength() - 6);
        dataOutputStream.writeChar(1); // protocol version
        dataOutputStream.writeChar(0);
        // called and calling title are sent back as received
        writeTitle(dataOutputStream, acknowledge.getCalledTitle());
        writeTitle(dataOutputStream, acknowledge.getCallingTitle());
        dataOutputStream.write(new byte[32]); // reserved
        applicationContextItem.write(dataOutputStream);
        for (int i = 0; i < presentationContextItems.size(); i++)
            ((PresentationContextResponseItem) presentationContextItems
                    .elementAt(i)).write(dataOutputStream);
        userInfoItem.write(dataOutputStream);
    }

    private static void writeTitle(DataOutputStream dataOutputStream,
            String title) throws IOException {
        byte[] buf = new byte[16];
        // Titles are padded with spaces to 16 bytes and cut at 16. A null title writes 16 spaces.
        java.util.Arrays.fill(buf, (byte) 0x20);
        byte[] t = (title == null ? "" : title).getBytes();
        System.arraycopy(t, 0, buf, 0, Math.min(16, t.length));
        dataOutputStream.write(buf);
    }

    /**
     * Reads the PDU from its type byte on; inputStream must hold the whole
     * PDU.
     */
    public void read(InputStream inputStream) throws IOException,
            IllegalValueException {
        // The pushback stream lets the loop peek at an item's type byte and put it back, so each
        // item reader sees its whole item. One byte is unread per step.
        PushbackInputStream pbis = new PushbackInputStream(inputStream);
        DataInputStream dataInputStream = new DataInputStream(pbis);
        if (dataInputStream.read() != pduType)
            throw new IllegalValueException(
                    "PDU-type field of Associate Accept PDU not " + pduType);
        dataInputStream.read();
        // This is the length after the 6-byte header. It counts down as fields and items are
        // consumed.
        int nrBytesToRead = dataInputStream.readInt();
        dataInputStream.readChar(); // protocol version
        dataInputStream.readChar(); // reserved
        byte buf[] = new byte[16];
        acknowledge = new Acknowledge();
        dataInputStream.readFully(buf);
        // trim removes the space padding that writeTitle adds.
        acknowledge.setCalledTitle(new String(buf).trim());
        dataInputStream.readFully(buf);
        acknowledge.setCallingTitle(new String(buf).trim());
        dataInputStream.readFully(new byte[32]); // reserved
        // 68 covers the version, reserved field, two titles and 32 reserved bytes already read.
        nrBytesToRead -= 68;
        // The application context item must come right after the fixed fields. Any other type
        // throws there.
        nrBytesToRead -= applicationContextItem.read(dataInputStream);
        while (nrBytesToRead > 0) {
            int itemType = dataInputStream.read();
            if (itemType == 0x21) {
                // The item reader expects to read the type byte itself.
                pbis.unread(itemType);
                PresentationContextResponseItem pcri = new PresentationContextResponseItem();
                pcri.read(dataInputStream);
                // The transfer syntax is kept only for accepted contexts (result 0). Rejected ones
                // are stored with null.
                acknowledge.addPresentationContext((byte) pcri.getID(), pcri
                        .getResult(), pcri.getResult() == 0 ? pcri
                        .getTransferSyntax() : null);
                nrBytesToRead -= pcri.getLength();
            } else if (itemType == 0x50) {
                pbis.unread(itemType);
                // The user information reader reads from the pushback stream directly, and its
                // returned byte count is subtracted.
                nrBytesToRead -= userInfoItem.read(pbis);
            } else if (itemType == -1) {
                // read returns -1 at end of stream, so the loop stops instead of spinning on a
                // short PDU.
                throw new EOFException();
            } else {
                // skip items of unrecognised type
                dataInputStream.read();
                // For an unrecognised item, the reserved byte has been skipped. Then the 16-bit
                // length and that many bytes are skipped, and 4 counts the type, reserved and
                // length fields.
                int itemLength = dataInputStream.readChar();
                dataInputStream.readFully(new byte[itemLength]);
                nrBytesToRead -= 4 + itemLength;
            }
        }
        // Sub-items are applied only after every item is read. Values without a sub-item keep the
        // Acknowledge defaults, such as a maximum PDU size of 16384.
        Vector subItems = userInfoItem.getSubItems();
        for (int i = 0; i < subItems.size(); i++) {
            SubItem subItem = (SubItem) subItems.elementAt(i);
            if (subItem instanceof MaximumLengthSubItem) {
                acknowledge.setMaxPduSize(((MaximumLengthSubItem) subItem)
                        .getMaxPduSize());
            } else if (subItem instanceof AsynchronousOperationsWindowSubItem) {
                AsynchronousOperationsWindowSubItem asyncItem = (AsynchronousOperationsWindowSubItem) subItem;
                acknowledge.setMaxOperationsInvoked(asyncItem
                        .getMaxOperationsInvoked());
                acknowledge.setMaxOperationsPerformed(asyncItem
                        .getMaxOperationsPerformed());
            } else if (subItem instanceof ScuScpRoleSubItem) {
                ScuScpRoleSubItem roleItem = (ScuScpRoleSubItem) subItem;
                // Each role sub-item appends one selection, in the order received.
                acknowledge.setScuScpRoleSelection(roleItem.getAbstractSyntax(),
                        roleItem.getScuRole(), roleItem.getScpRole());
            }
        }
    }
}

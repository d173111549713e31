/*
 * Builds and parses the user information item of type 0x50 as an ordered list of SubItems. write
 * emits the header and then each sub-item in insertion order. read dispatches on each sub-item's
 * type byte and skips types it does not know.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Vector;

class UserInfoItem {
    private int itemType = 0x50;

    private Vector subItems = new Vector();

    public UserInfoItem() {
    }

    public void addSubItem(SubItem subItem) {
        subItems.addElement(subItem);
    }

    public Vector getSubItems() {
        return subItems;
    }

    /**
     * The total includes this item's 4-byte header; sub-items of 8 and 28 bytes give 40, and write
     * stores 36.
     */
    public int getLength() {
        int length = 4;
        for (int i = 0; i < subItems.size(); i++)
            length += ((SubItem) subItems.elementAt(i)).getLength();
        return length;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0x00); // reserved
        dataOutputStream.writeChar(getLength() - 4);
        for (int i = 0; i < subItems.size(); i++)
            ((SubItem) subItems.elementAt(i)).write(dataOutputStream);
    }

    /**
     * Reads the item from its type byte on. Each sub-item reads its own type
     * byte, so the type is peeked and pushed back.
     */
    public int read(PushbackInputStream pbis) throws IOException,
            IllegalValueException {
        DataInputStream dataInputStream = new DataInputStream(pbis);
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received User Information Item not "
                            + itemType);
        dataInputStream.read(); // skip reserved byte
        int length = dataInputStream.readChar();
        int nrBytesToRead = length;
        // Reading replaces any sub-items added earlier.
        subItems = new Vector();
        // Each read returns its header plus its content, so the count reaches exactly 0 when the
        // declared length is consistent.
        while (nrBytesToRead > 0) {
            int subItemType = dataInputStream.readUnsignedByte();
            SubItem subItem;
            switch (subItemType) {
            case 0x51:
                subItem = new MaximumLengthSubItem();
                break;
            case 0x52:
                subItem = new ImplementationClassUIDSubItem();
                break;
            case 0x53:
                subItem = new AsynchronousOperationsWindowSubItem();
                break;
            case 0x54:
                subItem = new ScuScpRoleSubItem();
                break;
            case 0x55:
                subItem = new ImplementationVersionNameSubItem();
                break;
            case 0x56:
                subItem = new ExtendedNegotiationSubItem();
                break;
            default:
                // skip sub-items of unrecognised type
                dataInputStream.read();
                int itemLength = dataInputStream.readChar();
                dataInputStream.skipBytes(itemLength);
                nrBytesToRead -= 4 + itemLength;
                continue;
            }
            // The reads go through pbis, so the pushed-back byte is the first thing the sub-item
            // reads; this needs only the default one-byte pushback buffer.
            pbis.unread(subItemType);
            nrBytesToRead -= subItem.read(dataInputStream);
            subItems.addElement(subItem);
        }
        return 4 + length;
    }
}

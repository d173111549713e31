/*
 * Models one presentation context of the request: a context ID, an abstract syntax item and a list
 * of transfer syntax items. write emits a 4-byte header, the ID with three reserved bytes, then
 * the nested items. read parses the same layout and returns the total bytes consumed, so
 * AssociateRequestPdu can track how much of the message remains. contentLength feeds both
 * getLength and the written length field, keeping the two in agreement.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class PresentationContextItem {
    private byte itemType = 0x20;

    private int presentationContextId;

    /**
     * Null after the no-argument constructor until read creates it.
     */
    private Vector transferSyntaxes;

    private AbstractSyntaxItem abstractSyntaxItem;

    public PresentationContextItem() {
    }

    public PresentationContextItem(int presentationContextId,
            AbstractSyntaxItem abstractSyntaxItem, Vector transferSyntaxes) {
        this.presentationContextId = presentationContextId;
        this.abstractSyntaxItem = abstractSyntaxItem;
        this.transferSyntaxes = transferSyntaxes;
    }

    public int getID() {
        return presentationContextId;
    }

    public int getLength() {
        return 4 + contentLength();
    }

    public AbstractSyntaxItem getAbstractSyntaxItem() {
        return abstractSyntaxItem;
    }

    public Vector getTransferSyntaxes() {
        return transferSyntaxes;
    }

    public void addTransferSyntaxItem(TransferSyntaxItem transferSyntaxItem) {
        transferSyntaxes.addElement(transferSyntaxItem);
    }

    /**
     * Counts the bytes after the 4-byte item header: the ID and three reserved bytes, the abstract
     * syntax item and every transfer syntax item. For example, 4 + 21 + 23 + 23 = 71, which makes
     * getLength 75.
     */
    private int contentLength() {
        int length = 4; // context id and reserved bytes
        length += abstractSyntaxItem.getLength();
        for (int i = 0; i < transferSyntaxes.size(); i++) {
            length += ((TransferSyntaxItem) transferSyntaxes.elementAt(i))
                    .getLength();
        }
        return length;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        // write item type
        dataOutputStream.write(itemType);
        // write reserved
        dataOutputStream.write(0);
        // write length
        dataOutputStream.writeChar(contentLength());
        // write pres context id
        dataOutputStream.write(presentationContextId);
        // write reserved
        dataOutputStream.write(0);
        // Three reserved bytes follow the ID, matching the initial 4 that contentLength counts.
        dataOutputStream.write(0);
        dataOutputStream.write(0);

        abstractSyntaxItem.write(dataOutputStream);
        for (int i = 0; i < transferSyntaxes.size(); i++) {
            ((TransferSyntaxItem) transferSyntaxes.elementAt(i))
                    .write(dataOutputStream);
        }
    }

    int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "wrong item type of presentation context item");
        dataInputStream.read();
        // The length field counts only the content. Four bytes are removed for the ID and reserved
        // bytes, then the abstract syntax item's size, and the remainder is consumed as transfer
        // syntax items.
        int length = dataInputStream.readChar();
        // Keeps the content length for the final return; for example, 71 becomes 75.
        int returnValue = length;
        presentationContextId = dataInputStream.read();
        dataInputStream.read();
        dataInputStream.read();
        dataInputStream.read();
        length -= 4;

        // get abstract syntax item
        abstractSyntaxItem = new AbstractSyntaxItem();
        length -= abstractSyntaxItem.read(dataInputStream);
        transferSyntaxes = new Vector();
        // Transfer syntax items are read until the declared content is used up, with each read
        // returning the bytes it consumed.
        while (length > 0) {
            TransferSyntaxItem transferSyntaxItem = new TransferSyntaxItem();
            int bytesRead = transferSyntaxItem.read(dataInputStream);
            transferSyntaxes.addElement(transferSyntaxItem);
            length -= bytesRead;
        }
        return returnValue + 4; // 4 for itemType, reserved byte and 2 bytes
                                 // for length
    }
}

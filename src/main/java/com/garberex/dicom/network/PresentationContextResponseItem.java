/*
 * Encodes and decodes one presentation context result item: a 4-byte header, the context ID, a
 * result byte with a reserved byte on each side, and an optional transfer syntax item. The stored
 * length is only the content size, while getLength adds the 4-byte header.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.Debug;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PresentationContextResponseItem {
    private byte itemType = 0x21;

    private int presentationContextId;

    private int length;

    private int result;

    /**
     * Created up front so read can fill it in place. The constructor may set it to null, and write
     * then emits no transfer syntax item.
     */
    TransferSyntaxItem transferSyntaxItem = new TransferSyntaxItem();

    public PresentationContextResponseItem() {
    }

    public PresentationContextResponseItem(int presentationContextId,
            int result, TransferSyntaxItem transferSyntaxItem) {
        this.presentationContextId = presentationContextId;
        this.result = result;
        this.transferSyntaxItem = transferSyntaxItem;
        // The content is 4 bytes (ID, reserved, result, reserved) plus the transfer syntax item if
        // one is given. For example, a 23-byte item gives a length of 27 and a getLength of 31.
        length = 4;
        if (transferSyntaxItem != null)
            length += transferSyntaxItem.getLength();
    }

    public int getID() {
        return presentationContextId;
    }

    public int getResult() {
        return result;
    }

    public UIDEntry getTransferSyntax() {
        return transferSyntaxItem.getTransferSyntax();
    }

    public int getLength() {
        return length + 4;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException,
            IllegalValueException {
        // item values
        dataOutputStream.write(itemType); // item type
        dataOutputStream.write(0); // reserved
        dataOutputStream.writeChar(length); // length
        dataOutputStream.write(presentationContextId); // Presentation Context
                                                       // ID
        dataOutputStream.write(0); // reserved
        dataOutputStream.write(result); // result/diagnosis
        dataOutputStream.write(0); // reserved
        if (transferSyntaxItem != null)
            transferSyntaxItem.write(dataOutputStream);
    }

    public void read(DataInputStream dataInputStream)
            throws IllegalValueException, IOException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received Presentation Context Item  not "
                            + itemType);

        dataInputStream.skip(1); // reserved
        length = dataInputStream.readChar(); // length
        // Prints the received length only when the debug level is above 3.
        if (Debug.DEBUG > 3)
            Debug.out.println("PresentationContextResponseItem length: "
                    + length);
        presentationContextId = dataInputStream.read();
        dataInputStream.skip(1); // reserved
        result = dataInputStream.read(); // result/diagnosis
        dataInputStream.skip(1); // reserved
        // The transfer syntax item is parsed only when the result is 0. For any other result, the
        // remaining length - 4 bytes are passed over with skip, and transferSyntaxItem keeps its
        // earlier contents.
        if (result == 0) {
            transferSyntaxItem.read(dataInputStream);
        } else {
            dataInputStream.skip(length - 4); // ignore transfer syntax item
        }
    }
}

/*
 * Encodes and decodes a fixed 8-byte user information sub-item carrying the maximum PDU size as a
 * 4-byte big-endian integer after a 4-byte header.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class MaximumLengthSubItem extends SubItem {
    private int itemType = 0x51;

    private int maxPduSize;

    public MaximumLengthSubItem() {
    }

    public MaximumLengthSubItem(int maxPduSize) {
        this.maxPduSize = maxPduSize;
    }

    public int getLength() {
        return 8;
    }

    public int getMaxPduSize() {
        return maxPduSize;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0x00); // reserved
        dataOutputStream.writeChar(0x0004); // length
        dataOutputStream.writeInt(maxPduSize);
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received Implementation Class UID Item "
                            + " not " + itemType);

        dataInputStream.read(); // skip reserved byte
        // Only a 4-byte value is read, and the return adds the declared length to the 4-byte
        // header. A declared length of 4 therefore reports 8, the same as getLength.
        char nroOfBytes = dataInputStream.readChar();
        maxPduSize = dataInputStream.readInt();
        return 4 + nroOfBytes;
    }
}

/*
 * Encodes and decodes a fixed 8-byte user information sub-item: a 4-byte header (type, reserved,
 * 2-byte length 4) followed by the invoked and performed operation counts as unsigned 16-bit
 * values.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class AsynchronousOperationsWindowSubItem extends SubItem {
    private int itemType = 0x53;

    private int maxOperationsInvoked;

    private int maxOperationsPerformed;

    public AsynchronousOperationsWindowSubItem() {
    }

    public AsynchronousOperationsWindowSubItem(int maxOperationsInvoked,
            int maxOperationsPerformed) {
        this.maxOperationsInvoked = maxOperationsInvoked;
        this.maxOperationsPerformed = maxOperationsPerformed;
    }

    int getMaxOperationsInvoked() {
        return maxOperationsInvoked;
    }

    int getMaxOperationsPerformed() {
        return maxOperationsPerformed;
    }

    void setMaxOperationsInvoked(int maxOperationsInvoked) {
        this.maxOperationsInvoked = maxOperationsInvoked;
    }

    void setMaxOperationsPerformed(int maxOperationsPerformed) {
        this.maxOperationsPerformed = maxOperationsPerformed;
    }

    /**
     * Matches the eight bytes write emits (1+1+2+2+2) and the value read returns.
     */
    public int getLength() {
        return 8;
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException("wrong itemtype of abstract syntax");

        dataInputStream.read(); // skip reserved byte
        // The declared length must be exactly 4; any other value aborts the read.
        if (dataInputStream.readChar() != 0x0004)
            throw new IllegalValueException("length of "
                    + "AsynchronousOperationsWindowSubItem"
                    + " should be 4");
        // readChar yields an unsigned 16-bit value, so each count lies in 0..65535.
        maxOperationsInvoked = dataInputStream.readChar();
        maxOperationsPerformed = dataInputStream.readChar();
        return 8;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0); // reserved
        dataOutputStream.writeChar(4); // length
        // writeChar emits only the low 16 bits, so a count above 65535 wraps; for example, 65536
        // is written as 0.
        dataOutputStream.writeChar(maxOperationsInvoked);
        dataOutputStream.writeChar(maxOperationsPerformed);
    }
}

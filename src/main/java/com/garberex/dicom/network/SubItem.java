package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A sub-item of the user information item. getLength() and read() count the
 * whole sub-item, its 4-byte header included.
 */
abstract class SubItem {
    public abstract int getLength();

    public abstract void write(DataOutputStream dataOutputStream)
            throws IOException;

    /**
     * Returns the bytes consumed, header included. This equals getLength() of the same item
     * written out.
     */
    public abstract int read(DataInputStream dataInputStream)
            throws IOException, IllegalValueException;
}

/*
 * Encodes and decodes a user information sub-item that carries an implementation version name as
 * raw text after a 4-byte header (type, reserved, 2-byte length).
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.tool.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ImplementationVersionNameSubItem extends SubItem {
    private int itemType = 0x55;

    private String implementationVersionName;

    public ImplementationVersionNameSubItem() {
    }

    public ImplementationVersionNameSubItem(String implementationVersionName) {
        this.implementationVersionName = implementationVersionName;
    }

    public String getImplementationVersionName() {
        return implementationVersionName;
    }

    /**
     * The 4-byte header plus the name's characters. write uses the same count for its length
     * field, so for single-byte text a 10-character name gives a 14-byte item.
     */
    public int getLength() {
        return 4 + implementationVersionName.length();
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0x00); // reserved
        dataOutputStream.writeChar(implementationVersionName.length());
        dataOutputStream.write(implementationVersionName.getBytes());
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received Implementation Version Name Item "
                            + " not " + itemType);
        dataInputStream.read(); // skip reserved byte
        char nroOfBytes = dataInputStream.readChar();
        byte[] buf = new byte[nroOfBytes];
        dataInputStream.readFully(buf);
        // The name goes through StringUtils.trimZeros before it is decoded, while the return value
        // counts all declared bytes plus the header, keeping the caller's byte count aligned.
        byte[] implVersNameBuf = StringUtils.trimZeros(buf);
        implementationVersionName = new String(implVersNameBuf);
        return 4 + nroOfBytes;
    }
}

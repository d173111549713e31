/*
 * Encodes and decodes a user information sub-item that carries an implementation class UID as raw
 * text after a 4-byte header (type, reserved, 2-byte length).
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.tool.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ImplementationClassUIDSubItem extends SubItem {
    private int itemType = 0x52;

    private String implementationClassUID;

    public ImplementationClassUIDSubItem() {
    }

    public ImplementationClassUIDSubItem(String implementationClassUID) {
        this.implementationClassUID = implementationClassUID;
    }

    /**
     * The 4-byte header plus the string's characters. write uses the same character count for its
     * length field, so for single-byte text a 20-character UID gives a 24-byte item.
     */
    public int getLength() {
        return 4 + implementationClassUID.length();
    }

    /**
     * Returns the implementationClassUID.
     * 
     * @return String
     */
    public String getImplementationClassUID() {
        return implementationClassUID;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0x00); // reserved
        dataOutputStream.writeChar(implementationClassUID.length());
        dataOutputStream.write(implementationClassUID.getBytes());
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received Implementation Class UID Item "
                            + " not " + itemType);
        dataInputStream.read(); // skip reserved byte
        char nroOfBytes = dataInputStream.readChar();
        byte[] buf = new byte[nroOfBytes];
        dataInputStream.readFully(buf);
        // The text goes through StringUtils.trimZeros before it is decoded. The return value still
        // counts every received byte, so the caller's running byte count stays in step with the
        // stream.
        byte[] implVersNameBuf = StringUtils.trimZeros(buf);
        implementationClassUID = new String(implVersNameBuf);
        return 4 + nroOfBytes;
    }
}

/*
 * Reads and writes one syntax sub-item of a presentation context: a type byte, a reserved byte, a
 * 16-bit big endian length and the UID text. read resolves the received UID through the UID
 * dictionary. An unregistered UID is kept as an entry with code 0 and kind 1 instead of failing.
 * read and write use whatever value the package-visible itemType field holds.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.tool.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Abstract syntax item (0x30); the transfer syntax item (0x40) has the same layout.
 */
class AbstractSyntaxItem {
    int itemType = 0x30;

    private UIDEntry abstractSyntax;

    public AbstractSyntaxItem() {
    }

    public AbstractSyntaxItem(UIDEntry abstractSyntax) {
        this.abstractSyntax = abstractSyntax;
    }

    public UIDEntry getAbstractSyntax() {
        return abstractSyntax;
    }

    public int getLength() {
        // Counts 4 header bytes plus the UID characters, which equal its bytes for plain ASCII
        // UIDs.
        return 4 + abstractSyntax.getValue().length();
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0x00); // reserved
        dataOutputStream.writeChar(abstractSyntax.getValue().length());
        dataOutputStream.write(abstractSyntax.getValue().getBytes());
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received syntax item not "
                            + itemType);
        dataInputStream.read(); // skip reserved byte
        // readChar gives an unsigned 16-bit length from 0 to 65535.
        char nroOfBytes = dataInputStream.readChar();
        byte[] buf = new byte[nroOfBytes];
        dataInputStream.readFully(buf);
        String uid = new String(StringUtils.trimZeros(buf));
        try {
            abstractSyntax = UID.getUIDEntry(uid);
        } catch (UnknownUIDException ue) {
            // kept, so that the context is answered with "not supported"
            abstractSyntax = new UIDEntry(0, uid, "unknown uid", "??", 1);
        }
        // Returns the bytes consumed, header included, so the caller can subtract them from the
        // remaining PDU length. For example, an 18-character UID gives 22.
        return 4 + nroOfBytes;
    }
}

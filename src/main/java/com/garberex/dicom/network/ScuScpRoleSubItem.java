/*
 * Encodes and decodes the SCU/SCP role selection sub-item of type 0x54, which holds an abstract
 * syntax UID followed by one byte each for the SCU role and the SCP role. UserInfoItem pushes the
 * type byte back before calling read, so read starts at that byte.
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

class ScuScpRoleSubItem extends SubItem {
    private int itemType = 0x54;

    private UIDEntry abstractSyntax;

    private int scuRole;

    private int scpRole;

    public ScuScpRoleSubItem() {
    }

    public ScuScpRoleSubItem(UIDEntry abstractSyntax, int scuRole, int scpRole) {
        this.abstractSyntax = abstractSyntax;
        this.scuRole = scuRole;
        this.scpRole = scpRole;
    }

    public UIDEntry getAbstractSyntax() {
        return abstractSyntax;
    }

    public int getScuRole() {
        return scuRole;
    }

    public int getScpRole() {
        return scpRole;
    }

    public int getLength() {
        // Counts 4 header bytes, 2 bytes of UID length, the UID and the 2 role bytes; a
        // 20-character UID gives 28.
        return 8 + abstractSyntax.getValue().length();
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0x00); // reserved
        // The item length leaves out the 4-byte header and covers the UID length field, the UID
        // and the two role bytes.
        dataOutputStream.writeChar(4 + abstractSyntax.getValue().length());
        dataOutputStream.writeChar(abstractSyntax.getValue().length());
        dataOutputStream.write(abstractSyntax.getValue().getBytes());
        dataOutputStream.write(scuRole);
        dataOutputStream.write(scpRole);
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received SCU/SCP Role Selection Item not "
                            + itemType);
        dataInputStream.read(); // skip reserved byte
        char nroOfBytes = dataInputStream.readChar();
        int lengthUID = dataInputStream.readChar();
        // The 4 accounts for the UID length field and the two role bytes that must also fit inside
        // the item.
        if (lengthUID + 4 > nroOfBytes)
            throw new IllegalValueException(
                    "length of SOP class UID of SCU/SCP Role Selection Item exceeds item length");
        byte[] buf = new byte[lengthUID];
        dataInputStream.readFully(buf);
        String uid = new String(StringUtils.trimZeros(buf));
        try {
            abstractSyntax = UID.getUIDEntry(uid);
        } catch (UnknownUIDException ue) {
            // An unknown UID is kept with constant 0 so that the item still parses and the role
            // survives.
            abstractSyntax = new UIDEntry(0, uid, "unknown uid", "??", 1);
        }
        scuRole = dataInputStream.read();
        scpRole = dataInputStream.read();
        // Skips bytes beyond the known fields; nroOfBytes 30 with a 22-byte UID skips 4, and an
        // exact length skips 0.
        dataInputStream.skipBytes(nroOfBytes - lengthUID - 4);
        // The return value includes the 4-byte header, as SubItem requires for the caller's byte
        // count.
        return 4 + nroOfBytes;
    }
}

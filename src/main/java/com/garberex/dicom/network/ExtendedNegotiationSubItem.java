/*
 * Encodes and decodes an extended negotiation sub-item that pairs an abstract syntax UID with a
 * byte field. The layout is a 4-byte header, a 2-byte UID length, the UID characters and then the
 * field bytes. AssociateRequestPdu builds these from per-context data and, after reading, matches
 * them back to contexts by the UID string.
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

class ExtendedNegotiationSubItem extends SubItem {
    private int type = 0x56; // 86

    private UIDEntry uidEntry;

    // Field met de extended negotiation gegevens
    private byte[] applicationInfo = new byte[0];

    public ExtendedNegotiationSubItem() {
    }

    public ExtendedNegotiationSubItem(UIDEntry uidEntry,
            byte[] dataField) {
        // A null field is rejected at once, because getLength and write both read its length.
        if (dataField == null)throw new NullPointerException();
        this.uidEntry = uidEntry;
        this.applicationInfo = dataField;
    }

    public byte[] getApplicationInfo() {
        return applicationInfo;
    }

    public UIDEntry getUIDEntry() {
        return uidEntry;
    }

    /**
     * Adds the 4-byte header, the 2-byte UID length field, the UID characters and the field bytes.
     * For example, a 20-character UID with 8 data bytes gives 34.
     */
    public int getLength() {
        return 6 + uidEntry.getValue().length() + applicationInfo.length;
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(type);
        dataOutputStream.write(0x00); // reserved
        dataOutputStream.writeChar(2 + uidEntry.getValue().length()
                + applicationInfo.length);
        dataOutputStream.writeChar(uidEntry.getValue().length());
        dataOutputStream.write(uidEntry.getValue().getBytes());
        dataOutputStream.write(applicationInfo);
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException, UnknownUIDException {
        if (dataInputStream.read() != type)
            throw new IllegalValueException(
                    "itemtype field of received Implementation Version Name Item  not "
                            + type);
        dataInputStream.read(); // skip reserved byte
        char nroOfBytes = dataInputStream.readChar();
        int lengthUID = dataInputStream.readChar();
        // The UID plus its 2-byte length field must fit inside the item length, which keeps the
        // size of the data field computed below from going negative.
        if (lengthUID + 2 > nroOfBytes)
            throw new IllegalValueException(
                    "length of SOP class UID of Extended Negotiation Item exceeds item length");
        byte[] buf = new byte[lengthUID];
        dataInputStream.readFully(buf);
        byte[] uidEntryBuf = StringUtils.trimZeros(buf);
        String uid = new String(uidEntryBuf);
        try {
            // An unknown UID does not stop parsing. A UIDEntry holding the received string is
            // built instead, so AssociateRequestPdu can still match it by value.
            uidEntry = UID.getUIDEntry(uid);
        } catch (UnknownUIDException ue) {
            uidEntry = new UIDEntry(0, uid, "unknown uid", "??", 1);
        }
        // The data field takes whatever the item length leaves. For example, length 30 with a
        // 20-byte UID leaves 8 bytes, and the return value of 34 adds the 4-byte header.
        applicationInfo = new byte[nroOfBytes - lengthUID - 2];
        dataInputStream.readFully(applicationInfo);
        return 4 + nroOfBytes;
    }
}

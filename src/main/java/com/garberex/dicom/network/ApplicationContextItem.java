/*
 * Reads and writes the application context item of an association PDU: type 0x10, a reserved byte,
 * a 16-bit length and the context name UID. The UID defaults to the standard DICOM application
 * context name. read replaces it with the received name and returns the bytes it consumed, which
 * the PDU reader subtracts from its remaining length.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.tool.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ApplicationContextItem {
    private int itemType = 0x10;

    private String uid = "1.2.840.10008.3.1.1.1";

    public ApplicationContextItem() {
    }

    public String getUid() {
        return uid;
    }

    public int getItemLength() {
        // 4 header bytes plus the name length. AssociateAcceptPdu.getLength adds this to its
        // total.
        return 4 + uid.length();
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0x00); // reserved
        dataOutputStream.writeChar(uid.length());
        dataOutputStream.write(uid.getBytes());
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        // On a wrong type, read throws after consuming only the type byte.
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received Application Context Item not "
                            + itemType);
        dataInputStream.read(); // skip reserved byte
        char nroOfBytes = dataInputStream.readChar();
        byte[] buf = new byte[nroOfBytes];
        dataInputStream.readFully(buf);
        uid = new String(StringUtils.trimZeros(buf));
        // The returned count includes the 4 header bytes.
        return 4 + nroOfBytes;
    }
}

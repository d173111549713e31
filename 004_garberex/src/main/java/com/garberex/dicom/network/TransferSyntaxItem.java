package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.tool.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TransferSyntaxItem {
    private int itemType = 0x40;

    private UIDEntry transferSyntax;

    public TransferSyntaxItem() {
    }

    public TransferSyntaxItem(UIDEntry transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    public UIDEntry getTransferSyntax() {
        return transferSyntax;
    }

    public int getLength() {
        return 4 + transferSyntax.getValue().length();
    }

    public void write(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.write(itemType);
        dataOutputStream.write(0x00); // reserved
        dataOutputStream.writeChar(transferSyntax.getValue().length());
        dataOutputStream.write(transferSyntax.getValue().getBytes());
    }

    public int read(DataInputStream dataInputStream) throws IOException,
            IllegalValueException {
        if (dataInputStream.read() != itemType)
            throw new IllegalValueException(
                    "itemtype field of received Transfer Syntax Item not "
                            + itemType);
        dataInputStream.read(); // skip reserved byte
        char nroOfBytes = dataInputStream.readChar();
        byte[] buf = new byte[nroOfBytes];
        dataInputStream.readFully(buf);
        String uid = new String(StringUtils.trimZeros(buf));
        try {
            transferSyntax = UID.getUIDEntry(uid);
        } catch (UnknownUIDException ue) {
            transferSyntax = new UIDEntry(0, uid, "unknown uid", "??", 1);
        }
        return 4 + nroOfBytes;
    }
}

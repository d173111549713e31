/*
 * Reuses the abstract syntax item encoding under item type 0x40 and exposes the stored UID as the
 * transfer syntax.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.UIDEntry;

class TransferSyntaxItem extends AbstractSyntaxItem {

    public TransferSyntaxItem() {
        itemType = 0x40;
    }

    public TransferSyntaxItem(UIDEntry transferSyntax) {
        super(transferSyntax);
        itemType = 0x40;
    }

    public UIDEntry getTransferSyntax() {
        return getAbstractSyntax();
    }
}

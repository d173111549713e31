package com.dordarex.dicom.media;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * File meta information (group 0002) of a DICOM file.
 */
public class FileMetaInformation extends DicomObject {

    /** Implementation Class UID, as used by DicomObject for new headers. */
    private static final String IMPL_CLASS_UID = "1.2.826.0.1.3680043.2.60.0.1.888";

    /** Implementation Version Name, as used by DicomObject for new headers. */
    private static final String IMPL_VERSION_NAME = "DicomKit JDT 1.0";

    /**
     * Creates file meta information for the given SOP class, SOP instance
     * and transfer syntax UIDs.
     */
    public FileMetaInformation(String sopClassUID, String sopInstanceUID,
                               String tsUID) throws DicomException {
        set(28, new byte[] { 0, 1 });
        // The UIDs are set only when non-null, so a null argument leaves that element out of the
        // header.
        if (sopClassUID != null)
            set(29, sopClassUID);
        if (sopInstanceUID != null)
            set(30, sopInstanceUID);
        set(31, tsUID);
        set(32, IMPL_CLASS_UID);
        set(33, IMPL_VERSION_NAME);
    }

    /**
     * Creates file meta information for a data set: SOP Class UID and SOP
     * Instance UID are taken from it, if present.
     */
    public FileMetaInformation(DicomObject dcm, String tsUID)
            throws DicomException {
        // A size of zero or less counts as absent and passes null, so the other constructor leaves
        // that element unset.
        this(dcm.getSize(62) > 0 ? dcm.getS(62) : null,
             dcm.getSize(63) > 0 ? dcm.getS(63) : null,
             tsUID);
    }
}

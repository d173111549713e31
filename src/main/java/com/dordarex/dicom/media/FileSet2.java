package com.dordarex.dicom.media;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * FileSet for a DICOMDIR handled by a DicomDir2. Objects are stored under
 * a File ID computed from their study, series and instance UIDs, see
 * getFileID.
 */
public class FileSet2 extends FileSet {

// Constructors ----------------------------------------------------

    public FileSet2(File dirFile) {
        super(dirFile);
    }

    public FileSet2(File dirFile, String fileSetID) {
        super(dirFile, fileSetID);
    }

// Static --------------------------------------------------------

    /**
     * File ID (Referenced File ID components) of <code>ds</code>: one
     * directory for its study, one for its series, and the file, each named
     * by 8 hex digits of the hash of the UID.
     */
    public static String[] getFileID(DicomObject ds) throws DicomException {
        // All three values must be non-null, since toFileIDComponent calls hashCode on each; the
        // order gives study, series, then file.
        return new String[] { toFileIDComponent(ds.getS(425)),
                              toFileIDComponent(ds.getS(426)),
                              toFileIDComponent(ds.getS(63)) };
    }

// Public --------------------------------------------------------

    /** Parses <code>dcmdir</code> from the DICOMDIR file and takes its File Set ID.
      * @return reference to DICOMDIR file.
      */
    public File read(DicomDir2 dcmdir) throws IOException, DicomException {
        FileInputStream fin = new FileInputStream(getDirFile());
        try {
            dcmdir.read(fin);
        } finally {
            fin.close();
        }
        // As in FileSet.read, init follows read so the index matches the parsed data; a null ID
        // becomes empty.
        dcmdir.init();
        String fsid = dcmdir.getFileSetID();
        setFileSetID(fsid != null ? fsid : "");
        if (Debug.DEBUG > 0) log(" << M-READ[", getDirFile());
        return getDirFile();
    }

    /** Writes <code>dcmdir</code> to the DICOMDIR file.
      * @return reference to DICOMDIR file.
      */
    public File write(DicomDir2 dcmdir) throws IOException, DicomException {
        FileOutputStream fout = new FileOutputStream(getDirFile());
        try {
            dcmdir.write(fout);
        } finally {
            fout.close();
        }
        if (Debug.DEBUG > 0) log(" << M-WRITE[", getDirFile());
        return getDirFile();
    }

    /** Writes <code>ds</code> to the file of its File ID, in the transfer
      * syntax of <code>fmi</code>; with <code>withFmi</code> as DICOM file
      * with preamble and <code>fmi</code>, else as bare data set.
      * @return reference of the file written.
      */
    public File write(DicomObject ds, DicomObject fmi, boolean withFmi)
            throws IOException, DicomException, UnknownUIDException {
        String[] fileID = getFileID(ds);
        // The path is built from the UIDs of ds alone; no directory record is consulted and no
        // root check is made.
        File file = getRootDir();
        for (int i = 0; i < fileID.length; ++i) {
            file = new File(file, fileID[i]);
        }
        // file always has a parent here, as it lies three levels below the root; this creates the
        // study and series directories.
        file.getParentFile().mkdirs();
        if (withFmi) {
            // fmi is attached only with withFmi, but its transfer syntax selects the encoding in
            // both cases, so fmi must be non-null either way.
            ds.setFileMetaInformation(fmi);
        }
        FileOutputStream fout = new FileOutputStream(file);
        try {
            ds.write(fout, withFmi,
                     UID.getUIDEntry(fmi.getS(31)).getConstant(), false);
        } finally {
            fout.close();
        }
        if (Debug.DEBUG > 0) log(" << M-WRITE[", file);
        return file;
    }

// Private -------------------------------------------------------

    private static String toFileIDComponent(String uid) {
        // Example: a hash of 255 gives "FF"; a negative hash gives eight digits, as toHexString
        // treats the value as unsigned.
        return Integer.toHexString(uid.hashCode()).toUpperCase();
    }

    /**
     * Being private, this hides FileSet.log rather than overriding it, and reads the ID through
     * getFileSetID.
     */
    private void log(String msg, File f) {
        Debug.out.println("jdicom: " + getFileSetID() + msg + f + "]");
    }
}

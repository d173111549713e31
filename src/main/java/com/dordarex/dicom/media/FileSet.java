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
 * FileSet covers file access for the files of one Directory handled
 * by its DicomDir.
 *
 */
public class FileSet {

// Constructors ----------------------------------------------------

    /** Constructor with empty File Set ID. */
    public FileSet(File dirFile) {
        // An empty ID, not null, so log lines and getFileSetID never show null.
        this(dirFile, "");
    }

    /** Constructor with given <code>dirFile</code>
      * and <code>fileSetID</code>. */
    public FileSet(File dirFile, String fileSetID) {
        _dirFile = dirFile;
        // Referenced files resolve against the DICOMDIR's parent directory; a dirFile without a
        // parent, a bare name, resolves against the working directory.
        _rootDir = new File(dirFile.getParent() != null ? dirFile.getParent() : ".");
        _fileSetID = fileSetID;
    }

// Public --------------------------------------------------------

    /** Returns DICOMDIR file. */
    public File getDirFile() {
        return _dirFile;
    }

    /** Returns root directory. */
    public File getRootDir() {
        return _rootDir;
    }

    /** Returns File Set ID. */
    public String getFileSetID() {
        return _fileSetID;
    }

    /** Set File Set ID. */
    public void setFileSetID(String fileSetID) {
        _fileSetID = fileSetID;
    }

    /** Parses <code>dcmdir</code> from DICOMDIR file and takes its File Set ID.
      * @return reference to DICOMDIR file.
      */
    public File read(DicomDir dcmdir) throws IOException, DicomException {
        FileInputStream fin = new FileInputStream(_dirFile); 
        try {
            dcmdir.read(fin);
        } finally {
            fin.close();
        }
        // Must follow read so the record index matches the parsed offsets.
        dcmdir.init();
        _fileSetID = (String)dcmdir.get(38);
        if (_fileSetID == null) {
            // A missing File-set ID becomes empty, keeping the field non-null.
            _fileSetID = "";
        }
        if (Debug.DEBUG > 0) logRead(_dirFile);
        return _dirFile;
    }

    /** Writes <code>dcmdir</code> to <code>dirFile</code>. 
      * @return reference to DICOMDIR file.
      */
    public File write(DicomDir dcmdir) throws IOException, DicomException {
        FileOutputStream fout = new FileOutputStream(_dirFile);
        try {
            // Uses the DicomDir write that fixes the encoding; the stream is closed here even if
            // writing fails.
            dcmdir.write(fout);
        } finally {
            fout.close();
        }
        if (Debug.DEBUG > 0) logWrite(_dirFile);
        return _dirFile;
    }

    /** Gets refernce of file associated with <code>dr</code>. */
    public File getRefFile(DicomObject dr) throws DicomException {
        // The path components of the referenced file; no components means the record has no file,
        // and null is returned.
        int size = dr.getSize(50);
        if (size <= 0) {
            return null;
        }
        // Each value is one path component: components "A", "B" give root/A/B.
        File file = new File(_rootDir, (String)dr.get(50, 0));
        for (int i = 1; i < size; ++i) {
            file = new File(file, (String)dr.get(50, i));
        }
        // Components such as ".." could leave the root, so the canonical path is checked before
        // any file is touched.
        if (!isInRootDir(file)) {
            throw new DicomException("Referenced File ID outside of File-set: " + file);
        }
        return file;
    }

    /** Parses <code>dcm</code> from file associated with <code>dr</code>.
      * @return reference of file associated with <code>dr</code>.
      */
    public File read(DicomObject dcm, DicomObject dr) 
            throws IOException, DicomException {
        File file = getRefFile(dr);
        if (file != null) {
            FileInputStream fin = new FileInputStream(file);
            try {
                dcm.read(fin);
            } finally {
                fin.close();
            }
            if (Debug.DEBUG > 0) logRead(file);
        }
        return file;
    }

    /** Writes <code>dcm</code> to file associated with <code>dr</code>.
      * @return reference of file associated with <code>dr</code>.
      */
    public File write(DicomObject dcm, DicomObject dr)
            throws IOException, DicomException, UnknownUIDException {
        File file = getRefFile(dr);
        if (file != null) {
            String tsuid = dr.getS(54);
            // Meta information is built only when missing, using the transfer syntax from the
            // record; existing meta information is kept as is.
            if (dcm.getFileMetaInformation() == null) {
                dcm.setFileMetaInformation( new FileMetaInformation(dcm, tsuid) );
            }
            (new File(file.getParent())).mkdirs();
            FileOutputStream fout = new FileOutputStream(file);
            try {
                // The file is written in the transfer syntax named by the record, so record and
                // file agree.
                dcm.write( fout, true, 
                           UID.getUIDEntry(tsuid).
                               getConstant(), 
                           false );
            } finally {
                fout.close();
            }
            if (Debug.DEBUG > 0) logWrite(file);
        }
        return file;
    }

    /** Deletes file associated with <code>dr</code>.
      * @return reference of file associated with <code>dr</code>
      */
    public File delete(DicomObject dr, boolean pruneDirs)
            throws IOException, DicomException {
        File file = getRefFile(dr);
        if (file != null) {
            file.delete();
            if (pruneDirs) {
                // prune empty directories
                File dir = new File(file.getParent());
                // Stops at the first non-empty directory or at the root, which is kept; list()
                // returns null for a path that is not a directory, which would throw here.
                while (!dir.equals(_rootDir) && dir.list().length == 0) {
                    dir.delete();
                    dir = new File(dir.getParent());
                }
            }
            if (Debug.DEBUG > 0) logDelete(file);
        }
        return file;
    }

// Private -------------------------------------------------------

    private String _fileSetID;
    private File _dirFile;
    private File _rootDir;

    private boolean isInRootDir(File file) throws DicomException {
        try {
            String root = _rootDir.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data2" from matching root "/data".
            if (!root.endsWith(File.separator)) {
                root += File.separator;
            }
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            throw new DicomException(e.getMessage());
        }
    }

    private void logRead(File f) {
        log(" << M-READ[", f);
    }

    private void logWrite(File f) {
        log(" << M-WRITE[", f);
    }

    private void logDelete(File f) {
        log(" << M-DELETE[", f);
    }

    private void log(String msg, File f) {
        Debug.out.println("jdicom: " + _fileSetID + msg + f + "]");
    }

}

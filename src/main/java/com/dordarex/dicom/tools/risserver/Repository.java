package com.dordarex.dicom.tools.risserver;

import com.dordarex.dicom.legacy.DordarexInputStream;
import com.dordarex.dicom.media.FileMetaInformation;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The objects of the RisServer, kept as DICOM files under the root
 * directory: the worklist items are the files placed in the root itself,
 * the MPPS and the study content notifications received are stored into
 * its sub directories <code>mpps</code> and <code>scn</code>, named by
 * their SOP instance UID.
 */
public class Repository
{
    // Constants -----------------------------------------------------
    public static final String MPPS = "mpps";
    public static final String SCN = "scn";

    // Attributes ----------------------------------------------------
    private File _root;

    // Public --------------------------------------------------------
    /**
     * Sets the root directory and creates it with its sub directories.
     */
    public void init( File root ) throws IOException
    {
        // Existing directories are accepted as they are; mkdirs also makes missing parents of
        // root.
        File[] dirs = { root, new File( root, MPPS ), new File( root, SCN ) };
        for (int i = 0; i < dirs.length; ++i)
            if (!dirs[i].isDirectory() && !dirs[i].mkdirs())
                throw new IOException( "Could not create " + dirs[i] );
        // Set only after every directory exists, so a failed init leaves the previous root in
        // place.
        this._root = root;
    }

    /**
     * Answers the files of the worklist items.
     */
    public File[] listWorklistFiles()
    {
        File[] files = this._root.listFiles();
        int n = 0;
        // Only plain files in the root count as worklist items, so the mpps and scn directories
        // are left out. The kept ones are packed to the front of the same array.
        for (int i = 0; i < files.length; ++i)
            if (files[i].isFile())
                files[n++] = files[i];
        File[] ret = new File[n];
        System.arraycopy( files, 0, ret, 0, n );
        return ret;
    }

    /**
     * Answers the file of the object with the SOP instance UID in the
     * sub directory kind (MPPS or SCN).
     */
    public File getFile( String kind, String iuid )
    {
        // The UID is used as the file name as it stands, with ".dcm" appended.
        return new File( new File( this._root, kind ), iuid + ".dcm" );
    }

    public DicomObject read( File file ) throws IOException, DicomException
    {
        InputStream in = new BufferedInputStream( new FileInputStream( file ) );
        try
        {
            // the format is detected (Part 10 file, raw data set, ...); an unknown one is refused
            DicomObject dcm = new DicomObject();
            new DordarexInputStream( in ).read( dcm );
            return dcm;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the data set as DICOM file in explicit VR little endian; new
     * file meta information is made from cuid and iuid if it has none.
     */
    public void write( File file, String cuid, String iuid, DicomObject ds )
        throws IOException, DicomException
    {
        // An object read from a file keeps its meta information, so rewriting it leaves cuid and
        // iuid unused.
        if (ds.getFileMetaInformation() == null)
            ds.setFileMetaInformation(
                new FileMetaInformation( cuid, iuid, "1.2.840.10008.1.2.1" ) );
        // An existing file is truncated and overwritten.
        OutputStream out = new BufferedOutputStream( new FileOutputStream( file ) );
        try
        {
            ds.write( out, true );
        }
        finally
        {
            out.close();
        }
    }
}

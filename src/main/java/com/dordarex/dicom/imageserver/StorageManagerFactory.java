/*
 * Creates and caches one StorageManager per DICOMDIR file, and maps an AE title to that file's
 * path. Lookups by AE title resolve the path first, then return the cached manager, read an
 * existing DICOMDIR, or create a new file set when asked. setParam passes new settings to every
 * cached manager.
 */
package com.dordarex.dicom.imageserver;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.dordarex.dicom.media.DicomDir2;
import com.dordarex.dicom.media.FileSet2;
import com.dordarex.dicom.util.UIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Storage Space Manager for ImageServer.
 */
public class StorageManagerFactory {

    private Param param;
    /**
     * Keyed by the DICOMDIR File; File equality compares paths, so the same path always yields the
     * same manager.
     */
    private final Hashtable table = new Hashtable();
    
    public StorageManagerFactory(Param param) {
        setParam(param);
    }
    
    public void setParam(Param param) {
    	this.param = param;
        for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
            ((StorageManager) e.nextElement()).setParam(param);
        }
    }
              
    /**
     * With separate file sets, each AE gets a subdirectory: for path "/data" and AE "X" this gives
     * /data/X/DICOMDIR, otherwise every AE shares /data/DICOMDIR.
     */
    public File getDicomDirFileForAET(String aet) {
        return new File(param.isFilesetSeparate() ?
                new File(param.getFilesetPath(), aet) :
                new File(param.getFilesetPath()),
                "DICOMDIR");
    }
    
    public StorageManager createFileset(File dir) 
    		throws IOException, DicomException, IllegalValueException {
	// Each new file set gets a freshly generated UID. Marking the manager dirty makes
	// writeDicomDir write the empty directory to disk at once.
	String fsid = param.getFilesetID();
	String fsuid = UIDUtils.createUID();
	FileSet2 fileset = new FileSet2(dir, fsid);
	DicomDir2 dirInfo = param.isFilesetIconJpeg() ?
		new DicomDir2(fsid, fsuid, 
		    DicomDir2.DORDAREX_DICOMDIR_UID, 
		    8196) :
		new DicomDir2(fsid, fsuid);
        StorageManager mgr = new StorageManager(param, dirInfo, fileset);
        mgr.setDirty(true);
        mgr.writeDicomDir();
        table.put(dir, mgr);
        return mgr;
    }

    public StorageManager getStorageManager(File dir, boolean create) 
    		throws IOException, DicomException, IllegalValueException {
        StorageManager mgr;
        // A missing DICOMDIR yields a new file set only when create is true. An existing one is
        // read from disk once and served from the cache afterwards.
        if (!dir.exists()) {
            return create ? createFileset(dir) : null;
        }
        if ((mgr = (StorageManager)table.get(dir)) != null) {
            return mgr;
        }
        FileSet2 fileset = new FileSet2(dir);
        DicomDir2 dirInfo = new DicomDir2();
        fileset.read(dirInfo);
        mgr = new StorageManager(param, dirInfo, fileset);
        table.put(dir, mgr);
        return mgr;
    }

    public StorageManager getStorageManagerForAET(String aet, boolean create) 
    		throws IOException, DicomException, IllegalValueException {
        return getStorageManager(getDicomDirFileForAET(aet), create);
    }

}

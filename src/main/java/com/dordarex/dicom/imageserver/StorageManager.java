/*
 * Manages one file set on disk and its directory, and enforces a size limit in FIFO order. Each
 * write adds the file's size to a record for its study and moves that study to the end of an
 * ordered list. When the used size reaches the limit, studies are taken from the front and removed
 * from both the directory and the disk. The per-study records are built from the directory on the
 * first write or delete. The directory is written out only when marked dirty. compact rebuilds it
 * after deletions, and locks on the DicomDir2 guard reads and changes.
 */
package com.dordarex.dicom.imageserver;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.media.DREntity;
import com.dordarex.dicom.media.DRNode;
import com.dordarex.dicom.media.DicomDir2;
import com.dordarex.dicom.media.FileSet2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * ImageServer Storage Manager.
 */
final class StorageManager {

    /**
     * Sums the bytes and keeps the newest modification time of one study's files; delete lowers
     * the size but leaves lastModified unchanged.
     */
    private static class StudyFolderInfo {
        private final String studyInstUID;
        private long size = 0L;
        private long lastModified = 0L;
        
    	public StudyFolderInfo(String studyInstUID) {
    	    this.studyInstUID = studyInstUID;
    	}
    	
    	public void add(File f) {
    	    size += f.length();
    	    lastModified = Math.max(lastModified, f.lastModified());
    	}
    	
    	public void delete(File f) {
    	    size -= f.length();
    	}
    	
    	public String studyInstUID() {
    	    return studyInstUID;
    	}
    	
    	public long size() {
    	    return size;
    	}
    	
    	public long lastModified() {
    	    return lastModified;
    	}
    }
    
    private Param param;
    private final DicomDir2 dirInfo;
    private final FileSet2 fileSet;
    /**
     * Set by createFileset, compact and setDirty; cleared only after writeDicomDir completes
     * without throwing.
     */
    private boolean dirty = false;
    /**
     * Studies removed since the last compact; compact does nothing while this is zero.
     */
    private int deleteCount = 0;
    private long usedSize = 0L;
    /**
     * studyFolderInfos maps study UID to its record, and sortedInfos holds the same records oldest
     * first; both stay null until initInfos runs.
     */
    private Hashtable studyFolderInfos = null;
    private Vector sortedInfos = null;
    
    public StorageManager(Param param, DicomDir2 dirInfo, FileSet2 fileSet) {
	this.param = param;
        this.dirInfo = dirInfo;
        this.fileSet = fileSet;
    }
    
    public DicomDir2 getDirInfo() {
        return dirInfo;
    }
    
    public FileSet2 getFileset() {
        return fileSet;
    }

    public File getDirFile() {
    	return fileSet.getDirFile();
    }
    
    public File getRootDir() {
        return fileSet.getRootDir();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void setParam (Param param) {
    	this.param = param;
    }

    /**
     * Exceptions are logged and swallowed, so the caller gets no signal that the write or its
     * accounting failed.
     */
    public void write(DicomObject dataset, DicomObject fmi, String studyUID) {
        try {
            if (studyFolderInfos == null) {
                initInfos();
            }
            File f = fileSet.write(dataset, fmi, param.isFileMetaInformation());
            StudyFolderInfo info = (StudyFolderInfo) studyFolderInfos.get(studyUID);
            if (info == null) {
                studyFolderInfos.put(studyUID, info = new StudyFolderInfo(studyUID));
            } else {
        	// A study that receives a new file is moved from its old place to the end of the list.
        	// This makes recently written studies the last ones deleted.
        	sortedInfos.removeElement(info);
            }
            sortedInfos.addElement(info);
            info.add(f);
            usedSize += f.length();
            // runFIFO runs after the new file has been counted, so this write itself can push
            // usage over the limit and trigger deletion.
            runFIFO();
        } catch (Exception e) {
            Debug.out.println(e.getMessage());
        }
    }
    
    public void writeDicomDir() throws IOException, DicomException {
        if (!dirty) {
            return;
        }
        // A read lock is enough because the directory is only serialized here; mkdirs makes sure
        // the root exists on the first write.
        dirInfo.addReadLock();
        try {
            fileSet.getRootDir().mkdirs();
            fileSet.write(dirInfo);
	    dirty = false;
        } finally {
    	    dirInfo.releaseReadLock();
    	}
    }
    
    /**
     * The file size is read and subtracted before fileSet.delete, since File.length returns 0 once
     * the file is gone. For an unknown study the file is still deleted, but usedSize is not
     * reduced.
     */
    public void delete(DicomObject dataset, String studyUID) {
        try {
            if (studyFolderInfos == null) {
                initInfos();
            }
            StudyFolderInfo info = (StudyFolderInfo) studyFolderInfos.get(studyUID);
            if (info != null) {
                File f = fileSet.getRefFile(dataset);
                info.delete(f);
                usedSize -= f.length();
            } else {
            	Debug.out.println("Internal error concerning FIFO Storage Management");
            }
            fileSet.delete(dataset, true);
        } catch (Exception e) {
            Debug.out.println(e.getMessage());
        }
    }
    
    /**
     * Returns true whenever deletions were pending, even if compaction throws. It takes the write
     * lock because the directory is rebuilt, and it marks the directory dirty so the next
     * writeDicomDir saves it.
     */
    public boolean compact() {
    	if (deleteCount == 0) {
    	    return false;
    	}
    	if (Debug.DEBUG > 0) {
    	    Debug.out.println(fileSet.getFileSetID() 
    		    + ": Compact Directory Information");
    	}
    	dirInfo.addWriteLock();
	try {
	    dirty = true;
	    dirInfo.compact();
	    deleteCount = 0;
	} catch (DicomException e) {
	    Debug.out.println("DicomException: " + e.getMessage());
	    return true;
	} finally {
	    dirInfo.releaseWriteLock();
	}
	return true;
    }

    /**
     * The log shows usage as a percentage; for example, usedSize 750 and maxSize 1000 print 75%.
     */
    private boolean runFIFO() throws IOException, DicomException {
        long maxSize = param.getFilesetMaxSize();
        if (Debug.DEBUG > 0) {
            Debug.out.println(fileSet.getFileSetID() + ": " + usedSize 
            	+ " Bytes (" + (100L * usedSize / maxSize) + "%) used");
        }
	// delete the oldest studies until the used size is below the limit
	boolean deleted = false;
	// The test uses >=, so reaching the limit exactly also deletes. Example: maxSize 1000 with
	// usedSize 1200 and an oldest study of 300 bytes leaves 900 after one pass, and the loop
	// stops.
	while (usedSize >= maxSize) {
	    deleteStudy((StudyFolderInfo) sortedInfos.firstElement());
	    deleted = true;
	}
	return deleted;
    }

    /**
     * Returns the first patient holding a study with this UID, together with that study node, or
     * null when there is none.
     */
    private DRNode[] findStudyNodePath(String studyInstUID) {
	Iterator patienti = dirInfo.getRootEntity().iterator(
		"PATIENT");	    
	while (patienti.hasNext()) {
	    DRNode patient = (DRNode) patienti.next();
	    DREntity studies = patient.getLowerEntity();
	    if (studies == null) {
		continue;
	    }
	    DRNode study =
		studies.find("STUDY", studyInstUID);
	    if (study != null) {
		return new DRNode[]{patient, study};
	    }
	}
	return null;
    }
    
    private void deleteStudy(StudyFolderInfo info)
	    	throws IOException, DicomException {
	final String studyInstUID = info.studyInstUID();
	// The record is dropped from both collections first, so a study without a directory record
	// still leaves the FIFO.
	sortedInfos.removeElement(info);
	studyFolderInfos.remove(studyInstUID);
	ArrayList instances = new ArrayList();
	try {
	    // Taking the lock inside try means finally releases it even on the early return below.
	    dirInfo.addWriteLock();
	    DRNode[] p = findStudyNodePath(studyInstUID);
	    if (p == null) {
		Debug.out.println("ERROR: Missing Directory Record for Study - "
			+ studyInstUID);
		// Without a directory record, the size is written off but no files are deleted and
		// deleteCount is not raised.
		usedSize -= info.size();
		return;
	    }
	    DREntity series = p[1].getLowerEntity();
	    if (series != null) {
		Iterator seriesi = series.iterator();
		while (seriesi.hasNext()) {
		    DRNode serie = (DRNode) seriesi.next();
		    DREntity images = serie.getLowerEntity();
		    if (images == null) {
			Debug.out.println(
				"WARNING: No Object Directory Records for Series - "
				+ serie.getKey());
		    } else {
			Iterator imagei = images.iterator();
			while (imagei.hasNext()) {
			    DRNode image = (DRNode) imagei.next();
			    instances.add(image.getDataset());
			}
		    }
		}
	    } else {
		Debug.out.println(
			"WARNING: No Series Directory Records for Study - "
			+ studyInstUID);
	    }
	    // remove the patient record too if this was its only study
	    if (p[0].getLowerEntity().getCount() > 1) {
		p[1].delete();
	    } else {
	    	p[0].delete();
	    }
	} finally {
	    dirInfo.releaseWriteLock();	
	}
	// The datasets were collected under the lock, and the files are deleted after it is released,
	// so disk I/O does not hold the directory lock.
	Iterator deli = instances.iterator();
	while (deli.hasNext()) {
	    fileSet.delete((DicomObject) deli.next(), true);
	}
	usedSize -= info.size();
	++deleteCount;
    }
    
    /**
     * Rebuilds the accounting from the directory. Each image file's size goes to its study, and
     * studies with no series entity are skipped. usedSize becomes the sum of all study sizes, and
     * the list is then sorted by modification time.
     */
    private void initInfos() throws DicomException {
        usedSize = 0L;
        studyFolderInfos = new Hashtable();
        sortedInfos = new Vector();
        for (Iterator p = dirInfo.getRootEntity().iterator(
        				"PATIENT");
        		p.hasNext();) {
	    DRNode patient = (DRNode)p.next();
	    DREntity studies = patient.getLowerEntity();
	    if (studies == null) {
	        continue;
	    }
	    for (Iterator studyi = studies.iterator("STUDY"); studyi.hasNext();) {
	        DRNode study = (DRNode)studyi.next();
	        DREntity series = study.getLowerEntity();
	        if (series == null) {
	            continue;
	        }
	        // The study UID is read from element 425 of the study record's dataset.
	        String studyInstUID = (String)study.getDataset().get(425);
	        for (Iterator seriesi = series.iterator("SERIES"); seriesi.hasNext();) {
	            DRNode serie = (DRNode)seriesi.next();
	            DREntity images = serie.getLowerEntity();
	            if (images == null) {
	                continue;
	            }
	            for (Iterator imagei = images.iterator(); imagei.hasNext();) {
	        	DRNode img = (DRNode)imagei.next();
	                DicomObject ds = img.getDataset();
	                StudyFolderInfo info = 
	                    (StudyFolderInfo) studyFolderInfos.get(studyInstUID);
	                if (info == null) {
	                    studyFolderInfos.put(
	                            studyInstUID,
	                            info = new StudyFolderInfo(studyInstUID));
	                    sortedInfos.addElement(info);
	                }
	                info.add(fileSet.getRefFile(ds));
	            }
	        }
	    }
        }
        for (Enumeration ee = sortedInfos.elements();
                ee.hasMoreElements();) {
	    StudyFolderInfo info = (StudyFolderInfo)ee.nextElement();
	    usedSize += info.size();
        }
        sortInfos();
    }

    /**
     * Selection sort, ascending by lastModified; on a tie the strict > keeps the earlier element.
     * Example: [30, 10, 20] becomes [10, 30, 20] after i=0 and [10, 20, 30] after i=1.
     */
    private void sortInfos() {
        for (int i = 0; i < sortedInfos.size() - 1; ++i) {
            StudyFolderInfo cur = (StudyFolderInfo) sortedInfos.elementAt(i);
            int min = i;
            StudyFolderInfo minInfo = cur;
            for (int j = i + 1; j < sortedInfos.size(); ++j) {
                StudyFolderInfo info =
                        (StudyFolderInfo) sortedInfos.elementAt(j);
                if (minInfo.lastModified() > info.lastModified()) {
                    min = j;
                    minInfo = info;
                }
            }
            if (min != i) {
        	// Swaps the current element with the minimum found in the rest of the list.
        	sortedInfos.setElementAt(sortedInfos.elementAt(i), min);
        	sortedInfos.setElementAt(minInfo, i);
            }
        }
    }
    
}

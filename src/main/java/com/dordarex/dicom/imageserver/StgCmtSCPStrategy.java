/*
 * Runs storage commitment against the called AE's file set. prepare puts that file set's directory
 * into the shared table, and commit reads it back from there, so prepare must run first with the
 * same table. commit walks the directory under a read lock from patient to study to series to
 * instance, and sorts each referenced SOP instance into a success sequence or a failed sequence
 * with a reason. Items not found in the directory are marked failed at the end.
 */
package com.dordarex.dicom.imageserver;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.media.DREntity;
import com.dordarex.dicom.media.DRNode;
import com.dordarex.dicom.media.DicomDir2;
import com.dordarex.dicom.service.StorageCmtConstants;
import com.dordarex.dicom.service.StorageCmtSCP;
import com.dordarex.dicom.util.AETable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

class StgCmtSCPStrategy implements StorageCmtSCP.IStrategy {
    
    /**
     * Key under which prepare passes the directory to commit through the shared Hashtable.
     */
    private static final String DIRINFO = "DIRINFO";
    
    private AETable aets;
    private StorageManagerFactory storageMgrFty;

    public StgCmtSCPStrategy(StorageManagerFactory storageMgrFty,
            	AETable aets) {
        this.aets = aets;
        this.storageMgrFty = storageMgrFty;
        
    }

    /**
     * Stores the directory of the called AE's file set in tab under DIRINFO for commit. Returns
     * PROCESSING_FAILURE with an error comment when no file set exists or the lookup throws.
     */
    public int prepare(DimseExchange as, DicomObject cmdRQ, 
	    DicomMessage nactRQ, Hashtable tab) {
        // Returns 0 once the directory is stored; getStorageManagerForAET with create false gives
        // null when no DICOMDIR exists, which leads to the failure path below.
        try {
            StorageManager mgr = storageMgrFty.getStorageManagerForAET(
        	    as.localAET(),false);
            if (mgr != null) {
                tab.put(DIRINFO, mgr.getDirInfo());
                return 0;
            }
        } catch (Exception e) {
            Debug.out.println(e);
        }
        // Both a null manager and an exception reach this point; a DicomException from setting the
        // error comment is ignored, so the failure status is still returned.
        try {
	    nactRQ.set(11, 
	    	"access file set directory failed");
	} catch (DicomException ignore) {}
	return StorageCmtConstants.PROCESSING_FAILURE;
    }
    
    /**
     * Reason values written into element 119 of failed items.
     */
    private static final Integer NO_SUCH_OBJECT_INSTANCE = new Integer(0x112);    
    private static final Integer CLASS_INSTANCE_CONFLICT = new Integer(0x119);    

    /**
     * Implements <code>StorageCmtSCP.IStrategy</code>
     */
    public int commit(DimseExchange as, DicomObject cmdRQ, DicomMessage nactRQ,
    	    Hashtable tab, DicomObject cmdRSP) {
        try {
            // Holds copies of the requested items; matched items are removed, so whatever remains
            // after the walk was not found.
            AbstractList toCommit = refSopSeqToArrayList(cmdRQ);
	    // If prepare did not store a directory here, diri is null and the catch below returns
	    // PROCESSING_FAILURE.
	    DicomDir2 diri = (DicomDir2) tab.get(DIRINFO);
            diri.addReadLock();
            try {
        	Iterator patients = 
        		diri.getRootEntity().iterator("PATIENT");
        	while (patients.hasNext()) {
        	    // Nodes without a lower entity are skipped at each level, so empty patients,
        	    // studies and series add nothing.
        	    DREntity studyEntity = ((DRNode) patients.next()).getLowerEntity();
        	    if (studyEntity == null) {
        		continue;
        	    }
        	    Iterator studies = studyEntity.iterator("STUDY");
        	    while (studies.hasNext()) {
        		DREntity series = ((DRNode) studies.next()).getLowerEntity();
        		if (series == null) {
        		    continue;
        		}
	    		Iterator seriesi = series.iterator("SERIES");
	    		while (seriesi.hasNext()) {
	    		    DREntity instances = 
	    		            ((DRNode) seriesi.next()).getLowerEntity();
	    		    if (instances == null) {
	    			continue;
	    		    }
	    		    // The instance entity of each series is searched for every item still pending,
	    		    // matching by UID alone because the type passed to find is null.
	    		    Iterator itemi = toCommit.iterator();
	    		    while (itemi.hasNext()) {
	    			ToCommitItem item = (ToCommitItem) itemi.next();
	    			DRNode node = instances.find(null, item.uid);
	    			if (node == null) {
	    			    continue;
	    			}
	    			// Removing the item stops a later series from matching it again, and keeps it
	    			// out of the not-found pass.
	    			itemi.remove();			    	    
	    			DicomObject refSop = item.refSop;
	    			DicomObject instance = node.getDataset();
	    			// The SOP class in the request is compared with the one in the directory
	    			// record; if they are equal the item goes to sequence 121, otherwise it goes
	    			// to 120 with CLASS_INSTANCE_CONFLICT.
	    			if (refSop.get(115).equals(instance.get(52))) {
	    			    cmdRSP.append(121, refSop);
	    			} else {
	    			    refSop.set(119, CLASS_INSTANCE_CONFLICT);
	    			    cmdRSP.append(120, refSop);
	    			}
	    		    }
	    		}
        	    }
        	}
            } finally {
        	diri.releaseReadLock();
            }
            {
        	// items not found in the directory
        	Iterator itemi = toCommit.iterator();
		while (itemi.hasNext()) {
		    DicomObject refSop = 
		    	((ToCommitItem) itemi.next()).refSop;
		    refSop.set(119, NO_SUCH_OBJECT_INSTANCE);
		    cmdRSP.append(120, refSop);
		}
	    }
	    // The AE title and file set ID and UID are added only when at least one item succeeded.
	    if (cmdRSP.getSize(121) > 0) {
		cmdRSP.set(79, as.localAET());
		cmdRSP.set(697, diri.getFileSetID());
		cmdRSP.set(698, diri.getFileSetUID());
	    }	    
	    // Copies element 118 from the request unchanged into the response.
	    cmdRSP.set(118, cmdRQ.get(118));
            return 0;
        } catch (Exception e) {
            Debug.out.println(e);
            if (nactRQ != null) {
        	try {
        	    nactRQ.set(11, 
        		    "query file set directory failed");
        	} catch (DicomException ignore) {}
            }
            return StorageCmtConstants.PROCESSING_FAILURE;
        }
    }

    /**
     * Pairs the UID used for the directory lookup with the item copy that is appended to the
     * response.
     */
    private static final class ToCommitItem {
	final String uid;
	final DicomObject refSop;

	ToCommitItem(String uid, DicomObject refSop) {
	    this.uid = uid;
	    this.refSop = refSop;
	}
    }
    
    /**
     * Builds one entry per request item, in request order, each a new object holding only elements
     * 116 and 115, so reasons set later do not touch the request dataset. A duplicate UID gives
     * two entries.
     */
    private ArrayList refSopSeqToArrayList(DicomObject cmdRQ) 
    throws DicomException {
	ArrayList list = new ArrayList();
        int n = cmdRQ.getSize(121);
        for (int i = 0; i < n; ++i) {
            DicomObject refSop = (DicomObject) cmdRQ.get(121, i);
            String iuid = (String) refSop.get(116);
            DicomObject refSopCopy = new DicomObject();
            refSopCopy.set(116, iuid);
            refSopCopy.set(115,
        	    refSop.get(115));
            list.add(new ToCommitItem(iuid, refSopCopy));
        }
        return list;
    }

}

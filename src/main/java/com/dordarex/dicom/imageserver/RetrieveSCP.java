/*
 * Answers a C-MOVE request by finding the move destination in the AE table and selecting matching
 * instances from the called AE's file set directory, using filters that depend on the query level.
 * It then returns a MoveStorageSCU connected to that destination, which carries out the transfer
 * as the multi-response. A failure at any stage returns a SingleResponse with a status code
 * instead, and no association to the destination is opened.
 */
package com.dordarex.dicom.imageserver;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.framework.DefCMoveSCP;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IMultiResponse;
import com.dordarex.dicom.framework.SingleResponse;
import com.dordarex.dicom.media.DRFactory;
import com.dordarex.dicom.media.DicomDir2;
import com.dordarex.dicom.service.MoveStorageSCU;
import com.dordarex.dicom.util.AET;
import com.dordarex.dicom.util.AETable;
import com.dordarex.dicom.util.AndDicomObjectFilter;
import com.dordarex.dicom.util.DOFFactory;
import com.dordarex.dicom.util.IDicomObjectFilter;

import java.util.ArrayList;

/**
 * A DICOM Retrieve (Move) SCP Application.
 */
class RetrieveSCP extends DefCMoveSCP {
    
    /**
     * Maps AE titles to the host, port and title used to open the association to the move
     * destination.
     */
    private AETable aets;
    private StorageManagerFactory storageMgrFty;
    private Param param;    

    public RetrieveSCP(Param param, StorageManagerFactory storageMgrFty,
	    AETable aets) {
	this.aets = aets;
	this.storageMgrFty = storageMgrFty;
	setParam(param);
    }

    /**
     * The new settings are read only when query builds the sending SCU, so a change takes effect
     * for later moves.
     */
    public void setParam(Param param) {
    	this.param = param;
    }

    protected IMultiResponse query(DimseExchange as, 
            int pcid, String sopCUID, DicomMessage mcrq) {
        // The called AE title picks the file set to search; create is false, so a missing file set
        // gives NO_MATCH instead of creating an empty one.
        String calledAET = as.localAET();
	// move destination
	String peerAET = (String)mcrq.get(6);
	if (peerAET == null || peerAET.length() == 0) {
	    return new SingleResponse(43264);
	}
	// The destination must be listed in the AE table, because its host and port come only from
	// there.
	final AET aet = aets.lookup(peerAET);
	if (aet == null) {
    	    return new SingleResponse(43009);
	}
	ArrayList instanceNodePathList;
	StorageManager mgr;
	try {
    	    mgr = storageMgrFty.getStorageManagerForAET(calledAET,false);
    	    if (mgr == null) {
    		return SingleResponse.NO_MATCH;
    	    }
	    DicomObject qkey = mcrq.getDataset();
	    String qLevel = qkey.getS(78);
	    // One filter slot per level (patient, study, series, image); slots below the query level
	    // stay null. For example, qLevel "STUDY" fills dof[0] and dof[1] only, while any other
	    // value, including null, fills all four.
	    IDicomObjectFilter[] dof = new IDicomObjectFilter[4];
	    dof[0] = DOFFactory.getPatientDOFFactory().getFilter(qkey);
	    if (!"PATIENT".equals(qLevel)) {
		dof[1] = DOFFactory.getStudyDOFFactory().getFilter(qkey);
		if (!"STUDY".equals(qLevel)) {
		    dof[2] = DOFFactory.getSeriesDOFFactory().getFilter(qkey);
		    if (!"SERIES".equals(qLevel)) {
			dof[3] = DOFFactory.getImageDOFFactory().getFilter(qkey);
			// At image level, the image filter is ANDed with a referenced-SOP filter built from
			// two key values, but only when createRefSOPFilter returns one.
			IDicomObjectFilter rsf = DRFactory.createRefSOPFilter(
		    		(String)qkey.get(62),
		    		(String)qkey.get(63));
		        if (rsf != null) {
		            dof[3] = new AndDicomObjectFilter(new IDicomObjectFilter[] {
		        	    dof[3], rsf});
		        }
		    }
		}
	    }
	    DicomDir2 dirInfo = mgr.getDirInfo();
	    // The read lock is held only while listing, and it is released in finally even if listing
	    // throws.
	    dirInfo.addReadLock();
	    try {
        	instanceNodePathList = dirInfo.listNodePaths(DRFactory.INSTANCE_TYPE_PATH,
        		dof);
	    } finally {
		dirInfo.releaseReadLock();
	    }
	    // An empty match list ends the request before any connection to the destination is
	    // attempted.
	    if (instanceNodePathList.isEmpty()) {
		return SingleResponse.NO_MATCH;
	    }
	} catch (Exception e) {
	    Debug.out.println(e);
	    return new SingleResponse(42753);
	}
	
	MoveStorageSCU scu;
	
	try {   
            // The strategy supplies both the instance UIDs and the abstract syntax IDs, so the
            // contexts proposed in connect match the instances the SCU will send.
            MoveStgSCUStrategy strategy = 
                    new MoveStgSCUStrategy(instanceNodePathList, mgr.getFileset());
            scu = new MoveStorageSCU(strategy,
		    as.remoteAET(), 
		    mcrq.getI(4), 
		    strategy.getInstanceUIDs(),
		    strategy.getASIDs());
            // Limits, priority and timeout from param must be set before connect, which uses them
            // to open the association.
            scu.setMaxNumOpInvoked(param.getMaxOperationsInvoked());
            scu.setMaxPduSize(param.getMaxPduSize());
            scu.setPriority(param.getMovePriority());
            scu.setARTIM(param.getReleaseTimeout());
            scu.connect(aet.host, aet.port, aet.title, 
		    	as.localAET(), strategy.getASIDs());
    	    // A failed connect is checked here as well as through exceptions; both paths give the
    	    // same status.
    	    if (!scu.isConnected()) {
            	Debug.out.println("Could not connect to move destination: " 
            		+ aet);
    		return new SingleResponse(49152);
    	    }
    	    return scu;
	} catch (Exception e) {
	    Debug.out.println(e);
	    return new SingleResponse(49152);
	}
    }

}

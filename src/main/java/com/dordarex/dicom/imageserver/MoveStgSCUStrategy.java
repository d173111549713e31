package com.dordarex.dicom.imageserver;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.dordarex.dicom.media.DRNode;
import com.dordarex.dicom.media.FileSet2;
import com.dordarex.dicom.service.MoveStorageSCU;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Gives MoveStorageSCU the instances of the node paths (patient, study,
 * series, instance record) found in a file set.
 */
class MoveStgSCUStrategy implements MoveStorageSCU.IStrategy {

    private final ArrayList nodePaths;
    private final FileSet2 fileset;

    public MoveStgSCUStrategy(ArrayList nodePaths, FileSet2 fileset) {
        this.nodePaths = nodePaths;
        this.fileset = fileset;
    }

    private DicomObject getInstanceDR(int index) {
        // Each element is a DRNode[] whose index 3 is the instance record.
        return ((DRNode[]) nodePaths.get(index))[3].getDataset();
    }

    /**
     * Referenced SOP Instance UID in File of each instance record.
     */
    public String[] getInstanceUIDs() {
        String[] iuids = new String[nodePaths.size()];
        for (int i = 0; i < iuids.length; ++i) {
            // Same order as nodePaths, so UID i is the one load(i) reads.
            iuids[i] = (String) getInstanceDR(i).get(53);
        }
        return iuids;
    }

    /**
     * Distinct constants of the Referenced SOP Class UIDs in File.
     */
    public int[] getASIDs() throws UnknownUIDException {
        // Distinct in first-seen order, by linear search; e.g. classes A, B, A give [A, B]. An
        // unknown class UID throws UnknownUIDException.
        int[] tmp = new int[nodePaths.size()];
        int n = 0;
        for (int i = 0; i < tmp.length; ++i) {
            int asid = UID.getUIDEntry((String) getInstanceDR(i).get(52))
                    .getConstant();
            int j = 0;
            while (j < n && tmp[j] != asid) {
                ++j;
            }
            if (j == n) {
                tmp[n++] = asid;
            }
        }
        int[] asids = new int[n];
        System.arraycopy(tmp, 0, asids, 0, n);
        return asids;
    }

    public DicomObject load(int index) throws IOException, DicomException {
        DicomObject ds = new DicomObject();
        // Reads the referenced file on each call; nothing is cached.
        fileset.read(ds, getInstanceDR(index));
        return ds;
    }
}

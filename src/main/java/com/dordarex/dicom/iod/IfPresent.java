/*
 * Holds when dname has more than index values. Index 0, the default, asks for at least one value,
 * and index 2 for at least three.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfPresent implements ICondition {
    private int dname;
    private int index;
    
    public IfPresent(int dname, int index)
    {
        this.dname = dname;
        this.index = index;
    }
    
    public IfPresent(int dname)
    {
        this(dname, 0);
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		return dataset.getSize(dname) > index;
	}

}

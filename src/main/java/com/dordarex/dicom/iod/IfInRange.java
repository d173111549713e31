/*
 * Holds when the number at index (0 by default) lies within min..max.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfInRange implements ICondition {
    private int dname;
    private int index;
    private int min;
    private int max;
    
    public IfInRange(int dname, int index, int min, int max)
    {
        this.dname = dname;
		this.index = index;
		this.min = min;
		this.max = max;
    }
    
    public IfInRange(int dname, int min, int max)
    {
    	this(dname, 0, min, max);
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		int val = dataset.getI(dname, index);
		// Both bounds are inclusive: with min 1 and max 3, the value 3 holds and 4 fails. A min
		// above max never holds.
		return val >= min && val <= max;
	}

}

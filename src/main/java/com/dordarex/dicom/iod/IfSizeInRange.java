/*
 * Holds when the value count of dname lies in min..max, both ends inclusive. For example, min 1
 * and max 2 accept one or two values but not zero or three.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfSizeInRange implements ICondition {
    private int dname;
    private int min;
    private int max;
    
    public IfSizeInRange(int dname, int min, int max)
    {
        this.dname = dname;
		this.min = min;
		this.max = max;
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		int size = dataset.getSize(dname);
		return size >= min && size <= max;
	}

}

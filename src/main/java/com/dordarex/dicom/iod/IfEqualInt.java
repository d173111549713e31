/*
 * Integer form of IfEqual: holds when the number read by getI at index (0 by default) matches one
 * of the accepted numbers.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfEqualInt implements ICondition {
    private int dname;
    private int index;
    private int[] values;
    
    public IfEqualInt(int dname, int index, int[] values)
    {
        this.dname = dname;
        this.index = index;
        this.values = values;
    }
    
    public IfEqualInt(int dname, int[] values)
    {
        this(dname, 0, values);
    }
    
    public IfEqualInt(int dname, int index, int value)
    {
        this(dname, index, new int[]{value});
    }
    
    public IfEqualInt(int dname, int value)
    {
        this(dname, 0, value);
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		// There is no null check because getI returns a primitive, so whatever getI does for an
		// absent value decides the outcome.
		int val = dataset.getI(dname, index);
        for (int j = 0; j < values.length; ++j) {
            if (val == values[j]) {
                return true;
            }
        }
        return false;
	}

}

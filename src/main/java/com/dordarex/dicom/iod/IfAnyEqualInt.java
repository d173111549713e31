/*
 * Integer form of IfAnyEqual: holds when any value read by getI matches any accepted number, and
 * fails when dname has no values.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfAnyEqualInt implements ICondition {
    private int dname;
    private int[] values;
    
    public IfAnyEqualInt(int dname, int[] values)
    {
        this.dname = dname;
        this.values = values;
    }
    
    public IfAnyEqualInt(int dname, int value)
    {
        this(dname, new int[]{value});
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		int size = dataset.getSize(dname);
		for (int i = 0; i < size; i++) {
            int val = dataset.getI(dname, i);
            for (int j = 0; j < values.length; ++j) {
                // Example: with accepted {1, 2}, the values 5\2 hold.
                if (val == values[j]) {
                    return true;
                }
            }
        }
        return false;
	}

}

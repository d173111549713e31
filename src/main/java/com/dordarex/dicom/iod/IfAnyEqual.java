/*
 * Holds when any value of dname equals any accepted value, and fails when dname has no values.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfAnyEqual implements ICondition {
    private int dname;
    private Object[] values;
    
    public IfAnyEqual(int dname, Object[] values)
    {
        this.dname = dname;
        this.values = values;
    }
    
    public IfAnyEqual(int dname, Object value)
    {
        this(dname, new Object[]{value});
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		int size = dataset.getSize(dname);
		for (int i = 0; i < size; i++) {
            Object val = dataset.get(dname, i);
            for (int j = 0; j < values.length; ++j) {
                // Example: with accepted {A, B}, the values C\B hold at the second value without
                // looking further.
                if (val.equals(values[j])) {
                    return true;
                }
            }
        }
        return false;
	}

}

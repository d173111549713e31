/*
 * Holds when every value of dname equals one of the accepted values. With no values at all it
 * holds, because the loop never runs.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfAllEqual implements ICondition {
    private int dname;
    private Object[] values;
    
    public IfAllEqual(int dname, Object[] values)
    {
        this.dname = dname;
        this.values = values;
    }
    
    public IfAllEqual(int dname, Object value)
    {
        this(dname, new Object[]{value});
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		int size = dataset.getSize(dname);
		for (int i = 0; i < size; i++) {
            Object val = dataset.get(dname, i);
            boolean ok = false;
            for (int j = 0; j < values.length; ++j) {
                // Example: with accepted {A, B}, the values A\B hold, while A\C fail at C.
                if (val.equals(values[j])) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
	}

}

/*
 * Holds when the single value at index (0 by default) equals one of the accepted values.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfEqual implements ICondition {
    private int dname;
    private int index;
    private Object[] values;
    
    public IfEqual(int dname, int index, Object[] values)
    {
        this.dname = dname;
        this.index = index;
        this.values = values;
    }
    
    public IfEqual(int dname, Object[] values)
    {
        this(dname, 0, values);
    }
    
    public IfEqual(int dname, int index, Object value)
    {
        this(dname, index, new Object[]{value});
    }
    
    public IfEqual(int dname, Object value)
    {
        this(dname, 0, value);
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		Object val = dataset.get(dname, index);
        // A missing value makes the test fail instead of throwing.
        if (val != null) {
            for (int j = 0; j < values.length; ++j) {
                // Only this one position is checked. For example, index 0 with values B\A and
                // accepted {A} fails.
                if (val.equals(values[j])) {
                    return true;
                }
            }
        }
        return false;
	}

}

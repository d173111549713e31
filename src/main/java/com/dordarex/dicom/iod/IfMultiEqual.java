/*
 * Checks values position by position. The dataset needs at least as many values of dname as
 * multiValues has rows, and value i must equal one entry of row i. Values beyond the last row are
 * ignored.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfMultiEqual implements ICondition {
    private int dname;
    private Object[][] multiValues;
    
    public IfMultiEqual(int dname, Object[][] multiValues)
    {
        this.dname = dname;
        this.multiValues = multiValues;
    }
    
	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		if (dataset.getSize(dname) < multiValues.length)
            return false;
        for (int i = 0; i < multiValues.length; ++i) {
            Object val = dataset.get(dname, i);
            Object[] values = multiValues[i];
            boolean ok = false;
            for (int j = 0; j < values.length; ++j) {
                // Calling equals on the accepted entry makes a null value compare false. Example:
                // rows {{A},{B,C}} hold for A\C\X.
                if (values[j].equals(val)) {
                    ok = true;
                    break;
                }
            }
            if (!ok)
                return false;
        }
        return true;
	}

}

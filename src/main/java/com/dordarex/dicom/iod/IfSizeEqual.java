/*
 * Holds only when getSize(dname) equals size exactly; a size of 0 holds when getSize reports no
 * values.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfSizeEqual implements ICondition {
    private int dname;
    private int size;
    
    public IfSizeEqual(int dname, int size)
    {
        this.dname = dname;
		this.size = size;
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		return dataset.getSize(dname) == size;
	}

}

/*
 * Inverts another condition, passing dataset and user through unchanged; exceptions from the
 * argument propagate.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

final class IfNot implements ICondition {
    private ICondition arg;
    
    public IfNot(ICondition arg)
    {
        this.arg = arg;
    }

	public boolean isTrue(DicomObject dataset, ICallbackUser user) throws DicomException  {
		return !arg.isTrue(dataset, user);
	}

}

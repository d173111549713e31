/*
 * A yes/no test over a dataset that may consult the user callback.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

interface ICondition 
{
	boolean isTrue(DicomObject dataset, ICallbackUser user)
		throws DicomException;
}

/*
 * Answers a keyed yes/no question about a dataset for conditions.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

public interface ICallbackUser 
{
	public boolean isTrue(String key, DicomObject dataset)
		throws DicomException;
}

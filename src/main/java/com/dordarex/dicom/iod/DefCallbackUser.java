/*
 * Keeps a string-keyed table of ICallbackUser answers. isTrue(key, dataset) asks the callback
 * stored under the key and gives false when none is stored. put(key, boolean) stores one of two
 * shared constants, which isTrue(key) recognises by identity.
 */
package com.dordarex.dicom.iod;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.util.Hashtable;

public class DefCallbackUser extends Hashtable 
    implements ICallbackUser
{
	public boolean isTrue(String key, DicomObject dataset)
	throws DicomException {
		ICallbackUser callback = 
			(ICallbackUser) get(key);
		return callback != null && 
			callback.isTrue(key, dataset);
	}
	
	static final ICallbackUser yes = new ICallbackUser() 
	{
		public boolean isTrue(String key, DicomObject dataset)
		throws DicomException 
		{
			return true;
		}
	};

	static final ICallbackUser no = new ICallbackUser() 
	{
		public boolean isTrue(String key, DicomObject dataset)
		throws DicomException 
		{
			return false;
		}
	};

	public void put(String key, boolean b) {
		super.put(key, b ? yes : no);
	}
	
	public boolean isTrue(String key) {
		// Only the shared yes constant counts here, so a custom callback stored under the key
		// gives false even if it would answer true.
		return get(key) == yes;
	}
}

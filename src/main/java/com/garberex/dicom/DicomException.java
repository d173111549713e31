/*
 * A checked exception whose message can be prefixed with a tag's group and element in decimal, or
 * with the tag's dictionary description.
 */
package com.garberex.dicom;

public class DicomException extends Exception {

   // CONSTRUCTORS
   public DicomException() {
      super();
   }
 
   public DicomException(String msg) {
      super(msg);
   }

	public DicomException(int groupId, int elementId, String msg) {
		super("(" + groupId + "," + elementId + "): " + msg);
	}
	
	public DicomException(int tag, String msg) {
		super(DDict.getDescription(tag) + ": " + msg);
	}
	
	
}

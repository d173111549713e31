/*
 * Signals an illegal value; it only passes its message to DicomException.
 */
package com.garberex.dicom;

public class IllegalValueException extends DicomException {

   public IllegalValueException(String msg) {
      super(msg);
   }
}

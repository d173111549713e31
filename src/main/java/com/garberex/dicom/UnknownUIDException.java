package com.garberex.dicom;

/**
 * Thrown for a UID that is not in the UID dictionary.
 */
public class UnknownUIDException extends IllegalValueException {

   /**
    * As an IllegalValueException it is also caught by any handler of that type.
    */
   public UnknownUIDException(String uid, String msg) {
      super(msg);
   }
}

package com.garberex.dicom;

/**
 * Thrown for a UID that is not in the UID dictionary.
 */
public class UnknownUIDException extends IllegalValueException {

   private String uid;

   public UnknownUIDException(String uid, String msg) {
      super(msg);
      this.uid = uid;
   }

   public String getUID() {
      return uid;
   }
}

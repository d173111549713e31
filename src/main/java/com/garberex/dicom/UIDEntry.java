package com.garberex.dicom;

/**
 * One entry of the UID dictionary: a constant of the code, the UID string,
 * its name, a short name and the kind of UID.
 */
public class UIDEntry {

   /**
    * The constant is the int form of the UID used elsewhere, for example as transfer syntax in
    * Compression, which maps between the two through getConstant and getValue.
    */
   private int constant;
   private String value;
   private String name;
   private String shortName;
   private int type;

   public UIDEntry(int constant, String value, String name, String shortName, int type) {
      this.constant = constant;
      this.value = value;
      this.name = name;
      this.shortName = shortName;
      this.type = type;
   }

   public int getConstant() {
      return constant;
   }

   public String getValue() {
      return value;
   }

   public String getName() {
      return name;
   }

   public String getShortName() {
      return shortName;
   }

   public String toString() {
      return value + " (" + name + ")";
   }
}

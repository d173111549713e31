package com.garberex.dicom;

/**
 * <p class="body">The Jdt class contains general information about JDT.</p>
 */
public class Jdt {

  /**
   * <p class="body">The JDT version in string format</p>
   *
   * @return String JDT version
   */
  public static String getVersion(){
    return "JDT 1.05";
    }

  /**
   * <p class="body">General JDT information.</p>
   *
   * @return String JDT version and copyright info.
   */
  public static String getAboutInfo(){
    return getVersion() + " (c) 1999, Example Vendor (www.vendor.example)";
    }
}

/*
 * Holds the StoreToPrint property names and a table of checks for some of them. StoreToPrint logs
 * each name in KEYS with its value at start and passes CHECKS to CheckParam.verify in
 * setProperties.
 */
package com.dordarex.dicom.storetoprint;

import com.dordarex.dicom.util.CheckParam;

import java.util.Hashtable;

/**
 * Property names of StoreToPrint, in the order the Props table shows them,
 * and the checks of those that need one. The Session.*, FilmBox.* and
 * ImageBox.* values go unchanged to the printer (PrintManagementUtils); an
 * empty value is not sent.
 */
public class Param
{

   /**
    * getPropertyNames returns this array itself, not a copy, so a change made through it is seen
    * by every caller.
    */
   public static final String[] KEYS = {
      "Port"
      , "CalledTitle"
      , "CallingTitles"
      , "Printer.Host"
      , "Printer.Port"
      , "Printer.CalledTitle"
      , "Printer.CallingTitle"
      , "Print.BitDepth"
      , "MaxPduSize"
      , "ARTIM[ms]"
      , "Verbose"
      , "DumpCmdsetIntoDir"
      , "DumpDatasetIntoDir"
      , "Session.NumberOfCopies"
      , "Session.PrintPriority"
      , "Session.MediumType"
      , "Session.FilmDestination"
      , "Session.FilmSessionLabel"
      , "Session.MemoryAllocation"
      , "Session.OwnerID"
      , "FilmBox.ImageDisplayFormat"
      , "FilmBox.FilmOrientation"
      , "FilmBox.FilmSizeID"
      , "FilmBox.RequestedResolutionID"
      , "FilmBox.AnnotationDisplayFormatID"
      , "FilmBox.MagnificationType"
      , "FilmBox.SmoothingType"
      , "FilmBox.BorderDensity"
      , "FilmBox.EmptyImageDensity"
      , "FilmBox.MinDensity"
      , "FilmBox.MaxDensity"
      , "FilmBox.Trim"
      , "FilmBox.ConfigurationInformation"
      , "FilmBox.Illumination"
      , "FilmBox.ReflectedAmbientLight"
      , "ImageBox.Polarity"
      , "ImageBox.MagnificationType"
      , "ImageBox.SmoothingType"
      , "ImageBox.MinDensity"
      , "ImageBox.MaxDensity"
      , "ImageBox.ConfigurationInformation"
      , "ImageBox.RequestedDecimateCropBehavior"
      , "ImageBox.RequestedImageSize"
   };

   /**
    * StoreToPrint reads Verbose, Port, Printer.Port, Print.BitDepth, MaxPduSize and ARTIM[ms] with
    * Integer.parseInt, so each of these six has a check below.
    */
   private static final String[] VERBOSE = { "0", "1", "2", "3", "4", "5" };
   /**
    * Print.BitDepth is passed as the target bit depth to PrintManagementUtils.preformatGrayscale.
    */
   private static final String[] BIT_DEPTH = { "8", "12" };

   /**
    * Filled once when the class loads; keys with no entry here get no check.
    */
   public static final Hashtable CHECKS = new Hashtable();
   static
   {
      CHECKS.put("Port", CheckParam.range(100,65535));
      CHECKS.put("Printer.Port", CheckParam.range(100,65535));
      CHECKS.put("Print.BitDepth", CheckParam.enum_(BIT_DEPTH));
      CHECKS.put("MaxPduSize", CheckParam.range(0,65535));
      CHECKS.put("ARTIM[ms]", CheckParam.range(0,65535));
      CHECKS.put("Verbose", CheckParam.enum_(VERBOSE));
   }

   /**
    * Only static members, so no instance is needed.
    */
   private Param()
   {}
}

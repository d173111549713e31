/*
 * Wraps raw pixel data files as DICOM files by copying a template object read from an existing
 * DICOM file. For each raw file, the template gets a freshly created SOP Instance UID and the
 * file's bytes as pixel data. The bytes are swapped in pairs when BE is given. Any (gggg,eeee)=val
 * overrides from the command line are then applied, and the object is written out. In directory
 * mode the same template object is overwritten and reused for each file, so all outputs share
 * every other attribute.
 */
package com.dordarex.dicom.tools;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.legacy.DordarexInputStream;
import com.dordarex.dicom.util.UIDUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RawToDicom {

   public static void main (String args[]) {
      if (args.length < 4) {
         System.out.println("Usage: java com.dordarex.dicom.tools.RawToDicom <dicomHeader> <inFile> <outFile> <LE|BE>\n"+
                            "                                      [(gggg,eeee)=val ..]\n"+
                            "  or   java com.dordarex.dicom.tools.RawToDicom <dicomHeader> <inDir> <outDir> <LE|BE>\n"+
                            "                                      [(gggg,eeee)=val ..]\n"+
                            "\n"+
                            "Example:\n"+
                            "  java com.dordarex.dicom.tools.RawToDicom img0.dcm img1.raw img1.dcm LE\n"+
                            "                     \"(0020,000D)=1.22.333\" \"(0020,000E)=1.22.333.4444\"\n"+
                            "  Supplements Raw Data img1.raw in little Endian Format with attributes taken\n"+
                            "  from DICOM file img0.dcm and explicit specified Study+Series Instance UIDs\n"+
                            "  to new DICOM file img1.dcm.\n");
         return;
      }
      try {
         // load template DICOM object
         DicomObject o = new DicomObject();
         DordarexInputStream is =
               new DordarexInputStream(new FileInputStream(args[0]));
         try {
            is.read(o, false);
         } finally {
            is.close();
         }

         // transfer pixel data
         boolean swapEw = args[3].equalsIgnoreCase("BE");
         File src = new File(args[1]);
         boolean file2File = !src.isDirectory();
         File dest = new File(args[2]);
         if (file2File) {
            // Each output file gets its own newly created UID, including each one in the directory
            // loop below.
            transfer(src, dest, o, UIDUtils.createUID(), swapEw, args);
         } else {
            if (!dest.isDirectory())
               throw new IOException("Error accesing directory " + dest);
            String[] names = src.list();
            // An exception here ends the whole loop, unlike the per-file error handling in
            // ModifyDicomObject; files already written stay.
            for (int i = 0; i < names.length; ++i)
               transfer(new File(src, names[i]), new File(dest, names[i]),
                        o, UIDUtils.createUID(), swapEw, args);
         }
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   private static void transfer(File rawFile, File dcmFile, DicomObject o,
                                String id, boolean swapEw, String[] attrs
                               )
         throws IOException, DicomException {
      // The whole raw file is read into one array sized from its length.
      byte[] data = new byte[(int) rawFile.length()];
      FileInputStream is = new FileInputStream(rawFile);
      try {
         is.read(data);
      } finally {
         is.close();
      }
      if (swapEw) {
         swapBytes(data);
      }
      // SOP Instance UID
      o.set(63, id);
      // Pixel Data
      o.set(1184, data);
      // Arguments from index 4 on are overrides at fixed character offsets. For example,
      // "(0020,000D)=1.22.333" gives group 0x0020 from chars 1 to 4, element 0x000D from chars 6
      // to 9, and value "1.22.333" from char 12 on, so each override must follow exactly this
      // layout.
      for (int i = 4; i < attrs.length; i++) {
         String s = attrs[i];
         int group = Integer.parseInt(s.substring(1, 5), 16);
         int element = Integer.parseInt(s.substring(6, 10), 16);
         String val = s.substring(12);
         o.set_ge(group, element, val);
      }
      FileOutputStream os = new FileOutputStream(dcmFile);
      try {
         o.write(os, (o.getFileMetaInformation() != null));
      } finally {
         os.close();
      }
      System.out.println("Create " + dcmFile);
   }

   private static void swapBytes(byte[] b) {
      // Swaps each adjacent byte pair. In b[i++] = b[i] the left index is taken before the
      // increment, so b[i] receives b[i+1], x then goes to b[i+1], and the loop's own i++ moves on
      // to the next pair. For example, {1,2,3,4,5} becomes {2,1,4,3,5}, and stopping below
      // length-1 leaves an odd last byte in place.
      for (int i = 0, n = b.length - 1; i < n; i++) {
         byte x = b[i];
         b[i++] = b[i];
         b[i] = x;
      }
   }

}

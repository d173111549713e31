/*
 * Applies a fixed list of attribute changes to DICOM files and writes the results to new files.
 * The attribute file is parsed once into tag/value entries. Then either one input file is
 * converted to one output file, or every entry of an input directory is converted to a same-named
 * file in an existing output directory. Each file is read whole, every entry is applied in
 * attribute-file order, and the result is written with file meta information only if the input had
 * some.
 */
package com.dordarex.dicom.tools;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TagValue;
import com.dordarex.dicom.legacy.DordarexInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public final class ModifyDicomObject
{

	public static void main (String args[])
	{
      if (args.length != 3) {
         System.out.println("Usage: ModifyDicomObject <inFile> <outFile> <attribFile>");
         System.out.println("or     ModifyDicomObject <inDir> <outDir> <attribFile>");
         return;
      }
		try {
			// The attribute file is parsed before any DICOM file is touched, so a malformed line,
			// such as a missing element or a non-hex number, stops the run before anything is
			// written.
			Vector tagValues = readAttribsFrom(args[2]);
         File src = new File(args[0]);
         boolean file2File = !src.isDirectory();
         File dest = new File(args[1]);
			if (file2File) {
				modify(src, dest, tagValues);
			} else {
				if (!dest.isDirectory())
					throw new IOException("Error accesing directory " + dest);
				String[] names = src.list();
				// A failure on one entry, such as a subdirectory or a non-DICOM file, is printed
				// and the loop moves on to the next name.
				for (int i = 0; i < names.length; ++i)
					try {
						modify(
							new File(src, names[i]),
							new File(dest, names[i]),
							tagValues);
					} catch (Exception e) {
						System.out.println(e);
					}
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}

   private static Vector readAttribsFrom(String attribFile)
   throws IOException
   {
      Vector tagValues = new Vector();
      BufferedReader in = new BufferedReader(
         new InputStreamReader(
            new FileInputStream(attribFile)));
      try {
      	String line;
         while ((line = in.readLine()) != null) {
      	   line = line.trim();
         	// After trimming, blank lines and lines starting with # are skipped.
         	if (line.length() > 0 && line.charAt(0) != '#') {
		         tagValues.addElement(new MyTagValue(line));
            }
         }
         return tagValues;
      } finally {
         in.close();
      }
   }
	
   private static void modify(File src, File dest, Vector tagValues)
	throws IOException, DicomException
	{
		DicomObject o = new DicomObject();
		DordarexInputStream dis = new DordarexInputStream(new FileInputStream(src));
		try {
         dis.read(o, true);
		} finally {
	      dis.close();
		}
		for (Enumeration e = tagValues.elements(); e.hasMoreElements();) {
			modify(o, (TagValue) e.nextElement());
		}
		FileOutputStream os = new FileOutputStream(dest);
		try {
         o.write(os, (o.getFileMetaInformation() != null));
		} finally {
			os.close();
		}
		// One dot per converted file serves as progress output.
		System.out.print('.');
	}
		
   private static void modify(DicomObject o, TagValue tagVal)
	throws DicomException
	{
      // The first value is set without an index and each further value with its own index, so
      // "CT\MR" sets value 0 to CT and value 1 to MR.
      o.set_ge(tagVal.getGroup(), tagVal.getElement(), tagVal.getValue());
      for (int i = 1; i < tagVal.size(); ++i) {
         o.set_ge(tagVal.getGroup(), tagVal.getElement(),
            tagVal.getValue(i), i);
      }
	}

	private static class MyTagValue extends TagValue 
	{
		
		/**
		 * Group and element are hex; e.g. "0008,0060 CT\MR" gives group 0x0008, element 0x0060 and
		 * values "CT" and "MR". After the element, values split only at backslashes; the separator
		 * after the element is dropped from the first value.
		 */
		public MyTagValue(String s)
		{
         // Both comma and whitespace end the group and element tokens, so "0008,0060" and "0008
         // 0060" parse alike.
         StringTokenizer tk = new StringTokenizer(s, ", \t\r\n\f");
         super.group = Integer.parseInt(tk.nextToken(), 16);
         super.element = Integer.parseInt(tk.nextToken(), 16);
         if (tk.hasMoreTokens()) {
            // Passing a new delimiter set here also changes it for every later nextToken call,
            // which is why the loop below splits on backslashes only.
            super.val.addElement(tk.nextToken("\\").substring(1));
         }
      	while (tk.hasMoreTokens()) {
            super.val.addElement(tk.nextToken("\\"));
         }
		}
	}
	
}

/*
 * Holds global debug settings and prints to a replaceable stream. printMessage appends a tag's
 * group and element, each formatted to width 4, and the tag's dictionary description.
 */
package com.garberex.dicom;

import java.io.PrintStream;

public class Debug {

  /**
   * Reassigning out redirects all output, since printMessage, print and log all write through it.
   */
  public static PrintStream out = System.out;
	public static String dumpCmdsetIntoDir = null;	
	public static String dumpDatasetIntoDir = null;	
	public static int DEBUG = 0;

	
	
	public static void printMessage(String str, int groupId, int elementId) {
		Debug.out.println(str + ": (" + DumpUtils.format(groupId, 4) + "," + 
				DumpUtils.format(elementId, 4) + ")  " +
				DDict.getDescription(DDict.lookupDDict(groupId, elementId)) + ".");
	}
	
	
	
	static void print(String str) {
      Debug.out.println(str);
	}

	static void log(String str) {
      print(str);
	}
   	
}

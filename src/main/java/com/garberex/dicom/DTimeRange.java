/*
 * Pairs two DTime values as a start and an end, parsed from text or written as text around a '-'.
 * A null argument becomes an empty DTime, so both formatters can always call both sides.
 */
package com.garberex.dicom;

import java.text.DateFormat;

public class DTimeRange {
	DTime start;
	DTime end;
		
	public DTimeRange(DTime start, DTime end) {
		if (start != null) 
			this.start = start;
		else
			this.start = new DTime();
		
		if (end != null)
			this.end = end;
		else 
			this.end = new DTime();
	}
	
	/*
	 * Constructor
	 */
	public DTimeRange(String str) throws NumberFormatException {
		// The first '-' splits the string. DTime rejects any further '-', and a blank side gives
		// an empty DTime, which leaves that end open.
		int index = str.indexOf('-');
		if (index == -1) 		
			throw new NumberFormatException(str + " cannot parse this string into DTimeRange");
		
		this.start = new DTime(str.substring(0, index));
		this.end = new DTime(str.substring(index + 1));
	}


	public String toString() {
      return this.start.toString() + " - " + this.end.toString();
	}
   

   public String toString(DateFormat df) {
      return this.start.toString(df) + " - " + this.end.toString(df);
   }
   

   /**
    * The DICOM form uses a bare dash, so an open range prints as, for example, "HHmmss.SSS-".
    */
   public String toDICOMString() {
      return this.start.toDICOMString() + "-" + this.end.toDICOMString();
   }


    /*
     * Time of the beginning of the DTimeRange.
     */
   public DTime getTime1() {
      // An empty start comes back as null instead of an empty DTime.
      if (!this.start.isEmpty()) 
         return this.start;
      else 
         return null;
   }
   
   
   /**
    * Time of the end of the DTimeRange.
    */
   public DTime getTime2() {
      if (!this.end.isEmpty()) 
         return this.end;
      else 
         return null;
   }
   
   
	
}

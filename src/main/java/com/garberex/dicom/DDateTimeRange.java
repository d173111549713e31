/*
 * Pairs two DDateTime values as a start and an end, parsed from text or written as text around a
 * '-'. A null argument becomes an empty DDateTime, so formatting never meets null.
 */
package com.garberex.dicom;

import java.text.DateFormat;

public class DDateTimeRange {
	DDateTime start;
	DDateTime end;
		
	public DDateTimeRange(DDateTime start, DDateTime end) {
		if (start != null) 
			this.start = start;
		else
			this.start = new DDateTime();
		
		if (end != null)
			this.end = end;
		else 
			this.end = new DDateTime();
	}
	

	public DDateTimeRange(String str) throws NumberFormatException {
		// Splits at the first '-'. A blank side becomes an empty DDateTime, which leaves that end
		// of the range open.
		int index = str.indexOf('-');
		if (index == -1) 		
			throw new NumberFormatException(str + " cannot parse this string into DDateTimeRange");
		
		this.start = new DDateTime(str.substring(0, index));
		this.end = new DDateTime(str.substring(index + 1));	}

	
	public String toString() {
      return this.start.toString() + " - " + this.end.toString();
	}


	public String toString(DateFormat df) {
      return this.start.toString(df) + " - " + this.end.toString(df);
   }
   
   
   /**
    * The DICOM form joins the two sides with a bare dash, and an empty side contributes an empty
    * string.
    */
   public String toDICOMString() {
      return this.start.toDICOMString() + "-" + this.end.toDICOMString();
   }

   
	/**
	 * An empty start is returned as null.
	 */
	public DDateTime getDateTime1() {
      if (!this.start.isEmpty()) 
         return this.start;
      else 
         return null;
   }
   
   
   public DDateTime getDateTime2() {
      if (!this.end.isEmpty()) 
         return this.end;
      else 
         return null;
   }
	
}

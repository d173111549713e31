/*
 * Pairs two DDate values as a start and an end, parsed from text or written as text around a
 * single '-'. A null end becomes an empty DDate, so the formatters can call both sides without
 * null checks.
 */
package com.garberex.dicom;

import java.text.DateFormat;

public class DDateRange {
	DDate start;
	DDate end;
		
	public DDateRange(DDate start, DDate end) {
		if (start != null) 
			this.start = start;
		else
			this.start = new DDate();
		
		if (end != null)
			this.end = end;
		else 
			this.end = new DDate();
	}
	
	
	/*
	 * Constructor.
	 */
	public DDateRange(String str) throws NumberFormatException {
		// Splits at the first '-'. Either side may be blank, for example "-yyyymmdd", and gives an
		// empty DDate, which makes the range open-ended on that side.
		int index = str.indexOf('-');
		if (index == -1) 		
			throw new NumberFormatException(str + " cannot parse this string into DDateRange");
		
		this.start = new DDate(str.substring(0, index));
		this.end = new DDate(str.substring(index + 1));
	}



	public String toString() {
      return this.start.toString() + " - " + this.end.toString();
	}
   
   
   public String toString(DateFormat df) {
      return this.start.toString(df) + " - " + this.end.toString(df);
   }
   
   
   public String toDICOMString() {
      // The DICOM form has no spaces around the dash, unlike both toString methods.
      return this.start.toDICOMString() + "-" + this.end.toDICOMString();
   }


    /**
     * Date of the beginning of the DDateRange.
     */
	 public DDate getDate1() {
      // An empty start is reported as null, so callers test for null rather than calling isEmpty.
      if (!this.start.isEmpty()) 
         return this.start;
      else 
         return null;
   }
   
   
   /**
    * Date of the end of the DDateRange.
    */
   public DDate getDate2() {
      if (!this.end.isEmpty()) 
         return this.end;
      else 
         return null;
   }
	
}

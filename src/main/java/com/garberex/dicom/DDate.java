/*
 * Wraps a calendar date that is parsed from an eight- or ten-character string, or marks the date
 * as empty. It formats the date back as readable text or as compact yyyyMMdd. Each formatter
 * checks the empty flag first and returns an empty string, so the calendar is never read for an
 * empty date.
 */
package com.garberex.dicom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DDate {
	private Calendar calendar;
	private boolean empty = false;
	
	
	
	public DDate() {
		this.calendar = new GregorianCalendar();
		this.empty = true;
	}


	
	/**
	 * Constructor.
	 * An empty string is interpreted as a missing date attribute.
	 */
	public DDate(String date) throws NumberFormatException {
		if (date.equals("")) {
			this.empty = true;
			return;
		}	
		
		// The ten-character form has one separator character after the year and one after the
		// month, so month moves from offset 4 to 5 and day from 6 to 8. The separator characters
		// themselves are not checked.
		boolean isSlash = (date.length() == 10); 	// yyyymmdd or with separators between the parts
		if (!(date.length() == 8) && !isSlash)	
			throw new NumberFormatException("Cannot parse string into DDate");
		int offsetM = isSlash ? 5 : 4, offsetD = isSlash ? 8 : 6;  
		
		int year = Integer.parseInt(date.substring(0, 4));
		int month = Integer.parseInt(date.substring(offsetM, offsetM + 2));
		// Day takes the rest of the string, which is two characters in either form.
		int day = Integer.parseInt(date.substring(offsetD));
		
		validateDate(year, month, day);
		
		// Calendar months are zero-based, so a parsed month of 3 becomes 2.
		this.calendar = new GregorianCalendar(year, month-1, day);
	}
	
	

	/**
	 * Checks the day only against the longest length of its month. February allows 29 in any year,
	 * the year argument is not read, and a month outside 1..12 falls out of the switch and throws.
	 */
	static void validateDate(int year, int month, int day) {
		switch (month) {
		case 1 : case 3 : case 5 : case 7 : case 8 : case 10 : case 12 :   
			if (day > 0 && day <= 31)
				return;
			break;
		case 2 : 
			if (day > 0 && day <= 29)
				return;
			break;
		case 4 : case 6 : case 9: case 11 :
			if (day > 0 && day <= 30)
				return;
			break;
		}
		throw new NumberFormatException("Cannot parse string into DDate");
	}
	
	
	public String toString() {
		if (this.empty)	return "";
		SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy");
		return format.format(this.calendar.getTime());
	}
	
	
	
	
		
	public String toString(DateFormat format) {
		if (this.empty)	return "";
		return format.format(this.calendar.getTime());
	}
	
	
	public String toDICOMString() {
		if (this.empty) return ""; 
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		return format.format(this.calendar.getTime());
	}

	
	public boolean isEmpty() {
		return this.empty;
	}
	
	
	
}

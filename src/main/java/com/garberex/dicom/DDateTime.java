/*
 * Parses yyyyMMdd, optionally followed by hour, minute, second and a dotted fraction, into a
 * calendar, or marks blank input as empty. The formatters return an empty string for an empty
 * value and otherwise print the calendar with or without separators.
 */
package com.garberex.dicom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DDateTime {
	private Calendar calendar;
	private boolean empty = false;
	
	
	public DDateTime() {
		this.empty = true;
	}


	/**
	 * Constructor.
	 * A string of blanks which is parsed into an instance of DDateTime is
	 * interpreted as a missing date attribute.
	 */
	public DDateTime(String dateTime) throws NumberFormatException {
		dateTime = dateTime.trim();


		int size = dateTime.length(); 
		if (size == 0) {
			this.empty = true;
			return;
		}	
		
		int millisecond = 0, second = 0, minute = 0, hour = 0, year, month, day;

		// The length is capped at 15, so any longer string takes the fraction case. The cases fall
		// through, and each one reads one more field to the left. For example, length 12 reads
		// minute, hour and then the date, leaving second and millisecond at 0. Lengths 9, 11 and
		// 13 reach the default case and throw.
		switch (Math.min(size, 15)) {
		case 15:		if (dateTime.charAt(14) != '.')
							throw new NumberFormatException("Cannot parse string into DDateTime");
							if (size > 15)
								millisecond = (int)(1000*Float.parseFloat(dateTime.substring(14))); 
		case 14:		second = Integer.parseInt(dateTime.substring(12, 14));
		case 12:		minute = Integer.parseInt(dateTime.substring(10, 12)); 
		case 10: 	hour = Integer.parseInt(dateTime.substring(8, 10));
		case 8: 		day = Integer.parseInt(dateTime.substring(6, 8));
						month = Integer.parseInt(dateTime.substring(4, 6));
						year = Integer.parseInt(dateTime.substring(0, 4));
						// Only the date parts go through DDate's month-length rule.
						DDate.validateDate(year, month, day);
						break;
		default:
			throw new NumberFormatException("Cannot parse string into DDateTime");
		}
			
		
		// Months are zero-based in the calendar, hence month-1.
		this.calendar = new GregorianCalendar(year, month-1, day);
		this.calendar.set(Calendar.HOUR_OF_DAY, hour);
		this.calendar.set(Calendar.MINUTE, minute);
		this.calendar.set(Calendar.SECOND, second);
		this.calendar.set(Calendar.MILLISECOND, millisecond);
	}

	
	public String toString() {
		if (this.empty)	return "";
		SimpleDateFormat format = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss.SSS");
		return format.format(this.calendar.getTime());
	}
	
	
	
	public String toString(DateFormat format) {
		if (this.empty)	return "";
		return format.format(this.calendar.getTime());
	}
	
	
	public String toDICOMString() {
		if (this.empty) return ""; 
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
		return format.format(this.calendar.getTime());
	}
	
	
	public boolean isEmpty() {
		return this.empty;
	}
	
}

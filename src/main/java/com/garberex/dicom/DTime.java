/*
 * Parses a time of day written as HHMM, HHMMSS or HHMMSS.frac, with or without colons, into a
 * calendar, or marks blank input as empty. The formatters print only the time fields and return an
 * empty string when the value is empty.
 */
package com.garberex.dicom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DTime {
	private Calendar calendar;
	private boolean empty = false;
	
	
	public DTime() {
		this.empty = true;
	}


	public DTime(String time) throws NumberFormatException {
		time = time.trim();


		int size = time.length(); 
		if (size == 0) {
			this.empty = true;
			return;
		}	

		// Any colon switches every field to a three-character stride. For example, 12:30:45 reads
		// the minute at 3 and the second at 6, while 123045 reads them at 2 and 4.
		boolean m = time.indexOf(':') != -1; 
		// a '-' marks a range, which parseInt would take as a sign
		if (size < 4 + (m ? 1:0) || time.indexOf('-') != -1)	throw new NumberFormatException("Cannot parse string into DTime"); 	

		int hour = Integer.parseInt(time.substring(0, 2));
		int i = 2 + (m ? 1:0);
		int minute = Integer.parseInt(time.substring(i, i+2));
		
		int second = 0, millisecond = 0;

		// The index now points past the minutes, and anything left must hold at least two digits
		// of seconds.
		i += 2 + (m ? 1:0);
		if (i < size) {
			if (size < i + 2)	throw new NumberFormatException("Cannot parse string into DTime"); 	
			second = Integer.parseInt(time.substring(i, i+2));
			// Skipping three steps over the seconds and one following character. If more text
			// remains, that character must be the fraction's dot. For example, 123045.5 needs '.'
			// at 6 and parses ".5" as 500 milliseconds.
			i += 3;

			if (i < size) {
				if (time.charAt(i - 1) != '.')	throw new NumberFormatException("Cannot parse string into DTime");
				millisecond = (int)(1000*Float.parseFloat(time.substring(i - 1)));
			}		
		}
		
		
		// The date fields keep the construction-time date, and only the time fields are set.
		this.calendar = new GregorianCalendar();
		this.calendar.set(Calendar.HOUR_OF_DAY, hour);
		this.calendar.set(Calendar.MINUTE, minute);
		this.calendar.set(Calendar.SECOND, second);
		this.calendar.set(Calendar.MILLISECOND, millisecond);
	}
	

	public String toString() {
		if (this.empty)	return "";
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
		return format.format(this.calendar.getTime());
	}
	
	

	public String toString(DateFormat format) {
		if (this.empty)	return "";
		return format.format(this.calendar.getTime());
	}
	
	
	public String toDICOMString() {
		if (this.empty) return ""; 
		SimpleDateFormat format = new SimpleDateFormat("HHmmss.SSS");
		return format.format(this.calendar.getTime());
	}
	

	public boolean isEmpty() {
		return this.empty;		
	}
	

}

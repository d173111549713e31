/*
 * Computes encoded byte lengths of element headers, values and sequence items before they are
 * written. valueLength dispatches on the type code. Fixed-size types are size times count, others
 * sum their encoded forms plus separators, and fragment and sequence types add framing overhead.
 * Sequence lengths recurse through datasetLength and itemsLength, which stores each item's total
 * in encodedLength for later offset math. Every variable-size value length is rounded up to even.
 */
package com.garberex.dicom;

import java.util.Enumeration;
import java.util.Vector;

class LengthCalculator
{

	/**
	 * Odd lengths grow by one, e.g. 7 becomes 8; even ones, including 0, are kept.
	 */
	static int padToEven(int value)
	{
		if ( (value & 0x1) == 1) return (value + 1);
		else	
		return value;
	}

	/**
	 * n values need n-1 separator bytes, and an empty vector needs none; e.g. "AB" and "CDE" give
	 * 5 + 1 = 6.
	 */
	private static int separatorLength(Vector v)
	{
		return ((v.size() > 0) ? v.size() - 1 : 0);
	}

	private static int stringLength(Vector v)
	{
		int l = 0;
		String s;
	
		for (int i = 0; i < v.size(); i++)
		{
			s = (String)v.elementAt(i);
			l += s.length(); 
		}

		return l;
	}

	private static int floatLength(Vector v)
	{
		int l = 0;
		Float f;
	
		for (int i = 0; i < v.size(); i++)
		{
			f = (Float)v.elementAt(i);
			l += f.toString().length();
		}

		return l;
	}

	private static int integerLength(Vector v)
	{
		int l = 0;
		Integer in;
	
		for (int i = 0; i < v.size(); i++)
		{
			in = (Integer)v.elementAt(i);
			l += in.toString().length();
		}

		return l;
	}

	private static int personNameLength(Vector v)
	{
		int l = 0;
		Person person;
	
		for (int i = 0; i < v.size(); i++)
		{
			person = (Person)v.elementAt(i);
			l += person.joinComponents('^').length();
		}

		return l;
	}

	private static int dateTimeLength(Vector v)
	{
		int l = 0;
		Object val;
	
		for (int i = 0; i < v.size(); i++)
		{
			val = v.elementAt(i);

			if (val instanceof DDateTime) l += ((DDateTime)val).toDICOMString().length();
			else l += ((DDateTimeRange)val).toDICOMString().length();
		}

		return l;
	}

	private static int timeLength(Vector v)
	{
		int l = 0;
		Object val;
	
		for (int i = 0; i < v.size(); i++)
		{
			val = v.elementAt(i);

			if (val instanceof DTime) l += ((DTime)val).toDICOMString().length();
			else l += ((DTimeRange)val).toDICOMString().length();
		}

		return l;
	}

	private static int dateRangeLength(Vector val)
	{
		int l = 0;
		DDateRange dateRange;

	if (val.size() == 0) return 0;

	try 
	{
		for (int i = 0; i < val.size(); i++)
		{
			dateRange = (DDateRange)val.elementAt(i);
			l += dateRange.toDICOMString().length();
		}
	} 
	catch (ClassCastException e) 
	{
    	// If any element is not a DDateRange, each value counts as 8 bytes, e.g. 3 values give 24.
    	l = 8 * val.size();
	}

	return l;
	}

	private static int byteArrayLength(Vector v)
	{
		int sum = 0;
		byte[] ba;
		
		for (int i = 0; i < v.size(); i++)
		{
			ba = (byte[])v.elementAt(i);
			sum += ba.length;
		}
		
		return sum;
	}

	/**
	 * Item length as written: the item framing plus header and value of each enumerated VR; e.g.
	 * elements of 12 and 18 bytes give 38, or 46 with undefined length.
	 */
	static int datasetLength(DicomObject dset, int ts, boolean undefinedLength)
	{
		int sum = (undefinedLength) ? 16 : 8; // item header, plus item delimitation if undefinedLength

		VR vr;
		
		for (Enumeration e = dset.enumerateVRs(false, ts, undefinedLength, true); e.hasMoreElements(); )
		{
			vr = (VR)e.nextElement();
			sum += elementHeaderLength(vr.val, vr.dcm_type, ts, undefinedLength) + 
				   valueLength(vr.val, vr.dcm_type, ts, undefinedLength);
		}

		return sum;
	}



	/* calculates total length for the items in a sequence, does not add sequence delimitation tag length */
	private static int itemsLength(Vector val, int ts, boolean undefinedLength)
	{
		int sum = 0;
		DicomObject dobj;
		
		for (int i = 0; i < val.size(); i++)
		{	
			dobj = (DicomObject)val.elementAt(i);
			
			// Stored on the item so Offsets can skip earlier items without recomputing them.
			dobj.encodedLength= LengthCalculator.datasetLength(dobj, ts, undefinedLength);
			
			sum    += dobj.encodedLength;	
		}
			
		return sum;
	}
	
	private static int undefinedLengthOverhead(Vector val, boolean undefinedLength)
	{
		int sum = 0;
		if (undefinedLength == true) {
			sum += 8;   // for the sequence delimiter
		}
		return sum;
	}
			
	private static int fragmentOverhead(Vector val)
	{
		int sum = 0;
		
		// A lone fragment is written as a plain value with no framing; two or more add a delimiter
		// and an 8-byte header each, e.g. 3 fragments add 32 bytes.
		if (val.size() != 1 && val.size() != 0) {
			sum += 8; // sequence delimiter tag
		
			for (int i = 0; i < val.size(); i++)
			{
				sum += 8; // item tag + field length
			}
		}
		
		return sum;
	}

	static int valueLength(Vector v, int type, int ts, boolean undefinedLength)
	{
		int l = 0;

		int vmMultiple = DDict.getFixedValueLength(type);
		
		// fixed size values
		if (vmMultiple != 0) return (vmMultiple * v.size());

		switch (type)
		{	
			case 2:
			case 4:
			case 6:
			case 7:
			case 9:
			case 13:
			case 18:
			case 27:
				l = stringLength(v);
				break;
				

			case 10:
				if (v.isEmpty()) return 0; // sequence can be empty
				
				l = itemsLength(v, ts, undefinedLength) + undefinedLengthOverhead(v, undefinedLength);
				return padToEven(l);

			case 11:
				l = dateRangeLength(v);
				break;
				
			case 16:
				l = floatLength(v);
				break;
				
			case 15:
				l = integerLength(v);
				break;
			
			case 8:
			case 22:
			case 24:
				l = byteArrayLength(v) + fragmentOverhead(v);
				return padToEven(l);
				
			case 14: 
				l = personNameLength(v);
				break;
				
			case 28: 
				l = dateTimeLength(v);
				break;
				
			case 12:
				l = timeLength(v);
				break;
				
			default:
				l = byteArrayLength(v);
				break;
		}
		
		l += separatorLength(v);
		return padToEven(l);
	}

	private static int headerLength(int dcmType, int ts)
	{
		
		// implicit VR
		if (ts == 8193) return 8;
		else	
			switch (dcmType)
			{	
				// Explicit syntax uses 12 bytes for these types, which carry two unused bytes and
				// a 32-bit length as VR.writeVRHeader writes them, and 8 for the rest.
				case 0:
				case 8: 
				case 10: 
				case 22: 
				case 24: 
				case 27: 
					return 12;
	
				default: return 8;
			}	
	}

	/**
	 * Only type and transfer syntax matter; the vector and undefinedLength are ignored.
	 */
	static int elementHeaderLength(Vector vec, int type, int ts, boolean undefinedLength)
	{
		return headerLength(type, ts);
	}

	/**
	 * Unlike datasetLength, adds no item framing, so it measures a flat element set.
	 */
	static int hashtableLength(IntHashtable vrs, int ts, boolean undefinedLength)
	{
		int sum = 0;
		Enumeration e;

		for (e = vrs.elements(); e.hasMoreElements(); )
		{
			VR vr = (VR)e.nextElement();
			sum +=  elementHeaderLength(vr.val, vr.dcm_type, ts, undefinedLength) +
					valueLength(vr.val, vr.dcm_type, ts, undefinedLength);
		}

		return sum;
	}
	
} // class LengthCalculator

/*
 * Converts between Java objects and the object each type code stores, and checks that the two
 * belong together. Each overloaded convert picks its converter from the static class of its
 * argument. Each converter accepts only the type codes its class can represent, changing numeric
 * boxes to the box class that code uses, and throws DicomException naming the type for any other
 * code. parseValue builds the stored object from text, formatValue turns a stored object back into
 * display text, and toInt reads integer-like values as an int.
 */
package com.garberex.dicom;

class ValueConverter
{
	// convert, asString and asInt are the names DicomObject uses

	static Object convert(String value, int type) throws DicomException
	{
		return parseValue(value, type);
	}

	static Object convert(byte[] value, int type) throws DicomException
	{
		return parseBytes(value, type);
	}

	static Object convert(Integer value, int type) throws DicomException
	{
		return convertInteger(value, type);
	}

	static Object convert(Float value, int type) throws DicomException
	{
		return convertFloat(value, type);
	}

	static Object convert(Double value, int type) throws DicomException
	{
		return convertDouble(value, type);
	}

	static Object convert(Person value, int type) throws DicomException
	{
		return convertPerson(value, type);
	}

	static Object convert(DDate value, int type) throws DicomException
	{
		return convertDate(value, type);
	}

	static Object convert(DDateRange value, int type) throws DicomException
	{
		return convertDateRange(value, type);
	}

	static Object convert(DTime value, int type) throws DicomException
	{
		return convertTime(value, type);
	}

	static Object convert(DTimeRange value, int type) throws DicomException
	{
		return convertTimeRange(value, type);
	}

	static Object convert(DDateTime value, int type) throws DicomException
	{
		return convertDateTime(value, type);
	}

	static Object convert(DDateTimeRange value, int type) throws DicomException
	{
		return convertDateTimeRange(value, type);
	}

	static Object convert(Short value, int type) throws DicomException
	{
		return convertShort(value, type);
	}

	static Object convert(Long value, int type) throws DicomException
	{
		return convertLong(value, type);
	}

	static Object convert(int[] value, int type) throws DicomException
	{
		return convertIntPair(value, type);
	}

	static Object convert(DicomObject value, int type) throws DicomException
	{
		return convertObject(value, type);
	}

	static String asString(Object obj, int type)
	{
		return formatValue(obj, type);
	}

	static int asInt(Object obj, int type) throws DicomException
	{
		return toInt(obj, type);
	}


	/**
	 * The text is trimmed first, so blank text gives null rather than an error. Numeric types
	 * throw NumberFormatException, not DicomException, on bad text. Type codes not listed here,
	 * such as 5 and 10, end at the final throw.
	 */
	static Object parseValue(String s, int type) throws DicomException
	{
		s = s.trim();
		if (s.equals(""))
			return null;
		switch (type)
		{
		case 1:
		case 19:
			return new Long(s);

		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 13:
		case 18:
		case 27:
			return s;

		// For types 12, 28 and 11, any '-' in the text selects the range class; text without a '-'
		// is parsed as a single value.
		case 12:
			if (s.indexOf('-') == -1)
				return new DTime(s);
			else
				return new DTimeRange(s);

		case 14:
			return new Person(s.trim());

		case 3:
		case 15:
		case 21:
			return new Integer(s);

		case 17:
			// Leading and trailing spaces have already been trimmed, so for example "12" throws
			// here, and only exactly four characters pass.
			if (s.length() != 0 && s.length() != 4)
				throw new DicomException("Type AS has to have 4 bytes fixed.");
			return s;

		case 16:
		case 26:
			return new Float(s);

		case 20:
			return new Double(s);

		case 23:
			return new Short(s);

        case 28:
                if (s.indexOf('-') == -1)
                    return new DDateTime(s);
                else
                    return new DDateTimeRange(s);

		case 11:
			if (s.indexOf('-') == -1)
				return new DDate(s);
			else
				return new DDateRange(s);

		case 0:
		case 8:
		case 22:
		case 24:
			// String.getBytes uses the platform default charset, unlike the ISO-8859-1 that
			// DicomEncoder uses for type 0.
			return s.getBytes();
		}
		throw new DicomException((new StringBuffer()).append("String used for type: ").append(DDict.getTypeName(type)).toString());
	}

	/**
	 * The caller's own array is returned, so later changes to that array show in the stored value.
	 */
	static Object parseBytes(byte bytes[], int type) throws DicomException
	{
		switch (type)
		{
		case 0:
		case 8:
		case 22:
		case 24:
			return bytes;
		}
		throw new DicomException((new StringBuffer()).append("byte[] used for type: ").append(DDict.getTypeName(type)).toString());
	}

	/**
	 * A null Integer gives null for every type. Types 1 and 19 widen to Long, and types 3, 5, 15
	 * and 21 keep the same object. Every listed case falls through to the throw.
	 */
	static Object convertInteger(Integer integer, int type) throws DicomException
	{
		if (integer == null)
			return null;
		switch (type)
		{
		case 1:
		case 19:
			return new Long(integer.intValue());

		case 3:
		case 5:
		case 15:
		case 21:
			return integer;

		case 23:
			// shortValue keeps the low 16 bits, so for example 70000 becomes 4464.
			return new Short(integer.shortValue());

		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 20:
		case 22:
		case 24:
		case 25:
		case 26:
		default:
			throw new DicomException(
					(new StringBuffer()).append("Integer used for type: ").append(DDict.getTypeName(type)).toString());
		}
	}

	/**
	 * A Float stays as it is for types 16 and 26 and is widened to Double for type 20. An integer
	 * type such as 15 throws.
	 */
	static Object convertFloat(Float value, int type) throws DicomException
	{
		if (value == null)
			return null;
		switch (type)
		{
		case 16:
		case 26:
			return value;

		case 20:
			return new Double(value.doubleValue());

		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 19:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		default:
			throw new DicomException((new StringBuffer()).append("Float used for type: ").append(DDict.getTypeName(type)).toString());
		}
	}

	static Object convertDouble(Double value, int type) throws DicomException
	{
		if (value == null)
			return null;
		switch (type)
		{
		// Narrowing to float rounds to the nearest float, so a double such as 0.1 does not keep
		// all its digits.
		case 16:
		case 26:
			return new Float(value.floatValue());

		case 20:
			return value;

		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 18:
		case 19:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		default:
			throw new DicomException(
					(new StringBuffer()).append("Double used for type: ").append(DDict.getTypeName(type)).toString());
		}
	}

	/**
	 * Like the other single-class converters below, this one has no null check. A null is returned
	 * unchanged when the type matches and is rejected only by its type code.
	 */
	static Object convertPerson(Person person, int type) throws DicomException
	{
		switch (type)
		{
		case 14:
			return person;
		}
		throw new DicomException((new StringBuffer()).append("Person used for type: ").append(DDict.getTypeName(type)).toString());
	}

	static Object convertDate(DDate ddate, int type) throws DicomException
	{
		switch (type)
		{
		case 11:
			return ddate;
		}
		throw new DicomException((new StringBuffer()).append("DDate used for type: ").append(DDict.getTypeName(type)).toString());
	}

	static Object convertDateRange(DDateRange ddaterange, int type) throws DicomException
	{
		switch (type)
		{
		case 11:
			return ddaterange;
		}
		throw new DicomException(
				(new StringBuffer()).append("DDateRange used for type: ").append(DDict.getTypeName(type)).toString());
	}

	static Object convertTime(DTime dtime, int type) throws DicomException
	{
		switch (type)
		{
		case 12:
			return dtime;
		}
		throw new DicomException((new StringBuffer()).append("DTime used for type: ").append(DDict.getTypeName(type)).toString());
	}

	static Object convertTimeRange(DTimeRange dtimerange, int type) throws DicomException
	{
		switch (type)
		{
		case 12:
			return dtimerange;
		}
		throw new DicomException(
				(new StringBuffer()).append("DTimeRange used for type: ").append(DDict.getTypeName(type)).toString());
	}

	static Object convertDateTime(DDateTime dDateTime, int type) throws DicomException {
        switch (type) {
        case 28:
            return dDateTime;
        }
            throw new DicomException((new StringBuffer()).append("DDateTime used for type: ").append(DDict.getTypeName(type)).toString());
    }

    static Object convertDateTimeRange(DDateTimeRange dDateTimeRange, int type) throws DicomException {
        switch (type) {
        case 28:
            return dDateTimeRange;
        }
            throw new DicomException((new StringBuffer()).append("DDateTimeRange used for type: ").append(DDict.getTypeName(type)).toString());
    }

    static Object convertShort(Short value, int type) throws DicomException
	{
		switch (type)
		{
		case 23:
			return value;
		}
		throw new DicomException((new StringBuffer()).append("Short used for type: ").append(DDict.getTypeName(type)).toString());
	}

	/**
	 * Type 1 and type 19 are the only codes that store a Long.
	 */
	static Object convertLong(Long value, int type) throws DicomException
	{
		switch (type)
		{
		case 1:
		case 19:
			return value;
		}
		throw new DicomException((new StringBuffer()).append("Long used for type: ").append(DDict.getTypeName(type)).toString());
	}

	/**
	 * Builds a tag from a group and element pair. For example, {0x0010, 0x0020} gives 0x00100020.
	 * The element must fit in 16 bits, because it is added rather than masked.
	 */
	static Object convertIntPair(int pair[], int type) throws DicomException
	{
		if (pair == null)
			return null;
		if (pair.length != 2)
			throw new DicomException("Only int[2] can be parsed");
		switch (type)
		{
		case 5:
			return new Integer((pair[0] << 16) + pair[1]);
		}
		throw new DicomException((new StringBuffer()).append("2 ints used for type: ").append(DDict.getTypeName(type)).toString());
	}

	/**
	 * Type 10 is the only code that accepts a DicomObject.
	 */
	static Object convertObject(DicomObject dicomobject, int type) throws DicomException
	{
		if (type == 10)
			return dicomobject;
		throw new DicomException(
				(new StringBuffer()).append("DicomObject used for type: ").append(DDict.getTypeName(type)).toString());
	}

	/**
	 * Returns null for a null object, for type 10 and for any unlisted type. Text types are
	 * trimmed, and type 0 bytes are decoded with the platform default charset.
	 */
	static String formatValue(Object obj, int type)
	{
		String s = "";
		if (obj == null)
			return null;
		switch (type)
		{
		case 0:
			s = new String((byte[]) obj);
			break;

		case 1:
		case 19:
			s = ((Long) obj).toString();
			break;

		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 13:
		case 18:
		case 27:
			s = ((String) obj).trim();
			break;

		case 17:
			s = ((String) obj).trim();
			break;

		case 12:
			try
			{
			    s = (((DTime) obj).toDICOMString());
			} catch (ClassCastException e) {
			    s = (((DTimeRange) obj).toDICOMString());
			}
			break;

		case 14:
			s = ((Person) obj).format('^');
			break;

		case 3:
		case 15:
		case 21:
			s = ((Integer) obj).toString();
			break;

		case 5:
			// The shift gives the group and the mask gives the element. For example, 0x00100020
			// gives group 0x0010 and element 0x0020, written in parentheses separated by a comma.
			int group = ((Integer) obj).intValue() >> 16;
			int element = ((Integer) obj).intValue() & 0xffff;
			s = (new StringBuffer()).append("(").append(DumpUtils.toHex(group, 4)).append(",")
					.append(DumpUtils.toHex(element, 4)).append(")").toString();
			break;

		case 16:
		case 26:
			s = ((Float) obj).toString();
			break;

			case 20:
			s = ((Double) obj).toString();
			break;

		case 23:
			s = ((Short) obj).toString();
			break;

        case 28:
           try
            {
                s = (((DDateTime) obj).toDICOMString());
            } catch (ClassCastException e) {
                s = (((DDateTimeRange) obj).toDICOMString());
            }
            break;

		case 11:
			try
			{
			    s = (((DDate) obj).toDICOMString());
			} catch (ClassCastException e) {
			    s = (((DDateRange) obj).toDICOMString());
			}
			break;

		case 8:
		case 22:
		case 24:
			// hex dump of at most the first 12 bytes
			s = "";
			// A zero-length array produces an empty string with no ellipsis.
			int length = ((byte[]) obj).length;
			// For example, a 20-byte value shows 12 hex bytes with 11 backslashes between them,
			// followed directly by the ellipsis.
			if (length > 12)
				length = 12;
			for (int n = 0; n < length; n++)
				if (n != length - 1)
					s = (new StringBuffer()).append(s)
							.append(DumpUtils.toHex(((byte[]) obj)[n], 2)).append("\\").toString();
				else
					s = (new StringBuffer()).append(s)
							.append(DumpUtils.toHex(((byte[]) obj)[n], 2)).toString();

			// The ellipsis is added when bytes beyond the first 12 are cut off.
			if (((byte[]) obj).length > 12)
				s = (new StringBuffer()).append(s).append("...").toString();
			break;

		case 10:
		default:
			return null;
		}
		return s;
	}

	static int toInt(Object obj, int type) throws DicomException
	{
		// A null value gives Integer.MAX_VALUE instead of an exception.
		if (obj == null)
			return Integer.MAX_VALUE;
		switch (type)
		{
		case 1:
		case 19:
			// intValue keeps the low 32 bits, so a Long of 4294967296 gives 0. Types not listed,
			// such as 11 and 12, reach the default case and throw.
			return ((Long) obj).intValue();

		case 3:
		case 5:
		case 15:
		case 21:
			return ((Integer) obj).intValue();

		case 23:
			return ((Short) obj).intValue();

		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 10:
        case 28:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 20:
		case 22:
		case 24:
		case 25:
		case 26:
		case 27:
		default:
			throw new DicomException(
					(new StringBuffer()).append("unable to convert ").append(DDict.getTypeName(type)).append(" to int").toString());
		}
	}
}

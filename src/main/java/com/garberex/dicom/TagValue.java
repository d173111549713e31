package com.garberex.dicom;

import java.util.Vector;

/**
    A <CODE>TagValue</CODE> holds the group, the element and the values of
    a DICOM data element.
*/

public class TagValue
{
	protected int group;
	protected int element;
	protected Vector val = new Vector();

	public TagValue() {
	}

	public int getGroup() {
		return group;
	}

	public int getElement() {
		return element;
	}

	public int size() {
		return val.size();
	}

	public Object getValue() {
		return getValue(0);
	}

	/**
	 * elementAt throws ArrayIndexOutOfBoundsException for an index out of range, so getValue() on
	 * an empty value fails.
	 */
	public Object getValue(int i) {
		return val.elementAt(i);
	}

} /* class TagValue */

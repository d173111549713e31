package com.garberex.dicom;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A DicomObject contains DataElements (see class
 * {@link com.garberex.dicom.VR}). Each DataElement holds a vector with
 * values, handled like a Vector starting at index 0, i.e. the first value
 * added will be placed as first item.
 * <P>
 * Tags given to the methods without the <tt>_ge</tt> suffix are
 * {@link com.garberex.dicom.DDict DDict} entries; the <tt>_ge</tt> methods
 * take a group and an element value.
 */
public class DicomObject extends GroupList implements Cloneable {
	
	/** 
	 * Width of a dump line.
	 */
	public static int dumpLineLen = 72;
	
	// File meta info is located in separate object
	DicomObject fileMetaInfo = null;
	
	/* 
		For Offsets
	*/
	// Offset of this object in the stream it was read from, 0 otherwise.
	long offset = 0;
	
	/*
		For Pixeldata
	*/
	int encodedLength = 0;
	/**
	 * Set from the header length of the PixelData element (7FE0,0010) in readVRs; it stays 0 when
	 * no PixelData was seen.
	 */
	int pixelDataLength = 0;
	
	
	/**
	 * Returns a clone of this object. Instances belonging to this
	 * dicomobject are also cloned. After clone a full 'copy' is made.
	 * @return Object
	 */
	public Object clone() {
		// The copy gets neither fileMetaInfo nor offset; only the Data Elements are carried over.
		DicomObject newDicObj = new DicomObject();

		// Each TagValue found here is rebuilt in the copy through set_ge/append_ge, so values pass
		// through ValueConverter again.
		Enumeration all = enumerateVRs(false, false);

		TagValue current;
		Object valItem;
		int group, element;
		while(all.hasMoreElements()) {
			current = (TagValue) all.nextElement();
			
			group   = current.getGroup();
			element = current.getElement();

			int vecSize = current.size();

			try {
				// An element with no values is kept as an empty element in the copy, not dropped.
				if( vecSize == 0 ) {
					// If the vector vecSize is 0 it can be assumed to be
					// NULL. Copy must create the same
					newDicObj.set_ge(group, element, null);
				} else {
					for(int item = 0; item < vecSize; item++ ) {
						valItem = current.getValue(item);
						/*
						 * When valItem is byte[] or DicomObject it must
						 * be cloned to be a total new object. This clone
						 * is done here.
						 */
						if( valItem instanceof byte[]) {
							// Byte arrays are copied so that swapping or editing the copy's bytes
							// never touches the source object.
							byte original[] = (byte[]) valItem;
							byte newVal[] = new byte[original.length];
							System.arraycopy(original, 0, newVal, 0, original.length);
							valItem = newVal;
						} else if ( valItem instanceof DicomObject ) {
							// Sequence items are cloned recursively, so nested DicomObjects are
							// not shared between the two trees.
							valItem = ((DicomObject) valItem).clone();
						}
						// other values are copied by reference
						
						newDicObj.append_ge(group, element, valItem);		
					}
				}
			} catch(DicomException dcme) {
				/*
				 * The element that caused the DicomException
				 * is skipped
				 */
				Debug.out.println(
					"Error cloning attribute ("
					+ Integer.toHexString(group)
					+ ","
					+ Integer.toHexString(element)
					+ ": "
					+ dcme);
			}
		}

		return newDicObj;
	}

	/**
	 * Sets the VRs of the specified DicomObject in this DicomObject.
	 * Only the Data Elements will be copied from the specified DicomObject
	 * dcmo. Each Data Element found in dcmo replaces the values of the
	 * same Data Element in this object.
	 * 
	 * @param dcmo The DicomObject to copy the Data Elements from.
	 * @throws DicomException Can be thrown by calling set.
	 */
	public void setVRs(DicomObject dcmo) throws DicomException {
		
		TagValue current;
		Object valItem;
		int group, element;
		int vecSize;
		
		// Values are taken by reference, so arrays and nested DicomObjects end up shared with
		// dcmo.
		Enumeration all = dcmo.enumerateVRs(false, false);
		while (all.hasMoreElements()) {
			current = (TagValue) all.nextElement();

			vecSize = current.size();
			// size() is never negative for an existing element, so every element of dcmo is
			// processed, empty ones included.
			if (vecSize < 0) {
				continue;
			}

			group = current.getGroup();
			element = current.getElement();

			// Clears the element first; an element that is empty in dcmo therefore becomes an
			// empty element here.
			set_ge(group, element, null); // Reset item

			for (int item = 0; item < vecSize; item++) {
				valItem = current.getValue(item);
				
				// Indices run 0, 1, 2... on a freshly cleared element, so each call appends and
				// the bounds check in addValue holds.
				set_ge(group, element, valItem, item);
			}
		}
	}
	
	/**
	 * Appends the VRs of the specified DicomObject to this DicomObject.
	 * Only the Data Elements will be copied from the specified DicomObject
	 * dcmo. The values of each Data Element found in dcmo are appended
	 * to those already present.
	 * 
	 * @param dcmo The DicomObject to copy the Data Elements from.
	 * @throws DicomException Can be thrown by calling set.
	 */
	public void appendVRs(DicomObject dcmo) throws DicomException {
		
		TagValue current;
		Object valItem;
		int group, element;
		int vecSize;
		int insertIndex;
		
		Enumeration all = dcmo.enumerateVRs(false, false);
		while (all.hasMoreElements()) {
			current = (TagValue) all.nextElement();

			vecSize = current.size();
			// Unlike setVRs, empty elements in dcmo are skipped and leave this object's element
			// untouched.
			if (vecSize <= 0) {
				// current is null or empty
				continue;
			}

			group 	= current.getGroup();
			element	= current.getElement();

			// getSize_ge returns -1 for a missing element; clamping to 0 starts appending at index
			// 0. With 2 present and 3 in dcmo, indices 2, 3, 4 are written.
			insertIndex = Math.max(0, getSize_ge(group, element));
			
			for (int item = 0; item < vecSize; item++) {
				valItem = current.getValue(item);

				set_ge(group, element, valItem, insertIndex + item);
			}
		}
	}

	/**
	 * Converts addValue to the element's VR type and stores it at valIndex. valIndex may equal the
	 * current size (append) but not exceed it. A null value creates an empty element when the
	 * element is new and changes nothing when it exists.
	 */
	private void addValue(int group, int element, int dcm_type, 
						  Object addValue, int valIndex) 
			        throws DicomException
        {
		VR vr;
		boolean vrExists = true;

		vr = getVR(group, element);

		// When VR does not exist we create a new
		if (vr == null) {
			if (Debug.DEBUG >= 5) {
				if (addValue != null) {
					Debug.printMessage("DicomObject.addValue <new>, index: "
				  		+ valIndex + ", type: " + addValue.getClass().getName(), group, element);
				} else {
					Debug.printMessage("DicomObject.addValue <new>, index: "
				  		+ valIndex + ", type: null", group, element);
				}
			}
			
			// A new VR takes its type from dcm_type, which callers get from DDict; an existing VR
			// keeps its own type.
			vr = new VR(group, element, dcm_type);
			vrExists = false;
		} else {
			if (Debug.DEBUG >= 5) {
				if (addValue != null) {
					Debug.printMessage("DicomObject.addValue <old>, index: "
				  		+ valIndex + ", type: " + addValue.getClass().getName(), group, element);
				} else { 
					Debug.printMessage("DicomObject.addValue <old>, index: "
				  		+ valIndex + ", type: null", group, element);
				}
			}
		}

		// An index beyond the end of the existing values is not allowed
		if (valIndex > vr.val.size()) {
			// With 3 values, index 3 appends and index 4 throws here before any change is made.
			throw new DicomException(
				"Index ("
					+ valIndex
					+ ") exceeds bounds of Data Element");
		}

		Object value;
		try {
			if (addValue == null) {
				value = null;
			
			} else if (addValue instanceof String) {
				value = ValueConverter.convert((String) addValue, vr.dcm_type);			
			
			} else if (addValue instanceof byte[]) {
				value = ValueConverter.convert((byte[]) addValue, vr.dcm_type);			
			
			} else if (addValue instanceof Integer) {
				value = ValueConverter.convert((Integer) addValue, vr.dcm_type);			
			
			} else if (addValue instanceof Float) {
				value = ValueConverter.convert((Float) addValue, vr.dcm_type);			
			
			} else if (addValue instanceof Double) {
				value = ValueConverter.convert((Double) addValue, vr.dcm_type);
			
			} else if (addValue instanceof Person) {
				value = ValueConverter.convert((Person) addValue, vr.dcm_type);
			
			} else if (addValue instanceof DDate) {
				value = ValueConverter.convert((DDate) addValue, vr.dcm_type);
			
			} else if (addValue instanceof DDateRange) {
				value = ValueConverter.convert((DDateRange) addValue, vr.dcm_type);
			
			} else if (addValue instanceof DTime) {
				value = ValueConverter.convert((DTime) addValue, vr.dcm_type);				
			
			} else if (addValue instanceof DTimeRange) {
				value = ValueConverter.convert((DTimeRange) addValue, vr.dcm_type);
			} else if (addValue instanceof DDateTime) {
				value = ValueConverter.convert((DDateTime) addValue, vr.dcm_type);				
			
			} else if (addValue instanceof DDateTimeRange) {
				value = ValueConverter.convert((DDateTimeRange) addValue, 
                                		  vr.dcm_type);				
			
			} else if (addValue instanceof Short) {
				value = ValueConverter.convert((Short) addValue, vr.dcm_type);
			
			} else if (addValue instanceof Long) {
				value = ValueConverter.convert((Long) addValue, vr.dcm_type);
			
			} else if (addValue instanceof int[]) {
				value = ValueConverter.convert((int[]) addValue, vr.dcm_type);			
			
			} else if (addValue instanceof DicomObject) {
				value = ValueConverter.convert((DicomObject) addValue, 
                                		 vr.dcm_type);				

			} else {
				// Only the types listed above are accepted; anything else fails before the object
				// is modified.
				throw new DicomException(
					"Unsupported type given: "
						+ addValue.getClass().getName());
			}
		} catch (DicomException dcme) {
			// Rethrown with group and element so the caller can see which attribute failed.
			throw new DicomException(group, element, dcme.getMessage());
		}

		if (vrExists == false) {
			// The VR does not exist, just set the (new) value and add it.
			
			// If a null is given as value, the VR is added without values.
			if (value == null) {
				// A new element with a null value is added with no values and flagged empty.
				vr.val   = new Vector();
				vr.empty = true;
			} else {
				vr.val.addElement(value);
				vr.empty = false;
			}
			// The VR is only added after conversion succeeded, so a failed conversion leaves no
			// partial element.
			addVR(vr);
		} else {
			if (value != null) {
				if (valIndex < vr.val.size()) {
					// Value must replace existing object at given index
					vr.val.setElementAt(value, valIndex);
				} else {
					// Value must be appended to existing set.
					vr.val.addElement(value);
				}
				
				// Check if vr was empty
				if (vr.empty) {
					vr.empty = false;
				}
			}
		}
	}
	
	/**
	 * Returns the length of the PixelData in the DicomObject.
	 * 
	 * @return The length of pixeldata, 0 if not available.
	 */
	public final int getPixelDataLength() {
		return pixelDataLength;
	}

	/**
	 * Sets the value to the specified tag, replacing all present values.
	 * @param tag The tag to set
	 * @param val The value to be set
	 * @exception DicomException Thrown when value cannot be set
	 */
	public void set(int tag, Object val) throws DicomException {
		set_ge(DDict.getGroup(tag), DDict.getElement(tag), val);
	}
	
	/**
	 * Sets the value to the specified group/element, replacing all
	 * present values.
	 * @param group Group value
	 * @param elem  Element value
	 * @param val     Value to set
	 * @throws DicomException When something goes wrong
	 */
	public void set_ge(int group, int elem, Object val) throws DicomException {
		// Removing the element first makes index 0 an append into a new VR, so all old values are
		// dropped. If the conversion then fails, the old element stays deleted.
		deleteItem_ge(group, elem);
		set_ge(group, elem, val, 0);
	}
	
	/**
	 * Appends the value to the specified tag.
	 * 
	 * @param tag The tag to append to
	 * @param val The value to be appended
	 * @exception DicomException Can be thrown by calling set.
 	 */
	public void append(int tag, Object val) throws DicomException {
		append_ge(DDict.getGroup(tag), DDict.getElement(tag), val);
	}

	/**
	 * Appends the value to the specified group, element.
	 * @param group The group value to append to
	 * @param elem  The elem value of the tag
	 * @param val     The value to be appended
	 * @exception DicomException Can be thrown by calling set.
	 */
	public void append_ge(int group, int elem, Object val)
		throws DicomException {
		// Don't do anything
		if ( val != null ) {
			// -1 means the element does not exist; it is treated as size 0 so the first value goes
			// to index 0.
			int size = this.getSize_ge(group, elem);
			if (size == -1)
				size = 0;
			this.set_ge(group, elem, val, size);
		}
	}
	
	/**
	 * Adds a value to the specified tag at index pos
	 * @param tag Tag to set value to
	 * @param val Value to add
	 * @param pos Position in the vector 
 	 */
	public void set(int tag, Object val, int pos) throws DicomException {
		this.set_ge(DDict.getGroup(tag), DDict.getElement(tag), val, pos);
	}

	/** 
	 * Adds a value to the specified group, elem at index pos
	 * @param group Group of tag to set value to
	 * @param elem  Element of the tag of tag
	 * @param val     Value to add
	 * @param pos     Position in the vector
	 */
	public void set_ge(int group, int elem, Object val, int pos)
		throws DicomException {
		addValue(
			group, elem, DDict.getTypeCode(group, elem), val, pos);
	}

	/** 
	 * Returns the number of elements in a vector from previously 
	 * set attribute
	 * @param tag of attribute
	 * @return the size of the vector with elements for this attribute
	 * @see #getSize_ge(int,int)
	 */
	public int getSize(int tag) {
		return getSize_ge(
			DDict.getGroup(tag),
			DDict.getElement(tag));
	}

	/** 
	 * Returns the number of elements in a vector from previously 
	 * set attribute
	 * @param group value
	 * @param elem value
	 * @return the size of the vector with elements for this attribute
	 * or -1 when there is no vector set
	 */
	public int getSize_ge(int group, int elem) {
		
		VR vr = getVR(group, elem);
	
		// -1 tells "not present" apart from 0, which is an element that exists without values.
		if (vr == null)
			return -1;
		else
			return vr.val.size();
	}

	/** 
	 * Calculates the offset of the given element.
	 * 
	 * @param tag tag of the sequence
	 * @param index index of the sequence item
	 * @param ts transfer syntax code
	 * @param undefinedLength sequences and items counted with undefined length
	 * @param includeGroupLength group length elements counted
	 * @return <code>long</code> with the requested offset
	 */
	public long calculateOffset(
		int tag,
		int index,
		int ts,
		boolean undefinedLength,
		boolean includeGroupLength) {
		// A new Offsets helper is built on every call, so nothing is cached between calls.
		return new Offsets(this).calculateOffset(
			tag,
			index,
			ts,
			undefinedLength,
			includeGroupLength,
			true);
	}

	/** 
	 * Returns the offset of a previously set sequence item.
	 * This method will return 0 for non-sequences.
	 * 
	 * @param tag value of the sequence
	 * @param level index of the sequence item
	 * @return the offset of the sequence item
	 * @see com.garberex.dicom.DicomObject#calculateOffset(int,int,int,boolean,boolean)
	 */
	public long getOffset(int tag, int level) {
		VR vr = getVR(DDict.getGroup(tag), DDict.getElement(tag));
		
		if ( vr == null )
			return 0;
		// Returns 0 both for a missing item and for a real offset of 0, so callers cannot tell
		// them apart.
		if (level >= vr.val.size())
			return 0;
		
		// Only type code 10 holds DicomObject items; for other types the cast below would fail.
		if ( vr.dcm_type != 10 )
			return 0;
		else
			return ((DicomObject) vr.val.elementAt(level)).offset;
	}

	/**
	 * Gets the first value of the specified tag (object)
	 * @param tag The tag 
	 * @return The value
	 * @see #getS(int)
	 * @see #getI(int)
	 */
	public Object get(int tag) {
		return get(tag, 0);
	}
	

	/**
	 * Gets the first value of the specified group, elementtag (object)
	 * @param group group value
	 * @param elem element value
	 * @return The value
	 * @see #getS(int,int)
	 */
	public Object get_ge(int group, int elem) {
		return get_ge(group, elem, 0);
	}

	/**
	 * Gets the value of the specified tag (object) <em>tag</em>
	 * at vector position <em>index</em>
	 * @param tag The tag
	 * @param index Position in the vector to get attribute from
	 * @return The value
	 * @see #getS(int,int)
	 */
	public Object get(int tag, int index) {
		return get_ge(DDict.getGroup(tag), DDict.getElement(tag), index);
	}

	
	/**
	 * Gets the value of the specified group, elementtag 
	 * @param group group value
	 * @param elem elementvalue
	 * @param index Position in the vector to get attribute from
	 * @return The value
	 */
	public Object get_ge(int group, int elem, int index) {
		VR vr = getVR(group, elem);
	
		// Empty elements answer null just like absent ones; use getSize_ge to tell the two apart.
		if (vr == null || vr.empty) { // Tag does not exist or has no value(s)
			return null;
		} else { // Tag does exits and has value(s)
			if (index >= vr.val.size()) { // Tag has less values (vectoritems)
				return null;
			} else {
				return vr.val.elementAt(index);
			}
		}
	}

	/**
	 * Gets the value of the specified tag as a string
	 * @param tag The tag
	 * @return The String value
	 * @exception DicomException Thrown when value is not valid
	 * @see #get(int)
	 */
	public String getS(int tag) throws DicomException {
		return getS(tag, 0);
	}

	/**
	 * Gets the value of the specified group elementtag as a string
	 * @param group value
	 * @param elem value
	 * @return The String value
	 * @exception DicomException Thrown when value is not valid
	 */
	public String getS_ge(int group, int elem) throws DicomException {
		return getS_ge(group, elem, 0);
	}

	/**
	 * Gets the value of the specified tag as a string at vector index
	 * <em>valIndex</em>
	 * @param tag to get attribute from
	 * @param valIndex Position in the vector
	 * @return The String value
	 * @exception DicomException Thrown when value is not valid
	 * @see #get(int, int)
	 */
	public String getS(int tag, int valIndex) throws DicomException {
		return getS_ge(
			DDict.getGroup(tag),
			DDict.getElement(tag),
			valIndex);
	}

	/**
	 * Gets the value of the specified group elementtag as a string 
	 * @param group value
	 * @param elem value
	 * @param valIndex Position in the vector
	 * @return The String value
	 * @exception DicomException Thrown when value is not valid
	 */
	public String getS_ge(int group, int elem, int valIndex)
		throws DicomException {
		Object val = get_ge(group, elem, valIndex);

		if (val != null) {
			// getVR is looked up again; it cannot be null here because get_ge returned a value.
			return ValueConverter.asString(
				val,
				getVR(group, elem).dcm_type);
		} else {
			return null;
		}
	}


	/**
	 * Gets the value of the specified tag as an integer 
	 * @param tag Tag to get attribute from
	 * @return The integer value or Integer.MAX_VALUE when not found
	 * @exception DicomException Thrown when value is not valid
	 */
	public int getI(int tag) throws DicomException {
		return getI(tag, 0);
	}

	/**
	 * Gets the value of the specified group elementtag as an integer 
	 * @param group value
	 * @param elem value
	 * @return The integer value or Integer.MAX_VALUE when not found
	 * @exception DicomException Thrown when value is not valid
	 */
	public int getI_ge(int group, int elem) throws DicomException {
		return getI_ge(group, elem, 0);
	}


	/**
	 * Get the value at index <em>valIndex</em> as an integer from the
	 * specified tag
	 * @param tag Tag to get attribute from
	 * @param valIndex Position in the vector
	 * @return The integer value or Integer.MAX_VALUE when not found
	 * @exception DicomException Thrown when value is not valid
	 */
	public int getI(int tag, int valIndex) throws DicomException {
		return getI_ge(
			DDict.getGroup(tag),
			DDict.getElement(tag),
			valIndex);
	}

	/**
	 * Get the value at index <em>valIndex</em> as an integer from the
	 * specified group,elementtag <em>group</em>, <em>elem</em>
	 * @param group value
	 * @param elem value
	 * @param valIndex Position in the vector
	 * @return The integer value or Integer.MAX_VALUE when not found
	 * @exception DicomException Thrown when value is not valid
	 */
	public int getI_ge(int group, int elem, int valIndex) throws DicomException {
		Object val = get_ge(group, elem, valIndex);

		if (val != null) {
			return ValueConverter.asInt(
					val, getVR(group, elem).dcm_type);
		} else {
			// Integer.MAX_VALUE marks a missing value, so a stored value equal to it cannot be
			// told from "not found".
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * Deletes a complete vector of values for the given tag
	 * @param tag The tag to delete the vector from
	 * @return The vector
	 */
	public Vector deleteItem(int tag) {
		return deleteItem_ge(DDict.getGroup(tag), DDict.getElement(tag));
	}

	/**
	 * Deletes a complete vector of values for the given group elementtag
	 * @param group value
	 * @param elem value
	 * @return The vector
	 */
	public Vector deleteItem_ge(int group, int elem) {
		TagValue vr = removeVR(group, elem);
		if (vr == null) {
			return null;
		} else {
			return vr.val;
		}
	}

	/**
	 * Deletes the item at index <em>index</em> in the vector
	 * @param tag of Tag to get attribute from
	 * @param index Index in the vector to get attribute from
	 * @return The target item or null
	 */
	public Object deleteItem(int tag, int index) {
		return deleteItem_ge(
			DDict.getGroup(tag),
			DDict.getElement(tag),
			index);
	}

	/**
	 * Deletes the item at index <em>index</em> in the vector
	 * @param group value
	 * @param elem value
	 * @param index Index in the vector to get attribute from
	 * @return The target item or null
	 */
	public Object deleteItem_ge(int group, int elem, int index) {
		VR vr = getVR(group, elem);

		if (vr == null) {
			return null;
		}

		// Check if the vector is large enough for it to contain
		// values with the specified index
		if (index >= vr.val.size()) {
			return null;
		}

		Object returnValue = vr.val.elementAt(index);
		// Later values shift down by one; the element itself stays, even when it has no values
		// left.
		vr.val.removeElementAt(index);
		
		return returnValue;
	}

	/**
	 * Reads the <code>DicomObject</code> from an <code>InputStream</code>.
	 * <br>
	 * If a DICM prefix is found on the stream, the file meta information
	 * is read first, otherwise it will start reading from the first byte
	 * in the stream.
	 * 
	 * @param iStream The stream to read the DicomObject from
	 * @exception DicomException Can be thrown when the header could not be read
	 * @exception IOException Can be thrown when something went wrong while  
	 * reading the data
	 * @see #read(InputStream, boolean)
	 * 
	 */
	public void read(InputStream iStream)
		throws IOException, DicomException {
		
		read(iStream, true);
	}

	/**
	 * Reads the <code>DicomObject</code> from an <code>InputStream</code>.
	 * <br>
	 * If a DICM prefix is found on the stream, the file meta information
	 * is read first, otherwise it will start reading from the first byte
	 * in the stream.
	 * 
	 * @param iStream 	The stream to read the DicomObject from
	 * @param readPixelData <CODE>true</CODE> also reads the PixelData,
	 * <CODE>false</CODE> stops reading at the PixelData.
	 * @exception DicomException Can be thrown when the header could not be read
	 * @exception IOException Can be thrown when something went wrong while  
	 * reading the data
	 * 
	 */
	public void read(InputStream iStream, boolean readPixelData)
		throws IOException, DicomException {
		/*
			for peeking if a DICM is in the stream.
		*/
		InputStream rStream;

		// mark/reset is needed to peek at the first 132 bytes and then reread them; a
		// BufferedInputStream supplies it when the caller's stream lacks it.
		if (iStream.markSupported() == true) {
			rStream = iStream;
		} else {
			rStream = new BufferedInputStream(iStream);
		}

		boolean dicm = false;

		// The mark limit must cover the 132 bytes hasDicomPreamble consumes.
		rStream.mark(256);

		try {
			dicm = hasDicomPreamble(rStream);
		} catch (Exception exc) {
			// Any read failure, such as a stream shorter than 132 bytes, is taken as "no preamble"
			// and the stream is read as plain data.
			dicm = false;
		}
		// Rewinds to the start so the real reader sees the 128 byte preamble again.
		rStream.reset();

		// Read object including file meta info
		if (dicm == true) {
			// readHeader also replaces any earlier fileMetaInfo with the one found in the stream.
			readAfterHeader(rStream, readPixelData);
		} else {
			// There seems to be no prefix, so just read the stream without reading the header
			readAt(0, rStream, readPixelData);
		}
	}
	
	/**
	 * Reads the Dicom header from an InputStream. If the header was not in
	 * the DICOM standard this will fail with a DicomException.
	 * @param stream The stream to read the header from
	 * @return the offset after the header that was read
	 * @exception DicomException Thrown when header could not be read
	 * @exception IOException Thrown when file cannot be read
	 */
	long readHeader(InputStream stream)
		throws IOException, DicomException {

		if (Debug.DEBUG > 3) {
			Debug.log("DicomObject.readHeader.");
		}

		byte preamble[] = new byte[128];
		byte prefix[] = new byte[4];

		DicomInputStream dcis = new DicomInputStream(stream);
		// The file meta group is always read with a fixed transfer syntax, whatever syntax the
		// data set uses.
		dcis.setTransferSyntax(8194);

		// Read the first 132 bytes and compare these to the: "DICM" description
		dcis.readFully(preamble);
		dcis.readFully(prefix);

		// The four bytes must spell DICM in ASCII.
		if (!((prefix[0] == 68)
			&& (prefix[1] == 73)
			&& (prefix[2] == 67)
			&& (prefix[3] == 77))) {
			throw new DicomException("Not a valid Dicom-file");
		}

		// The old fileMetaInfo is replaced before reading succeeds, so a failure below leaves it
		// partly filled.
		fileMetaInfo = new DicomObject();

		VR vr = new VR();
		vr.readVRHeader(dcis);
		vr.readVRData(dcis);

		// The first meta element is its group length; its value plus the current offset marks
		// where the meta group ends.
		long endMetaInfo = ((Long) vr.val.elementAt(0)).longValue() + dcis.getOffset();

		/* Read the remaining meta-info tags; the first one holds
		 * their length
		 */
		while (dcis.getOffset() < endMetaInfo) {
			vr = new VR();
			vr.readVRHeader(dcis);
			vr.readVRData(dcis);

			// The group length element read above is not added to fileMetaInfo.
			fileMetaInfo.addVR(vr);
		}

		// This offset is passed on as the start offset of the data set.
		return dcis.getOffset();
	}

	/**
	 * Reads the Dicom header and then the <code>DicomObject</code>
	 * from an <code>InputStream</code>.
	 * @param stream The stream to read from
	 * @param readPixelData <CODE>true</CODE> also reads the PixelData
	 * @exception DicomException Thrown when DicomObject could not be read
	 * @exception IOException Thrown when stream cannot be read
	 * @see #readHeader(InputStream)
	 */
	void readAfterHeader(InputStream stream, boolean readPixelData)
		throws IOException, DicomException {
		readAt(readHeader(stream), stream, readPixelData);
	}

	/**
	 * Reads a <code>DicomObject</code> from an <code>InputStream</code>.
	 * @param startOffset Offset at which DicomObject gets set
	 * @param stream The stream to read the DicomObject from
	 * @param readPixelData <CODE>true</CODE> also reads the PixelData
	 * @exception DicomException Thrown when readAt has failed
	 * @exception IOException Thrown when stream cannot be read
	 */
	void readAt(long startOffset, InputStream stream, boolean readPixelData)
		throws IOException, DicomException {
		
		readDICOMStream(
			startOffset,
			stream,
			8193,
			readPixelData);
	}

	/**
	 * Reads a DicomObject from an InputStream.
	 * This method allows you to specify the syntax
	 * @param stream InputStream to read the object from
	 * @param syntax transfersyntax 
	 * @param readPixelData <CODE>true</CODE> also reads the PixelData
	 * @exception IOException Thrown when stream cannot be read
	 * @exception DicomException Thrown when stream cannot be read
	 */
	public void read(
		InputStream stream,
		int syntax,
		boolean readPixelData)
		throws IOException, DicomException {
		
		readDICOMStream(0, stream, syntax, readPixelData);
	}

	/**
	 * Worker method to read DicomObject
	 * @param offs offset in inputstream
	 * @param iStream InputStream to read from
	 * @param transferSyntax transfersyntax used when no file meta info is present
	 * @param readPixelData <CODE>true</CODE> also reads the PixelData
	 * @exception DicomException Thrown when stream cannot be read
	 * @exception IOException Thrown when stream cannot be read
	 */
	void readDICOMStream(
		long offs,
		InputStream iStream,
		int transferSyntax,
		boolean readPixelData)
		throws IOException, DicomException {

		if (Debug.DEBUG > 3) {
			Debug.log("DicomObject.readDICOMStream.");
		}

		if (fileMetaInfo != null) {
			try {
				// The syntax stated in the file meta info overrides the syntax argument. An
				// unknown UID falls back to 8192.
				transferSyntax = UID.getUIDEntry(fileMetaInfo.getS(31).trim()).getConstant();
			} catch (UnknownUIDException unknownUID) {
				transferSyntax = 8192;
			}
		}
		
		// The stream offset starts at offs so recorded offsets count from the file start, preamble
		// and meta info included.
		DicomInputStream dcis = new DicomInputStream(iStream, (int) offs);
		dcis.setTransferSyntax(transferSyntax);
		
		readVRs(dcis, readPixelData);
	}
	
	/**
	 * Reads the Data Elements until the end of the stream or the PixelData.
	 * @param dcis dicomInputStream to read from
	 * @param readPixelData <CODE>true</CODE> also reads the PixelData
	 * @exception IOException Thrown when stream can't be read
	 * @exception DicomException Thrown when stream can't be read
	 */
	void readVRs(DicomInputStream dcis, boolean readPixelData)
		throws IOException, DicomException {
		boolean isPixelData;
			
		while (true) {
			VR vr = new VR();
			
			try {
				// an element with an invalid length has already been skipped
				if (!vr.readVRHeader(dcis)) continue;

				/* start pixel data */
				isPixelData = vr.group == 0x7FE0 && vr.element == 0x0010;
				// The PixelData length is saved before its value is read, so it is known even when
				// readPixelData is false.
				if (isPixelData) {
					pixelDataLength = vr.dataLen;
					if (!readPixelData) {
						// Returns right after the PixelData header, so the stream is left at the
						// start of the pixel bytes.
						return;
					}
				}

				vr.readVRData(dcis);

				// Group length elements (element 0) are not stored; they are worked out again when
				// writing.
				if (vr.element != 0/* no groupcounter*/) {
					addVR(vr);
				}

				if (isPixelData) {
					// Reading always stops after PixelData; any elements after it are not read.
					return;
					/* stop reading */
				}
				
			} catch (EOFException eofe) {
				// ready reading, return
				return;
			}
		}
	}
	
	/**
	 * Test if file is a Dicom file based on a string [DICM] at it's start
	 * (and after a 128 dicom preamble). The bytes read are consumed.
	 * @param iStream Inputstream to be read
	 * @return true if it contains a dicom file
	*/
	boolean hasDicomPreamble(InputStream iStream)
		throws IOException, DicomException {

		byte preamble[] = new byte[128];
		byte prefix[] = new byte[4];

		DataInputStream dcis = new DataInputStream(iStream);

		dcis.readFully(preamble); // We don't use it ..throw it away
		dcis.readFully(prefix);

		// Uses the platform default charset, which for these ASCII bytes reads the same as
		// US-ASCII.
		String pre = new String(prefix);
		if (pre.equals("DICM")) { // Only this string is allowed ...
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the DicomObject to the stream in the syntax given in the 'file-meta-info'.
	 * @param stream An <code>OutputStream</code>
	 * @param withHeader <CODE>true</CODE> writes the header to the stream
	 * @exception IOException Can be thrown by stream operations
	 * @exception DicomException Can be thrown by getting file-meta-info or 
	 * writeHeader
	 */
	public void write(OutputStream stream, boolean withHeader)
		throws DicomException, IOException {
		int syn;

		if (withHeader == true) {
			if (fileMetaInfo == null) {
				// Without meta info a header is made with syntax 8193; this throws when the SOP
				// class and instance UIDs (62, 63) are not single valued.
				setTransferSyntax(8193);
			}
			writeHeader(stream);
		}

		try {
			// Tags are written in the syntax from the meta info. When it is missing or unknown,
			// 8193 is used.
			syn =
				UID
					.getUIDEntry(fileMetaInfo.getS(31))
						.getConstant();
		} catch (Exception unknownUID) {
			syn = 8193;
		}

		DicomEncoder dre = new DicomEncoder(stream);
		dre.setGroupLength(false);
		dre.setTransferSyntax(syn);

		if (Debug.DEBUG > 3) {
			Debug.log("DicomObject.writeTags. transfer syntax: " + syn);
		}

		writeTags(dre, true);
	}

	/**
	 * Writes the file meta header to stream.
	 * @param stream The stream to write to
	 * @throws DicomException Thrown when encoder dies
	 * @throws IOException Thrown when stream cannot be accessed
	 */
	void writeHeader(OutputStream stream)
		throws IOException, DicomException {
		// Writes the meta header in the specified 'stream'
		if (Debug.DEBUG > 3) {
			Debug.log("DicomObject.writeHeader.");
		}

		byte preamble[] = new byte[128];
		
		DicomEncoder dre = new DicomEncoder(stream);
		dre.setTransferSyntax(8194);

		// Java already zeroes new arrays; the preamble is 128 zero bytes in any case.
		for(int i = 0; i < 128; i++)
			preamble[i] = 0;
	
		// Preamble, DICM and meta info always use the fixed syntax 8194, whatever syntax is used
		// for the data set.
		dre.write(preamble);

		// Write DICM
		dre.write('D');
		dre.write('I');
		dre.write('C');
		dre.write('M');

		// Write the file meta info
		fileMetaInfo.writeTags(dre, true);
	}

	/**
	 * Writes the DicomObject to the stream in the syntax specified.
	 * @param stream The stream to write to
	 * @param withHeader <CODE>true</CODE> writes the header to the stream
	 * @param syntax The transfersyntax constant
	 * @param groupLength passed on to the encoder
	 * @throws IOException Thrown when stream cannot be written
	 * @throws DicomException Thrown when encoder dies
	 */
	public void write(OutputStream stream,boolean withHeader, 
					int syntax , boolean groupLength)
		throws DicomException, IOException {

		if (withHeader == true) {
			if (fileMetaInfo == null) {
				// Existing meta info is kept as is, so its syntax UID may differ from the syntax
				// the tags are written in.
				setTransferSyntax(syntax);
			}
			writeHeader(stream);
		}

		DicomEncoder dre = new DicomEncoder(stream);
		dre.setGroupLength(groupLength);
		dre.setTransferSyntax(syntax);

		if (Debug.DEBUG > 3) {
			Debug.log("DicomObject.writeTags. transfer syntax: " + syntax);
		}

		writeTags(dre, true);
	}

	/**
	 * Writes the DicomObject to the stream in the syntax specified.
	 * @param stream The stream to write to
	 * @param withHeader <CODE>true</CODE> writes the header to the stream
	 * @param syntax The transfersyntax constant
	 * @param groupLength passed on to the encoder
	 * @param normal passed on to {@link #writeTags writeTags}
	 * @throws IOException Thrown when stream cannot be written
	 * @throws DicomException Thrown when encoder dies
	 */
	public void write(
		OutputStream stream,
		boolean withHeader,
		int syntax,
		boolean groupLength,
		boolean normal)
		throws DicomException, IOException {
		if (withHeader == true) {
			if (fileMetaInfo == null) {
				setTransferSyntax(syntax);
			}
			writeHeader(stream);
		}

		DicomEncoder dre = new DicomEncoder(stream);
		dre.setGroupLength(groupLength);
		dre.setTransferSyntax(syntax);

		if (Debug.DEBUG > 3) {
			Debug.log("DicomObject.writeTags. transfer syntax: " + syntax);
		}
		writeTags(dre, normal);
	}

	/**
	 * Writes the tags to stream
	 * @param dre DicomEncoder to write to
	 * @param normal passed on to the enumeration of the VRs
	 * @throws IOException Thrown when stream cannot be used
	 * @throws DicomException Thrown when stream cannot be used
	 */
	void writeTags(DicomEncoder dre, boolean normal)
		throws IOException, DicomException {
		VR vr;

		// getVRs yields the elements to write, with group lengths added as the encoder setting
		// asks.
		Enumeration all = getVRs(normal, dre.getTransferSyntax(), dre.getGroupLength(), true);

		while (all.hasMoreElements()) {
			vr = (VR) all.nextElement();

			vr.writeVRHeader(dre);
			vr.writeVRData(dre);
		}
	}

	/**
	 * Sets the transfersyntax to write in the file_meta_info header,
	 * creating the header when it is missing.
	 * @param syntax New Transfersyntax.
	 */
	void setTransferSyntax(int syntax) throws DicomException {
		// A missing header is built from the object's own attributes; an existing one only gets
		// its syntax UID replaced.
		if (fileMetaInfo == null) {
			makeFileMetaInformation(syntax);
		} else {
			// Just set the syntax in the file_meta_info as a new one
			try {
				fileMetaInfo.set(
					31,
					UID.getUIDEntry(syntax).getValue(),
					0);
			} catch (IllegalValueException ive) {
				ive.printStackTrace();
			}
		}
	}

	/**
	 * Create the file_meta_info header.
	 * <br>
	 * To use other file meta information, set it with:<br>
	 * <tt>fDicObj.setFileMetaInformation(dicObj);</tt>
	 */
	private void makeFileMetaInformation(int syntax) throws DicomException {
		if (Debug.DEBUG > 3) {
			Debug.log("DicomObject.makeDICOMFileMetaInformation. transfer syntax: " + syntax);
		}

		if (fileMetaInfo == null) {
			fileMetaInfo = new DicomObject();
		}

		// Meta info can only be built when tags 62 and 63 each hold exactly one value; these are
		// copied into 29 and 30.
		if (this.getSize(62) == 1 && this.getSize(63) == 1) {
			byte versionInfo[] = new byte[2];

			versionInfo[0] = 0;
			versionInfo[1] = 1;

			// Fills the two-byte version element (28) with the bytes 0, 1.
			fileMetaInfo.set(28, versionInfo, 0);
			fileMetaInfo.set(29, get(62), 0);
			fileMetaInfo.set(30, get(63), 0);
			// fileMetaInfo is only non-null here when it was already present, and then only a
			// syntax in 8193..8195 may be replaced.
			String tfsyn = fileMetaInfo.getS(31);
			if (tfsyn != null) {
				int result = 0;
				try {
					result = UID.getUIDEntry(tfsyn).getConstant();
				} catch (UnknownUIDException unknownUID) {
					throw new DicomException("Cannot change unknown transfersyntax into new one");
				}
				
				if (!(result == 8193 || 
					result == 8194 ||
					result == 8195)) {

						throw new DicomException("Cannot change encapsulated " +
							 "transfersyntax, use Compression.decompress().");
				
				}
			}
			try {
				fileMetaInfo.set(
					31,
					UID.getUIDEntry(syntax).getValue(),
					0);
			} catch (IllegalValueException ive) {
				ive.printStackTrace();
			}
			
			// Tags 32 and 33 are only filled in when empty, so values set earlier are kept.
			if (fileMetaInfo.getSize(32) <= 0) {
				fileMetaInfo.set(32, "1.2.826.0.1.3680043.2.60.0.1.888");
			}
			if (fileMetaInfo.getSize(33) <= 0) {
				fileMetaInfo.set(33, "DicomKit JDT 1.0");
			}

		} else {
			throw new DicomException("This DicomObject can't be " +
				"written to a Dicom File: Unable to find SOP Common Info");
		}
	}

	/** 
	 * Gets the file-meta-information 
	 * @return The file-meta-info
	 */
	public DicomObject getFileMetaInformation() {
		return fileMetaInfo;
	}

	/** 
	 * Sets the file-meta-information 
	 * @param metaInfo A <code>DicomObject</code> supposedly containing the 
	 * metainfo 
	 * @return The old file-meta-information DicomObject
	 * @see #getFileMetaInformation
	 */
	public DicomObject setFileMetaInformation(DicomObject metaInfo) {
		
		DicomObject old = fileMetaInfo;
		// The object is stored by reference, not copied; later changes to metaInfo show up here.
		fileMetaInfo = metaInfo;

		return old;
	}

	/**
	 * Dumps the values of the DicomObject to outputstream os, without
	 * the file-meta-info.
	 * This method is equal to {@link #dumpVRs dumpVRs(2 args.)} with parameter dumpMetaInfo false.
	 * @param os Will contain output 
	 * @exception IOException Thrown when lines cannot be written to stream
	 * @see #dumpLineLen
	 */
	public void dumpVRs(OutputStream os)
		throws IOException {
		dumpVRs(os, false);
	}

	/**
	 * Dumps the DicomObject to outputstream os.
	 * @param os Will contain the dump
	 * @param dumpMetaInfo If true the file-meta-info is dumped first
	 * @exception IOException Thrown when lines cannot be written to stream
	 * @see #dumpVRs(OutputStream)
	 * @see #dumpLineLen
	 *
	 */
	public void dumpVRs(OutputStream os, boolean dumpMetaInfo)
		throws IOException {
		DataOutputStream dos = new DataOutputStream(os);

		if (dumpMetaInfo == true) {
			if (fileMetaInfo != null) {
				// The meta info goes to os directly; dos below adds no buffering, so the output
				// order is kept.
				fileMetaInfo.dumpVRs(os);
			}
		}

		VR vr;
		
		// Listed in 8193 order with group lengths included, whatever syntax the object was read
		// in.
		Enumeration all = getVRs(false, 8193, true, true);

		while (all.hasMoreElements()) {
			vr = (VR) all.nextElement();
			dos.writeBytes(DumpUtils.dumpVR(vr, 0));
		}
	}

}

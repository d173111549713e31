/*
 * Computes byte offsets of elements in an encoded dataset, at top level or inside a numbered
 * sequence item. An offset is the sum of the stored headerLen and dataLen of each VR that precedes
 * the target in enumeration order. It can optionally be placed behind the file preamble and meta
 * information. Items are stepped over using the encodedLength each one carries. A missing
 * top-level tag yields 0, the same as an element at offset 0.
 */
package com.garberex.dicom;

import java.util.Enumeration;

public class Offsets
{
	DicomObject     dataset;
	
	public Offsets(DicomObject dset)
	{
		dataset = dset;
	}
	
	private int sumElementLengths(DicomObject dset, boolean includeGroupLength, int ts, boolean undefinedLength) 
	{
		int sum = 0;
		Enumeration e = dset.enumerateVRs(includeGroupLength, ts, undefinedLength, true); 
		VR vr;
		
		while (e.hasMoreElements())
		{
			vr = (VR)e.nextElement();
			sum += vr.headerLen + vr.dataLen; 
		}
		
		return sum;
	}

	public long calculateOffset_ge(DicomObject dset, int groupNumber, int elementNumber, int ts, boolean undefinedLength, boolean includeGroupLength, boolean writeFileMetaInfo) 
	{
		long offset = 0;
		VR vr = dset.lookupVR(groupNumber, elementNumber);
		
		if (vr == null) return 0;
		
		// if the VR should be written with the file meta information, set the
		// DicomObject's transfer syntax and start the offset behind the 132-byte
		// file header and the meta information elements

		if (writeFileMetaInfo) { 
			try {
				// A failure to set the syntax is only printed; the offset is still computed.
				dset.setTransferSyntax(ts);
			} catch (DicomException e) {
				e.printStackTrace();
			} 
			
			DicomObject tmp = dset.getFileMetaInformation();
			// 132 bytes precede the meta elements, whose lengths include group length and use type
			// code 8194 whatever ts is.
			if (tmp != null)
				offset = 132 + sumElementLengths(tmp, true, 8194, undefinedLength);
		}
			
		// add the lengths of all elements preceding the requested one
		
		Enumeration e = dset.enumerateVRs(includeGroupLength, ts, undefinedLength, true);
				
		while (e.hasMoreElements()) {
			vr = (VR)e.nextElement();
			// The target's own header and value are not added, so the result points at its tag.
			if ((vr.group == groupNumber) && (vr.element == elementNumber)) { break; }
			offset += vr.headerLen + vr.dataLen;	
		}
				
		return offset;
	}	
	
	public long calculateOffset_ge(int groupNumber, int elementNumber, int ts, boolean undefinedLength, boolean includeGroupLength, boolean writeFileMetaInfo) 
	{
		return calculateOffset_ge(dataset, groupNumber, elementNumber, ts, undefinedLength, includeGroupLength, writeFileMetaInfo);
	}
	
	public long calculateOffset(int tag, int ts, boolean undefinedLength, boolean includeGroupLength, boolean writeFileMetaInfo) {
		int groupNumber = DDict.getGroup(tag);
		int elementNumber = DDict.getElement(tag);
		
		return calculateOffset_ge(groupNumber, elementNumber, ts, undefinedLength, includeGroupLength, writeFileMetaInfo);
	}

	/**
	 * Offset of the index-th item: element start, then the sequence header, then each earlier
	 * item's encodedLength. E.g. start 100, a 12-byte header and items of 40 and 60 with index 2
	 * give 212. Returns 0 for an absent tag, an out-of-range index or a non-sequence.
	 */
	public long calculateOffset(int tag, int index, int ts, boolean undefinedLength, boolean includeGroupLength, boolean writeFileMetaInfo) {
		long val = calculateOffset(tag, ts, undefinedLength, includeGroupLength, writeFileMetaInfo);
		
		VR elem = dataset.lookupVR(DDict.getGroup(tag), DDict.getElement(tag));
		
		if (elem == null || index >= elem.val.size() )  {
			return 0;
		}
		if (elem.dcm_type != 10) {
			return 0; // sequence expected
		}
	
		val += elem.headerLen;
		
		for (int i = 0; i < index; i++) {
			// total length of the sequence item
			val+=((DicomObject)(elem.val.elementAt(i))).encodedLength;
		}	
		
		return val;
	}

	public long calculateOffset(int sequence_tag, int index, int tag, int ts, boolean undefinedLength, boolean includeGroupLength, boolean writeFileMetaInfo) {
		long val = calculateOffset(sequence_tag, index, ts, undefinedLength, includeGroupLength, writeFileMetaInfo);
		
		VR vr = dataset.lookupVR(DDict.getGroup(sequence_tag), DDict.getElement(sequence_tag));
		if (vr == null) return 0;
		
		// The 8 skips the item tag and length; the inner offset excludes group lengths and meta
		// information since it counts from the item's first element.
		return val + 8 + calculateOffset_ge( (DicomObject)(vr.val.elementAt(index)), DDict.getGroup(tag), DDict.getElement(tag), ts, undefinedLength, false , false);
	}
}

package com.garberex.dicom;

import java.util.Enumeration;

public class Offsets
{
	DicomObject     dataset;
	
	public Offsets(DicomObject dset)
	{
		dataset = dset;
	}
	
	private int sumElementLengths(DicomObject dset, boolean explicitVR, int status, boolean withoutPixeldata) 
	{
		int sum = 0;
		Enumeration e = dset.enumerateVRs(explicitVR, status, withoutPixeldata, true); 
		VR vr;
		
		while (e.hasMoreElements())
		{
			vr = (VR)e.nextElement();
			sum += vr.headerLen + vr.dataLen; 
		}
		
		return sum;
	}

	public long calculateOffset_ge(DicomObject dset, int groupNumber, int elementNumber, int status, boolean swap, boolean explicitVR, boolean writeFileMetaInfo) 
	{
		long offset = 0;
		VR vr = dset.lookupVR(groupNumber, elementNumber);
		
		if (vr == null) return 0;
		
		// if the VR should be written with the file meta information, set the
		// DicomObject's transfer syntax and start the offset behind the 132-byte
		// file header and the meta information elements

		if (writeFileMetaInfo) { 
			try {
				dset.setTransferSyntax(status);
			} catch (DicomException e) {
				e.printStackTrace();
			} 
			
			DicomObject tmp = dset.getFileMetaInformation();
			if (tmp != null)
				offset = 132 + sumElementLengths(tmp, true, 8194, swap);
		}
			
		// add the lengths of all elements preceding the requested one
		
		Enumeration e = dset.enumerateVRs(explicitVR, status, swap, true);
				
		while (e.hasMoreElements()) {
			vr = (VR)e.nextElement();
			if ((vr.group == groupNumber) && (vr.element == elementNumber)) { break; }
			offset += vr.headerLen + vr.dataLen;	
		}
				
		return offset;
	}	
	
	public long calculateOffset_ge(int groupNumber, int elementNumber, int status, boolean swap, boolean explicitVR, boolean writeFileMetaInfo) 
	{
		return calculateOffset_ge(dataset, groupNumber, elementNumber, status, swap, explicitVR, writeFileMetaInfo);
	}
	
	public long calculateOffset(int tag, int VM, boolean swap, boolean explicitVR, boolean writeFileMetaInfo) {
		int groupNumber = DDict.getGroup(tag);
		int elementNumber = DDict.getElement(tag);
		
		return calculateOffset_ge(groupNumber, elementNumber, VM, swap, explicitVR, writeFileMetaInfo);
	}

	public long calculateOffset(int tag, int index, int VM, boolean swap, boolean explicitVR, boolean writeFileMetaInfo) {
		long val = calculateOffset(tag, VM, swap, explicitVR, writeFileMetaInfo);
		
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
			val+=((DicomObject)(elem.val.elementAt(i))).readState;
		}	
		
		return val;
	}

	public long calculateOffset(int sequence_tag, int index, int tag, int VM, boolean swap, boolean explicitVR, boolean writeFileMetaInfo) {
		long val = calculateOffset(sequence_tag, index, VM, swap, explicitVR, writeFileMetaInfo);
		
		VR vr = dataset.lookupVR(DDict.getGroup(sequence_tag), DDict.getElement(sequence_tag));
		if (vr == null) return 0;
		
		return val + 8 + calculateOffset_ge( (DicomObject)(vr.val.elementAt(index)), DDict.getGroup(tag), DDict.getElement(tag), VM, swap, false , false);
	}
}

/*
 * Holds one DICOM data element and encodes or decodes it. Reading runs readVRHeader, which sets
 * the tag, type, header size and value length, then readVRData. readVRData dispatches to plain
 * values, to nested items via readSequence and readDataset, or to encapsulated fragments, and
 * rebuilds dataLen from what was consumed. Writing runs writeVRHeader then writeVRData, which
 * mirror the same three cases and use LengthCalculator for defined item lengths. A false return
 * from either read step tells the caller to drop the element.
 */
package com.garberex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
    The <CODE>VR</CODE> class extends TagValue. The <CODE>VR</CODE> contains all
    information of a DICOM VR.
*/

class VR extends TagValue 
{
	/**
	 * Value length in bytes; -1 marks an undefined length as read, and sequence and fragment reads
	 * replace it with the computed total.
	 */
	protected int dataLen      = 0;
    /**
     * Bytes taken by tag, VR name and length fields, set to 8 or 12 when a header is read.
     */
    protected int headerLen	   = 0;
	protected int dcm_type     = 0;
    protected boolean empty = false;

	
	/**
	 * Blank element whose fields readVRHeader and readVRData fill in afterwards.
	 */
	protected VR() {
		group    = 0x0000;
		element  = 0x0000; 
		val      = new Vector();
		dcm_type = 0;
		dataLen  = 0;
		headerLen= 0;
		empty    = true;
	}

 /**
   <CODE>VR</CODE> constructs a VR with 
   the given values, but with empty value, valLen is 0.

   @param group
	  The Vr's group number
   @param element
	  The Vr's element number
   @param dcm_type
	  The Vr's value representation type
*/

protected VR(int group, int element, int dcm_type) 
	{
		this.group    = group;
		this.element  = element; 
		this.dcm_type = dcm_type;
        this.empty = true;

	} // Constructor VR

protected VR(int group, int element, int dcm_type, Object newval, int valLen) 
	{
		this.group    = group;
		this.element  = element; 
		val           = new Vector();
		this.dcm_type = dcm_type;
		val.addElement(newval);
		this.dataLen  = valLen;
        this.empty = false;
		// Fixed at 8 here whatever the transfer syntax.
		headerLen     = 8;

  }  // Constructor VR



  protected int getDDType() 
  {
  		return DDict.lookupDDict(group, element);
  }

  protected void writeVRHeader(DicomWriter dw) throws IOException, DicomException
  {
     if (Debug.DEBUG >= 5) Debug.printMessage("VR.writeVRHeader", group, element);

     int ts = dw.getTransferSyntax();
	
     boolean undefinedLength = dw.usesUndefinedLength();
	 byte[] uNo = new byte[] { 0, 0 };
	
	dw.writeUInt16(group); 
	dw.writeUInt16(element);

    // file meta information elements
    if (group == 0x0002) ts = 8194; 

	int VR_size = dataLen;
	// Empty elements write length 0; sequences write -1, the all-ones marker, when undefinedLength
	// is set, otherwise the stored dataLen.
	if (empty) VR_size = 0;
    else if (dcm_type == 10) {
        if (undefinedLength) VR_size = -1;
    }

	// multiple fragments are written with undefined length
	if ((dcm_type == 24 || dcm_type == 8 || dcm_type == 22) && (val.size() > 1)) {
    	// This change to dcm_type stays on the VR, and writeVRData tests the same fragment
    	// condition afterwards.
    	dcm_type = 8;
        VR_size = -1;
    }	


	if (ts == 8193)
        {
            // Implicit syntax writes only a 32-bit length after the tag.
            dw.writeUInt32(VR_size);
        } /* if implicit VR */

      else
      {
         String vrName = DDict.typeNameForCode(dcm_type).substring(0, 2);
		
		dw.writeASCII(vrName);

        // These types write two zero bytes and a 32-bit length for a 12-byte header, matching
        // LengthCalculator.headerLength; the rest write a 16-bit length for 8 bytes.
        switch (dcm_type)
        {
         case 0: // 2 bytes unused, 4 bytes data length
         case 8:
         case 10:
         case 22:
         case 24:
		 case 27:
           {
			 dw.write(uNo);
             dw.writeUInt32(VR_size);
             break;
           }

         default:
         {
           dw.writeUInt16(VR_size);
           break;
         } /* default */
        } /* switch dcmType */
      } /* if explicit VR */

  } /* writeVRHeader */

	private void writeElements(DicomEncoder dre, DicomObject item) throws IOException, DicomException
	{
		VR vr;
		
		// Enumerates with the same arguments as LengthCalculator.datasetLength, so the bytes
		// written match the computed item lengths.
		for (Enumeration ele = item.enumerateVRs(false, dre.getTransferSyntax() , dre.usesUndefinedLength(), true); ele.hasMoreElements(); ) 
		{
			vr = (VR)ele.nextElement();
			vr.writeVRHeader(dre);
			vr.writeVRData(dre);
		}
	}

	private void writeSequence(DicomEncoder dre) throws DicomException, IOException
	{
		DicomObject dobj;

		
		// Each item gets length -1 and an item delimitation, and a sequence delimitation closes
		// the list: the 16 bytes per item and 8 at the end that LengthCalculator counts.
		if (dre.usesUndefinedLength()) {
		
		
			for (int i = 0; i < val.size(); i++) {
				dobj = (DicomObject)val.elementAt(i);
			
				// item with undefined length
				dre.writeUInt16(0xFFFE);
				dre.writeUInt16(0xE000);
				dre.writeUInt32(-1);
				
				writeElements(dre, dobj);
						
				// item delimitation
				dre.writeUInt16(0xFFFE);
				dre.writeUInt16(0xE00D);
				dre.writeUInt32(0);
			}
			
			// sequence delimitation
			dre.writeUInt16(0xFFFE);
			dre.writeUInt16(0xE0DD);
			dre.writeUInt32(0);	
		}
		else {
			for (int i = 0; i < val.size(); i++) {
				dobj = (DicomObject)val.elementAt(i);
				
				dre.writeUInt16(0xFFFE);
				dre.writeUInt16(0xE000);
				// the item length excludes the item tag and length field
				
				dre.writeUInt32( LengthCalculator.datasetLength(dobj, dre.getTransferSyntax(), dre.usesUndefinedLength()) - 8); 
				writeElements(dre, dobj);
			}
		}

	}	
	
	private void writeFragments(DicomEncoder dre) throws IOException, DicomException
	{	

		byte[] fragment;
		
		// Each fragment is framed as an item with its byte count, and a sequence delimitation ends
		// the run, giving the 8 + 8n bytes that fragmentOverhead predicts.
		for (int i = 0; i < val.size(); i++) {
			fragment = (byte[]) val.elementAt(i);
			
			// add fragment headers
					
			dre.writeUInt16(0xFFFE);
			dre.writeUInt16(0xE000);
			dre.writeUInt32(fragment.length);
			
			if (fragment.length != 0) dre.write(fragment);
		}
		
		dre.writeUInt16(0xFFFE);
		dre.writeUInt16(0xE0DD);
		dre.writeUInt32(0);
	}
		
  protected void writeVRData(DicomEncoder dre) throws IOException, DicomException
  {	
		if (dataLen == 0 || empty) {
			if (Debug.DEBUG >= 5) Debug.printMessage("VR.writeVRData <empty>", group, element);
		}
		else if (dcm_type == 10) {
			if (Debug.DEBUG >= 5) Debug.printMessage("VR.writeVRData <sequence>", group, element);
			this.writeSequence(dre);
		}
		else if (((dcm_type == 24 || dcm_type == 8 || dcm_type == 22)) && (val.size() > 1)) {
			if (Debug.DEBUG >= 5) Debug.printMessage("VR.writeVRData <undefined length>", group, element);
			this.writeFragments(dre);
		}
		else {
			if (Debug.DEBUG >= 5) Debug.printMessage("VR.writeVRData <normal>", group, element);
			dre.writeValues(this.val, dcm_type);
		}
  } /* writeVRData */

  protected boolean readVRHeader(DicomReader dr) throws IOException, DicomException
  {
    int ts = dr.getTransferSyntax();


    group    = dr.readUInt16();
    element  = dr.readUInt16();

	if (Debug.DEBUG >= 5)
	{
		try {
		Debug.printMessage("VR.readVRHeader " + "(ts: " + UID.getUIDEntry(dr.getTransferSyntax()).toString() + ")", group, element);
		} catch (IllegalValueException e) { }
	}

    // file meta information elements
    if (group == 0x0002) ts = 8194;


	// group length element
   if (element == 0x0000) dcm_type = 1;
   else dcm_type = DDict.getTypeCode(group, element);

    if (ts == 8193) // implicit VR
    {
      dataLen = dr.readUInt32();

        headerLen = 8;
    }
    else
    {
    	
      String vrName = dr.readASCII(2);
	  
	  // item delimitation items keep the dictionary type
	  if ( (group != 0xFFFE) || (element != 0xE00D) ) dcm_type = DDict.typeCodeForName(vrName);

      switch (dcm_type)
      {
       case 0:
       case 8:
       case 10:
       case 24:
       case 27:
      {
		 dr.skipBytes(2);
         dataLen = dr.readUInt32();
         headerLen = 12;
         break; 
      } 

       default:
      	{
         dataLen = dr.readUInt16();
         headerLen = 8;
         break;
        }
      } /* switch dcmType */
    } 
	
	// the data length has to be a multiple of the value size of fixed size types

	int l = DDict.getFixedValueLength(dcm_type);
	
	// Fixed-size types must hold whole values; e.g. size 4 with dataLen 6 is skipped, and false
	// tells the caller not to read or keep the element.
	if (l != 0 && dataLen % l != 0) {
		dr.skipBytes(dataLen);
		Debug.out.println("Data element: ("+group+","+element+"): "+DDict.getDescription(DDict.lookupDDict(group, element))+" has an invalid length ("+dataLen+")\n    Skipping...");
		
		return false;
	}
	return true;
  } 

	private DicomObject readDataset(DicomInputStream dis) throws IOException, DicomException
	{
		DicomObject dobj = new DicomObject();
		VR vr;
		long end;
		long itemLength;
		
		// The caller has already read the 4-byte item tag, so the offset is moved back onto it.
		dobj.offset    = dis.getOffset() - 4; // subtract the item tag "FFFE,E000"	
		itemLength = dis.readUInt32();

		if (itemLength != -1) {	 
			dobj.encodedLength = 0;
			
			// we have read the item length; we continue reading itemLength bytes to get our item
			end = dis.getOffset() + itemLength; 
			// Reads elements until exactly itemLength bytes are consumed; encodedLength counts
			// only elements that are kept.
			while (dis.getOffset() != end) {
				vr = new VR();
				if (vr.readVRHeader(dis) && vr.readVRData(dis))
				{
					dobj.encodedLength += vr.headerLen;
					dobj.encodedLength += vr.dataLen;
					
					dobj.addVR(vr);
				}
			}
		}
		else {	
			
			// Undefined length, we read until we get the ITEM DELIMITATION element 
			
			boolean fin = false;
			
			dobj.encodedLength = 0;
			
			while (fin == false)
			{
			
				vr = new VR();
				
				if (vr.readVRHeader(dis))
				{
					// The delimitation carries no value, so no data is read for it.
					if (vr.group == 0xFFFE && vr.element == 0xE00D) {
					// End of undefined length item reached
						fin = true;
					} else {
						if (vr.readVRData(dis))
						{
							dobj.encodedLength += vr.headerLen;
							dobj.encodedLength += vr.dataLen;
					
							dobj.addVR(vr);
						}	
					}
				}
			}
		}
			// Matches LengthCalculator.datasetLength: kept elements of 12 and 18 bytes give 38 for
			// a defined-length item, or 46 for an undefined one.
			dobj.encodedLength += (itemLength != -1) ? 8 : 16; // adjust the length with the ITEM header, and the ITEM DELIMITATION if undefined
        return dobj;
	}

	
	private Vector readSequence(DicomInputStream dis) throws DicomException, IOException
	{
		Vector			value = new Vector();
		DicomObject 	item_data;
		int 			item_group, item_element;
		long 			end;
		
		if (dataLen != -1) {
	
			end = dis.getOffset() + dataLen;
			// Rebuilt from the kept items' encodedLength values.
			dataLen = 0;	

			while ( (dis.getOffset() != end ) ) 
			{
				
				item_group = dis.readUInt16();
				item_element = dis.readUInt16();

				// Any other tag consumes only its 4 tag bytes.
				if (item_group == 0xFFFE && item_element == 0xE000) 
				{
					item_data = readDataset(dis);
					
					if (item_data != null) 
					{
						dataLen += item_data.encodedLength;
						value.addElement(item_data);
					}
				}
			}
		}
		else { // Undefined Length, read until we get SEQUENCE DELIMITATON

			boolean fin = false;
			dataLen = 0;
			
			while (fin == false)
			{
				item_group = dis.readUInt16();
				item_element = dis.readUInt16();
				
				if (item_group == 0xFFFE && item_element == 0xE000) {
					item_data = readDataset(dis);
					
					if (item_data != null) {
						dataLen += item_data.encodedLength;
						value.addElement(item_data);
					}
				} else if (item_group == 0xFFFE && item_element == 0xE0DD) {
					// we are done, finish
					dis.skipBytes(4);
					// The delimiter's 4-byte zero length was skipped above, and the whole 8-byte
					// delimiter is counted here.
					dataLen += 8; // adjust the length with the SEQUENCE DELIMITATION
					fin = true;
				} else {
					throw new DicomException("Unexpected tag read: ("+item_group+","+item_element+") at offset "+dis.getOffset());
				} 
				
			}
		}
		
		return value;
	}

	private static byte[] readFragmentBytes(DicomInputStream dis, int length) throws IOException
	{
		final int chunkSize = 65536;
		
		// Larger lengths are read in 64 KiB chunks, so memory grows only as bytes arrive; e.g.
		// 150000 reads 65536, 65536 and 18928.
		if (length <= chunkSize) {
			byte[] data = new byte[length];
			dis.readFully(data);
			return data;
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] buf = new byte[chunkSize];
		int remaining = length;
		
		while (remaining > 0) {
			int n = Math.min(remaining, chunkSize);
			// readFully fills the whole array, so the last partial chunk needs its own smaller
			// array, while full chunks reuse buf because out copies them.
			byte[] chunk = (n == chunkSize) ? buf : new byte[n];
			dis.readFully(chunk);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		
		return out.toByteArray();
	}

	private Vector readFragments(DicomInputStream dis) throws DicomException, IOException
	{
		byte[] 		item_data;
		Vector		value = new Vector();
		int 		item_group, item_element;
		
		boolean 	fin = false;
		int 		fragmentSize;
		
		// Recounted as 8 bytes per fragment header, each fragment's bytes and 8 for the delimiter;
		// e.g. fragments of 100 and 200 give 324, as LengthCalculator computes.
		dataLen = 0;
		while (fin == false) {
			item_group = dis.readUInt16();
			item_element = dis.readUInt16();
			
			dataLen += 4;
			
			if (item_group == 0xFFFE && item_element == 0xE0DD) {
				// end of the fragments
				fin = true;
				dis.skipBytes(4);
				dataLen += 4;
			} else {
				if (item_group == 0xFFFE && item_element == 0xE000) {
					fragmentSize = dis.readUInt32(); // in bytes
					dataLen += 4;
					
					// A 32-bit length above Integer.MAX_VALUE arrives negative and is reported as
					// its unsigned value.
					if (fragmentSize < 0) {
						throw new DicomException("Invalid fragment length: " + (fragmentSize & 0xFFFFFFFFL) + ".");
					}
					
					item_data = readFragmentBytes(dis, fragmentSize);
					
					dataLen += fragmentSize;
					
					value.addElement(item_data);
				} else {
					throw new DicomException("Unexpected tag encountered: ("+item_group+","+item_element+").");
				}
			}
	
		}
		return value;
	}

  protected boolean readVRData(DicomInputStream dis) throws IOException, DicomException
  {

	// A zero length yields an empty value vector and counts as a successful read.
	if (dataLen == 0)  {
		if (Debug.DEBUG >= 5) Debug.printMessage("VR.readVRData <empty>", group, element);
		empty = true;
		val = new Vector();
		// nothing to do, empty value
		return true; 
	}
	else empty = false;

	
	if (dataLen == -1) { 
		if (dcm_type == 24 || dcm_type == 8 || dcm_type == 22) {
			if (Debug.DEBUG >=5) Debug.printMessage("VR.readVRData <undefined length>", group, element);
			val = readFragments(dis); 
			if (val == null) return false;

			return true;
		}
	    
		// any other undefined length element is read as a sequence
		else dcm_type = 10;
	}



    if (dcm_type == 10) {
		if (Debug.DEBUG >=5) Debug.printMessage("VR.readVRData <sequence>", group, element);
		val = readSequence(dis); 
		if (val == null) return false;

		return true;
 	}


	try {
		if (Debug.DEBUG >= 5) Debug.printMessage("VR.readVRData <normal>", group, element);
		val = dis.readValue(dcm_type, dataLen);
	} 
	catch (Exception exc) {
		// Decoding failures are only logged, and the false return makes the caller leave the
		// element out of its dataset.
		if (Debug.DEBUG >= 1) {	
			Debug.out.print("Encoding error in data of ");
			Debug.out.print("+("+ DumpUtils.toHex(group, 4) + ",");
			Debug.out.print(DumpUtils.toHex(element, 4) + "), ");
			Debug.out.println("tag excluded from dataset");
			if (Debug.DEBUG > 2) { exc.printStackTrace(Debug.out); }
		}
		return false;	
	}
        return true;
    }

} /* class VR */

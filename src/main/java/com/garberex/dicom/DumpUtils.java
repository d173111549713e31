/*
 * Renders DICOM data elements as indented text dump lines. dumpVR builds one line per element:
 * indentation, tag, two-letter type name, the bracketed values, then a trailer with data length,
 * value count and dictionary description. Each value is turned into text by objectToDescription,
 * which picks a form from the numeric type code. A sequence value (code 10) goes instead to
 * seqToDescription, which calls dumpVR again for each nested element one level deeper, so nested
 * items print as indented lines inside the parent's brackets.
 */
package com.garberex.dicom;

import java.util.Enumeration;

class DumpUtils {

  /**
   * Returns null for a null value or for a type code the switch lacks; otherwise the value's class
   * must match the cast for its code, or a ClassCastException is thrown.
   */
  public static String objectToDescription(Object obj, int vr) {
        if (obj == null) return null;
        String header = "";
        String returnVal = header;
        // vr is a DDict value type code
        switch(vr){
        case 0: 
            // The bytes are decoded with the platform's default charset.
            returnVal = new String( (byte[]) obj);
            break;
        case 1: 
        case 19:
            returnVal = ((Long)obj).toString();
            break;
        case 14 :
            returnVal = ((Person)obj).joinComponents('^');
            break;
        case 5 :
            // The group is in the high 16 bits and the element in the low 16, so 0x00100020 prints
            // as (0010,0020).
            int tag = ((Integer) obj).intValue();
            int gr = tag >> 16;
            int el =  tag & 65535;
            returnVal = "("+ toHex(gr,4) + "," + toHex(el,4) + ")"; 
            break;
        case 2 :
        case 4 :
        case 6 :
        case 7 :
        case 9 :
        case 13 :
        case 17 :
        case 18 :
        case 27 :
            returnVal = ((String)obj).trim();
            break;
        case 3 :
        case 15 :
        case 21 :
            returnVal = ((Integer)obj).toString();
            break;
        case 8 :
        case 22 :
        case 24 :
            returnVal = header + "";
            // Shows at most the first 12 bytes as two hex digits each, joined by backslashes;
            // masking with 0xFF keeps a byte such as 0x80 from becoming ffffff80, whose first two
            // digits would be ff.
            int length = ((byte[]) obj).length;
            final int NBDIGITS_DUMPSIZE = 12;
            if (length > NBDIGITS_DUMPSIZE) length = NBDIGITS_DUMPSIZE;
            for (int i = 0; i < length; i++) { 
              if (i != length - 1) {
                returnVal = returnVal + toHex(((byte[])obj)[i] & 0xFF, 2) + "\\";
              }else{
                returnVal = returnVal + toHex(((byte[]) obj)[i] & 0xFF, 2);
              }
            }
            // Length equals 12 whenever the array holds 12 or more bytes, so an exactly 12-byte
            // value also ends in the ellipsis.
            if (length == NBDIGITS_DUMPSIZE) returnVal = returnVal + "...";
            break;
        case 12:
            if (obj instanceof DTime){
                returnVal = ((DTime)obj).toDICOMString();
            }else{
                returnVal = ((DTimeRange)obj).toDICOMString();
            }
            break;
        case 16:
        case 26:
            returnVal = ((Float)obj).toString();
            break;
        case 11 :
            if (obj instanceof DDate){
                returnVal =  ((DDate)obj).toDICOMString();
            }else{
                returnVal =  ((DDateRange)obj).toDICOMString();                
            }
            break;
        case 28:
            if (obj instanceof DDateTime){
                returnVal = ((DDateTime)obj).toDICOMString();
            }else{
                returnVal = ((DDateTimeRange)obj).toDICOMString();
            }
            break;
        case 20:
            returnVal = ((Double)obj).toString();
            break;
        case 23:
            returnVal = ((Short)obj).toString();
            break;
        default:
            return null;
        }
       
       boolean isPrintable = true;
       for (int i = 0; i < returnVal.length(); i++) {
            // Any character below the space, such as a tab or newline, makes the whole result "Not
            // printable"; setting i past the end stops the scan at the first such character.
            if (' ' > returnVal.charAt(i) && returnVal.charAt(i) <= '~' ){
                isPrintable = false;
                i = returnVal.length();            
            }
        }
        if (isPrintable){
            return returnVal;
        }else{
           return "Not printable";
        }
  }

  public static String seqToDescription(Object obj, int vr, int actSpacing) {
    String header = "";
    if (obj == null) return null;
    switch(vr){
        case 10:
            // The leading newline puts the nested dump lines, each ending in its own newline, on
            // fresh lines inside the parent's brackets.
            String returnVal = header + "\n";
            DicomObject dobj = (DicomObject)obj;
            Enumeration en = dobj.enumerateVRs(false, true);
            while(en.hasMoreElements()){
                returnVal += dumpVR( (VR) en.nextElement(), actSpacing + 1);
            }
            return returnVal;        
        default:
            return null;

    }

  }

    /**
     * Provides a one-line string description of the given <code>VR</code>,
     * indented according to its nesting level.
     *
     * @return a string description of the <code>VR</code>.
     */
  public static String dumpVR(VR vr, int actSpacing) {
    int i = 0;
    String ln;
    String header = "";
    boolean isSeqElement = (vr.dcm_type == 10);
    //Construct spacing
    final int SPACING = 6;
    // Six spaces per nesting level, so level 2 gives 12.
    for (i = 0; i < actSpacing*(SPACING); i++) { header = header + " "; }
    //Construct group and element
    header = header + "(" + toHex(vr.group,4) + "," + toHex(vr.element,4) + ")";
    //Construct value type
    header = header + " " + (DDict.getTypeName(vr.dcm_type)).substring(0,2) + " ";
    //Open value list
    header = header + ("[");
    String payload = "";
    // Non-sequence payloads longer than this are cut and marked with an ellipsis, so deeper lines
    // allow fewer characters.
    final int NBELEMENTS_TOSHOW = DicomObject.dumpLineLen - actSpacing*(SPACING);
    for (i = 0; i < vr.val.size(); i++) {
      if(isSeqElement){
        String objDesc = seqToDescription(vr.val.elementAt(i),vr.dcm_type,actSpacing);
        if(objDesc != null) payload = payload + objDesc;
      }else{
        String objDesc = objectToDescription(vr.val.elementAt(i),vr.dcm_type);
        if(objDesc != null) payload = payload + objDesc;
      }
      if (i != vr.val.size() - 1){
        if((isSeqElement)){
          // Sequence items are separated by an indented backslash, and after the loop the payload
          // gets the same indentation, putting the closing bracket at the element's column.
          for (int k = 0; k < actSpacing*(SPACING); k++) { payload = payload + " "; }
        }
        payload = payload + "\\";

      }
    }
    if((isSeqElement)){
      for (i = 0; i < actSpacing*(SPACING); i++) { payload = payload + " "; }
    }else if (payload.length() > NBELEMENTS_TOSHOW){
        payload = payload.substring(0,NBELEMENTS_TOSHOW);
        payload = payload + "...";      
    }
    
    ln = header + payload + "]" ;
    // Only the text after the last newline counts toward the 60-column pad, since a sequence
    // payload spans several lines; a line already 60 or longer gets no padding.
    int j = ln.lastIndexOf("\n");
    if (j == -1 ) j= 0;
    else j++;
    String temp = ln.substring(j, ln.length());
    final int INDENT_DUMPLINE = 60;
    for (i = 0; i < INDENT_DUMPLINE - temp.length(); i++) { 
      ln = ln + " ";
    }
    ln = ln + "#  ";
    ln = ln + vr.dataLen;
    // Pads the length to 8 columns: a dataLen of 1234 gets four spaces.
    for (i = 0; i < 8 - (new Integer(vr.dataLen).toString().length()); i++) { 
      ln = ln + " ";
    }
    ln = ln + vr.val.size();
    final int MAX_DIGITS_FOR_ELEMENTS = 3;
    for (i = 0; i < MAX_DIGITS_FOR_ELEMENTS - (new Integer(vr.val.size()).toString().length()); i++) { 
      ln = ln + " ";
    }
    int ddictBinary = DDict.lookupDDict(vr.group, vr.element );
    String tagDescription = DDict.getDescription(ddictBinary);
    // Odd group numbers with no dictionary entry are labeled as proprietary.
    if(tagDescription.equals("Undefined") && vr.group%2 == 1){
      tagDescription = "Proprietary Tag";
    }
    ln = ln + tagDescription;
    ln = ln + "\n";
    return ln;
  }

  static String format(int tp, int len) {
    return toHex(tp, len);
  }

  /** Lowercase hex form of tp, cut to its first len digits or left-padded with zeros to len digits. */
  static String toHex(int tp, int len) {
        StringBuffer res = new StringBuffer("");
        String work = Integer.toHexString(tp);
        
        // Keeps the leading digits: toHex(0x12345, 4) gives 1234, while toHex(0x1f, 4) gives 001f.
        if (len< work.length()) {
            work = work.substring(0,len);      
        }
    for (int i = 0; i < len - work.length(); i++)
      res.append("0");
    return res.append(work).toString() ;
  }
}

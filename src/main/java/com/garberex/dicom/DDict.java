/*
 * Keeps a static table that maps DICOM tags to entry ids, and each id to its group, element, value
 * representation type code and name, and answers lookups in both directions. The class initializer
 * fills four parallel arrays indexed by entry id and a hash table keyed by the packed tag, with
 * the group in the high 16 bits and the element in the low 16. One private helper writes both, so
 * the two views stay in step. Lookups by id clamp unknown or out-of-range ids to the "Undefined"
 * entry; lookups by tag fall back to that entry, and even overlay and curve groups reuse the
 * entries of their base group. All state is static and is written only while the class
 * initializes; after that the methods only read it.
 */
package com.garberex.dicom;

import java.util.Hashtable;

/**
  <CODE>DDict</CODE> is the DICOM data dictionary. The tags given to
  {@link DicomObject} without the <tt>_ge</tt> suffix are entry ids of this
  dictionary; each entry holds group, element, the type code of the value
  representation and the attribute name.

  Type codes: 0 UN, 1 UL, 2 UI, 3 US, 4 AE, 5 AT, 6 LO, 7 SH, 8 OB, 9 CS,
  10 SQ, 11 DA, 12 TM, 13 ST, 14 PN, 15 IS, 16 DS, 17 AS, 18 LT, 19 SL, 20 FD,
  21 US|SS, 22 OW|OB, 23 SS, 24 OW, 25 NONE, 26 FL, 27 UT, 28 DT.
*/

public class DDict
{

  /**
    Entry of tags not in the dictionary (description "Undefined", type UN).
  */

  private final static int UNDEFINED = 1600;

    // highest entry id + 1
    private final static int SIZE = 1843;

    /**
     * Parallel arrays indexed by entry id; e() writes all four at the same index. Ids that no e()
     * call registers keep the defaults 0, 0, 0 and null, so a zero group here does not by itself
     * mean a real group 0000 entry.
     */
    private static int[] groups = new int[SIZE];
    /**
     * Element number of each entry, read by getElement after the id has been clamped by entry().
     */
    private static int[] elements = new int[SIZE];
    /**
     * Type code of each entry, used as an index into typeNames, e.g. 3 for US or 10 for SQ.
     */
    private static int[] types = new int[SIZE];
    /**
     * A null slot is the marker entry() uses to treat an id as unregistered, because the int
     * arrays cannot tell an empty slot from a real zero value.
     */
    private static String[] descriptions = new String[SIZE];

    // (group << 16 | element) -> entry id
    private static Hashtable tags = new Hashtable();

    /**
     * Position in this array is the type code: index 0 is UN, 21 the combined US|SS and 28 DT, 29
     * names in all. The combined names and NONE are longer than two letters, and typeCodeForName
     * relies on that to skip them.
     */
    private final static String[] typeNames = {
      "UN", "UL", "UI", "US", "AE", "AT", "LO", "SH", "OB", "CS",
      "SQ", "DA", "TM", "ST", "PN", "IS", "DS", "AS", "LT", "SL",
      "FD", "US|SS", "OW|OB", "SS", "OW", "NONE", "FL", "UT", "DT" };

    /**
     * Static initializers run in textual order, so this block must stay below the array, typeNames
     * and table declarations. If it were moved above them, e() would find the arrays still null
     * and class initialization would fail. Ids are not assigned in tag order and leave gaps.
     */
    static
    {
        // command group (0000)
        e(   0, 0x0000, 0x0000,  1, "Command Group Length");
        // The fourth argument of e() is the type code, here 2, which typeNames lists as UI.
        e(   1, 0x0000, 0x0002,  2, "Affected SOP Class UID");
        e(   2, 0x0000, 0x0003,  2, "Requested SOP Class UID");
        e(   3, 0x0000, 0x0100,  3, "Command Field");
        e(   4, 0x0000, 0x0110,  3, "Message ID");
        e(   5, 0x0000, 0x0120,  3, "Message ID Being Responded To");
        e(   6, 0x0000, 0x0600,  4, "Move Destination");
        e(   7, 0x0000, 0x0700,  3, "Priority");
        e(   8, 0x0000, 0x0800,  3, "Command Data Set Type");
        e(   9, 0x0000, 0x0900,  3, "Status");
        e(  10, 0x0000, 0x0901,  5, "Offending Element");
        e(  11, 0x0000, 0x0902,  6, "Error Comment");
        e(  12, 0x0000, 0x0903,  3, "Error ID");
        e(  13, 0x0000, 0x1000,  2, "Affected SOP Instance UID");
        e(  14, 0x0000, 0x1001,  2, "Requested SOP Instance UID");
        e(  15, 0x0000, 0x1002,  3, "Event Type ID");
        e(  16, 0x0000, 0x1005,  5, "Attribute Identifier List");
        e(  17, 0x0000, 0x1008,  3, "Action Type ID");
        e(  18, 0x0000, 0x1020,  3, "Number of Remaining Sub-operations");
        e(  19, 0x0000, 0x1021,  3, "Number of Completed Sub-operations");
        e(  20, 0x0000, 0x1022,  3, "Number of Failed Sub-operations");
        e(  21, 0x0000, 0x1023,  3, "Number of Warning Sub-operations");
        e(  22, 0x0000, 0x1030,  4, "Move Originator Application Entity Title");
        e(  23, 0x0000, 0x1031,  3, "Move Originator Message ID");

        // file meta information (0002), directory (0004)
        e(  27, 0x0002, 0x0000,  1, "File Meta Information Group Length");
        // Ids 24 to 26 are never registered, so getDescription(24) returns "Undefined" through
        // entry().
        e(  28, 0x0002, 0x0001,  8, "File Meta Information Version");
        e(  29, 0x0002, 0x0002,  2, "Media Storage SOP Class UID");
        e(  30, 0x0002, 0x0003,  2, "Media Storage SOP Instance UID");
        // Type 2 (UI) is a string type, so getTypeSize gives 0 for it.
        e(  31, 0x0002, 0x0010,  2, "Transfer Syntax UID");
        e(  32, 0x0002, 0x0012,  2, "Implementation Class UID");
        e(  33, 0x0002, 0x0013,  7, "Implementation Version Name");
        e(  34, 0x0002, 0x0016,  4, "Source Application Entity Title");
        e(  35, 0x0002, 0x0100,  2, "Private Information Creator UID");
        e(  36, 0x0002, 0x0102,  8, "Private Information");
        e(  37, 0x0004, 0x0000,  1, "File-set Group Length");
        e(  38, 0x0004, 0x1130,  9, "File-set ID");
        e(  39, 0x0004, 0x1141,  9, "File-set Descriptor File ID");
        e(  40, 0x0004, 0x1142,  9, "Specific Character Set of File-set Descriptor File");
        e(  41, 0x0004, 0x1200,  1, "Offset of the First Directory Record of the Root Directory Entity");
        e(  42, 0x0004, 0x1202,  1, "Offset of the Last Directory Record of the Root Directory Entity");
        e(  43, 0x0004, 0x1212,  3, "File-set Consistency Flag");
        // Type code 10 marks a sequence (SQ); getTypeSize gives 0 for it, as for every non-binary
        // type.
        e(  44, 0x0004, 0x1220, 10, "Directory Record Sequence");
        e(  45, 0x0004, 0x1400,  1, "Offset of the Next Directory Record");
        e(  46, 0x0004, 0x1410,  3, "Record In-use Flag");
        e(  47, 0x0004, 0x1420,  1, "Offset of Referenced Lower-Level Directory Entity");
        e(  48, 0x0004, 0x1430,  9, "Directory Record Type");
        e(  49, 0x0004, 0x1432,  2, "Private Record UID");
        e(  50, 0x0004, 0x1500,  9, "Referenced File ID");
        e(  51, 0x0004, 0x1504,  1, "MRDR Directory Record Offset");
        e(  52, 0x0004, 0x1510,  2, "Referenced SOP Class UID in File");
        e(  53, 0x0004, 0x1511,  2, "Referenced SOP Instance UID in File");
        e(  54, 0x0004, 0x1512,  2, "Referenced Transfer Syntax UID in File");
        e(  55, 0x0004, 0x1600,  1, "Number of References");

        // identifying (0008), patient (0010), acquisition (0018), relationship (0020), image (0028)
        e(  56, 0x0008, 0x0000,  1, "Identifying Group Length");
        e(  57, 0x0008, 0x0005,  9, "Specific Character Set");
        e(  58, 0x0008, 0x0008,  9, "Image Type");
        e(  59, 0x0008, 0x0012, 11, "Instance Creation Date");
        e(  60, 0x0008, 0x0013, 12, "Instance Creation Time");
        e(  61, 0x0008, 0x0014,  2, "Instance Creator UID");
        e(  62, 0x0008, 0x0016,  2, "SOP Class UID");
        e(  63, 0x0008, 0x0018,  2, "SOP Instance UID");
        e(  64, 0x0008, 0x0020, 11, "Study Date");
        e(  65, 0x0008, 0x0021, 11, "Series Date");
        e(  66, 0x0008, 0x0022, 11, "Acquisition Date");
        e(  67, 0x0008, 0x0023, 11, "Content Date");
        e(  68, 0x0008, 0x0024, 11, "Overlay Date");
        e(  69, 0x0008, 0x0025, 11, "Curve Date");
        e(  70, 0x0008, 0x0030, 12, "Study Time");
        e(  71, 0x0008, 0x0031, 12, "Series Time");
        e(  72, 0x0008, 0x0032, 12, "Acquisition Time");
        e(  73, 0x0008, 0x0033, 12, "Content Time");
        e(  74, 0x0008, 0x0034, 12, "Overlay Time");
        e(  75, 0x0008, 0x0035, 12, "Curve Time");
        // Id 76 is skipped just before this entry, and ids 80 and 82 further down, so they resolve
        // to the Undefined entry.
        e(  77, 0x0008, 0x0050,  7, "Accession Number");
        e(  78, 0x0008, 0x0052,  9, "Query/Retrieve Level");
        e(  79, 0x0008, 0x0054,  4, "Retrieve AE Title");
        e(  81, 0x0008, 0x0060,  9, "Modality");
        e(  83, 0x0008, 0x0064,  9, "Conversion Type");
        e(  84, 0x0008, 0x0070,  6, "Manufacturer");
        e(  85, 0x0008, 0x0080,  6, "Institution Name");
        e(  86, 0x0008, 0x0081, 13, "Institution Address");
        e(  87, 0x0008, 0x0082, 10, "Institution Code Sequence");
        e(  88, 0x0008, 0x0090, 14, "Referring Physician's Name");
        e(  89, 0x0008, 0x0092, 13, "Referring Physician's Address");
        e(  90, 0x0008, 0x0094,  7, "Referring Physician's Telephone Numbers");
        e(  91, 0x0008, 0x0100,  7, "Code Value");
        e(  92, 0x0008, 0x0102,  7, "Coding Scheme Designator");
        e(  93, 0x0008, 0x0104,  6, "Code Meaning");
        e(  94, 0x0008, 0x1010,  7, "Station Name");
        e(  95, 0x0008, 0x1030,  6, "Study Description");
        e(  96, 0x0008, 0x1032, 10, "Procedure Code Sequence");
        e(  97, 0x0008, 0x103E,  6, "Series Description");
        e(  98, 0x0008, 0x1040,  6, "Institutional Department Name");
        e(  99, 0x0008, 0x1048, 14, "Physician(s) of Record");
        e( 100, 0x0008, 0x1050, 14, "Performing Physician's Name");
        e( 101, 0x0008, 0x1060, 14, "Name of Physician(s) Reading Study");
        e( 102, 0x0008, 0x1070, 14, "Operators' Name");
        e( 103, 0x0008, 0x1080,  6, "Admitting Diagnoses Description");
        e( 104, 0x0008, 0x1084, 10, "Admitting Diagnoses Code Sequence");
        e( 105, 0x0008, 0x1090,  6, "Manufacturer's Model Name");
        e( 106, 0x0008, 0x1100, 10, "Referenced Results Sequence");
        e( 107, 0x0008, 0x1110, 10, "Referenced Study Sequence");
        e( 108, 0x0008, 0x1111, 10, "Referenced Performed Procedure Step Sequence");
        e( 109, 0x0008, 0x1115, 10, "Referenced Series Sequence");
        e( 110, 0x0008, 0x1120, 10, "Referenced Patient Sequence");
        e( 111, 0x0008, 0x1125, 10, "Referenced Visit Sequence");
        e( 112, 0x0008, 0x1130, 10, "Referenced Overlay Sequence");
        e( 113, 0x0008, 0x1140, 10, "Referenced Image Sequence");
        e( 114, 0x0008, 0x1145, 10, "Referenced Curve Sequence");
        e( 115, 0x0008, 0x1150,  2, "Referenced SOP Class UID");
        e( 116, 0x0008, 0x1155,  2, "Referenced SOP Instance UID");
        e( 117, 0x0008, 0x1160, 15, "Referenced Frame Number");
        e( 118, 0x0008, 0x1195,  2, "Transaction UID");
        e( 119, 0x0008, 0x1197,  3, "Failure Reason");
        e( 120, 0x0008, 0x1198, 10, "Failed SOP Sequence");
        e( 121, 0x0008, 0x1199, 10, "Referenced SOP Sequence");
        e( 122, 0x0008, 0x2111, 13, "Derivation Description");
        e( 123, 0x0008, 0x2112, 10, "Source Image Sequence");
        // Ids jump from 123 to 147 here; every id in between stays unregistered.
        e( 147, 0x0010, 0x0010, 14, "Patient's Name");
        e( 148, 0x0010, 0x0020,  6, "Patient ID");
        e( 149, 0x0010, 0x0021,  6, "Issuer of Patient ID");
        e( 150, 0x0010, 0x0030, 11, "Patient's Birth Date");
        e( 151, 0x0010, 0x0032, 12, "Patient's Birth Time");
        e( 152, 0x0010, 0x0040,  9, "Patient's Sex");
        e( 182, 0x0018, 0x0015,  9, "Body Part Examined");
        e( 308, 0x0018, 0x1164, 16, "Imager Pixel Spacing");
        e( 425, 0x0020, 0x000D,  2, "Study Instance UID");
        e( 426, 0x0020, 0x000E,  2, "Series Instance UID");
        e( 427, 0x0020, 0x0010,  7, "Study ID");
        e( 428, 0x0020, 0x0011, 15, "Series Number");
        // Type 3 (US): getTypeSize returns 2 bytes for a value of this entry.
        e( 461, 0x0028, 0x0002,  3, "Samples per Pixel");
        e( 462, 0x0028, 0x0004,  9, "Photometric Interpretation");
        e( 463, 0x0028, 0x0006,  3, "Planar Configuration");
        e( 464, 0x0028, 0x0008, 15, "Number of Frames");
        e( 465, 0x0028, 0x0009,  5, "Frame Increment Pointer");
        e( 466, 0x0028, 0x0010,  3, "Rows");
        e( 467, 0x0028, 0x0011,  3, "Columns");
        e( 470, 0x0028, 0x0030, 16, "Pixel Spacing");
        e( 471, 0x0028, 0x0031, 16, "Zoom Factor");
        e( 472, 0x0028, 0x0032, 16, "Zoom Center");
        e( 473, 0x0028, 0x0034, 15, "Pixel Aspect Ratio");
        e( 474, 0x0028, 0x0051,  9, "Corrected Image");
        e( 475, 0x0028, 0x0100,  3, "Bits Allocated");
        e( 476, 0x0028, 0x0101,  3, "Bits Stored");
        e( 477, 0x0028, 0x0102,  3, "High Bit");
        e( 478, 0x0028, 0x0103,  3, "Pixel Representation");
        // Type 21 is the combined US|SS name. getTypeSize treats it as 2 bytes, but
        // typeCodeForName("US") returns 3, never 21, because the scan skips names that are not two
        // letters long.
        e( 479, 0x0028, 0x0106, 21, "Smallest Image Pixel Value");
        e( 480, 0x0028, 0x0107, 21, "Largest Image Pixel Value");
        e( 487, 0x0028, 0x1050, 16, "Window Center");
        e( 488, 0x0028, 0x1051, 16, "Window Width");
        e( 489, 0x0028, 0x1052, 16, "Rescale Intercept");
        e( 490, 0x0028, 0x1053, 16, "Rescale Slope");
        e( 491, 0x0028, 0x1054,  6, "Rescale Type");
        e( 492, 0x0028, 0x1055,  6, "Window Center & Width Explanation");
        e( 494, 0x0028, 0x1101, 21, "Red Palette Color Lookup Table Descriptor");
        e( 495, 0x0028, 0x1102, 21, "Green Palette Color Lookup Table Descriptor");
        e( 496, 0x0028, 0x1103, 21, "Blue Palette Color Lookup Table Descriptor");
        // Type 24 is plain OW, the code that typeCodeForName("OW") returns.
        e( 498, 0x0028, 0x1201, 24, "Red Palette Color Lookup Table Data");
        e( 499, 0x0028, 0x1202, 24, "Green Palette Color Lookup Table Data");
        e( 500, 0x0028, 0x1203, 24, "Blue Palette Color Lookup Table Data");
        e( 501, 0x0028, 0x1221, 24, "Segmented Red Palette Color Lookup Table Data");
        e( 502, 0x0028, 0x1222, 24, "Segmented Green Palette Color Lookup Table Data");
        e( 503, 0x0028, 0x1223, 24, "Segmented Blue Palette Color Lookup Table Data");
        e( 504, 0x0028, 0x2110,  9, "Lossy Image Compression");
        e( 505, 0x0028, 0x3000, 10, "Modality LUT Sequence");
        e( 506, 0x0028, 0x3002, 21, "LUT Descriptor");
        e( 507, 0x0028, 0x3003,  6, "LUT Explanation");
        e( 508, 0x0028, 0x3004,  6, "Modality LUT Type");
        e( 509, 0x0028, 0x3006, 24, "LUT Data");
        e( 510, 0x0028, 0x3010, 10, "VOI LUT Sequence");

        // media (0088), print management (2000-2100)
        e( 697, 0x0088, 0x0130,  7, "Storage Media File-set ID");
        e( 698, 0x0088, 0x0140,  2, "Storage Media File-set UID");
        e( 699, 0x0088, 0x0200, 10, "Icon Image Sequence");
        e( 700, 0x0088, 0x0904,  6, "Topic Title");
        e( 701, 0x0088, 0x0906, 13, "Topic Subject");
        e( 702, 0x0088, 0x0910,  6, "Topic Author");
        e( 703, 0x0088, 0x0912,  6, "Topic Key Words");
        e( 704, 0x2000, 0x0000,  1, "Film Session Group Length");
        e( 705, 0x2000, 0x0010, 15, "Number of Copies");
        e( 706, 0x2000, 0x0020,  9, "Print Priority");
        e( 707, 0x2000, 0x0030,  9, "Medium Type");
        e( 708, 0x2000, 0x0040,  9, "Film Destination");
        e( 709, 0x2000, 0x0050,  6, "Film Session Label");
        e( 710, 0x2000, 0x0060, 15, "Memory Allocation");
        e( 711, 0x2000, 0x0500, 10, "Referenced Film Box Sequence");
        e( 712, 0x2010, 0x0000,  1, "Film Box Group Length");
        e( 713, 0x2010, 0x0010, 13, "Image Display Format");
        e( 714, 0x2010, 0x0030,  9, "Annotation Display Format ID");
        e( 715, 0x2010, 0x0040,  9, "Film Orientation");
        e( 716, 0x2010, 0x0050,  9, "Film Size ID");
        e( 717, 0x2010, 0x0060,  9, "Magnification Type");
        e( 718, 0x2010, 0x0080,  9, "Smoothing Type");
        e( 719, 0x2010, 0x0100,  9, "Border Density");
        e( 720, 0x2010, 0x0110,  9, "Empty Image Density");
        e( 721, 0x2010, 0x0120,  3, "Min Density");
        e( 722, 0x2010, 0x0130,  3, "Max Density");
        e( 723, 0x2010, 0x0140,  9, "Trim");
        e( 724, 0x2010, 0x0150, 13, "Configuration Information");
        e( 725, 0x2010, 0x0500, 10, "Referenced Film Session Sequence");
        e( 726, 0x2010, 0x0510, 10, "Referenced Image Box Sequence");
        e( 727, 0x2010, 0x0520, 10, "Referenced Basic Annotation Box Sequence");
        e( 728, 0x2020, 0x0000,  1, "Image Box Group Length");
        e( 729, 0x2020, 0x0010,  3, "Image Box Position");
        e( 730, 0x2020, 0x0020,  9, "Polarity");
        e( 731, 0x2020, 0x0030, 16, "Requested Image Size");
        e( 732, 0x2020, 0x0110, 10, "Basic Grayscale Image Sequence");
        e( 733, 0x2020, 0x0111, 10, "Basic Color Image Sequence");
        e( 734, 0x2020, 0x0130, 10, "Referenced Image Overlay Box Sequence");
        e( 735, 0x2020, 0x0140, 10, "Referenced VOI LUT Box Sequence");
        e( 756, 0x2100, 0x0160,  7, "Owner ID");

        // pixel data, item and delimitation tags
        e(1183, 0x7FE0, 0x0000,  1, "Pixel Data Group Length");
        // Type 22, OW|OB, has no fixed single-value size, so getTypeSize returns 0 for Pixel Data.
        e(1184, 0x7FE0, 0x0010, 22, "Pixel Data");
        // The FFFE tags use type 25, NONE, which maps to size 0 and is never produced by
        // typeCodeForName. Their packed keys are negative ints because the group's top bit lands
        // in the sign bit; this does not affect the table lookup.
        e(1185, 0xFFFE, 0xE000, 25, "Item");
        e(1186, 0xFFFE, 0xE00D, 25, "Item Delimitation Item");
        e(1187, 0xFFFE, 0xE0DD, 25, "Sequence Delimitation Item");

        // supplements: print and presentation LUT, lossy compression, structured reporting, presentation states
        e(1236, 0x2010, 0x015E,  3, "Illumination");
        e(1237, 0x2010, 0x0160,  3, "Reflected Ambient Light");
        e(1238, 0x2050, 0x0000,  1, "Presentation LUT Group Length");
        e(1239, 0x2050, 0x0010, 10, "Presentation LUT Sequence");
        e(1240, 0x2050, 0x0020,  9, "Presentation LUT Shape");
        e(1241, 0x2050, 0x0500, 10, "Referenced Presentation LUT Sequence");
        // Ids here jump between groups 0028, 0040, 2020 and 0070. The id order says nothing about
        // tag order; only the tag table links a tag to its id.
        e(1313, 0x0028, 0x2112, 16, "Lossy Image Compression Ratio");
        e(1321, 0x0040, 0x08EA, 10, "Measurement Units Code Sequence");
        e(1322, 0x0040, 0xA043, 10, "Concept Name Code Sequence");
        e(1323, 0x0040, 0xA121, 11, "Date");
        e(1324, 0x0040, 0xA122, 12, "Time");
        e(1325, 0x0040, 0xA123, 14, "Person Name");
        e(1326, 0x0040, 0xA136,  3, "Referenced Frame Numbers");
        // Type 27, UT, has size 0 in getTypeSize like the other text types.
        e(1327, 0x0040, 0xA160, 27, "Text Value");
        e(1328, 0x0040, 0xA168, 10, "Concept Code Sequence");
        e(1329, 0x0040, 0xA30A, 16, "Numeric Value");
        e(1362, 0x2020, 0x0040,  9, "Requested Decimate/Crop Behavior");
        e(1363, 0x2020, 0x0050,  9, "Requested Resolution ID");
        e(1381, 0x0070, 0x0001, 10, "Graphic Annotation Sequence");
        e(1382, 0x0070, 0x0002,  9, "Graphic Layer");
        e(1383, 0x0070, 0x0003,  9, "Bounding Box Annotation Units");
        e(1384, 0x0070, 0x0004,  9, "Anchor Point Annotation Units");
        e(1385, 0x0070, 0x0005,  9, "Graphic Annotation Units");
        e(1386, 0x0070, 0x0006, 13, "Unformatted Text Value");
        e(1387, 0x0070, 0x0008, 10, "Text Object Sequence");
        e(1388, 0x0070, 0x0009, 10, "Graphic Object Sequence");
        // Type 26 is FL, a 4-byte value in getTypeSize.
        e(1389, 0x0070, 0x0010, 26, "Bounding Box Top Left Hand Corner");
        e(1390, 0x0070, 0x0011, 26, "Bounding Box Bottom Right Hand Corner");
        e(1391, 0x0070, 0x0014, 26, "Anchor Point");
        e(1392, 0x0070, 0x0015,  9, "Anchor Point Visibility");
        e(1393, 0x0070, 0x0020,  3, "Graphic Dimensions");
        e(1394, 0x0070, 0x0021,  3, "Number of Graphic Points");
        e(1395, 0x0070, 0x0022, 26, "Graphic Data");
        e(1396, 0x0070, 0x0023,  9, "Graphic Type");
        e(1397, 0x0070, 0x0024,  9, "Graphic Filled");
        e(1398, 0x0070, 0x0041,  9, "Image Horizontal Flip");
        e(1399, 0x0070, 0x0060, 10, "Graphic Layer Sequence");
        e(1400, 0x0070, 0x0062, 15, "Graphic Layer Order");
        e(1401, 0x0070, 0x0066,  3, "Graphic Layer Recommended Display Grayscale Value");
        e(1402, 0x0070, 0x0068,  6, "Graphic Layer Description");
        e(1403, 0x0070, 0x0080,  9, "Content Label");
        e(1404, 0x0070, 0x0081,  6, "Content Description");
        e(1405, 0x0070, 0x0082, 11, "Presentation Creation Date");
        e(1406, 0x0070, 0x0083, 12, "Presentation Creation Time");
        e(1407, 0x0070, 0x0084, 14, "Content Creator's Name");
        e(1408, 0x0028, 0x3110, 10, "Softcopy VOI LUT Sequence");
        e(1409, 0x0070, 0x0012,  9, "Bounding Box Text Horizontal Justification");
        e(1410, 0x0070, 0x0042,  3, "Image Rotation");
        // Type 19, SL, is 4 bytes in getTypeSize.
        e(1411, 0x0070, 0x0052, 19, "Displayed Area Top Left Hand Corner");
        e(1412, 0x0070, 0x0053, 19, "Displayed Area Bottom Right Hand Corner");
        e(1413, 0x0070, 0x005A, 10, "Displayed Area Selection Sequence");
        e(1415, 0x0070, 0x0100,  9, "Presentation Size Mode");
        e(1425, 0x0040, 0xA010,  9, "Relationship Type");
        e(1426, 0x0040, 0xA027,  6, "Verifying Organization");
        // Type 28 is DT, the last index of typeNames; any higher type code would make getTypeName
        // fall back to "UN".
        e(1427, 0x0040, 0xA030, 28, "Verification DateTime");
        e(1428, 0x0040, 0xA032, 28, "Observation DateTime");
        e(1429, 0x0040, 0xA040,  9, "Value Type");
        e(1430, 0x0040, 0xA050,  9, "Continuity Of Content");
        e(1431, 0x0040, 0xA073, 10, "Verifying Observer Sequence");
        e(1432, 0x0040, 0xA075, 14, "Verifying Observer Name");
        e(1433, 0x0040, 0xA088, 10, "Verifying Observer Identification Code Sequence");
        e(1434, 0x0040, 0xA120, 28, "DateTime");
        e(1435, 0x0040, 0xA124,  2, "UID");
        e(1436, 0x0040, 0xA130,  9, "Temporal Range Type");
        // Type 1 (UL) is used here for an attribute that is not a group length, so UL alone does
        // not mark a group length entry.
        e(1437, 0x0040, 0xA132,  1, "Referenced Sample Positions");
        e(1438, 0x0040, 0xA138, 16, "Referenced Time Offsets");
        e(1439, 0x0040, 0xA13A, 28, "Referenced DateTime");
        e(1440, 0x0040, 0xA300, 10, "Measured Value Sequence");
        e(1441, 0x0040, 0xA360, 10, "Predecessor Documents Sequence");
        e(1442, 0x0040, 0xA370, 10, "Referenced Request Sequence");
        e(1443, 0x0040, 0xA372, 10, "Performed Procedure Code Sequence");
        e(1444, 0x0040, 0xA375, 10, "Current Requested Procedure Evidence Sequence");
        e(1445, 0x0040, 0xA385, 10, "Pertinent Other Evidence Sequence");
        e(1446, 0x0040, 0xA491,  9, "Completion Flag");
        e(1447, 0x0040, 0xA492,  6, "Completion Flag Description");
        e(1448, 0x0040, 0xA493,  9, "Verification Flag");
        e(1449, 0x0040, 0xA504, 10, "Content Template Sequence");
        e(1450, 0x0040, 0xA525, 10, "Identical Documents Sequence");
        e(1451, 0x0040, 0xA730, 10, "Content Sequence");
        e(1452, 0x0040, 0xDB00,  9, "Template Identifier");
        e(1453, 0x0040, 0xDB06, 28, "Template Version");
        e(1454, 0x0040, 0xDB07, 28, "Template Local Version");
        e(1455, 0x0040, 0xDB0B,  9, "Template Extension Flag");
        e(1456, 0x0040, 0xDB0C,  2, "Template Extension Organization UID");
        e(1457, 0x0040, 0xDB0D,  2, "Template Extension Creator UID");
        e(1458, 0x0040, 0xDB73,  1, "Referenced Content Item Identifier");

        // private window center/width of creator "DORDAREX" in group 0029
        e(1512, 0x0029, 0x1050, 16, "Window Center (DORDAREX)");
        e(1513, 0x0029, 0x1051, 16, "Window Width (DORDAREX)");

        // entry of all tags that are not in the dictionary
        e(1600, 0xFFFF, 0xFFFF,  0, "Undefined");

        // common image, worklist, MPPS, print, overlay and curve attributes, group lengths
        e(1601, 0x0008, 0x002A, 28, "Acquisition DateTime");
        e(1602, 0x0008, 0x0056,  9, "Instance Availability");
        e(1603, 0x0008, 0x0058,  2, "Failed SOP Instance UID List");
        e(1604, 0x0008, 0x0061,  9, "Modalities in Study");
        e(1605, 0x0008, 0x0062,  2, "SOP Classes in Study");
        e(1606, 0x0008, 0x0068,  9, "Presentation Intent Type");
        e(1607, 0x0008, 0x0103,  7, "Coding Scheme Version");
        e(1608, 0x0008, 0x0105,  9, "Mapping Resource");
        e(1609, 0x0008, 0x0106, 28, "Context Group Version");
        e(1610, 0x0008, 0x010F,  9, "Context Identifier");
        e(1611, 0x0008, 0x0201,  7, "Timezone Offset From UTC");
        e(1612, 0x0008, 0x2144, 15, "Recommended Display Frame Rate");
        e(1613, 0x0008, 0x2218, 10, "Anatomic Region Sequence");
        // Several entries share the description "Group Length" and differ only in group. A
        // description therefore does not identify an entry; use the id or the tag.
        e(1614, 0x0010, 0x0000,  1, "Group Length");
        e(1615, 0x0010, 0x1000,  6, "Other Patient IDs");
        e(1616, 0x0010, 0x1001, 14, "Other Patient Names");
        // Type 17 (AS) counts as a 4-byte value in getTypeSize.
        e(1617, 0x0010, 0x1010, 17, "Patient's Age");
        e(1618, 0x0010, 0x1020, 16, "Patient's Size");
        e(1619, 0x0010, 0x1030, 16, "Patient's Weight");
        e(1620, 0x0010, 0x1040,  6, "Patient's Address");
        e(1621, 0x0010, 0x2000,  6, "Medical Alerts");
        e(1622, 0x0010, 0x2110,  6, "Allergies");
        e(1623, 0x0010, 0x2160,  7, "Ethnic Group");
        e(1624, 0x0010, 0x2180,  7, "Occupation");
        e(1625, 0x0010, 0x21B0, 18, "Additional Patient History");
        e(1626, 0x0010, 0x21C0,  3, "Pregnancy Status");
        e(1627, 0x0010, 0x4000, 18, "Patient Comments");
        e(1628, 0x0018, 0x0000,  1, "Group Length");
        e(1629, 0x0018, 0x0010,  6, "Contrast/Bolus Agent");
        e(1630, 0x0018, 0x0020,  9, "Scanning Sequence");
        e(1631, 0x0018, 0x0021,  9, "Sequence Variant");
        e(1632, 0x0018, 0x0022,  9, "Scan Options");
        e(1633, 0x0018, 0x0023,  9, "MR Acquisition Type");
        e(1634, 0x0018, 0x0024,  7, "Sequence Name");
        e(1635, 0x0018, 0x0025,  9, "Angio Flag");
        e(1636, 0x0018, 0x0040, 15, "Cine Rate");
        e(1637, 0x0018, 0x0050, 16, "Slice Thickness");
        e(1638, 0x0018, 0x0060, 16, "KVP");
        e(1639, 0x0018, 0x0080, 16, "Repetition Time");
        e(1640, 0x0018, 0x0081, 16, "Echo Time");
        e(1641, 0x0018, 0x0082, 16, "Inversion Time");
        e(1642, 0x0018, 0x0083, 16, "Number of Averages");
        e(1643, 0x0018, 0x0084, 16, "Imaging Frequency");
        e(1644, 0x0018, 0x0085,  7, "Imaged Nucleus");
        e(1645, 0x0018, 0x0086, 15, "Echo Number(s)");
        e(1646, 0x0018, 0x0087, 16, "Magnetic Field Strength");
        e(1647, 0x0018, 0x0088, 16, "Spacing Between Slices");
        e(1648, 0x0018, 0x0089, 15, "Number of Phase Encoding Steps");
        e(1649, 0x0018, 0x0090, 16, "Data Collection Diameter");
        e(1650, 0x0018, 0x0091, 15, "Echo Train Length");
        e(1651, 0x0018, 0x0093, 16, "Percent Sampling");
        e(1652, 0x0018, 0x0094, 16, "Percent Phase Field of View");
        e(1653, 0x0018, 0x0095, 16, "Pixel Bandwidth");
        e(1654, 0x0018, 0x1000,  6, "Device Serial Number");
        e(1655, 0x0018, 0x1004,  6, "Plate ID");
        e(1656, 0x0018, 0x1010,  6, "Secondary Capture Device ID");
        e(1657, 0x0018, 0x1012, 11, "Date of Secondary Capture");
        e(1658, 0x0018, 0x1014, 12, "Time of Secondary Capture");
        e(1659, 0x0018, 0x1016,  6, "Secondary Capture Device Manufacturer");
        e(1660, 0x0018, 0x1018,  6, "Secondary Capture Device Manufacturer's Model Name");
        e(1661, 0x0018, 0x1019,  6, "Secondary Capture Device Software Versions");
        e(1662, 0x0018, 0x1020,  6, "Software Versions");
        e(1663, 0x0018, 0x1030,  6, "Protocol Name");
        e(1664, 0x0018, 0x1040,  6, "Contrast/Bolus Route");
        e(1665, 0x0018, 0x1063, 16, "Frame Time");
        e(1666, 0x0018, 0x1088, 15, "Heart Rate");
        e(1667, 0x0018, 0x1100, 16, "Reconstruction Diameter");
        e(1668, 0x0018, 0x1110, 16, "Distance Source to Detector");
        e(1669, 0x0018, 0x1111, 16, "Distance Source to Patient");
        e(1670, 0x0018, 0x1114, 16, "Estimated Radiographic Magnification Factor");
        e(1671, 0x0018, 0x1120, 16, "Gantry/Detector Tilt");
        e(1672, 0x0018, 0x1130, 16, "Table Height");
        e(1673, 0x0018, 0x1140,  9, "Rotation Direction");
        e(1674, 0x0018, 0x1150, 15, "Exposure Time");
        e(1675, 0x0018, 0x1151, 15, "X-Ray Tube Current");
        e(1676, 0x0018, 0x1152, 15, "Exposure");
        e(1677, 0x0018, 0x1160,  7, "Filter Type");
        e(1678, 0x0018, 0x1170, 15, "Generator Power");
        e(1679, 0x0018, 0x1190, 16, "Focal Spot(s)");
        e(1680, 0x0018, 0x1200, 11, "Date of Last Calibration");
        e(1681, 0x0018, 0x1201, 12, "Time of Last Calibration");
        e(1682, 0x0018, 0x1210,  7, "Convolution Kernel");
        e(1683, 0x0018, 0x1250,  7, "Receive Coil Name");
        e(1684, 0x0018, 0x1251,  7, "Transmit Coil Name");
        e(1685, 0x0018, 0x1310,  3, "Acquisition Matrix");
        e(1686, 0x0018, 0x1312,  9, "In-plane Phase Encoding Direction");
        e(1687, 0x0018, 0x1314, 16, "Flip Angle");
        e(1688, 0x0018, 0x1316, 16, "SAR");
        e(1689, 0x0018, 0x1400,  6, "Acquisition Device Processing Description");
        e(1690, 0x0018, 0x1401,  6, "Acquisition Device Processing Code");
        e(1691, 0x0018, 0x1405, 15, "Relative X-Ray Exposure");
        e(1692, 0x0018, 0x1508,  9, "Positioner Type");
        e(1693, 0x0018, 0x1510, 16, "Positioner Primary Angle");
        e(1694, 0x0018, 0x1511, 16, "Positioner Secondary Angle");
        e(1695, 0x0018, 0x5010,  6, "Transducer Data");
        e(1696, 0x0018, 0x5100,  9, "Patient Position");
        e(1697, 0x0018, 0x5101,  9, "View Position");
        e(1698, 0x0018, 0x6011, 10, "Sequence of Ultrasound Regions");
        e(1699, 0x0018, 0x6012,  3, "Region Spatial Format");
        e(1700, 0x0018, 0x6014,  3, "Region Data Type");
        e(1701, 0x0018, 0x6016,  1, "Region Flags");
        e(1702, 0x0018, 0x6018,  1, "Region Location Min X0");
        e(1703, 0x0018, 0x601A,  1, "Region Location Min Y0");
        e(1704, 0x0018, 0x601C,  1, "Region Location Max X1");
        e(1705, 0x0018, 0x601E,  1, "Region Location Max Y1");
        e(1706, 0x0018, 0x6020, 19, "Reference Pixel X0");
        e(1707, 0x0018, 0x6022, 19, "Reference Pixel Y0");
        e(1708, 0x0018, 0x6024,  3, "Physical Units X Direction");
        e(1709, 0x0018, 0x6026,  3, "Physical Units Y Direction");
        // Type 20 (FD) is the only code that getTypeSize sizes at 8 bytes.
        e(1710, 0x0018, 0x602C, 20, "Physical Delta X");
        e(1711, 0x0018, 0x602E, 20, "Physical Delta Y");
        e(1712, 0x0018, 0x7004,  9, "Detector Type");
        e(1713, 0x0020, 0x0000,  1, "Group Length");
        e(1714, 0x0020, 0x0012, 15, "Acquisition Number");
        e(1715, 0x0020, 0x0013, 15, "Instance Number");
        e(1716, 0x0020, 0x0020,  9, "Patient Orientation");
        e(1717, 0x0020, 0x0032, 16, "Image Position (Patient)");
        e(1718, 0x0020, 0x0037, 16, "Image Orientation (Patient)");
        e(1719, 0x0020, 0x0052,  2, "Frame of Reference UID");
        e(1720, 0x0020, 0x0060,  9, "Laterality");
        e(1721, 0x0020, 0x0062,  9, "Image Laterality");
        e(1722, 0x0020, 0x0100, 15, "Temporal Position Identifier");
        e(1723, 0x0020, 0x0105, 15, "Number of Temporal Positions");
        e(1724, 0x0020, 0x1002, 15, "Images in Acquisition");
        e(1725, 0x0020, 0x1040,  6, "Position Reference Indicator");
        e(1726, 0x0020, 0x1041, 16, "Slice Location");
        e(1727, 0x0020, 0x1200, 15, "Number of Patient Related Studies");
        e(1728, 0x0020, 0x1202, 15, "Number of Patient Related Series");
        e(1729, 0x0020, 0x1204, 15, "Number of Patient Related Instances");
        e(1730, 0x0020, 0x1206, 15, "Number of Study Related Series");
        e(1731, 0x0020, 0x1208, 15, "Number of Study Related Instances");
        e(1732, 0x0020, 0x1209, 15, "Number of Series Related Instances");
        e(1733, 0x0020, 0x4000, 18, "Image Comments");
        e(1734, 0x0028, 0x0000,  1, "Group Length");
        e(1735, 0x0028, 0x0014,  3, "Ultrasound Color Data Present");
        e(1736, 0x0028, 0x0108, 21, "Smallest Pixel Value in Series");
        e(1737, 0x0028, 0x0109, 21, "Largest Pixel Value in Series");
        e(1738, 0x0028, 0x0120, 21, "Pixel Padding Value");
        e(1739, 0x0028, 0x0300,  9, "Quality Control Image");
        e(1740, 0x0028, 0x0301,  9, "Burned In Annotation");
        e(1741, 0x0028, 0x1040,  9, "Pixel Intensity Relationship");
        // Type 23 (SS) is 2 bytes in getTypeSize.
        e(1742, 0x0028, 0x1041, 23, "Pixel Intensity Relationship Sign");
        e(1743, 0x0028, 0x1199,  2, "Palette Color Lookup Table UID");
        e(1744, 0x0028, 0x2114,  9, "Lossy Image Compression Method");
        e(1745, 0x0032, 0x0000,  1, "Group Length");
        e(1746, 0x0032, 0x1032, 14, "Requesting Physician");
        e(1747, 0x0032, 0x1033,  6, "Requesting Service");
        e(1748, 0x0032, 0x1060,  6, "Requested Procedure Description");
        e(1749, 0x0032, 0x1064, 10, "Requested Procedure Code Sequence");
        e(1750, 0x0032, 0x1070,  6, "Requested Contrast Agent");
        e(1751, 0x0038, 0x0000,  1, "Group Length");
        e(1752, 0x0038, 0x0010,  6, "Admission ID");
        e(1753, 0x0038, 0x0050,  6, "Special Needs");
        e(1754, 0x0038, 0x0300,  6, "Current Patient Location");
        e(1755, 0x0038, 0x0500,  6, "Patient State");
        e(1756, 0x0040, 0x0000,  1, "Group Length");
        e(1757, 0x0040, 0x0001,  4, "Scheduled Station AE Title");
        e(1758, 0x0040, 0x0002, 11, "Scheduled Procedure Step Start Date");
        e(1759, 0x0040, 0x0003, 12, "Scheduled Procedure Step Start Time");
        e(1760, 0x0040, 0x0004, 11, "Scheduled Procedure Step End Date");
        e(1761, 0x0040, 0x0005, 12, "Scheduled Procedure Step End Time");
        e(1762, 0x0040, 0x0006, 14, "Scheduled Performing Physician's Name");
        e(1763, 0x0040, 0x0007,  6, "Scheduled Procedure Step Description");
        e(1764, 0x0040, 0x0008, 10, "Scheduled Protocol Code Sequence");
        e(1765, 0x0040, 0x0009,  7, "Scheduled Procedure Step ID");
        e(1766, 0x0040, 0x0010,  7, "Scheduled Station Name");
        e(1767, 0x0040, 0x0011,  7, "Scheduled Procedure Step Location");
        e(1768, 0x0040, 0x0012,  6, "Pre-Medication");
        e(1769, 0x0040, 0x0020,  9, "Scheduled Procedure Step Status");
        e(1770, 0x0040, 0x0100, 10, "Scheduled Procedure Step Sequence");
        e(1771, 0x0040, 0x0220, 10, "Referenced Non-Image Composite SOP Instance Sequence");
        e(1772, 0x0040, 0x0241,  4, "Performed Station AE Title");
        e(1773, 0x0040, 0x0242,  7, "Performed Station Name");
        e(1774, 0x0040, 0x0243,  7, "Performed Location");
        e(1775, 0x0040, 0x0244, 11, "Performed Procedure Step Start Date");
        e(1776, 0x0040, 0x0245, 12, "Performed Procedure Step Start Time");
        e(1777, 0x0040, 0x0250, 11, "Performed Procedure Step End Date");
        e(1778, 0x0040, 0x0251, 12, "Performed Procedure Step End Time");
        e(1779, 0x0040, 0x0252,  9, "Performed Procedure Step Status");
        e(1780, 0x0040, 0x0253,  7, "Performed Procedure Step ID");
        e(1781, 0x0040, 0x0254,  6, "Performed Procedure Step Description");
        e(1782, 0x0040, 0x0255,  6, "Performed Procedure Type Description");
        e(1783, 0x0040, 0x0260, 10, "Performed Protocol Code Sequence");
        e(1784, 0x0040, 0x0270, 10, "Scheduled Step Attributes Sequence");
        e(1785, 0x0040, 0x0275, 10, "Request Attributes Sequence");
        e(1786, 0x0040, 0x0280, 13, "Comments on the Performed Procedure Step");
        e(1787, 0x0040, 0x0281, 10, "Performed Procedure Step Discontinuation Reason Code Sequence");
        e(1788, 0x0040, 0x0340, 10, "Performed Series Sequence");
        e(1789, 0x0040, 0x0400, 18, "Comments on the Scheduled Procedure Step");
        e(1790, 0x0040, 0x1001,  7, "Requested Procedure ID");
        e(1791, 0x0040, 0x1002,  6, "Reason for the Requested Procedure");
        e(1792, 0x0040, 0x1003,  7, "Requested Procedure Priority");
        e(1793, 0x0040, 0x1004,  6, "Patient Transport Arrangements");
        e(1794, 0x0040, 0x1005,  6, "Requested Procedure Location");
        e(1795, 0x0040, 0x1010, 14, "Names of Intended Recipients of Results");
        e(1796, 0x0040, 0x1400, 18, "Requested Procedure Comments");
        e(1797, 0x0040, 0x2004, 11, "Issue Date of Imaging Service Request");
        e(1798, 0x0040, 0x2005, 12, "Issue Time of Imaging Service Request");
        e(1799, 0x0040, 0x2016,  6, "Placer Order Number / Imaging Service Request");
        e(1800, 0x0040, 0x2017,  6, "Filler Order Number / Imaging Service Request");
        e(1801, 0x0040, 0x2400, 18, "Imaging Service Request Comments");
        e(1802, 0x0040, 0x3001,  6, "Confidentiality Constraint on Patient Data Description");
        e(1803, 0x0070, 0x0000,  1, "Group Length");
        e(1804, 0x0088, 0x0000,  1, "Group Length");
        e(1805, 0x2030, 0x0000,  1, "Group Length");
        e(1806, 0x2030, 0x0010,  3, "Annotation Position");
        e(1807, 0x2030, 0x0020,  6, "Text String");
        e(1808, 0x2100, 0x0000,  1, "Group Length");
        e(1809, 0x2100, 0x0010,  7, "Print Job ID");
        e(1810, 0x2100, 0x0020,  9, "Execution Status");
        e(1811, 0x2100, 0x0030,  9, "Execution Status Info");
        e(1812, 0x2100, 0x0040, 11, "Creation Date");
        e(1813, 0x2100, 0x0050, 12, "Creation Time");
        e(1814, 0x2100, 0x0070,  4, "Originator");
        e(1815, 0x2100, 0x0140,  4, "Destination AE");
        e(1816, 0x2100, 0x0170, 15, "Number of Films");
        e(1817, 0x2100, 0x0500, 10, "Referenced Print Job Sequence");
        e(1818, 0x2110, 0x0000,  1, "Group Length");
        e(1819, 0x2110, 0x0010,  9, "Printer Status");
        e(1820, 0x2110, 0x0020,  9, "Printer Status Info");
        e(1821, 0x2110, 0x0030,  6, "Printer Name");
        // Entries with group 5000 also serve every even group 50xx. lookupDDict(0x5002, 0x0010)
        // misses the exact key, retries with group 5000 and returns id 1824.
        e(1822, 0x5000, 0x0000,  1, "Group Length");
        e(1823, 0x5000, 0x0005,  3, "Curve Dimensions");
        e(1824, 0x5000, 0x0010,  3, "Number of Points");
        e(1825, 0x5000, 0x0020,  9, "Type of Data");
        e(1826, 0x5000, 0x0022,  6, "Curve Description");
        e(1827, 0x5000, 0x0030,  7, "Axis Units");
        e(1828, 0x5000, 0x0103,  3, "Data Value Representation");
        e(1829, 0x5000, 0x3000, 22, "Curve Data");
        // The same holds for overlays: lookupDDict(0x6004, 0x3000) retries with group 6000 and
        // returns id 1842, Overlay Data.
        e(1830, 0x6000, 0x0000,  1, "Group Length");
        e(1831, 0x6000, 0x0010,  3, "Overlay Rows");
        e(1832, 0x6000, 0x0011,  3, "Overlay Columns");
        e(1833, 0x6000, 0x0015, 15, "Number of Frames in Overlay");
        e(1834, 0x6000, 0x0022,  6, "Overlay Description");
        e(1835, 0x6000, 0x0040,  9, "Overlay Type");
        e(1836, 0x6000, 0x0045,  6, "Overlay Subtype");
        e(1837, 0x6000, 0x0050, 23, "Overlay Origin");
        e(1838, 0x6000, 0x0051,  3, "Image Frame Origin");
        e(1839, 0x6000, 0x0100,  3, "Overlay Bits Allocated");
        e(1840, 0x6000, 0x0102,  3, "Overlay Bit Position");
        e(1841, 0x6000, 0x1500,  6, "Overlay Label");
        // 1842 is the highest id, SIZE - 1. Registering a higher id needs SIZE raised first;
        // otherwise e() throws ArrayIndexOutOfBoundsException and the class fails to initialize.
        e(1842, 0x6000, 0x3000, 22, "Overlay Data");
    }

    /**
     * All data and methods are static, so a DDict instance holds no state of its own.
     */
    public DDict()
    {
    }

    /**
     * Registers one entry in both views: the arrays at index id and the tag table under the packed
     * key. A second call with the same tag replaces the earlier id in the table. A second call
     * with the same id overwrites the arrays but leaves the earlier tag still mapped to that id.
     */
    private static void e(int id, int group, int element, int type, String description)
    {
      // The id must be in 0 to SIZE - 1; this method does no range check of its own.
      groups[id] = group;
      elements[id] = element;
      types[id] = type;
      descriptions[id] = description;
      // The key packs the tag as group << 16 | element, so (0x0028, 0x0010) becomes 0x00280010.
      // lookupDDict must build its keys the same way to find it.
      tags.put(new Integer((group << 16) | element), new Integer(id));
    }

    // ids without an entry count as the undefined entry
    private static int entry(int dname)
    {
        // Clamps any id to a registered one: ids below 0, at or above SIZE, or without a
        // description map to UNDEFINED. For example entry(25) and entry(5000) both give 1600,
        // while entry(1184) stays 1184. This keeps every getter below free of index errors.
        if (dname < 0 || dname >= SIZE || descriptions[dname] == null) return UNDEFINED;
        else return dname;
    }

    /**
      Returns the entry id of a tag; an unknown tag gives an entry described
      as "Undefined". Overlay (60xx) and curve (50xx) groups with even xx use
      the entries of group 6000 and 5000.
    */

    public static int lookupDDict(int group, int element)
    {
        // The range check keeps the packing unambiguous. Group 0x10000 shifted left by 16
        // overflows to 0, so (0x10000, 0x0000) would hit the key of (0x0000, 0x0000). An element
        // of 0x10000 would spill into the group bits and read as group 0001, element 0000.
        if (group < 0 || group > 0xFFFF || element < 0 || element > 0xFFFF) return UNDEFINED;

      // The exact tag is tried first; the key must be packed exactly as e() packs it.
      Integer id = (Integer)tags.get(new Integer((group << 16) | element));

        // This runs only on an exact miss. Masking with 0xFF01 keeps the high byte and the lowest
        // bit, so the test passes only for even groups 5000 to 50FE and 6000 to 60FE. For example
        // 0x6002 & 0xFF01 is 0x6000, so (0x6002, 0x0010) is retried as (0x6000, 0x0010) and
        // returns 1831, Overlay Rows. The odd group 0x6001 keeps its low bit and gets no retry.
        if (id == null && ((group & 0xFF01) == 0x6000 || (group & 0xFF01) == 0x5000))
          id = (Integer)tags.get(new Integer(((group & 0xFF00) << 16) | element));

        // A result of UNDEFINED thus means either an unknown tag or the tag (FFFF,FFFF), which is
        // registered under that same id.
        if (id == null) return UNDEFINED;
        else return id.intValue();
    }

    /**
     * For an unregistered id this returns the group of the Undefined entry, 0xFFFF.
     */
    public static int getGroup(int dname)
    {
      return groups[entry(dname)];
    }

    /**
     * Unregistered ids give 0xFFFF, through entry() and the Undefined entry.
     */
    public static int getElement(int dname)
    {
      return elements[entry(dname)];
    }

    /**
     * Unregistered ids give 0 (UN), the type stored for the Undefined entry.
     */
    public static int getTypeCode(int dname)
    {
      return types[entry(dname)];
    }

    /**
      Returns the type code of a tag: group lengths (gggg,0000) are UL,
      private creators (odd group, element 0x0010-0x00FF) LO, unknown tags UN.
    */

    public static int getTypeCode(int group, int element)
    {
      // The tag is resolved first, so known tags keep their table type, including even overlay and
      // curve groups reached by the fallback.
      int id = lookupDDict(group, element);

        // Only unknown tags reach the rules below. For example (0x6002, 0x0000) resolves to 1830
        // and returns 1 from the table.
        if (id != UNDEFINED) return types[id];
        // Out-of-range numbers get UN here. lookupDDict already returned UNDEFINED for them, and
        // this check keeps them away from the element and parity rules.
        if (group < 0 || group > 0xFFFF || element < 0 || element > 0xFFFF) return 0;
        // Any unknown tag with element 0000 is taken as a group length and typed UL (1), e.g.
        // (0x0031, 0x0000).
        if (element == 0) return 1;
        // An odd group with an element from 0x0010 to 0x00FF is typed LO (6). For example (0x0009,
        // 0x0010) gives 6, while (0x0009, 0x1010) falls through to 0.
        if ((group & 1) == 1 && element >= 0x0010 && element <= 0x00FF) return 6;
        // Every other unknown tag is UN, including (FFFF,FFFF), whose element fails both rules
        // above.
        return 0;
    }

    /**
     * Unregistered ids return "Undefined", not null, because entry() clamps the id first.
     */
    public static String getDescription(int dname)
    {
      return descriptions[entry(dname)];
    }

    /**
     * Type codes outside 0 to 28 give "UN" rather than an index error. Combined names come back as
     * stored, so getTypeName(22) is "OW|OB".
     */
    public static String getTypeName(int typeCode)
    {
        if (typeCode < 0 || typeCode >= typeNames.length) return "UN";
        else return typeNames[typeCode];
    }

    /**
     * Forwards the call, so it gives the same result as getTypeName for every input.
     */
    public static String typeNameForCode(int typeCode)
    {
      return getTypeName(typeCode);
    }

    /**
      Returns the type code of a two letter VR name, 0 (UN) for unknown names.
    */

    public static int typeCodeForName(String vr)
    {
        // Linear scan over the 29 names. Only two-letter names can match, so 21, 22 and 25 are
        // never returned. The first match wins: "US" gives 3, "OB" 8 and "OW" 24. A null vr
        // matches nothing because String.equals(null) is false.
        for (int i = 0; i < typeNames.length; i++)
          if (typeNames[i].length() == 2 && typeNames[i].equals(vr)) return i;

        // Unknown names, null and names in another letter case such as "us" end here with 0, the
        // same code that a real "UN" returns.
        return 0;
    }

    /**
      Returns the size in bytes of one binary value, 0 for the other types.
    */

    public static int getTypeSize(int typeCode)
    {
        // The case labels are grouped by result, and the remarks beside them name each code's
        // entry in typeNames.
        switch (typeCode)
        {
          case 1:  // UL
          case 5:  // AT
          case 17: // AS
          case 19: // SL
          case 26: // FL
            // getTypeSize(17) for AS returns 4, the same as the 4-byte binary types in this group.
            return 4;
          case 3:  // US
          case 21: // US|SS
          case 23: // SS
            // The combined US|SS code gets the same 2 bytes as US and SS, since either reading is
            // 16 bits wide.
            return 2;
          case 20: // FD
            // FD is the only code with an 8-byte result.
            return 8;
          default:
            // Everything else gets 0, including 22 (OW|OB), 10 (SQ) and codes outside 0 to 28.
            // Here 0 means no fixed single-value size, not an empty value.
            return 0;
        }
    }

    /**
     * Returns exactly getTypeSize(typeCode), e.g. 8 for FD and 0 for SQ.
     */
    public static int getFixedValueLength(int typeCode)
    {
      return getTypeSize(typeCode);
    }

} /* class DDict */

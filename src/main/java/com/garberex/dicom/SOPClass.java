/*
 * Fills the shared UID.entries table with one UIDEntry per SOP class, keyed by an Integer of its
 * code. The codes run without gaps from 4097 to 4183, 87 entries, each tied to a dotted UID
 * string, a long name and a short name. Each entry here carries kind 1, while MetaSOPClass enters
 * its codes from 12289 with kind 3, so code range and kind both tell the two groups apart.
 */
package com.garberex.dicom;

/**
  <CODE>SOPClass</CODE> enters the SOP class UIDs in {@link UID}
  (codes 4097 and up).
*/

class SOPClass
{

    /**
     * Codes follow call order, not UID order. For example 4145 Presentation LUT sits between the
     * procedure step and film session classes, and 4176 Color Softcopy Presentation State follows
     * the PET entries instead of its grayscale counterpart at 4133. A new class should take the
     * next free code, 4184, so that each code in use stays the key of the same UID.
     */
    static void init()
    {
      // The first four codes are the verification, media directory, study content notification and
      // storage commitment classes, none of them image storage.
      add(4097, "1.2.840.10008.1.1", "Verification SOP Class", "VER");
      add(4098, "1.2.840.10008.1.3.10", "Media Storage Directory Storage", "DIR");
      add(4099, "1.2.840.10008.1.9", "Basic Study Content Notification SOP Class", "SCN");
      add(4100, "1.2.840.10008.1.20.1", "Storage Commitment Push Model SOP Class", "STC");
      // Image storage starts at 4101; where a class has presentation and processing variants, the
      // processing one takes the next code and a UID one component longer, as 4102 and 4103 show.
      add(4101, "1.2.840.10008.5.1.4.1.1.1", "Computed Radiography Image Storage", "CR");
      add(4102, "1.2.840.10008.5.1.4.1.1.1.1", "Digital X-Ray Image Storage - For Presentation", "DX");
      add(4103, "1.2.840.10008.5.1.4.1.1.1.1.1", "Digital X-Ray Image Storage - For Processing", "DXR");
      add(4104, "1.2.840.10008.5.1.4.1.1.1.2", "Digital Mammography X-Ray Image Storage - For Presentation", "MG");
      add(4105, "1.2.840.10008.5.1.4.1.1.1.2.1", "Digital Mammography X-Ray Image Storage - For Processing", "MGR");
      add(4106, "1.2.840.10008.5.1.4.1.1.1.3", "Digital Intra-oral X-Ray Image Storage - For Presentation", "IO");
      add(4107, "1.2.840.10008.5.1.4.1.1.1.3.1", "Digital Intra-oral X-Ray Image Storage - For Processing", "IOR");
      add(4108, "1.2.840.10008.5.1.4.1.1.2", "CT Image Storage", "CT");
      add(4109, "1.2.840.10008.5.1.4.1.1.2.1", "Enhanced CT Image Storage", "ECT");
      // Retired classes keep their own codes next to their successors and differ only by the name
      // suffix (Retired), as 4110 here and 4115, 4116 and 4136 below.
      add(4110, "1.2.840.10008.5.1.4.1.1.3", "Ultrasound Multi-frame Image Storage (Retired)", "USMFR");
      add(4111, "1.2.840.10008.5.1.4.1.1.3.1", "Ultrasound Multi-frame Image Storage", "USMF");
      add(4112, "1.2.840.10008.5.1.4.1.1.4", "MR Image Storage", "MR");
      add(4113, "1.2.840.10008.5.1.4.1.1.4.1", "Enhanced MR Image Storage", "EMR");
      add(4114, "1.2.840.10008.5.1.4.1.1.4.2", "MR Spectroscopy Storage", "MRS");
      add(4115, "1.2.840.10008.5.1.4.1.1.5", "Nuclear Medicine Image Storage (Retired)", "NMR");
      add(4116, "1.2.840.10008.5.1.4.1.1.6", "Ultrasound Image Storage (Retired)", "USR");
      add(4117, "1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound Image Storage", "US");
      // The secondary capture family takes 4118 to 4122: the plain class first, then the four
      // multi-frame variants in UID order.
      add(4118, "1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage", "SC");
      add(4119, "1.2.840.10008.5.1.4.1.1.7.1", "Multi-frame Single Bit Secondary Capture Image Storage", "SCSB");
      add(4120, "1.2.840.10008.5.1.4.1.1.7.2", "Multi-frame Grayscale Byte Secondary Capture Image Storage", "SCGB");
      add(4121, "1.2.840.10008.5.1.4.1.1.7.3", "Multi-frame Grayscale Word Secondary Capture Image Storage", "SCGW");
      add(4122, "1.2.840.10008.5.1.4.1.1.7.4", "Multi-frame True Color Secondary Capture Image Storage", "SCTC");
      add(4123, "1.2.840.10008.5.1.4.1.1.8", "Standalone Overlay Storage", "OV");
      add(4124, "1.2.840.10008.5.1.4.1.1.9", "Standalone Curve Storage", "CV");
      // Waveform storage classes occupy 4125 to 4130, one code per waveform kind.
      add(4125, "1.2.840.10008.5.1.4.1.1.9.1.1", "12-lead ECG Waveform Storage", "ECG");
      add(4126, "1.2.840.10008.5.1.4.1.1.9.1.2", "General ECG Waveform Storage", "GECG");
      add(4127, "1.2.840.10008.5.1.4.1.1.9.1.3", "Ambulatory ECG Waveform Storage", "AECG");
      add(4128, "1.2.840.10008.5.1.4.1.1.9.2.1", "Hemodynamic Waveform Storage", "HD");
      add(4129, "1.2.840.10008.5.1.4.1.1.9.3.1", "Cardiac Electrophysiology Waveform Storage", "EPS");
      add(4130, "1.2.840.10008.5.1.4.1.1.9.4.1", "Basic Voice Audio Waveform Storage", "AU");
      add(4131, "1.2.840.10008.5.1.4.1.1.10", "Standalone Modality LUT Storage", "MLUT");
      add(4132, "1.2.840.10008.5.1.4.1.1.11", "Standalone VOI LUT Storage", "VLUT");
      add(4133, "1.2.840.10008.5.1.4.1.1.11.1", "Grayscale Softcopy Presentation State Storage", "GSPS");
      add(4134, "1.2.840.10008.5.1.4.1.1.12.1", "X-Ray Angiographic Image Storage", "XA");
      add(4135, "1.2.840.10008.5.1.4.1.1.12.2", "X-Ray Radiofluoroscopic Image Storage", "RF");
      add(4136, "1.2.840.10008.5.1.4.1.1.12.3", "X-Ray Angiographic Bi-Plane Image Storage (Retired)", "XABP");
      add(4137, "1.2.840.10008.5.1.4.1.1.20", "Nuclear Medicine Image Storage", "NM");
      add(4138, "1.2.840.10008.5.1.4.1.1.66", "Raw Data Storage", "RAW");
      add(4139, "1.2.840.10008.5.1.4.1.1.77.1.1", "VL Endoscopic Image Storage", "VLE");
      add(4140, "1.2.840.10008.5.1.4.1.1.77.1.2", "VL Microscopic Image Storage", "VLM");
      // Here the table leaves image storage: 4141 is a worklist FIND model and 4142 to 4144 are
      // the performed procedure step classes.
      add(4141, "1.2.840.10008.5.1.4.31", "Modality Worklist Information Model - FIND", "MWL");
      add(4142, "1.2.840.10008.3.1.2.3.3", "Modality Performed Procedure Step SOP Class", "MPPS");
      add(4143, "1.2.840.10008.3.1.2.3.4", "Modality Performed Procedure Step Retrieve SOP Class", "MPPSR");
      add(4144, "1.2.840.10008.3.1.2.3.5", "Modality Performed Procedure Step Notification SOP Class", "MPPSN");
      // Print classes span 4145 to 4153 plus 4160; the two print management meta classes are
      // entered by MetaSOPClass under 12289 and 12290 with kind 3, not here.
      add(4145, "1.2.840.10008.5.1.1.23", "Presentation LUT SOP Class", "PLUT");
      add(4146, "1.2.840.10008.5.1.1.1", "Basic Film Session SOP Class", "FS");
      add(4147, "1.2.840.10008.5.1.1.2", "Basic Film Box SOP Class", "FB");
      add(4148, "1.2.840.10008.5.1.1.4", "Basic Grayscale Image Box SOP Class", "GIB");
      add(4149, "1.2.840.10008.5.1.1.4.1", "Basic Color Image Box SOP Class", "CIB");
      add(4150, "1.2.840.10008.5.1.1.15", "Basic Annotation Box SOP Class", "ANN");
      add(4151, "1.2.840.10008.5.1.1.14", "Print Job SOP Class", "PJ");
      add(4152, "1.2.840.10008.5.1.1.16", "Printer SOP Class", "PRN");
      add(4153, "1.2.840.10008.5.1.1.16.376", "Printer Configuration Retrieval SOP Class", "PRNC");
      // Query/retrieve models come as FIND, MOVE and GET triples with consecutive codes and short
      // names ending in F, M and G: patient root 4154 to 4156, study root 4157 to 4159,
      // patient/study only 4161 to 4163.
      add(4154, "1.2.840.10008.5.1.4.1.2.1.1", "Patient Root Query/Retrieve Information Model - FIND", "PRF");
      add(4155, "1.2.840.10008.5.1.4.1.2.1.2", "Patient Root Query/Retrieve Information Model - MOVE", "PRM");
      add(4156, "1.2.840.10008.5.1.4.1.2.1.3", "Patient Root Query/Retrieve Information Model - GET", "PRG");
      add(4157, "1.2.840.10008.5.1.4.1.2.2.1", "Study Root Query/Retrieve Information Model - FIND", "SRF");
      add(4158, "1.2.840.10008.5.1.4.1.2.2.2", "Study Root Query/Retrieve Information Model - MOVE", "SRM");
      add(4159, "1.2.840.10008.5.1.4.1.2.2.3", "Study Root Query/Retrieve Information Model - GET", "SRG");
      add(4160, "1.2.840.10008.5.1.1.24.1", "Basic Print Image Overlay Box SOP Class", "POB");
      add(4161, "1.2.840.10008.5.1.4.1.2.3.1", "Patient/Study Only Query/Retrieve Information Model - FIND", "PSF");
      add(4162, "1.2.840.10008.5.1.4.1.2.3.2", "Patient/Study Only Query/Retrieve Information Model - MOVE", "PSM");
      add(4163, "1.2.840.10008.5.1.4.1.2.3.3", "Patient/Study Only Query/Retrieve Information Model - GET", "PSG");
      add(4164, "1.2.840.10008.5.1.4.1.1.77.1.3", "VL Slide-Coordinates Microscopic Image Storage", "VLSM");
      add(4165, "1.2.840.10008.5.1.4.1.1.77.1.4", "VL Photographic Image Storage", "VLP");
      // Structured report and document classes take 4166 to 4173, with short names such as KO and
      // PDF that follow no common suffix.
      add(4166, "1.2.840.10008.5.1.4.1.1.88.11", "Basic Text SR Storage", "SRT");
      add(4167, "1.2.840.10008.5.1.4.1.1.88.22", "Enhanced SR Storage", "SRE");
      add(4168, "1.2.840.10008.5.1.4.1.1.88.33", "Comprehensive SR Storage", "SRC");
      add(4169, "1.2.840.10008.5.1.4.1.1.88.50", "Mammography CAD SR Storage", "MCAD");
      add(4170, "1.2.840.10008.5.1.4.1.1.88.59", "Key Object Selection Document Storage", "KO");
      add(4171, "1.2.840.10008.5.1.4.1.1.88.65", "Chest CAD SR Storage", "CCAD");
      add(4172, "1.2.840.10008.5.1.4.1.1.88.67", "X-Ray Radiation Dose SR Storage", "RDSR");
      add(4173, "1.2.840.10008.5.1.4.1.1.104.1", "Encapsulated PDF Storage", "PDF");
      add(4174, "1.2.840.10008.5.1.4.1.1.128", "Positron Emission Tomography Image Storage", "PET");
      add(4175, "1.2.840.10008.5.1.4.1.1.129", "Standalone PET Curve Storage", "PETC");
      add(4176, "1.2.840.10008.5.1.4.1.1.11.2", "Color Softcopy Presentation State Storage", "CSPS");
      // The radiotherapy classes close the table at 4177 to 4183; 4183 is the highest code
      // entered.
      add(4177, "1.2.840.10008.5.1.4.1.1.481.1", "RT Image Storage", "RTI");
      add(4178, "1.2.840.10008.5.1.4.1.1.481.2", "RT Dose Storage", "RTD");
      add(4179, "1.2.840.10008.5.1.4.1.1.481.3", "RT Structure Set Storage", "RTS");
      add(4180, "1.2.840.10008.5.1.4.1.1.481.4", "RT Beams Treatment Record Storage", "RTBT");
      add(4181, "1.2.840.10008.5.1.4.1.1.481.5", "RT Plan Storage", "RTP");
      add(4182, "1.2.840.10008.5.1.4.1.1.481.6", "RT Brachy Treatment Record Storage", "RTBR");
      add(4183, "1.2.840.10008.5.1.4.1.1.481.7", "RT Treatment Summary Record Storage", "RTTS");
    }

    /**
     * The code is used both as the Integer map key and inside the UIDEntry, so for every entry
     * added here the key and the entry's own code match.
     */
    private static void add(int code, String uid, String name, String shortName)
    {
      // The last argument 1 marks these as SOP class entries, against 3 for the entries
      // MetaSOPClass adds.
      UID.entries.put(new Integer(code), new UIDEntry(code, uid, name, shortName, 1));
    }

} /* class SOPClass */

/*
 * Registers the DICOM transfer syntax UIDs in the shared UID.entries map, one entry per syntax,
 * under the consecutive integer codes 8193 to 8208. Each entry has its UID string, full name,
 * short name and kind. These codes are the keys that other code uses to refer to a transfer
 * syntax. For example, Compression tests 8193 to 8195 for native data and 8197, 8199, 8204 and
 * 8196 for the encapsulated formats it handles.
 */
package com.garberex.dicom;

/**
  <CODE>TransferSyntax</CODE> enters the transfer syntax UIDs in {@link UID}
  (codes 8193 and up).
*/

class TransferSyntax
{

    static void init()
    {
      add(8193, "1.2.840.10008.1.2", "Implicit VR Little Endian", "IVRLE");
      add(8194, "1.2.840.10008.1.2.1", "Explicit VR Little Endian", "EVRLE");
      add(8195, "1.2.840.10008.1.2.2", "Explicit VR Big Endian", "EVRBE");
      add(8196, "1.2.840.10008.1.2.4.50", "JPEG Baseline (Process 1)", "JPEG1");
      add(8197, "1.2.840.10008.1.2.4.70", "JPEG Lossless, Non-Hierarchical, First-Order Prediction (Process 14 [Selection Value 1])", "JPEG14SV1");
      add(8198, "1.2.840.10008.1.2.4.51", "JPEG Extended (Process 2 & 4)", "JPEG2_4");
      add(8199, "1.2.840.10008.1.2.4.57", "JPEG Lossless, Non-Hierarchical (Process 14)", "JPEG14");
      add(8200, "1.2.840.10008.1.2.4.80", "JPEG-LS Lossless Image Compression", "JPEGLSL");
      add(8201, "1.2.840.10008.1.2.4.81", "JPEG-LS Lossy (Near-Lossless) Image Compression", "JPEGLSN");
      add(8202, "1.2.840.10008.1.2.4.90", "JPEG 2000 Image Compression (Lossless Only)", "J2KL");
      add(8203, "1.2.840.10008.1.2.4.91", "JPEG 2000 Image Compression", "J2K");
      add(8204, "1.2.840.10008.1.2.5", "RLE Lossless", "RLE");
      add(8205, "1.2.840.10008.1.2.1.99", "Deflated Explicit VR Little Endian", "DEVRLE");
      add(8206, "1.2.840.10008.1.2.4.100", "MPEG2 Main Profile @ Main Level", "MPEG2MPML");
      add(8207, "1.2.840.10008.1.2.4.101", "MPEG2 Main Profile @ High Level", "MPEG2MPHL");
      add(8208, "1.2.840.10008.1.2.4.102", "MPEG-4 AVC/H.264 High Profile / Level 4.1", "MPEG4HP41");
    }

    private static void add(int code, String uid, String name, String shortName)
    {
      // The Integer key is the same number as the entry's own constant, so a lookup by code and
      // getConstant on the result agree. Kind 2 marks transfer syntaxes, SOPInstance uses 4 and
      // AbstractSyntaxItem uses 1 for unknown received UIDs.
      UID.entries.put(new Integer(code), new UIDEntry(code, uid, name, shortName, 2));
    }

} /* class TransferSyntax */

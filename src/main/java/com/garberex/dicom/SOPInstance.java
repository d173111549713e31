package com.garberex.dicom;

/**
  <CODE>SOPInstance</CODE> enters the well-known SOP instance UIDs in
  {@link UID} (codes 16385 and up).
*/

class SOPInstance
{

    static void init()
    {
      add(16385, "1.2.840.10008.5.1.1.17", "Printer SOP Instance", "PRNI");
      add(16386, "1.2.840.10008.1.20.1.1", "Storage Commitment Push Model SOP Instance", "STCI");
      add(16387, "1.2.840.10008.5.1.1.17.376", "Printer Configuration Retrieval SOP Instance", "PRNCI");
    }

    private static void add(int code, String uid, String name, String shortName)
    {
      // The trailing 4 marks SOP instance entries; codes from 16385 stay clear of the meta SOP
      // class range at 12289.
      UID.entries.put(new Integer(code), new UIDEntry(code, uid, name, shortName, 4));
    }

} /* class SOPInstance */

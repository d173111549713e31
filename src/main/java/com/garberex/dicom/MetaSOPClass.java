package com.garberex.dicom;

/**
  <CODE>MetaSOPClass</CODE> enters the meta SOP class UIDs in {@link UID}
  (codes 12289 and up).
*/

class MetaSOPClass
{

    static void init()
    {
      add(12289, "1.2.840.10008.5.1.1.9", "Basic Grayscale Print Management Meta SOP Class", "GPM");
      add(12290, "1.2.840.10008.5.1.1.18", "Basic Color Print Management Meta SOP Class", "CPM");
    }

    private static void add(int code, String uid, String name, String shortName)
    {
      // The trailing 3 marks meta SOP class entries; put replaces any entry already stored under
      // the same code.
      UID.entries.put(new Integer(code), new UIDEntry(code, uid, name, shortName, 3));
    }

} /* class MetaSOPClass */

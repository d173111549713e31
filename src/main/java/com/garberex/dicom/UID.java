/*
 * Keeps a static registry of UID entries keyed by integer code, filled when the class loads and
 * extendable through addEntry. Lookups by code use the hash table directly. Lookups by value
 * string or short name scan every entry and return the first match in the table's unspecified
 * iteration order.
 */
package com.garberex.dicom;

import java.util.Enumeration;
import java.util.Hashtable;

/**
  <CODE>UID</CODE> contains elements from the DICOM UID dictionary.

  @see UIDEntry
  @see IllegalValueException
*/

public class UID
{

  /**
    Code for an unknown UID.
  */

  public final static int UnknownUID            = 0x0000;

  /**
    Code of the DICOM Application Context Name UID.
  */

  public final static int DICOMApplicationContextName         = 0x5001;

    static Hashtable entries = new Hashtable();

    /**
     * The init methods of the other UID groups run before the application context entry is stored.
     */
    static
    {
      TransferSyntax.init();
      SOPClass.init();
      MetaSOPClass.init();
      SOPInstance.init();

        entries.put(new Integer(DICOMApplicationContextName),
          new UIDEntry(DICOMApplicationContextName, "1.2.840.10008.3.1.1.1",
            "DICOM Application Context Name", "AC",
            5));
    }

    public static UIDEntry getUIDEntry(int UIDCode) throws IllegalValueException
    {
      UIDEntry entry = (UIDEntry)entries.get(new Integer(UIDCode));

        // An absent code raises IllegalValueException rather than returning null.
        if (entry == null) throw new IllegalValueException("UID not found");
        else return entry;
    }

    public static UIDEntry getUIDEntry(String UIDString) throws UnknownUIDException
    {
      Enumeration e = entries.elements();
      UIDEntry entry;

        while (e.hasMoreElements())
        {
          entry = (UIDEntry)e.nextElement();
            // Linear scan that needs an exact, case-sensitive match on the value string.
            if (entry.getValue().equals(UIDString)) return entry;
        }

        throw new UnknownUIDException(UIDString, "Unknown UID: '" + UIDString + "'");
    }

    static UIDEntry getUIDEntryByShortName(String shortUIDName) throws UnknownUIDException
    {
      Enumeration e = entries.elements();
      UIDEntry entry;

        while (e.hasMoreElements())
        {
          entry = (UIDEntry)e.nextElement();
            if (entry.getShortName().equals(shortUIDName)) return entry;
        }

        throw new UnknownUIDException(shortUIDName, "Unknown UID: '" + shortUIDName + "'");
    }

    public static void addEntry(int UIDCode, UIDEntry entry) throws DicomException
    {
      Integer key = new Integer(UIDCode);

        // Duplicate codes are rejected instead of replaced; the message shows the code in hex,
        // e.g. 0x5001.
        if (entries.containsKey(key))
          throw new DicomException("Entry with id = 0x" + Integer.toHexString(UIDCode)
          + " already present in UID");
        else entries.put(key, entry);
    }

	public static String toString(int UIDCode) throws IllegalValueException
  {
    return getUIDEntry(UIDCode).getValue();
  }

} /* class UID */

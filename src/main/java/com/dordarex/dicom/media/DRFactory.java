package com.dordarex.dicom.media;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.util.IDicomObjectFilter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Creates the Directory Records of stored objects, and filters and tag
 * lists for them.
 */
public class DRFactory {

    /**
     * Record types of the path from patient to instance; the instance record
     * may be of any type.
     */
    public static final String[] INSTANCE_TYPE_PATH =
            { "PATIENT", "STUDY", "SERIES", null };

    // attributes copied from the object into its records: specific character
    // set, and the keys of the level (as in DOFFactory)
    private static final int[] PATIENT_DNAMES = { 57, 147, 148, 150, 152 };
    private static final int[] STUDY_DNAMES = { 57, 425, 427, 64, 70, 77, 95 };
    private static final int[] SERIES_DNAMES = { 57, 426, 81, 428 };
    /**
     * Instance records copy only these; file ID, referenced UIDs and transfer syntax are added in
     * createNodePath.
     */
    private static final int[] INSTANCE_DNAMES = { 57, 1715 };

    // instance record type by SOP class UID; others are IMAGE
    private static final Hashtable RECORD_TYPES = new Hashtable();
    static {
        // Several class UIDs share one record type. A class not listed maps to IMAGE in
        // getRecordType.
        String[][] types = {
            { "1.2.840.10008.5.1.4.1.1.88.11", "SR DOCUMENT" },
            { "1.2.840.10008.5.1.4.1.1.88.22", "SR DOCUMENT" },
            { "1.2.840.10008.5.1.4.1.1.88.33", "SR DOCUMENT" },
            { "1.2.840.10008.5.1.4.1.1.88.50", "SR DOCUMENT" },
            { "1.2.840.10008.5.1.4.1.1.88.65", "SR DOCUMENT" },
            { "1.2.840.10008.5.1.4.1.1.88.67", "SR DOCUMENT" },
            { "1.2.840.10008.5.1.4.1.1.88.59", "KEY OBJECT DOC" },
            { "1.2.840.10008.5.1.4.1.1.11.1", "PRESENTATION" },
            { "1.2.840.10008.5.1.4.1.1.11.2", "PRESENTATION" },
            { "1.2.840.10008.5.1.4.1.1.9.1.1", "WAVEFORM" },
            { "1.2.840.10008.5.1.4.1.1.9.1.2", "WAVEFORM" },
            { "1.2.840.10008.5.1.4.1.1.9.1.3", "WAVEFORM" },
            { "1.2.840.10008.5.1.4.1.1.9.2.1", "WAVEFORM" },
            { "1.2.840.10008.5.1.4.1.1.9.3.1", "WAVEFORM" },
            { "1.2.840.10008.5.1.4.1.1.9.4.1", "WAVEFORM" },
            { "1.2.840.10008.5.1.4.1.1.481.2", "RT DOSE" },
            { "1.2.840.10008.5.1.4.1.1.481.3", "RT STRUCTURE SET" },
            { "1.2.840.10008.5.1.4.1.1.481.4", "RT TREAT RECORD" },
            { "1.2.840.10008.5.1.4.1.1.481.5", "RT PLAN" },
            { "1.2.840.10008.5.1.4.1.1.481.6", "RT TREAT RECORD" },
            { "1.2.840.10008.5.1.4.1.1.481.7", "RT TREAT RECORD" },
            { "1.2.840.10008.5.1.4.1.1.104.1", "ENCAP DOC" },
            { "1.2.840.10008.5.1.4.1.1.66", "RAW DATA" },
            { "1.2.840.10008.5.1.4.1.1.4.2", "SPECTROSCOPY" } };
        // A UID repeated in the table would keep its later type, since put replaces the earlier
        // one.
        for (int i = 0; i < types.length; ++i) {
            RECORD_TYPES.put(types[i][0], types[i][1]);
        }
    }

    /**
     * New records start with zero next and lower offsets, which means unlinked.
     */
    private static final Long LONG0 = new Long(0);

// Static --------------------------------------------------------

    /** Returns the Directory Record Type of objects of SOP class <code>cuid</code>. */
    public static String getRecordType(String cuid) {
        // cuid must be non-null, because Hashtable.get throws NullPointerException for a null key.
        String type = (String)RECORD_TYPES.get(cuid);
        return type != null ? type : "IMAGE";
    }

    /**
     * Returns the records patient, study, series and instance of
     * <code>ds</code>, stored in <code>fileID</code> in transfer syntax
     * <code>tsUID</code>.
     */
    public static DRNode[] createNodePath(DicomObject ds, String[] fileID,
            String tsUID) throws DicomException {
        DicomObject instance = createDR(getRecordType(ds.getS(62)), ds,
                INSTANCE_DNAMES);
        // Each path component becomes one value of attribute 50, in order. An empty fileID appends
        // none.
        for (int i = 0; i < fileID.length; ++i) {
            instance.append(50, fileID[i]);
        }
        instance.set(52, ds.get(62));
        instance.set(53, ds.get(63));
        instance.set(54, tsUID);
        // The order matches INSTANCE_TYPE_PATH. The nodes are built last because a DRNode fixes
        // its key at construction, and the instance key is read from attribute 53, which is set
        // just above.
        return new DRNode[] {
            new DRNode(createDR("PATIENT", ds, PATIENT_DNAMES)),
            new DRNode(createDR("STUDY", ds, STUDY_DNAMES)),
            new DRNode(createDR("SERIES", ds, SERIES_DNAMES)),
            new DRNode(instance) };
    }

    /**
     * Filter on Referenced SOP Class (52) and Instance (53) UID in File of
     * instance records; null or empty UIDs match any; null if both do.
     */
    public static IDicomObjectFilter createRefSOPFilter(String sopCUID,
            String sopIUID) {
        final String cuid = sopCUID != null && sopCUID.length() > 0 ? sopCUID : null;
        final String iuid = sopIUID != null && sopIUID.length() > 0 ? sopIUID : null;
        if (cuid == null && iuid == null) {
            // The find methods treat a null filter as matching every record.
            return null;
        }
        return new IDicomObjectFilter() {
            public boolean accept(DicomObject dr) {
                // A record lacking the attribute fails any criterion that is set.
                return (cuid == null || cuid.equals(dr.get(52)))
                        && (iuid == null || iuid.equals(dr.get(53)));
            }
        };
    }

    /**
     * Returns code -> int[] of (group << 16) | element for each property
     * <code>prefix + code</code>, whose value lists tags as "(gggg,eeee)".
     * @exception IllegalArgumentException if a value is not a list of tags.
     */
    public static Hashtable parseProperties(Properties props, String prefix) {
        Hashtable table = new Hashtable();
        for (Enumeration en = props.propertyNames(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            if (!key.startsWith(prefix)) {
                continue;
            }
            String val = props.getProperty(key);
            // Parentheses, comma, space and tab all split tokens, so "(0010,0020)" gives "0010"
            // and "0020", which become 0x00100020. An odd token count drops the last token: 5
            // tokens give 2 tags.
            StringTokenizer tkn = new StringTokenizer(val, "(), \t");
            int[] tags = new int[tkn.countTokens() / 2];
            try {
                for (int i = 0; i < tags.length; ++i) {
                    tags[i] = Integer.parseInt(tkn.nextToken(), 16) << 16
                            | Integer.parseInt(tkn.nextToken(), 16);
                }
            } catch (NumberFormatException e) {
                // The cause is not chained; the message carries the key and the raw value.
                throw new IllegalArgumentException(key + "=" + val
                        + " is not a list of (gggg,eeee)");
            }
            table.put(key.substring(prefix.length()), tags);
        }
        return table;
    }

// Private -------------------------------------------------------

    private static DicomObject createDR(String type, DicomObject ds,
            int[] dnames) throws DicomException {
        // 0xFFFF in attribute 46 marks the record in use, the same value DRNode.setInUse writes.
        DicomObject dr = new DicomObject();
        dr.set(45, LONG0);
        dr.set(46, new Integer(0xFFFF));
        dr.set(47, LONG0);
        dr.set(48, type);
        for (int i = 0; i < dnames.length; ++i) {
            // Every value of a multi-valued attribute is copied, in index order.
            for (int j = 0, n = ds.getSize(dnames[i]); j < n; ++j) {
                dr.append(dnames[i], ds.get(dnames[i], j));
            }
        }
        return dr;
    }

    /**
     * Only static methods, so no instances are made.
     */
    private DRFactory() {
    }
}

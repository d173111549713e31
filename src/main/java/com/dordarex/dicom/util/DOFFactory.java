package com.dordarex.dicom.util;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * Makes filters for the Directory Records of one level (patient, study,
 * series, image) from the keys of a query identifier. A record matches if,
 * for every key of the level given in the identifier with a value, its own
 * value equals one of the key's values (a list of UIDs matches each of them).
 */
public class DOFFactory {

// Static --------------------------------------------------------

    // patient's name, patient ID, birth date, sex
    private static final DOFFactory PATIENT =
            new DOFFactory(new int[] { 147, 148, 150, 152 });
    // study instance UID, study ID, date, time, accession number, description
    private static final DOFFactory STUDY =
            new DOFFactory(new int[] { 425, 427, 64, 70, 77, 95 });
    // series instance UID, modality, series number
    private static final DOFFactory SERIES =
            new DOFFactory(new int[] { 426, 81, 428 });
    // instance number; the SOP instance UID is in the record as 53, see
    // DRFactory.createRefSOPFilter
    private static final DOFFactory IMAGE =
            new DOFFactory(new int[] { 1715 });

    /**
     * These are shared single instances; getFilter keeps no state in them.
     */
    public static DOFFactory getPatientDOFFactory() {
        return PATIENT;
    }

    public static DOFFactory getStudyDOFFactory() {
        return STUDY;
    }

    public static DOFFactory getSeriesDOFFactory() {
        return SERIES;
    }

    public static DOFFactory getImageDOFFactory() {
        return IMAGE;
    }

// Public --------------------------------------------------------

    /**
     * Returns the filter of the keys of this level in <code>keys</code>, or
     * null (matches every record) if none of them has a value.
     */
    public IDicomObjectFilter getFilter(DicomObject keys) throws DicomException {
        // The arrays are sized for every key of the level, but only the first n entries are
        // filled.
        final int[] dnames = new int[_dnames.length];
        final String[][] values = new String[_dnames.length][];
        int n = 0;
        for (int i = 0; i < _dnames.length; ++i) {
            int size = keys.getSize(_dnames[i]);
            // A key that is absent, has no values, or has an empty first value does not constrain
            // the match. Only the first value is tested for emptiness.
            String first = size > 0 ? keys.getS(_dnames[i]) : null;
            if (first == null || first.length() == 0) {
                continue;
            }
            dnames[n] = _dnames[i];
            values[n] = new String[size];
            // All values are kept, so a multi-valued key matches a record equal to any one of
            // them.
            for (int j = 0; j < size; ++j) {
                values[n][j] = keys.getS(_dnames[i], j);
            }
            ++n;
        }
        if (n == 0) {
            return null;
        }
        // A final copy of n, for use in the anonymous filter.
        final int count = n;
        return new IDicomObjectFilter() {
            public boolean accept(DicomObject dr) throws DicomException {
                for (int i = 0; i < count; ++i) {
                    if (!matches(dr, dnames[i], values[i])) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

// Private -------------------------------------------------------

    private final int[] _dnames;

    private DOFFactory(int[] dnames) {
        _dnames = dnames;
    }

    private static boolean matches(DicomObject dr, int dname, String[] values)
            throws DicomException {
        // Only the record's first value is compared. A record lacking the attribute never matches
        // a constrained key.
        String val = dr.getSize(dname) > 0 ? dr.getS(dname) : null;
        for (int i = 0; val != null && i < values.length; ++i) {
            // The comparison is exact and case-sensitive, with no wildcard handling.
            if (val.equals(values[i])) {
                return true;
            }
        }
        return false;
    }
}

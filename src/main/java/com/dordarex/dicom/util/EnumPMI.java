package com.dordarex.dicom.util;

import com.garberex.dicom.DicomException;

/**
 * Constants for the defined terms of Photometric Interpretation (0028,0004), in the order of
 * PS3.3, with the number of samples per pixel of each.
 */
public final class EnumPMI {

    public static final int MONOCHROME1 = 0;
    public static final int MONOCHROME2 = 1;
    public static final int PALETTE_COLOR = 2;
    public static final int RGB = 3;

    /**
     * Each name sits at the index of its constant and of its SAMPLES entry, so both arrays must
     * keep the same order and length.
     */
    static final String[] NAMES = {
        "MONOCHROME1",
        "MONOCHROME2",
        "PALETTE COLOR",
        "RGB",
        "HSV",
        "ARGB",
        "CMYK",
        "YBR_FULL",
        "YBR_FULL_422",
        "YBR_PARTIAL_422",
        "YBR_PARTIAL_420",
        "YBR_ICT",
        "YBR_RCT"
    };

    /** Samples per pixel, indexed by the constant. */
    public static final int[] SAMPLES = { 1, 1, 1, 3, 3, 4, 4, 3, 3, 3, 3, 3, 3 };

    private EnumPMI() {}

    /**
     * Returns the constant of the given Photometric Interpretation; a missing or unknown value
     * throws.
     */
    public static int getConstant(String pmi) throws DicomException {
        if (pmi != null) {
            // Values are padded to even length with a space, so "PALETTE COLOR " matches after
            // trimming; the comparison stays case-sensitive.
            pmi = pmi.trim();
            for (int i = 0; i < NAMES.length; ++i) {
                if (NAMES[i].equals(pmi)) {
                    return i;
                }
            }
        }
        throw new DicomException("Unknown Photometric Interpretation: " + pmi);
    }

    public static String toString(int pmi) {
        // A constant outside 0 to 12 throws ArrayIndexOutOfBoundsException.
        return NAMES[pmi];
    }

    public static boolean isGrayscale(int pmi) {
        return pmi == MONOCHROME1 || pmi == MONOCHROME2;
    }
}

package com.dordarex.dicom.util;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * Builds lookup tables from LUT items (LUT Descriptor and LUT Data) and the total LUT of an
 * image: modality LUT or rescale, VOI LUT or window, presentation LUT or shape.
 */
public final class LUTFactory {

    /** Projection X-ray SOP classes, whose modality LUT and rescale values are not applied. */
    private static final String[] XRAY_SOP_CLASSES = {
        "1.2.840.10008.5.1.4.1.1.1.1",
        "1.2.840.10008.5.1.4.1.1.1.1.1",
        "1.2.840.10008.5.1.4.1.1.1.2",
        "1.2.840.10008.5.1.4.1.1.1.2.1",
        "1.2.840.10008.5.1.4.1.1.1.3",
        "1.2.840.10008.5.1.4.1.1.1.3.1",
        "1.2.840.10008.5.1.4.1.1.12.1",
        "1.2.840.10008.5.1.4.1.1.12.2",
        "1.2.840.10008.5.1.4.1.1.12.3"
    };

    private LUTFactory() {}

    public static boolean isXRaySOPClass(DicomObject ds) throws DicomException {
        // equals compares exactly, so a null UID or one with trailing padding is not an X-ray
        // class.
        String cuid = ds.getS(62);
        for (int i = 0; i < XRAY_SOP_CLASSES.length; ++i) {
            if (XRAY_SOP_CLASSES[i].equals(cuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {min, max} of the LUT Data of the item.
     */
    public static int[] calcMinMax(DicomObject lutItem) throws DicomException {
        int[] data = getLUTData(lutItem);
        int[] mm = { data[0], data[0] };
        for (int i = 1; i < data.length; ++i) {
            if (data[i] < mm[0]) mm[0] = data[i];
            if (data[i] > mm[1]) mm[1] = data[i];
        }
        return mm;
    }

    /**
     * Creates the LUT of the item, over the inputs from the first mapped value of its descriptor.
     */
    public static LUT createLUT(DicomObject lutItem) throws DicomException {
        return toShortLUT(lutItem.getI(506, 1), getLUTData(lutItem));
    }

    /**
     * Reads the LUT Data as 16-bit little endian words, or as bytes if the data holds one byte
     * per entry. A count of 0 in the descriptor means 65536 entries.
     */
    private static int[] getLUTData(DicomObject lutItem) throws DicomException {
        // Exactly three descriptor values are required: count, first mapped value and bit depth.
        if (lutItem.getSize(506) != 3) {
            throw new DicomException("Missing or Invalid LUT Descriptor");
        }
        int len = lutItem.getI(506, 0);
        if (len == 0) {
            len = 0x10000;
        }
        byte[] b = (byte[]) lutItem.get(509);
        if (b == null || b.length < len) {
            throw new DicomException("Missing or Invalid LUT Data");
        }
        // Words are chosen when there are at least two bytes per entry: 256 entries read as words
        // from 512 bytes, and as bytes from 256 to 511 bytes.
        boolean words = b.length >= len << 1;
        int[] data = new int[len];
        for (int i = 0; i < len; ++i) {
            // Little endian, so bytes 0x34 and 0x12 give 0x1234.
            data[i] = words ? (b[i << 1] & 0xff) | ((b[(i << 1) + 1] & 0xff) << 8) : b[i] & 0xff;
        }
        return data;
    }

    public static LUT.Short createShortLUT(int minVal, int maxVal, int outMax, boolean inverse,
            DicomObject modalityDs, DicomObject voiDs, DicomObject presentationLutModule)
            throws DicomException {
        return toShortLUT(minVal, calcTotalLUT(minVal, maxVal, outMax, inverse, modalityDs, voiDs,
                presentationLutModule, new int[] { minVal, maxVal }));
    }

    public static LUT.Byte1 createByteLUT(int minVal, int maxVal, int outMax, boolean inverse,
            DicomObject modalityDs, DicomObject voiDs, DicomObject presentationLutModule)
            throws DicomException {
        return toByteLUT(minVal, calcTotalLUT(minVal, maxVal, outMax, inverse, modalityDs, voiDs,
                presentationLutModule, new int[] { minVal, maxVal }));
    }

    /**
     * 8-bit LUT for the image; without a VOI LUT or window the actual range of the samples is
     * mapped to 0..255.
     */
    public static LUT.Byte1 createByteLUT(PixelMatrix pm, DicomObject ds)
            throws DicomException {
        // Projection X-ray classes get no modality LUT or rescale. MONOCHROME1 inverts the output,
        // and pm.calcMinMax() sets the default window.
        return toByteLUT(pm.getMinVal(), calcTotalLUT(pm.getMinVal(), pm.getMaxVal(), 255,
                "MONOCHROME1".equals(pm.getPhotometricInterpretation()),
                isXRaySOPClass(ds) ? null : ds, ds, null, pm.calcMinMax()));
    }

    private static LUT.Short toShortLUT(int offset, int[] data) {
        short[] s = new short[data.length];
        for (int i = 0; i < s.length; ++i) {
            // The cast keeps the low 16 bits; lookups mask with 0xffff to get 0 to 65535 back.
            s[i] = (short) data[i];
        }
        return new LUT.Short(offset, s);
    }

    private static LUT.Byte1 toByteLUT(int minVal, int[] out) {
        byte[] b = new byte[out.length];
        for (int i = 0; i < b.length; ++i) {
            // Only the low 8 bits are kept, so entries must be at most 255 to survive.
            b[i] = (byte) out[i];
        }
        return new LUT.Byte1(minVal, b);
    }

    /**
     * Maps each input minVal..maxVal through modality, VOI and presentation LUT to 0..outMax.
     * Without VOI LUT and window, the modality values of range {min, max} span the output.
     */
    private static int[] calcTotalLUT(int minVal, int maxVal, int outMax, boolean inverse,
            DicomObject modalityDs, DicomObject voiDs, DicomObject plutModule, int[] range)
            throws DicomException {
        LUT.Short mLut = null;
        float slope = 1, intercept = 0;
        if (modalityDs != null) {
            // A modality LUT sequence wins over rescale. Rescale applies only when both slope and
            // intercept are present; otherwise slope 1 and intercept 0 leave values unchanged.
            if (modalityDs.getSize(505) > 0) {
                mLut = (LUT.Short) createLUT((DicomObject) modalityDs.get(505));
            } else if (modalityDs.get(490) != null && modalityDs.get(489) != null) {
                slope = ((Float) modalityDs.get(490)).floatValue();
                intercept = ((Float) modalityDs.get(489)).floatValue();
            }
        }
        LUT.Short vLut = null;
        int vMax = 0;
        double c, w;
        if (voiDs != null && voiDs.getSize(510) > 0) {
            DicomObject item = (DicomObject) voiDs.get(510);
            vLut = (LUT.Short) createLUT(item);
            // The bit depth in descriptor value 2 scales lookups to 0..1; for example, 12 bits
            // give 4095.
            vMax = (1 << item.getI(506, 2)) - 1;
            // These are unused with a VOI LUT and are set only for definite assignment.
            c = w = 0;
        } else if (voiDs != null && voiDs.get(487) != null && voiDs.get(488) != null) {
            c = ((Float) voiDs.get(487)).floatValue();
            w = ((Float) voiDs.get(488)).floatValue();
        } else {
            double m0 = modality(range[0], mLut, slope, intercept);
            double m1 = modality(range[1], mLut, slope, intercept);
            // A modality range of 0 to 4095 gives center 2048 and width 4096, so 0 maps to 0 and
            // 4095 to 1. Math.abs keeps the width positive under a negative slope.
            c = (m0 + m1 + 1) / 2;
            w = Math.abs(m1 - m0) + 1;
        }
        LUT.Short pLut = null;
        int pMax = 0;
        boolean pInverse = false;
        if (plutModule != null) {
            if (plutModule.getSize(1239) > 0) {
                DicomObject item = (DicomObject) plutModule.get(1239);
                pLut = (LUT.Short) createLUT(item);
                pMax = (1 << item.getI(506, 2)) - 1;
            } else {
                pInverse = "INVERSE".equals(plutModule.getS(1240));
            }
        }
        // There is one entry per stored value, so entry i holds input minVal + i; -1024 to 3071
        // gives 4096 entries.
        int[] out = new int[maxVal - minVal + 1];
        for (int i = 0; i < out.length; ++i) {
            double x = modality(minVal + i, mLut, slope, intercept);
            double v;
            // With a window width of 1 or less, no x lies between the two thresholds, so the
            // division by w - 1 is never reached.
            if (vLut != null) {
                v = (vLut.lookupShort((int) Math.round(x)) & 0xffff) / (double) vMax;
            } else if (x <= c - 0.5 - (w - 1) / 2) {
                v = 0;
            } else if (x > c - 0.5 + (w - 1) / 2) {
                v = 1;
            } else {
                // PS3.3 C.11.2.1.2
                v = (x - (c - 0.5)) / (w - 1) + 0.5;
            }
            if (pLut != null) {
                // v is scaled to the table length; for example, 0.5 with 4096 entries looks up
                // index 2048.
                v = (pLut.lookupShort((int) Math.round(v * (pLut.getLength() - 1))) & 0xffff)
                        / (double) pMax;
            }
            // Inversion applies when exactly one of the caller's flag and an INVERSE shape is set;
            // both together cancel.
            if (inverse != pInverse) {
                v = 1 - v;
            }
            // Math.min caps VOI LUT entries above the maximum of their depth.
            out[i] = (int) Math.round(Math.min(1, v) * outMax);
        }
        return out;
    }

    private static double modality(int in, LUT.Short mLut, float slope, float intercept) {
        // Modality LUT output is read unsigned; rescale is computed in double.
        return mLut != null ? mLut.lookupShort(in) & 0xffff : in * (double) slope + intercept;
    }
}

package com.dordarex.dicom.util;

import com.garberex.dicom.DicomObject;

/**
 * Images for the tests of the pixel services, made from given samples.
 */
public class TestImages {

    /** Image with one frame; high bit = bits stored - 1, planar configuration 0 if color. */
    public static DicomObject image(int rows, int cols, int bitsAllocated, int bitsStored,
            int pixelRepresentation, String pmi, int samplesPerPixel, byte[] pixels)
            throws Exception {
        DicomObject d = new DicomObject();
        d.set(62, "1.2.840.10008.5.1.4.1.1.2");
        d.set(63, "1.2.3.4.5");
        d.set(461, new Integer(samplesPerPixel));
        d.set(462, pmi);
        // Planar configuration is set only for more than one sample, as the description of the
        // method says.
        if (samplesPerPixel > 1)
            d.set(463, new Integer(0));
        d.set(466, new Integer(rows));
        d.set(467, new Integer(cols));
        d.set(475, new Integer(bitsAllocated));
        d.set(476, new Integer(bitsStored));
        // High bit is bits stored - 1, so the stored bits sit at the low end of each word; 12
        // stored bits give high bit 11.
        d.set(477, new Integer(bitsStored - 1));
        d.set(478, new Integer(pixelRepresentation));
        d.set(1184, pixels);
        return d;
    }

    /** Values as 16-bit little endian words. */
    public static byte[] words(int[] v) {
        byte[] b = new byte[v.length * 2];
        for (int i = 0; i < v.length; i++) {
            // The casts keep the low 8 bits of each part, so bits above 0xFFFF are lost; 0x0123
            // gives bytes 0x23, 0x01.
            b[2 * i] = (byte) v[i];
            b[2 * i + 1] = (byte) (v[i] >> 8);
        }
        return b;
    }

    /** LUT item: descriptor {data.length, first, bits}, 16-bit data. */
    public static DicomObject lutItem(int first, int bits, int[] data) throws Exception {
        DicomObject item = new DicomObject();
        // The three descriptor values go at indexes 0, 1 and 2 of the one element, in this order.
        item.set(506, new Integer(data.length), 0);
        item.set(506, new Integer(first), 1);
        item.set(506, new Integer(bits), 2);
        item.set(509, words(data));
        return item;
    }
}

/*
 * Builds a 6 by 4 test image of 16-bit samples counting up from -1000 and sets both values of 470
 * to 0.5. It then checks that Resampler.resample leaves an image that already fits alone, and that
 * a smaller target shrinks it by picking source samples and rewrites the attributes tied to size
 * and identity.
 */
package com.dordarex.dicom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dordarex.dicom.util.PixelMatrix;
import com.dordarex.dicom.util.TestImages;
import com.garberex.dicom.DicomObject;

import org.junit.Test;

/**
 * Downsampling of an image that does not fit, as StorageSCU asks for it.
 */
public class ResamplerTest {

    @Test
    public void resampleToFitKeepsProportionsAndSamples() throws Exception {
        int[] v = new int[24];
        for (int i = 0; i < 24; i++)
            v[i] = -1000 + i;
        DicomObject d = TestImages.image(6, 4, 16, 16, 1, "MONOCHROME2", 1, TestImages.words(v));
        d.set(470, new Float(0.5f), 0);
        d.set(470, new Float(0.5f), 1);
        // Returns false when the image already fits the 6 by 4 limit.
        assertFalse(Resampler.resample(d, 6, 4));

        assertTrue(Resampler.resample(d, 3, 3));
        assertEquals(3, d.getI(466));
        assertEquals(2, d.getI(467));
        // The result has three rows of two samples, so sample 3 is row 1, column 1 and sample 4 is
        // row 2, column 0 of the result.
        PixelMatrix pm = PixelMatrix.create(d);
        // rows 0, 2, 5 and columns 0, 3 of the source
        assertEquals(-1000 + 2 * 4 + 3, pm.getSample(3));
        assertEquals(-1000 + 5 * 4, pm.getSample(4));
        assertEquals("DERIVED", d.getS(58));
        // The resampled image gets a new value at 63, while the earlier value is kept at 116 of
        // the item under 123.
        assertNotEquals("1.2.3.4.5", d.getS(63));
        assertEquals("1.2.3.4.5", ((DicomObject) d.get(123)).getS(116));
        assertEquals(4f, ((Float) d.get(1313)).floatValue(), 0f);
        // Halving both sizes, 6 to 3 and 4 to 2, doubles each value of 470 from 0.5 to 1.
        assertEquals(1f, ((Float) d.get(470, 0)).floatValue(), 1e-6);
        assertEquals(1f, ((Float) d.get(470, 1)).floatValue(), 1e-6);
        assertEquals(1, d.getI(473, 0));
        assertEquals(1, d.getI(473, 1));
    }
}

/*
 * Tests PixelMatrix.create and LUTFactory on small images from TestImages and on DicomObjects
 * built by hand. The first test checks which PixelMatrix subclass create picks from bits allocated
 * and pixel representation, and how samples are masked and sign-extended by bits stored and high
 * bit. The second traces LUTFactory through no VOI, rescale with a window, a modality LUT, a VOI
 * LUT and the INVERSE presentation shape. The third builds a segmented red palette and checks its
 * 8-bit and 16-bit expansions entry by entry.
 */
package com.dordarex.dicom.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garberex.dicom.DicomObject;

import org.junit.Test;

/**
 * Sample types by bits allocated and pixel representation, the branches of the total LUT and the
 * segmented palette color LUTs.
 */
public class PixelMatrixTest {

    @Test
    public void samplesFollowBitsStoredHighBitAndSign() throws Exception {
        // 0x80 reads as 128 unsigned and -128 signed, 0x7f as 127 either way, which gives the
        // min/max pairs asserted below.
        byte[] bytes = { (byte) 0x80, 0x7f };
        // With 12 bits stored and high bit 11, 0xf800 keeps 0x800 = 2048, which as a signed 12-bit
        // value is -2048; 0x07ff is 2047 both ways.
        byte[] words = TestImages.words(new int[] { 0xf800, 0x07ff });
        PixelMatrix ub = PixelMatrix.create(TestImages.image(1, 2, 8, 8, 0, "MONOCHROME2", 1, bytes));
        PixelMatrix sb = PixelMatrix.create(TestImages.image(1, 2, 8, 8, 1, "MONOCHROME2", 1, bytes));
        PixelMatrix us = PixelMatrix.create(TestImages.image(1, 2, 16, 12, 0, "MONOCHROME1", 1, words));
        PixelMatrix ss = PixelMatrix.create(TestImages.image(1, 2, 16, 12, 1, "MONOCHROME1", 1, words));
        assertTrue(ub instanceof PixelMatrix.UnsignedByte && sb instanceof PixelMatrix.SignedByte
                && us instanceof PixelMatrix.UnsignedShort && ss instanceof PixelMatrix.SignedShort);
        assertArrayEquals(new int[] { 127, 128 }, ub.calcMinMax());
        assertArrayEquals(new int[] { -128, 127 }, sb.calcMinMax());
        assertEquals(2048, us.getSample(0));
        assertEquals(-2048, ss.getSample(0));
        assertEquals(2047, ss.getSample(1));
        // The value range follows the stored bits, not the 16 allocated: 0..4095 unsigned,
        // -2048..2047 signed for 12 bits.
        assertArrayEquals(new int[] { 0, 4095, -2048, 2047 }, new int[] {
            us.getMinVal(), us.getMaxVal(), ss.getMinVal(), ss.getMaxVal() });

        // stored bits 4..15: the low four bits are not part of the sample
        DicomObject high = TestImages.image(1, 1, 16, 12, 0, "MONOCHROME2", 1,
                TestImages.words(new int[] { 0xfff5 }));
        // High bit 15 with 12 bits stored takes bits 4..15, so 0xfff5 >> 4 = 0xfff = 4095.
        high.set(477, new Integer(15));
        assertEquals(4095, PixelMatrix.create(high).getSample(0));
    }

    @Test
    public void totalLUTAppliesModalityVOIAndPresentation() throws Exception {
        DicomObject ds = new DicomObject();
        // no VOI: the input range spans the output; MONOCHROME1 inverts
        assertEquals(255, LUTFactory.createByteLUT(-10, 10, 255, true, null, ds, null).lookupByte(-10) & 0xff);
        // rescale, then window: 2 * 60 - 20 = 100 is the window center, (100 - 99.5) / 100 + 0.5
        ds.set(490, new Float(2));
        ds.set(489, new Float(-20));
        ds.set(487, new Float(100));
        ds.set(488, new Float(101));
        LUT.Byte1 lut = LUTFactory.createByteLUT(0, 255, 255, false, ds, ds, null);
        // Rescale maps 60 to 2 * 60 - 20 = 100, the window centre; with width 101 that is 0.505 of
        // the output range, 0.505 * 255 = 128.8, asserted as 129.
        assertEquals(129, lut.lookupByte(60) & 0xff);
        // 30 rescales to 40 and 90 to 160, both outside the window of width 101 around 100, so
        // they clip to 0 and 255.
        assertEquals(0, lut.lookupByte(30) & 0xff);
        assertEquals(255, lut.lookupByte(90) & 0xff);
        // modality LUT before the window; X-ray classes ignore it in the image shortcut (60 -> 27)
        ds.set(505, TestImages.lutItem(0, 16, new int[] { 50, 100, 150 }));
        // Input 1 picks the second LUT entry, 100, which reaches the window without the rescale
        // (that would make 180 and clip to 255), so the output is again 129.
        assertEquals(129, LUTFactory.createByteLUT(0, 2, 255, false, ds, ds, null).lookupByte(1) & 0xff);
        ds.set(62, "1.2.840.10008.5.1.4.1.1.1.1");
        ds.set(1184, new byte[] { 60, 0 });
        ds.set(461, new Integer(1));
        ds.set(462, "MONOCHROME2");
        ds.set(466, new Integer(1));
        ds.set(467, new Integer(2));
        ds.set(475, new Integer(8));
        // This overload takes its input range from the PixelMatrix made of the same object, whose
        // pixel data are the two 8-bit samples 60 and 0.
        assertEquals(27, LUTFactory.createByteLUT(PixelMatrix.create(ds), ds).lookupByte(60) & 0xff);
        // VOI LUT before the window (85 of 255), presentation shape INVERSE
        ds.set(510, TestImages.lutItem(0, 8, new int[] { 0, 85, 170, 255 }));
        // Input 1 picks entry 85 of the 8-bit VOI LUT; scaled to the output maximum 1000 that is
        // 85 * 1000 / 255 = 333.3, asserted as 333.
        LUT.Short s = LUTFactory.createShortLUT(0, 3, 1000, false, null, ds, null);
        assertEquals(333, s.lookupShort(1));
        DicomObject plut = new DicomObject();
        plut.set(1240, "INVERSE");
        // INVERSE flips the result to 1000 - 333 = 667; with the inversion flag also true the two
        // cancel and 333 comes back.
        assertEquals(667, LUTFactory.createShortLUT(0, 3, 1000, false, null, ds, plut).lookupShort(1));
        assertEquals(333, LUTFactory.createShortLUT(0, 3, 1000, true, null, ds, plut).lookupShort(1));
    }

    @Test
    public void segmentedPaletteRampsOverTheFullRange() throws Exception {
        DicomObject ds = new DicomObject();
        ds.set(494, new Integer(0), 0); // 65536 entries from 0, 16 bits
        ds.set(494, new Integer(0), 1);
        ds.set(494, new Integer(16), 2);
        // discrete 0, then linear up to 0xFFFF over the other 65535 entries
        ds.set(501, TestImages.words(new int[] { 0, 1, 0, 1, 0xffff, 0xffff }));
        // The discrete segment sets entry 0 to 0 and the linear segment climbs to 0xffff at the
        // last entry, so entry i ends up equal to i.
        PaletteColorLUTs luts = new PaletteColorLUTs(ds);
        byte[] lut8 = luts.getRedPaletteColorLUTData8Bit();
        byte[] lut16 = luts.getRedPaletteColorLUTData16Bit();
        for (int i = 0; i < 0x10000; i++) {
            // The 8-bit table keeps the high byte of each 16-bit entry, i >> 8; the 16-bit table
            // stores each entry low byte first.
            assertEquals(i >> 8, lut8[i] & 0xff);
            assertEquals(i, (lut16[2 * i] & 0xff) | (lut16[2 * i + 1] & 0xff) << 8);
        }
    }
}

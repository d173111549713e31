/*
 * Tests that BurnInOverlay writes overlay bits into pixel data at the display's extreme value and
 * then removes the overlay group. Cases cover 8-bit MONOCHROME1, signed and high-bit 16-bit
 * MONOCHROME2, and RGB images, as well as an overlay held in unused high bits of the pixel words.
 */
package com.dordarex.dicom.overlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dordarex.dicom.util.TestImages;
import com.garberex.dicom.DicomObject;

import org.junit.Test;

/**
 * Burn-in of overlays with own data and of overlays in unused pixel bits.
 */
public class BurnInOverlayTest {

    /** 2 x 2 overlay at the image origin, bits set at (0,0) and (1,1). */
    private static void addOverlay(DicomObject d, int group) throws Exception {
        d.set_ge(group, 0x0010, new Integer(2));
        d.set_ge(group, 0x0011, new Integer(2));
        d.set_ge(group, 0x0050, new Integer(1), 0);
        d.set_ge(group, 0x0050, new Integer(1), 1);
        d.set_ge(group, 0x0100, new Integer(1));
        d.set_ge(group, 0x0102, new Integer(0));
        // Bits are packed lowest bit first: 9 sets bits 0 and 3, which in a 2-column image are
        // pixels (0,0) and (1,1).
        d.set_ge(group, 0x3000, new byte[] { 9, 0 });
    }

    @Test
    public void burnInSetsWhiteAndRemovesTheGroup() throws Exception {
        // MONOCHROME1 draws the minimum
        DicomObject m1 = TestImages.image(2, 2, 8, 8, 0, "MONOCHROME1", 1, new byte[] { 5, 5, 5, 5 });
        addOverlay(m1, 0x6000);
        addOverlay(m1, 0x6002);
        assertArrayEquals(new int[] { 0x6000, 0x6002 }, Overlay.listOverlayGroups(m1));
        BurnInOverlay.burnInAll(m1);
        // Pixels 0 and 3 get the minimum 0, and pixels 1 and 2 keep 5.
        assertArrayEquals(new byte[] { 0, 5, 5, 0 }, (byte[]) m1.get(1184));
        assertEquals(0, Overlay.listOverlayGroups(m1).length);
        // With both groups removed, 0x6000 is free again.
        assertEquals(0x6000, Overlay.getFreeOverlayGroup(m1));

        // signed 12 of 16 bits: the maximum 2047
        DicomObject m2 = TestImages.image(2, 2, 16, 12, 1, "MONOCHROME2", 1, new byte[8]);
        addOverlay(m2, 0x6000);
        new BurnInOverlay(m2).burnIn(0x6000);
        // Each sample is a two-byte word; 2047 is 2^11 - 1, the largest signed value in 12 bits.
        assertArrayEquals(TestImages.words(new int[] { 2047, 0, 0, 2047 }), (byte[]) m2.get(1184));

        // 12 bits stored in the high bits 4 to 15
        DicomObject m3 = TestImages.image(2, 2, 16, 12, 0, "MONOCHROME2", 1, new byte[8]);
        // A high bit of 15 with 12 bits stored shifts the maximum 0xfff left by 4, which gives
        // 0xfff0.
        m3.set(477, new Integer(15));
        addOverlay(m3, 0x6000);
        new BurnInOverlay(m3).burnIn(0x6000);
        assertArrayEquals(TestImages.words(new int[] { 0xfff0, 0, 0, 0xfff0 }), (byte[]) m3.get(1184));

        // every sample of an RGB pixel
        DicomObject rgb = TestImages.image(2, 2, 8, 8, 0, "RGB", 3, new byte[12]);
        addOverlay(rgb, 0x6000);
        BurnInOverlay.burnInAll(rgb);
        // All three samples of pixels 0 and 3 become 255, which is -1 as a Java byte.
        assertArrayEquals(new byte[] { -1, -1, -1, 0, 0, 0, 0, 0, 0, -1, -1, -1 }, (byte[]) rgb.get(1184));
    }

    @Test
    public void overlayInHighPixelBits() throws Exception {
        DicomObject d = TestImages.image(2, 2, 16, 12, 0, "MONOCHROME2", 1,
                TestImages.words(new int[] { 0x8001, 2, 3, 0x8004 }));
        d.set_ge(0x6000, 0x0010, new Integer(2));
        d.set_ge(0x6000, 0x0011, new Integer(2));
        d.set_ge(0x6000, 0x0050, new Integer(1), 0);
        d.set_ge(0x6000, 0x0050, new Integer(1), 1);
        // With 16 bits allocated and bit position 15, the overlay is read from bit 15 of each
        // pixel word, which 0x8001 and 0x8004 set.
        d.set_ge(0x6000, 0x0100, new Integer(16));
        d.set_ge(0x6000, 0x0102, new Integer(15));
        BurnInOverlay.burnInAll(d);
        // The two marked pixels become the 12-bit maximum 4095, and pixels 1 and 2 keep 2 and 3.
        assertArrayEquals(TestImages.words(new int[] { 4095, 2, 3, 4095 }), (byte[]) d.get(1184));
    }
}

/*
 * Tests PrintManagementUtils as a print client uses it. preformatGrayscale windows, inverts and
 * reduces bit depth, or maps values through a gamma presentation LUT; preformatColor produces
 * planar RGB from interleaved RGB or from palette color. The setFilmSession, setFilmBox and
 * setImageBox helpers copy prefixed Properties entries into a data set.
 */
package com.dordarex.dicom.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dordarex.dicom.util.TestImages;
import com.garberex.dicom.DicomObject;

import java.util.Properties;

import org.junit.Test;

/**
 * Preformatting of grayscale and color images and the print attributes, as a Print SCU prepares
 * them.
 */
public class PrintManagementUtilsTest {

    @Test
    public void preformatGrayscaleComputesWindowAndInverts() throws Exception {
        DicomObject d = TestImages.image(1, 3, 16, 12, 1, "MONOCHROME1", 1,
                TestImages.words(new int[] { 0xf830, 0, 0x7d0 }));     // -2000, 0, 2000
        d.set(490, new Float(2));
        d.set(489, new Float(10));
        // No window is set, so it is derived from the rescaled range: slope 2 and intercept 10 map
        // -2000..2000 to -3990..4010, which gives centre 10 and width 8000.
        PrintManagementUtils.preformatGrayscale(d, null, 8, PrintManagementUtils.INFLATE_NEVER);
        assertEquals(10f, ((Float) d.get(487)).floatValue(), 0f);
        assertEquals(8000f, ((Float) d.get(488)).floatValue(), 0f);
        // MONOCHROME1 becomes MONOCHROME2 by inversion, so the lowest stored value prints as 255
        // and the highest as 0; the output is 8 bits stored, high bit 7, unsigned.
        assertEquals("MONOCHROME2", d.getS(462));
        assertEquals(8, d.getI(475));
        assertEquals(7, d.getI(477));
        assertEquals(0, d.getI(478));
        byte[] px = (byte[]) d.get(1184);
        assertEquals(255, px[0] & 0xff);
        assertEquals(0, px[2] & 0xff);
    }

    @Test
    public void preformatXRayIgnoresRescaleAsItsWindow() throws Exception {
        DicomObject dx = TestImages.image(1, 3, 16, 12, 0, "MONOCHROME2", 1,
                TestImages.words(new int[] { 0, 2048, 4095 }));
        dx.set(62, "1.2.840.10008.5.1.4.1.1.1.1");
        dx.set(490, new Float(2));
        dx.set(489, new Float(-1000));
        // For this SOP class the window ignores the rescale: stored values 0..4095 give width
        // 4095, not the rescaled 8190.
        PrintManagementUtils.preformatGrayscale(dx, null, 12, PrintManagementUtils.INFLATE_NEVER);
        assertEquals(4095f, ((Float) dx.get(488)).floatValue(), 0f);
        byte[] px = (byte[]) dx.get(1184);
        // The middle value 2048 stays within 1 of 2048 in the 12-bit output, read as a
        // little-endian word from bytes 2 and 3.
        assertEquals(2048, (px[2] & 0xff) | (px[3] & 0xff) << 8, 1);
    }

    @Test
    public void preformatGrayscaleThroughGammaLUT() throws Exception {
        DicomObject d = TestImages.image(1, 3, 8, 8, 0, "MONOCHROME2", 1, new byte[] { 0, 64, (byte) 255 });
        d.set(487, new Float(128));
        d.set(488, new Float(256));
        DicomObject plut = PrintManagementUtils.createGammaPresentationLUT(256, 12, 2.0);
        // With a gamma 2.0 LUT the output is widened to 16 bits allocated and 12 stored.
        PrintManagementUtils.preformatGrayscale(d, plut, 12, PrintManagementUtils.INFLATE_IF_NONLINEAR);
        assertEquals(16, d.getI(475));
        assertEquals(12, d.getI(476));
        byte[] px = (byte[]) d.get(1184);
        assertEquals(0, (px[0] & 0xff) | (px[1] & 0xff) << 8);
        assertEquals(2052, (px[2] & 0xff) | (px[3] & 0xff) << 8, 1);   // 4096 * sqrt(64 / 255)
        assertEquals(4095, (px[4] & 0xff) | (px[5] & 0xff) << 8);

        DicomObject item = (DicomObject) plut.get(1239);
        // Rescaled to a 10-bit input, the LUT has 1024 two-byte entries, 2048 bytes in all, and
        // the last entry keeps the output maximum 4095.
        PrintManagementUtils.rescaleLUTtoFitBitDepth(item, 10);
        assertEquals(1024, item.getI(506, 0));
        byte[] data = (byte[]) item.get(509);
        assertEquals(2048, data.length);
        assertEquals(4095, (data[2046] & 0xff) | (data[2047] & 0xff) << 8);
    }

    @Test
    public void preformatColorMakesPlanarRGB() throws Exception {
        DicomObject rgb = TestImages.image(1, 2, 8, 8, 0, "RGB", 3, new byte[] { 1, 2, 3, 4, 5, 6 });
        PrintManagementUtils.preformatColor(rgb);
        assertEquals(1, rgb.getI(463));
        // Interleaved R,G,B per pixel becomes a red plane, then a green plane, then a blue plane,
        // and planar configuration is set to 1.
        assertArrayEquals(new byte[] { 1, 4, 2, 5, 3, 6 }, (byte[]) rgb.get(1184));

        DicomObject pal = TestImages.image(1, 2, 8, 8, 0, "PALETTE COLOR", 1, new byte[] { 1, 2 });
        int[][] lut = { { 0, 0x1000, 0x2000 }, { 0, 0x3000, 0x4000 }, { 0, 0x5000, 0x6000 } };
        for (int c = 0; c < 3; c++) {
            // Descriptor of LUT c: 3 entries, first mapped value 0, 16 bits per entry; the LUT
            // data goes to tag 498 + c.
            pal.set(494 + c, new Integer(3), 0);
            pal.set(494 + c, new Integer(0), 1);
            pal.set(494 + c, new Integer(16), 2);
            pal.set(498 + c, TestImages.words(lut[c]));
        }
        PrintManagementUtils.preformatColor(pal);
        assertEquals("RGB", pal.getS(462));
        assertEquals(3, pal.getI(461));
        // Indices 1 and 2 pick entries 0x1000/0x2000 (red), 0x3000/0x4000 (green) and
        // 0x5000/0x6000 (blue). Each 16-bit entry keeps only its high byte, and the result is laid
        // out plane by plane.
        assertArrayEquals(new byte[] { 0x10, 0x20, 0x30, 0x40, 0x50, 0x60 }, (byte[]) pal.get(1184));
    }

    @Test
    public void printAttributesFromProperties() throws Exception {
        Properties p = new Properties();
        p.setProperty("Session.NumberOfCopies", "2");
        // An empty value leaves the attribute unset, as the null at 707 shows.
        p.setProperty("Session.MediumType", "");
        p.setProperty("FilmBox.ImageDisplayFormat", "STANDARD\\1,1");
        p.setProperty("FilmBox.BorderDensity", "BLACK");
        p.setProperty("ImageBox.Polarity", "REVERSE");
        DicomObject d = new DicomObject();
        PrintManagementUtils.setFilmSession(d, p);
        PrintManagementUtils.setFilmBox(d, p);
        PrintManagementUtils.setImageBox(d, p);
        // Each set method picks up entries with its own prefix; NumberOfCopies arrives as an
        // integer.
        assertEquals(2, d.getI(705));
        assertNull(d.get(707));
        assertEquals("STANDARD\\1,1", d.getS(713));
        assertEquals("BLACK", d.getS(719));
        assertEquals("REVERSE", d.getS(730));
    }
}

/*
 * Tests ImageIO's image producer by turning DicomImage objects into java.awt images and grabbing
 * their pixels. image() builds a one-row, two-column image from given bytes, and awtPixels()
 * returns what PixelGrabber receives, a byte or an int array by the color model the producer
 * sends. Cases cover 8-bit grey, 12 of 16 bits before and after JPEG lossless compression, RGB,
 * uniform and 32-bit grey, the ends of GrayColorModel, and a palette read from separate US values.
 */
package com.garberex.dicom.image;

import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.codec.Compression;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.PixelGrabber;
import java.util.Arrays;

import junit.framework.TestCase;

public class ImageIOTest extends TestCase {

    /** 2x1 pixels */
    static DicomImage image(String photometric, int samples, int bits, int stored, int[] pixels)
        throws Exception {
        DicomImage d = new DicomImage();
        d.set(461, new Integer(samples));
        d.set(462, photometric);
        d.set(463, new Integer(0));
        d.set(466, new Integer(1));
        d.set(467, new Integer(2));
        d.set(475, new Integer(bits));
        d.set(476, new Integer(stored));
        // Each int becomes one byte; wider samples are passed as their little endian bytes.
        byte[] b = new byte[pixels.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) pixels[i];
        }
        d.set(1184, b);
        return d;
    }

    /** The java.awt image's pixels as the image producer gives them. */
    static Object awtPixels(DicomImage d) throws Exception {
        Image img = Toolkit.getDefaultToolkit().createImage(new ImageIO(d).getImageProducer());
        // Width and height -1 take the whole image; false keeps the producer's color model, so
        // getPixels may return bytes or ints.
        PixelGrabber grabber = new PixelGrabber(img, 0, 0, -1, -1, false);
        assertTrue(grabber.grabPixels());
        assertEquals(2, img.getWidth(null));
        assertEquals(1, img.getHeight(null));
        return grabber.getPixels();
    }

    public void testImagesOf8And16BitsAndRgb() throws Exception {
        byte[] grey = (byte[]) awtPixels(image("MONOCHROME2", 1, 8, 8, new int[] { 7, 200 }));
        // 8-bit grey arrives as bytes, unchanged.
        assertTrue(Arrays.equals(new byte[] { 7, (byte) 200 }, grey));

        DicomImage ct = image("MONOCHROME2", 1, 16, 12, new int[] { 0x23, 0x01, 0x56, 0x04 });
        // The bytes 23 01 and 56 04 are the little endian samples 0x123 and 0x456, delivered as
        // ints.
        assertTrue(Arrays.equals(new int[] { 0x123, 0x456 }, (int[]) awtPixels(ct)));
        // the same pixels compressed are decoded frame by frame
        DicomObject meta = new DicomObject();
        meta.set(31, UID.getUIDEntry(8194).getValue());
        ct.setFileMetaInformation(meta);
        // Compression reads the current syntax from the meta information set just above; the
        // producer then decodes each frame and gives the same samples.
        new Compression(ct).compress(8197);
        assertTrue(Arrays.equals(new int[] { 0x123, 0x456 }, (int[]) awtPixels(ct)));

        int[] rgb = (int[]) awtPixels(image("RGB", 3, 8, 8, new int[] { 1, 2, 3, 250, 251, 252 }));
        // The mask drops the alpha byte; with planar configuration 0 the three samples of a pixel
        // are red, green and blue in turn.
        assertEquals(0x010203, rgb[0] & 0xffffff);
        assertEquals(0xfafbfc, rgb[1] & 0xffffff);
    }

    public void testUniformAnd32BitImages() throws Exception {
        // all pixels 0: the grey range is a single value
        assertTrue(Arrays.equals(new int[] { 0, 0 },
            (int[]) awtPixels(image("MONOCHROME2", 1, 16, 16, new int[] { 0, 0, 0, 0 }))));
        // 32-bit samples 5 and 16 also come through unchanged as ints.
        assertTrue(Arrays.equals(new int[] { 5, 16 }, (int[]) awtPixels(
            image("MONOCHROME2", 1, 32, 32, new int[] { 5, 0, 0, 0, 16, 0, 0, 0 }))));
        GrayColorModel gcm = new GrayColorModel(8, 10, 255);
        // With these constructor values, 10 maps to opaque black and 255 to opaque white.
        assertEquals(0xff000000, gcm.getRGB(10));
        assertEquals(0xffffffff, gcm.getRGB(255));
    }

    public void testPaletteStoredAsSeparateValues() throws Exception {
        DicomImage d = image("PALETTE COLOR", 1, 8, 8, new int[] { 1, 2 });
        // 3 entries of 16 bits, the first mapped to pixel value 0
        d.set(494, new Integer(3));
        d.append(494, new Integer(0));
        d.append(494, new Integer(16));
        // the red data in explicit VR little endian as US: separate values
        d.read(new java.io.ByteArrayInputStream(new byte[] { 0x28, 0, 1, 0x12, 'U', 'S', 6, 0,
            0, 0x10, 0, (byte) 0x80, 0, (byte) 0xff }), 8194, true);
        // The red data read above are 0x1000, 0x8000 and 0xff00; readLut gives the high byte of
        // each, 0x10, 0x80 and 0xff.
        byte[] red = new ImageIO(d).readLut(498, 494);
        assertEquals(0x10, red[0]);
        assertEquals((byte) 0x80, red[1]);
        assertEquals((byte) 0xff, red[2]);
    }
}

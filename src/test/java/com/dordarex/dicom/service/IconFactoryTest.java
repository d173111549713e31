/*
 * Tests IconFactory. It checks downscaled icons of 8 x 8 grayscale and RGB images, with color
 * kept, turned gray or mapped to a palette. It also checks JPEG-compressed derived data sets, with
 * their new identifiers and file meta information, and JPEG files whose JFIF density comes from
 * the pixel spacing. Two helpers build source images with known sample values, so expected icon
 * samples follow from the RAMP table.
 */
package com.dordarex.dicom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dordarex.dicom.util.PixelMatrix;
import com.dordarex.dicom.util.TestImages;
import com.garberex.dicom.DicomObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

/**
 * Icons, JPEG derived objects and JPEG files, as StorageSCU and the image server make them.
 */
public class IconFactoryTest {

    /** Source rows/columns 0, 2, 5, 7 make the 4 x 4 icon of an 8 x 8 image. */
    private static final int[] RAMP = { 0, 2, 5, 7 };

    /** 8 x 8, 8 bits; the window 128/256 maps each value to itself. */
    private static DicomObject mono8() throws Exception {
        byte[] px = new byte[64];
        for (int i = 0; i < 64; i++)
            px[i] = (byte) (i * 4);
        DicomObject d = TestImages.image(8, 8, 8, 8, 0, "MONOCHROME2", 1, px);
        d.set(487, new Float(128));
        d.set(488, new Float(256));
        return d;
    }

    /** 8 x 8 RGB, red = column * 32, green = row * 32, blue = 200. */
    private static DicomObject rgb() throws Exception {
        byte[] px = new byte[192];
        for (int i = 0; i < 64; i++) {
            // i % 8 is the column and i / 8 the row, so the largest red or green value is 7 * 32 =
            // 224.
            px[3 * i] = (byte) (i % 8 * 32);
            px[3 * i + 1] = (byte) (i / 8 * 32);
            px[3 * i + 2] = (byte) 200;
        }
        return TestImages.image(8, 8, 8, 8, 0, "RGB", 3, px);
    }

    @Test
    public void iconIsTheDownscaledSource() throws Exception {
        DicomObject icon = new IconFactory(4, 4).createIconDicomObject(mono8());
        assertEquals(4, icon.getI(466));
        assertEquals(4, icon.getI(467));
        assertEquals(8, icon.getI(475));
        assertEquals("MONOCHROME2", icon.getS(462));
        byte[] px = (byte[]) icon.get(1184);
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                assertEquals((RAMP[y] * 8 + RAMP[x]) * 4, px[y * 4 + x] & 0xff);
    }

    @Test
    public void colorIconKeptGrayOrPalette() throws Exception {
        IconFactory f = new IconFactory(4, 4);
        DicomObject icon = f.createIconDicomObject(rgb());
        assertEquals(3, icon.getI(461));
        assertEquals("RGB", icon.getS(462));
        byte[] px = (byte[]) icon.get(1184);
        // 4 x 4 pixels times 3 interleaved samples gives 48 bytes.
        assertEquals(48, px.length);
        // Byte 9 is the red sample of icon column 3, taken from source column 7, so 224.
        assertEquals(RAMP[3] * 32, px[3 * 3] & 0xff);        // red of (0, 3)
        assertEquals(RAMP[2] * 32, px[3 * 8 + 1] & 0xff);    // green of (2, 0)

        f.setColorConvert(IconFactory.COLOR_TO_GRAY);
        icon = f.createIconDicomObject(rgb());
        assertEquals("MONOCHROME2", icon.getS(462));
        // Pixel 15 (row 3, column 3) comes from source (7, 7), with red 224, green 224 and blue
        // 200; the gray value is their plain mean, 216.
        assertEquals((224 + 224 + 200) / 3, ((byte[]) icon.get(1184))[15] & 0xff);

        f.setColorConvert(IconFactory.COLOR_TO_PALETTE);
        icon = f.createIconDicomObject(rgb());
        assertEquals("PALETTE COLOR", icon.getS(462));
        assertEquals(1, icon.getI(461));
        // Palette index of pixel 15; tags 498 and 500 hold the red and blue LUTs as 16-bit
        // entries, and the high byte of each sits at 2 * index + 1.
        int index = ((byte[]) icon.get(1184))[15] & 0xff;
        byte[] red = (byte[]) icon.get(498);
        byte[] blue = (byte[]) icon.get(500);
        // The tolerances allow the palette to approximate the source color.
        assertTrue(Math.abs((red[2 * index + 1] & 0xff) - 224) < 40);
        assertTrue(Math.abs((blue[2 * index + 1] & 0xff) - 200) < 90);
    }

    @Test
    public void jpegDerivedObject() throws Exception {
        DicomObject d = TestImages.image(8, 8, 16, 12, 1, "MONOCHROME1", 1, new byte[128]);
        IconFactory f = new IconFactory(4, 4);
        f.setJpeg(true);
        // The method changes d in place: image type DERIVED and a new instance UID, which is
        // copied into the file meta information. The previous UID 1.2.3.4.5 is kept in a reference
        // item, and the pixel data becomes two items, the second holding the JPEG.
        f.createJpegDicomObject(d);
        assertEquals("DERIVED", d.getS(58));
        assertEquals("1.2.840.10008.5.1.4.1.1.7", d.getS(62));
        assertNotEquals("1.2.3.4.5", d.getS(63));
        assertEquals(d.getS(63), d.getFileMetaInformation().getS(30));
        assertEquals("1.2.840.10008.1.2.4.50", d.getFileMetaInformation().getS(31));
        assertEquals("1.2.3.4.5", ((DicomObject) d.get(123)).getS(116));
        assertEquals(2, d.getSize(1184));
        byte[] jpeg = (byte[]) d.get(1184, 1);
        // Tag 1313 holds the ratio of the 128 source pixel bytes to the JPEG length.
        assertEquals(128f / jpeg.length, ((Float) d.get(1313)).floatValue(), 1e-4);
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(4, bi.getWidth());
        assertEquals(4, bi.getHeight());
        // all samples 0 of MONOCHROME1 are white
        assertTrue((bi.getRGB(1, 1) & 0xff) > 250);

        // color goes into JPEG as YCbCr
        DicomObject c = rgb();
        f.createJpegDicomObject(c);
        assertEquals(3, c.getI(461));
        assertEquals("YBR_FULL_422", c.getS(462));
    }

    @Test
    public void storeJpegFile() throws Exception {
        DicomObject d = rgb();
        // Row spacing 0.5 mm and column spacing 0.25 mm; in dots per inch, 25.4 / 0.25 = 101.6 and
        // 25.4 / 0.5 = 50.8, truncated to 101 and 50.
        d.set(470, new Float(0.5f), 0);
        d.set(470, new Float(0.25f), 1);
        File file = File.createTempFile("icon", ".jpeg");
        try {
            IconFactory.storeJpeg(file, PixelMatrix.create(d), 0, 0.9f);
            ImageInputStream in = ImageIO.createImageInputStream(file);
            ImageReader reader = (ImageReader) ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            BufferedImage bi = reader.read(0);
            assertEquals(8, bi.getWidth());
            // Source column 7 has red 224, and JPEG loss of up to 15 is allowed.
            assertTrue(Math.abs(((bi.getRGB(7, 0) >> 16) & 0xff) - 224) < 16);
            IIOMetadataNode jfif = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                    .getAsTree("javax_imageio_jpeg_image_1.0")).getElementsByTagName("app0JFIF").item(0);
            assertEquals("1", jfif.getAttribute("resUnits"));
            assertEquals("101", jfif.getAttribute("Xdensity"));  // 25.4 / 0.25 mm column spacing
            assertEquals("50", jfif.getAttribute("Ydensity"));
            in.close();
        } finally {
            // The temporary file is removed even when an assertion fails.
            file.delete();
        }
    }
}

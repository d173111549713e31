/*
 * Converts the pixel data element (1184) of a DicomObject between native and encapsulated form,
 * and decodes single frames for display. compress reads the image attributes, packs each frame
 * into int samples, has JpegCodec encode them, and stores an offset table followed by one
 * even-length fragment per frame. decompress reverses this, choosing a decoder from the transfer
 * syntax UID in the file meta information (31). decodeFrame is shared by decompress and
 * decompressFrame and reports the component count and bits per sample through a two-element array.
 * Both conversions reset planar configuration (463) for colour and record the new transfer syntax
 * when meta information exists.
 */
package com.garberex.dicom.codec;

import com.garberex.codec.jpeg.JpegCodec;
import com.garberex.codec.rle.RleCodec;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Compresses the pixel data (1184) of a <code>DicomObject</code> to JPEG
 * lossless and decompresses JPEG lossless, JPEG baseline and RLE pixel data.
 * The transfer syntax in the file meta information (31) follows the pixel
 * data.
 */
public class Compression
{
    private DicomObject dcm;

    public Compression(DicomObject dcm)
    {
        this.dcm = dcm;
    }

    /**
     * Compresses native pixel data of 8 or 16 bits allocated, one fragment
     * per frame after the offset table.
     * @param ts 8197 (JPEG lossless, selection value 1) or 8199 (JPEG lossless)
     */
    public void compress(int ts)
        throws DicomException, IOException
    {
        if (ts != 8197 && ts != 8199) {
            throw new DicomException("Compression to transfer syntax " + ts + " not supported");
        }
        // A size of one value means native pixel data. Encapsulated data holds the offset table
        // plus one value per fragment, as built below.
        if (dcm.getSize(1184) != 1) {
            throw new DicomException("No native pixel data");
        }
        int columns = dcm.getI(467);
        int rows = dcm.getI(466);
        int bits = dcm.getI(475);
        // Missing attributes fall back to the defaults: one sample per pixel, interleaved samples,
        // and one frame.
        int samplesPerPixel = getI(461, 1);
        int planar = getI(463, 0);
        int frames = getI(464, 1);
        if (bits != 8 && bits != 16) {
            throw new DicomException("JPEG lossless needs 8 or 16 bits allocated, not " + bits);
        }
        // Example: 16 bits allocated gives 2 bytes per sample, so a 512x512 RGB frame has n =
        // 786432 samples, and three frames need 4718592 bytes.
        int bytes = bits / 8;
        int n = columns * rows * samplesPerPixel;
        byte[] pixels = (byte[]) dcm.get(1184);
        // Pixel data that is too short is rejected. Pixel data that is longer is accepted, and the
        // extra bytes are ignored.
        if (pixels.length < n * bytes * frames) {
            throw new DicomException("Pixel data shorter than rows, columns and frames give");
        }

        byte[][] fragments = new byte[frames][];
        // The basic offset table holds one 32-bit little endian entry per frame, giving that
        // frame's item position relative to the first fragment.
        byte[] offsets = new byte[4 * frames];
        int offset = 0;
        for (int f = 0; f < frames; f++) {
            int[] samples = new int[n];
            for (int i = 0; i < n; i++) {
                // samples go interleaved into the JPEG stream
                int j = planar == 1
                        ? (i % samplesPerPixel) * columns * rows + i / samplesPerPixel : i;
                // With planar configuration 1, the frame stores all first samples, then all second
                // samples, and so on. For a 2x2 RGB frame, interleaved index i = 5 (pixel 1, blue)
                // maps to j = 2*4 + 1 = 9. Two-byte samples are read low byte first.
                int at = (f * n + j) * bytes;
                samples[i] = bytes == 1 ? pixels[at] & 0xff
                        : (pixels[at] & 0xff) | ((pixels[at + 1] & 0xff) << 8);
            }
            // Each frame is encoded on its own, which is what lets decompressFrame decode one
            // fragment without the others.
            byte[] jpeg = JpegCodec.encode(samples, columns, rows, samplesPerPixel, bits, 1);
            // fragments have an even length
            if (jpeg.length % 2 != 0) {
                // The new array's extra last byte is zero, so an odd-length stream gets one zero
                // pad byte.
                byte[] even = new byte[jpeg.length + 1];
                System.arraycopy(jpeg, 0, even, 0, jpeg.length);
                jpeg = even;
            }
            fragments[f] = jpeg;
            for (int k = 0; k < 4; k++) {
                // Example: an offset of 1000 is written as the bytes 0xE8, 0x03, 0x00, 0x00.
                offsets[4 * f + k] = (byte) (offset >> (8 * k));
            }
            // Each fragment item carries an 8-byte header before its data, so the next frame
            // starts 8 + length further on. The first entry stays 0.
            offset += 8 + jpeg.length;
        }
        // decompress reads value 0 as this table and values 1 to frames as fragments, and counts
        // fragments as getSize(1184) - 1. The table must therefore be set before the fragments are
        // appended in frame order.
        dcm.set(1184, offsets);
        for (int f = 0; f < frames; f++) {
            dcm.append(1184, fragments[f]);
        }
        if (samplesPerPixel > 1) {
            // The samples were gathered interleaved, so the stored planar configuration no longer
            // applies.
            dcm.set(463, new Integer(0));
        }
        setTransferSyntax(ts);
    }

    /**
     * Replaces encapsulated pixel data by native pixel data and sets the
     * transfer syntax to explicit VR little endian (8194). Native pixel data
     * is left as it is.
     */
    public void decompress()
        throws DicomException, IOException
    {
        DicomObject fmi = dcm.getFileMetaInformation();
        // Without a transfer syntax, native and encapsulated data cannot be told apart, so the
        // method fails instead of guessing.
        if (fmi == null || fmi.getS(31) == null) {
            throw new DicomException("No transfer syntax in the file meta information");
        }
        int ts = UID.getUIDEntry(fmi.getS(31)).getConstant();
        // 8193 to 8195 are the three native syntaxes, so there is nothing to decode, and the
        // transfer syntax is left as it is.
        if (ts == 8193 || ts == 8194 || ts == 8195) {
            return;
        }
        int columns = dcm.getI(467);
        int rows = dcm.getI(466);
        // More than 8 bits allocated means 2 bytes per sample, written low byte first, matching
        // how compress reads them.
        int bytes = dcm.getI(475) > 8 ? 2 : 1;
        int samplesPerPixel = getI(461, 1);
        int frames = getI(464, 1);
        // Value 0 of encapsulated pixel data is the offset table, so the remaining values are
        // fragments.
        int fragments = dcm.getSize(1184) - 1;
        int n = columns * rows * samplesPerPixel;

        byte[] pixels = new byte[n * bytes * frames];
        for (int f = 0; f < frames; f++) {
            byte[] data;
            // Two layouts are handled: one fragment per frame, or a single frame split over
            // several fragments that are joined in order. Any other combination fails, including
            // no fragments for one frame.
            if (fragments == frames) {
                data = (byte[]) dcm.get(1184, f + 1);
            } else if (frames == 1 && fragments > 0) {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (int i = 1; i <= fragments; i++) {
                    all.write((byte[]) dcm.get(1184, i));
                }
                data = all.toByteArray();
            } else {
                throw new DicomException(frames + " frames in " + fragments + " fragments");
            }
            // The info array is not needed here. The length check below compares against the
            // attributes instead.
            int[] samples = decodeFrame(ts, data, columns, rows, new int[2]);
            // A frame with the wrong sample count would shift every later frame in the output
            // array, so it is rejected.
            if (samples.length != n) {
                throw new DicomException("Frame does not match rows, columns and samples per pixel");
            }
            for (int i = 0; i < n; i++) {
                int at = (f * n + i) * bytes;
                pixels[at] = (byte) samples[i];
                if (bytes == 2) {
                    pixels[at + 1] = (byte) (samples[i] >> 8);
                }
            }
        }
        dcm.set(1184, pixels);
        if (samplesPerPixel > 1) {
            // decoded colour is RGB, interleaved
            dcm.set(463, new Integer(0));
            // The baseline path converts colour through BufferedImage.getRGB, so its output is RGB
            // whatever was stored. The lossless and RLE paths keep the stored photometric
            // interpretation (462).
            if (ts == 8196) {
                dcm.set(462, "RGB");
            }
        }
        // Explicit VR little endian matches the low-byte-first order written above.
        setTransferSyntax(8194);
    }

    /**
     * Decodes one frame for display.
     * @param buffer array to reuse for the result when it is large enough, or null
     * @return byte[] for 8 bit grey, int[] for more bits, int[] 0xRRGGBB for colour
     */
    public static Object decompressFrame(int ts, byte[] fragment, int columns, int rows,
                                         int[] buffer)
        throws DicomException, IOException
    {
        int[] info = new int[2];
        int[] samples = decodeFrame(ts, fragment, columns, rows, info);
        int n = columns * rows;
        // Only a result that is too small fails. Any extra samples are ignored.
        if (samples.length < n * info[0]) {
            throw new DicomException("Frame smaller than rows and columns give");
        }
        // 8-bit grey is returned as bytes, keeping the low 8 bits of each sample.
        if (info[0] == 1 && info[1] <= 8) {
            byte[] grey = new byte[n];
            for (int i = 0; i < n; i++) {
                grey[i] = (byte) samples[i];
            }
            return grey;
        }
        // The returned array may be the caller's own buffer. A caller that passes the same buffer
        // for each frame avoids allocating a new one.
        int[] pixels = buffer != null && buffer.length >= n ? buffer : new int[n];
        for (int i = 0; i < n; i++) {
            // Grey samples of more than 8 bits are copied unchanged. Colour samples are packed as
            // 0xRRGGBB; for example, 200, 100 and 50 give 0xC86432.
            pixels[i] = info[0] == 1 ? samples[i]
                    : (samples[3 * i] << 16) | (samples[3 * i + 1] << 8) | samples[3 * i + 2];
        }
        return pixels;
    }

    /**
     * @param info receives the number of components and the bits per sample
     * @return the samples, interleaved by component
     */
    private static int[] decodeFrame(int ts, byte[] data, int columns, int rows, int[] info)
        throws DicomException, IOException
    {
        switch (ts) {
            case 8197:
            case 8199: {
                // For the JPEG lossless syntaxes, the component count and precision come from the
                // stream itself, and columns and rows are not used.
                JpegCodec jpeg = new JpegCodec(data);
                int[] samples = jpeg.decode();
                info[0] = jpeg.getComponentCount();
                info[1] = jpeg.getPrecision();
                return samples;
            }
            case 8204: {
                // one segment per byte of each sample, most significant first
                RleCodec rle = new RleCodec();
                // The frame size lets the decoded output be split into segments, each columns x
                // rows bytes long, stored one after another.
                rle.setDimension(columns, rows);
                byte[] segments = rle.read(new ByteArrayInputStream(data));
                int size = columns * rows;
                int count = segments.length / size;
                // A segment count divisible by 3 is taken as colour. Three segments give 8-bit
                // RGB, two give 16-bit grey, and six give 16-bit RGB.
                info[0] = count % 3 == 0 ? 3 : 1;
                info[1] = 8 * count / info[0];
                int[] samples = new int[size * info[0]];
                for (int i = 0; i < samples.length; i++) {
                    for (int b = 0; b < count / info[0]; b++) {
                        // Example with 6 segments: sample i = 4 is pixel 1, component 1. Its high
                        // byte comes from segment 2 and its low byte from segment 3, both at
                        // position 1.
                        int segment = (i % info[0]) * count / info[0] + b;
                        samples[i] = (samples[i] << 8) | (segments[segment * size + i / info[0]] & 0xff);
                    }
                }
                return samples;
            }
            case 8196: {
                // ImageIO.read returns null when no installed reader recognises the bytes.
                BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
                if (image == null) {
                    throw new DicomException("Pixel data is no JPEG image");
                }
                int w = image.getWidth();
                int h = image.getHeight();
                // Any raster with more than one band is treated as three colour components.
                info[0] = image.getRaster().getNumBands() == 1 ? 1 : 3;
                info[1] = 8;
                int[] samples = new int[w * h * info[0]];
                if (info[0] == 1) {
                    image.getRaster().getPixels(0, 0, w, h, samples);
                } else {
                    for (int i = 0; i < w * h; i++) {
                        // getRGB returns packed ARGB in the default RGB colour space. Alpha is
                        // dropped, and the rest is split into interleaved samples.
                        int rgb = image.getRGB(i % w, i / w);
                        samples[3 * i] = (rgb >> 16) & 0xff;
                        samples[3 * i + 1] = (rgb >> 8) & 0xff;
                        samples[3 * i + 2] = rgb & 0xff;
                    }
                }
                return samples;
            }
        }
        // Every other code ends here, including the native syntaxes if decompressFrame is given
        // one.
        throw new DicomException("Decompression of transfer syntax " + ts + " not supported");
    }

    private int getI(int tag, int absent)
        throws DicomException
    {
        int value = dcm.getI(tag);
        // Integer.MAX_VALUE is taken to mean the attribute is missing, so a stored value of
        // exactly that also becomes the default.
        return value == Integer.MAX_VALUE ? absent : value;
    }

    private void setTransferSyntax(int ts)
        throws DicomException
    {
        DicomObject fmi = dcm.getFileMetaInformation();
        // Without file meta information, the pixel data still changes, but no transfer syntax is
        // recorded.
        if (fmi != null) {
            fmi.set(31, UID.getUIDEntry(ts).getValue());
        }
    }
}

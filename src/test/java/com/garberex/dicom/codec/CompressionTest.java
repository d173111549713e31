/*
 * Tests the codec layer: Compression on whole DicomObjects, Compression.decompressFrame on single
 * encoded frames, and RleCodec on byte streams. image() makes two frames of 3x2 monochrome pixels
 * with meta information; compress replaces the pixel data by an offset table and one fragment per
 * frame and changes the meta transfer syntax, and decompress undoes both after a file round trip.
 * Hand-made JPEG lossless streams check Huffman table parsing and predictor 7, hand-made RLE data
 * checks the segment offsets, and unsupported syntaxes must throw DicomException.
 */
package com.garberex.dicom.codec;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.codec.rle.RleCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import junit.framework.TestCase;

public class CompressionTest extends TestCase {

    /**
     * Keeps the low 8 bits of each value, so 0xff becomes the byte -1.
     */
    static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Two frames of 3x2 monochrome pixels; the meta names explicit VR little endian. */
    static DicomObject image(int bits, byte[] pixels) throws Exception {
        DicomObject d = new DicomObject();
        d.set(62, "1.2.840.10008.5.1.4.1.1.7");
        d.set(63, "1.2.3.4.5");
        d.set(461, new Integer(1));
        d.set(462, "MONOCHROME2");
        d.set(464, "2");
        d.set(466, new Integer(2));
        d.set(467, new Integer(3));
        d.set(475, new Integer(bits));
        d.set(1184, pixels);
        DicomObject meta = new DicomObject();
        meta.set(31, UID.getUIDEntry(8194).getValue());
        d.setFileMetaInformation(meta);
        return d;
    }

    public void testJpegLosslessRoundTripThroughAFile() throws Exception {
        int[] bits = { 8, 16 };
        for (int b = 0; b < bits.length; b++) {
            // random samples give large differences, up to category 16
            byte[] pixels = new byte[2 * 6 * bits[b] / 8];
            // A fixed seed per bit depth gives the same input on every run.
            new Random(b).nextBytes(pixels);
            // The clone keeps pixels apart from the array handed to compress, for the final
            // comparison.
            DicomObject d = image(bits[b], (byte[]) pixels.clone());

            new Compression(d).compress(8197);
            assertEquals("1.2.840.10008.1.2.4.70", d.getFileMetaInformation().getS(31));
            // offset table, then one fragment per frame
            assertEquals(3, d.getSize(1184));
            byte[] first = (byte[]) d.get(1184, 1);
            // Each fragment starts with the JPEG start-of-image marker FF D8.
            assertEquals(0xffd8, ((first[0] & 0xff) << 8) | (first[1] & 0xff));
            // Fragments have even lengths, as DICOM encapsulation requires.
            assertEquals(0, first.length % 2);
            // The second offset-table entry, little endian, is where frame 2 starts: the 8-byte
            // item header of the first fragment plus its data; only the low byte is compared, so
            // the check needs that sum below 256.
            assertEquals(8 + first.length, ((byte[]) d.get(1184, 0))[4] & 0xff);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            d.write(out, true);
            DicomObject r = new DicomObject();
            r.read(new ByteArrayInputStream(out.toByteArray()));
            new Compression(r).decompress();
            // decompress restores syntax 8194 in the meta information along with the original
            // bytes.
            assertEquals(UID.getUIDEntry(8194).getValue(), r.getFileMetaInformation().getS(31));
            assertTrue(Arrays.equals(pixels, (byte[]) r.get(1184)));
        }
    }

    public void testDecodesKnownStreamWithPredictor7() throws Exception {
        // 2x2 pixels of 8 bits, selection value 7 ((Ra + Rb) / 2); codes 0, 10, 110 for
        // categories 3, 2, 5. Differences -28, 2, 4, 7:
        // 110 00011 | 10 10 | 0 100 | 0 111 | 1111 (fill) = c3 a4 7f
        byte[] jpeg = bytes(new int[] {
            0xff, 0xd8, 0xff, 0xe0, 0, 4, 0, 0,
            0xff, 0xc3, 0, 11, 8, 0, 2, 0, 2, 1, 1, 0x11, 0,
            0xff, 0xc4, 0, 22, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 5,
            0xff, 0xda, 0, 8, 1, 1, 0, 7, 0, 0,
            0xc3, 0xa4, 0x7f, 0xff, 0xd9 });
        Object pixels = Compression.decompressFrame(8197, jpeg, 2, 2, null);
        // The first sample is predicted as 128 for 8 bits, 128 - 28 = 100; the rest of row 1 uses
        // the left neighbour, 100 + 2 = 102; the first of row 2 uses the one above, 100 + 4 = 104;
        // the last uses (102 + 104) / 2 = 103, 103 + 7 = 110.
        assertTrue(Arrays.equals(new byte[] { 100, 102, 104, 110 }, (byte[]) pixels));
    }

    public void testDhtSegmentsOfSeveralTables() throws Exception {
        // the stream above, its table 0 and a table 1 in one DHT segment, tables 2 and 3 in a
        // segment of 136 (0x88) bytes; tables 1-3 have 17, 50 and 50 codes of 8 bits
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The first DHT length 56 covers its 2 length bytes, table 0 with 17 + 3 bytes and table 1
        // with 17 + 17; the second, 136, covers 2 + 67 + 67.
        jpeg.write(bytes(new int[] {
            0xff, 0xd8, 0xff, 0xc3, 0, 11, 8, 0, 2, 0, 2, 1, 1, 0x11, 0,
            0xff, 0xc4, 0, 56, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 5 }));
        int[] codes = { 17, 50, 50 };
        for (int t = 1; t < 4; t++) {
            if (t == 2) {
                jpeg.write(bytes(new int[] { 0xff, 0xc4, 0, 136 }));
            }
            byte[] table = new byte[17 + codes[t - 1]];
            // Byte 0 holds class 0 and id t; byte 8 is the count of 8-bit codes, the eighth of the
            // sixteen counts, and the symbols after them run from 0.
            table[0] = (byte) t;
            table[8] = (byte) codes[t - 1];
            for (int s = 17; s < table.length; s++) {
                table[s] = (byte) (s - 17);
            }
            jpeg.write(table);
        }
        jpeg.write(bytes(new int[] { 0xff, 0xda, 0, 8, 1, 1, 0, 7, 0, 0, 0xc3, 0xa4, 0x7f, 0xff, 0xd9 }));
        Object pixels = Compression.decompressFrame(8197, jpeg.toByteArray(), 2, 2, null);
        // The scan still selects table 0, so the result only stays the same if every table before
        // and after it is stepped over correctly.
        assertTrue(Arrays.equals(new byte[] { 100, 102, 104, 110 }, (byte[]) pixels));
    }

    public void testRleEncodingEndsWithItsInput() throws Exception {
        // literals, a run of 130 bytes of 0x80, a run of 10, literals at the end
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            // Bytes 0..19 are literals, 20..149 a run of 130, 150..159 a run of 10 and 160..199
            // repeat 0, 1, 2.
            data[i] = (byte) (i < 20 ? i : i < 150 ? 0x80 : i < 160 ? 7 : i % 3);
        }
        // the input fails when read on after its end
        InputStream in = new ByteArrayInputStream(data) {
            boolean ended;

            public synchronized int read() {
                int c = super.read();
                // A second read after -1 throws, so an encoder that keeps reading past the end
                // fails the test.
                if (c < 0 && ended) {
                    throw new IllegalStateException("read after the end");
                }
                ended = c < 0;
                return c;
            }
        };
        RleCodec rle = new RleCodec();
        byte[] encoded = rle.encodeBytes(in);
        // The decoder is given a 200 by 1 size, matching the 200 input bytes.
        rle.setDimension(200, 1);
        assertTrue(Arrays.equals(data, rle.decodeBytes(new ByteArrayInputStream(encoded))));

        try {
            // A read failure must come out of encodeBytes as the IOException, not be taken as the
            // end of input.
            rle.encodeBytes(new InputStream() {
                public int read() throws IOException {
                    throw new IOException("read error");
                }
            });
            fail("read error ignored");
        } catch (IOException expected) {
        }
    }

    public void testRleDecodingFollowsSegmentOffsets() throws Exception {
        // 2x1 pixels of 16 bits: 0x0102 0xff03. Segments of the high and the low bytes:
        // a literal of 2 bytes (1), each 3 bytes and a pad byte
        byte[] rle = new byte[72];
        // The 64-byte header: 2 segments, starting at offsets 64 and 68, each a little endian
        // 32-bit value.
        rle[0] = 2;
        rle[4] = 64;
        rle[8] = 68;
        // Pixel i joins byte i of the high segment with byte i of the low one: 01 with 02 and FF
        // with 03.
        System.arraycopy(bytes(new int[] { 1, 1, 0xff, 0, 1, 2, 3, 0 }), 0, rle, 64, 8);
        int[] pixels = (int[]) Compression.decompressFrame(8204, rle, 2, 1, null);
        // Frames of 16 bits come back as an int array.
        assertTrue(Arrays.equals(new int[] { 0x0102, 0xff03 }, pixels));
    }

    public void testUnsupportedSyntaxGivesDicomException() throws Exception {
        try {
            // Syntax 8204 can be decoded, as the test above shows, but compress throws for it.
            new Compression(image(8, new byte[12])).compress(8204);
            fail("RLE compression");
        } catch (DicomException expected) {
        }
        try {
            // JPEG 2000
            Compression.decompressFrame(8202, new byte[2], 1, 1, null);
            fail("JPEG 2000 decompression");
        } catch (DicomException expected) {
        }
    }
}

/*
 * Builds every input in memory and checks which format DordarexInputStream detects and what its
 * read produces. Inputs cover part 10 files, raw streams in three transfer syntaxes, and
 * text-headed encapsulated data with uncompressed, BIRNI-packed and JPEG lossless pixel data, plus
 * BIRNI history, ROI text and rejected input. Detection happens in the constructor: open asserts
 * the format before any read, and bad input throws there. image and stream produce the dataset
 * bytes, and concat puts a text header in front and appends trailing pixel bytes.
 */
package com.dordarex.dicom.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garberex.dicom.DicomObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

import org.junit.Test;

/**
 * Format detection and the read branches of DordarexInputStream; every input is built here.
 */
public class DordarexInputStreamTest {

    /**
     * Eight bytes fill a 2 x 2 image at 16 bits: 4 pixels times 2 bytes.
     */
    private static final byte[] PIXELS = { 1, 2, 3, 4, 5, 6, 7, 8 };

    /** 2 x 2 image, 16 bits, with SOP class / instance and a patient name. */
    private static DicomObject image(boolean withPixels) throws Exception {
        DicomObject o = new DicomObject();
        o.set(62, "1.2.840.10008.5.1.4.1.1.7");
        o.set(63, "1.2.3.4.5");
        o.set(147, "Doe^John");
        o.set(461, new Integer(1));
        o.set(466, new Integer(2));
        o.set(467, new Integer(2));
        o.set(475, new Integer(16));
        // Without pixels, the encapsulated tests append their own pixel data after the dataset
        // bytes.
        if (withPixels)
            o.set(1184, PIXELS);
        return o;
    }

    private static byte[] stream(DicomObject o, int ts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The false second argument leaves out file meta information and gives a raw stream;
        // readsPart10FileAndRawStreams passes true to build a file.
        o.write(out, false, ts, false);
        return out.toByteArray();
    }

    private static byte[] concat(String header, byte[] data, byte[] tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.getBytes(), 0, header.length());
        out.write(data, 0, data.length);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    private static DordarexInputStream open(byte[] b, int format) throws IOException {
        DordarexInputStream in = new DordarexInputStream(new ByteArrayInputStream(b));
        assertEquals(format, in.getFormat());
        return in;
    }

    private static DicomObject read(byte[] b, int format) throws Exception {
        DordarexInputStream in = open(b, format);
        DicomObject o = new DicomObject();
        in.read(o);
        return o;
    }

    @Test
    public void readsPart10FileAndRawStreams() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Written with file meta information in id 8194, it should be detected as a file and
        // report that same id.
        image(true).write(file, true, 8194, false);
        DordarexInputStream in = open(file.toByteArray(), DordarexInputStream.DICOM_FILE);
        DicomObject o = new DicomObject();
        in.read(o);
        assertEquals("Doe^John", o.getS(147));
        assertEquals(8194, in.getTransferSyntaxId(o));

        // Each transfer syntax id pairs with the stream format at the same index: 8193 with
        // implicit VR little endian, 8194 with explicit VR little endian, 8195 with explicit VR
        // big endian.
        int[] ts = { 8193, 8194, 8195 };
        int[] format = { DordarexInputStream.DICOM_STREAM_IMPLVR_LE,
                         DordarexInputStream.DICOM_STREAM_EXPLVR_LE,
                         DordarexInputStream.DICOM_STREAM_EXPLVR_BE };
        for (int i = 0; i < ts.length; ++i) {
            o = read(stream(image(true), ts[i]), format[i]);
            assertEquals("Doe^John", o.getS(147));
            assertEquals(2, o.getI(467));
            assertArrayEquals(PIXELS, (byte[]) o.get(1184));
        }
        // no group 0008 at the start: the implicit VR guess
        DicomObject p = new DicomObject();
        p.set(147, "Doe^John");
        p.set(148, "PID1");
        assertEquals("PID1", read(stream(p, 8193),
                DordarexInputStream.DICOM_STREAM_IMPLVR_LE).getS(148));
    }

    @Test
    public void rejectsUnknownFormat() throws Exception {
        // Input too short for the header, plain text, and a MAGIC header with no COMPRESSION line:
        // each must make the constructor throw.
        byte[][] bad = { "MAGI".getBytes(), "no dicom at all, just text".getBytes(),
                         "MAGIC\n\nENDINFO\n".getBytes() };
        for (int i = 0; i < bad.length; ++i) {
            try {
                new DordarexInputStream(new ByteArrayInputStream(bad[i]));
                fail("accepted " + new String(bad[i]));
            } catch (DordarexInvalidFormatException e) {
            }
        }
    }

    @Test
    public void readsEncapsedFormats() throws Exception {
        // A MAGIC header with COMPRESSION NONE wraps an ordinary stream, and its pixel data is
        // read back as written.
        DicomObject o = read(concat("MAGIC 1\nCOMPRESSION NONE\nENDINFO\n",
                stream(image(true), 8193), new byte[0]),
                DordarexInputStream.ENCAPSED_UNCOMPRESSED);
        assertEquals("Doe^John", o.getS(147));
        assertArrayEquals(PIXELS, (byte[]) o.get(1184));

        // pixel data header, then init 0x0100, repeat 2, char diff +3 -7, nibble diff +2 +3 +1, end
        byte[] packed = { (byte) 0xe0, 0x7f, 0x10, 0x00, 8, 0, 0, 0,
                          2, 0, 0, 0, 0, 1, 0,
                          10, 2,
                          14, 2, (byte) 130, 120,
                          12, 3, (byte) 0x9a, (byte) 0x80,
                          -1 };
        // Decoding the packed bytes after a dataset without pixels should yield the 8 bytes
        // asserted below, reported in transfer syntax 8193.
        DordarexInputStream in = open(concat("MAGIC\nCOMPRESSION BIRNI\nENDINFO\n",
                stream(image(false), 8193), packed), DordarexInputStream.ENCAPSED_COMPRESSED);
        o = new DicomObject();
        in.read(o);
        assertEquals(8193, in.getTransferSyntaxId(o));
        assertArrayEquals(new byte[] { 0, 1, 0, 1, 0, 1, 3, 1 }, (byte[]) o.get(1184));

        // The expected result is two pixel items, with item 1 holding 9 8 7 6.
        byte[] items = { (byte) 0xe0, 0x7f, 0x10, 0x00, -1, -1, -1, -1,
                         (byte) 0xfe, (byte) 0xff, 0x00, (byte) 0xe0, 0, 0, 0, 0,
                         (byte) 0xfe, (byte) 0xff, 0x00, (byte) 0xe0, 4, 0, 0, 0, 9, 8, 7, 6,
                         (byte) 0xfe, (byte) 0xff, (byte) 0xdd, (byte) 0xe0, 0, 0, 0, 0 };
        in = open(concat("MAGIC\nCOMPRESSION JPEG_LOSSLESS\nENDINFO\n",
                stream(image(false), 8193), items), DordarexInputStream.ENCAPSED_JPEG_LOSSLESS);
        o = new DicomObject();
        in.read(o);
        assertEquals(2, o.getSize(1184));
        assertArrayEquals(new byte[] { 9, 8, 7, 6 }, (byte[]) o.get(1184, 1));
        // The reader fills in file meta information, copying the instance UID from field 63 of the
        // dataset.
        assertEquals("1.2.840.10008.1.2.4.70", o.getFileMetaInformation().getS(31));
        assertEquals("1.2.3.4.5", o.getFileMetaInformation().getS(30));
        assertEquals(8197, in.getTransferSyntaxId(o));

        // a stream without mark (as from a file): the items follow the bytes buffered by detection
        in = new DordarexInputStream(new PushbackInputStream(new ByteArrayInputStream(
                concat("MAGIC\nCOMPRESSION JPEG_LOSSLESS\nENDINFO\n", stream(image(false), 8193), items))));
        o = new DicomObject();
        in.read(o);
        assertArrayEquals(new byte[] { 9, 8, 7, 6 }, (byte[]) o.get(1184, 1));
    }

    @Test
    public void readsBufferedBytesUpToEndOfStream() throws Exception {
        byte[] b = stream(image(true), 8193);
        // one byte more than is left, then more than the detection buffer holds
        int[] len = { b.length + 1, 1024 };
        for (int i = 0; i < len.length; ++i) {
            DordarexInputStream in = new DordarexInputStream(
                    new PushbackInputStream(new ByteArrayInputStream(b)));
            byte[] got = new byte[len[i]];
            // Asking for more than is left returns exactly b.length bytes, including the last one,
            // and the next read reports end of stream with -1.
            assertEquals(b.length, in.read(got, 0, got.length));
            assertEquals(b[b.length - 1], got[b.length - 1]);
            assertEquals(-1, in.read(got, 0, got.length));
        }
    }

    @Test
    public void readsBirniHistory() throws Exception {
        // The four actions are expected to map as follows: center 40 and width 400 into sequence
        // 1408, the horizontal flip to Y in 1398, rotation 90 to 270 in 1410, and invert to
        // INVERSE in 1240. 1413 is expected to hold SCALE TO FIT.
        DicomObject o = read(("[ HISTORY\n[ WORKLH\n#WORKS 4\n"
                + "[ PIC_ACTION\n#ACTION 1\n#CENTER 40\n#WIDTH 400\n] PIC_ACTION\n"
                + "[ PIC_ACTION\n#ACTION 2\n#FLIP_HOR_NUMBER 1\n] PIC_ACTION\n"
                + "[ PIC_ACTION\n#ACTION 3\n#ROTATE 90\n] PIC_ACTION\n"
                + "[ PIC_ACTION\n#ACTION 4\n#INVERT 1\n] PIC_ACTION\n] WORKLH\n").getBytes(),
                DordarexInputStream.BIRNI_HISTORY);
        DicomObject voi = (DicomObject) o.get(1408);
        assertEquals(new Float(40), voi.get(1512));
        assertEquals(new Float(400), voi.get(1513));
        assertEquals(270, o.getI(1410));
        assertEquals("Y", o.getS(1398));
        assertEquals("INVERSE", o.getS(1240));
        assertEquals("SCALE TO FIT", ((DicomObject) o.get(1413)).getS(1415));
    }

    @Test
    public void readsBirniROI() throws Exception {
        // Sets the dimensions the ROI reader uses for bounding boxes; the text coordinates
        // asserted below depend on them.
        BirniROIReader.setBoundingBoxDimension(100, 20);
        // The second draw starts where the first ends, so the polyline is expected to have 3
        // points, 10 20, 30 40 and 50 60, stored as 6 values. The first word's #TEXT is empty.
        DicomObject o = read(("[ ROI\n[ OBJECT_LH\n[ OBJECT\n#IDENTIFY 1\n#COUNT 1\n#CREATE R1\n"
                + "[ DRAWS 2\n#START 10 20\n#END 30 40\n#START 30 40\n#END 50 60\n] DRAWS\n"
                + "] OBJECT\n] OBJECT_LH\n"
                + "[ TEXT_LH\n[ TEXT\n#IDENTIFY 2\n#COUNT 1\n#CREATE R1\n"
                + "[ WORDS 2\n#START 40 60\n#TEXT\n#FONT 1\n#DIR 0\n"
                + "#START 40 60\n#TEXT hello world\n#FONT 1\n#DIR 0\n] WORDS\n"
                + "] TEXT\n] TEXT_LH\n] BIRNI\n").getBytes(),
                DordarexInputStream.BIRNI_ROI);
        assertEquals("R1", ((DicomObject) o.get(1399)).getS(1382));
        DicomObject ann = (DicomObject) o.get(1381);
        DicomObject line = (DicomObject) ann.get(1388);
        assertEquals(3, line.getI(1394));
        assertEquals(6, line.getSize(1395));
        assertEquals("POLYLINE", line.getS(1396));
        assertEquals(1, ann.getSize(1387)); // the empty word is dropped
        DicomObject text = (DicomObject) ann.get(1387);
        assertEquals("hello world", text.getS(1386));
        // The word placed at 40 60 is expected at 80 and 140 in the two coordinates once the
        // bounding box is applied.
        assertEquals(80, ((Float) text.get(1389, 1)).intValue());
        assertEquals(140, ((Float) text.get(1390, 0)).intValue());
    }
}

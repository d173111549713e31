/*
 * Tests DicomObject reading and writing, mostly by round trips through byte arrays. image() builds
 * an object with a two-valued element, a sequence item and pixel data, and writeAndRead() writes
 * it with meta information in a given transfer syntax and reads it back from the bytes alone.
 * Hand-built implicit VR streams check sequences and items of undefined length, unknown private
 * tags, elements of invalid length, a stream ending inside such an element, and date and time
 * ranges. The last tests check DDict type codes and sizes and LengthCalculator.
 */
package com.garberex.dicom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class DicomObjectTest extends TestCase {

    /** An image with a sequence and pixel data, as the tools make them. */
    static DicomObject image() throws Exception {
        DicomObject d = new DicomObject();
        d.set(62, "1.2.840.10008.5.1.4.1.1.7");
        d.set(63, "1.2.3.4.5");
        d.set(147, "Doe^John");
        d.set(470, new Float(0.5f));
        // append adds a second value to the element, which comes back below as get(470, 1).
        d.append(470, new Float(0.25f));
        d.set(466, new Integer(1));
        d.set(467, new Integer(2));
        DicomObject item = new DicomObject();
        item.set(115, "1.2.840.10008.5.1.4.1.1.2");
        item.set(116, "1.2.3.4.4");
        // Appending an object makes the element a sequence with this as its first item; get(123)
        // returns that item.
        d.append(123, item);
        d.set(1184, new byte[] { 1, 2, 3, 4 });
        return d;
    }

    static DicomObject writeAndRead(DicomObject d, int ts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        d.write(out, true, ts, true);
        DicomObject r = new DicomObject();
        // read is given no syntax here; the test expects the syntax written above to come back in
        // meta element 31.
        r.read(new ByteArrayInputStream(out.toByteArray()));
        return r;
    }

    public void testPart10RoundTripInEachSyntax() throws Exception {
        int[] syntaxes = { 8193, 8194, 8195 };
        for (int i = 0; i < syntaxes.length; i++) {
            DicomObject r = writeAndRead(image(), syntaxes[i]);
            assertEquals(UID.getUIDEntry(syntaxes[i]).getValue(), r.getFileMetaInformation().getS(31));
            assertEquals("Doe^John", r.getS(147));
            assertEquals(new Float(0.25f), r.get(470, 1));
            assertEquals(2, r.getI(467));
            DicomObject item = (DicomObject) r.get(123);
            assertEquals("1.2.3.4.4", item.getS(116));
            byte[] px = (byte[]) r.get(1184);
            assertEquals(2, px[1]);
            assertEquals(4, r.getPixelDataLength());
        }
    }

    /** Implicit VR stream with a sequence and an item of undefined length, and an unknown tag. */
    public void testUndefinedLengthSequenceAndUnknownTag() throws Exception {
        // Each header is group and element as little endian 16-bit words and a 32-bit length; the
        // -1 bytes make the length 0xFFFFFFFF, the undefined length, and -2, -1, 0x00, -32 is the
        // item tag (FFFE,E000).
        byte[] b = {
            0x08, 0x00, 0x12, 0x21, -1, -1, -1, -1,              // (0008,2112) SQ, undefined length
            -2, -1, 0x00, -32, -1, -1, -1, -1,                   // item, undefined length
            0x08, 0x00, 0x55, 0x11, 4, 0, 0, 0, '1', '.', '2', 0, // (0008,1155) UI
            -2, -1, 0x0D, -32, 0, 0, 0, 0,                       // item delimitation
            -2, -1, -35, -32, 0, 0, 0, 0,                        // sequence delimitation
            0x09, 0x00, 0x10, 0x10, 2, 0, 0, 0, 'a', 'b',        // (0009,1010) private, unknown
            0x10, 0x00, 0x20, 0x00, 2, 0, 0, 0, 'I', 'D' };      // (0010,0020) LO
        DicomObject d = new DicomObject();
        // The sequence ends at its delimitation item, and the elements after it must still be
        // read.
        d.read(new ByteArrayInputStream(b), 8193, true);
        assertEquals("1.2", ((DicomObject) d.get(123)).getS(116));
        assertEquals("ID", d.getS(148));
        // A tag the dictionary lacks keeps its value as raw bytes and is reported with the
        // description Undefined and type code 0.
        assertTrue(d.get_ge(0x0009, 0x1010) instanceof byte[]);
        assertEquals("Undefined", DDict.getDescription(DDict.lookupDDict(0x0009, 0x1010)));
        assertEquals(0, DDict.getTypeCode(0x0009, 0x1010));
    }

    /** A fixed-size element whose length is not a multiple of its size is skipped, the next one is kept. */
    public void testInvalidLengthIsSkipped() throws Exception {
        // (0028,0010) claims 3 bytes, not a multiple of the 2-byte value size the test expects for
        // it, so its three bytes are skipped and (0028,0011) with value 5 is still read.
        byte[] b = { 0x28, 0, 0x10, 0, 3, 0, 0, 0, 'a', 'b', 'c',
                     0x28, 0, 0x11, 0, 2, 0, 0, 0, 5, 0 };
        DicomObject d = new DicomObject();
        d.read(new ByteArrayInputStream(b), 8193, true);
        assertNull(d.get(466));
        assertEquals(5, d.getI(467));
    }

    /** The bytes of an element of unknown type are written back unchanged. */
    public void testUnknownTagBytesWrittenUnchanged() throws Exception {
        // The value bytes are at or above 0x80; writing in the same syntax without meta
        // information must give back all ten bytes, header included.
        byte[] b = { 0x09, 0x00, 0x10, 0x10, 2, 0, 0, 0, (byte) 0xE9, (byte) 0xFF };
        DicomObject d = new DicomObject();
        d.read(new ByteArrayInputStream(b), 8193, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        d.write(out, false, 8193, false);
        assertTrue(java.util.Arrays.equals(b, out.toByteArray()));
    }

    /** A stream that ends inside an element of invalid length ends the reading. */
    public void testStreamEndingInSkippedElement() throws Exception {
        // The second element claims 3 bytes but only 'a' follows, so the stream ends inside the
        // element being skipped.
        byte[] b = { 0x10, 0, 0x20, 0, 2, 0, 0, 0, 'I', 'D',
                     0x28, 0, 0x10, 0, 3, 0, 0, 0, 'a' };
        // Counts skip calls; if skipping at the end of the stream made no progress forever, the
        // hundred-and-first call throws, so the test fails instead of hanging.
        final int[] skips = { 0 };
        DicomObject d = new DicomObject();
        d.read(new ByteArrayInputStream(b) {
            public synchronized long skip(long n) {
                if (++skips[0] > 100) throw new IllegalStateException("skip makes no progress");
                return super.skip(n);
            }
        }, 8193, true);
        assertEquals("ID", d.getS(148));
        assertNull(d.get(466));
    }

    /** An open-start time range and two date ranges, read and written. */
    public void testDateAndTimeRanges() throws Exception {
        // (0008,0030) holds '-101500 ': the leading hyphen leaves the start of the range open and
        // the trailing space pads the value to the even length 8.
        byte[] b = { 0x08, 0, 0x30, 0, 8, 0, 0, 0, '-', '1', '0', '1', '5', '0', '0', ' ' };
        DicomObject d = new DicomObject();
        d.read(new ByteArrayInputStream(b), 8193, true);
        DTimeRange tr = (DTimeRange) d.get(70);
        assertNull(tr.getTime1());
        // The end time is written back with three fraction digits added.
        assertEquals("101500.000", tr.getTime2().toDICOMString());

        d = image();
        // Two date ranges in one element; the second must keep its range form through writing and
        // reading.
        d.set(64, "20260101-20260131");
        d.append(64, "20260301-20260331");
        DicomObject r = writeAndRead(d, 8193);
        assertEquals("20260301-20260331", ((DDateRange) r.get(64, 1)).toDICOMString());
        assertEquals("Doe^John", r.getS(147));
    }

    /** Lengths of a sequence as read, and the offset of an item of a missing sequence. */
    public void testSequenceLengthAndOffsets() throws Exception {
        DicomObject r = writeAndRead(image(), 8194);
        VR sq = r.getVR(0x0008, 0x2112);
        // The length recorded when the sequence was read must match both the item's encodedLength
        // and what LengthCalculator computes for the same values in syntax 8194.
        assertEquals(sq.dataLen, ((DicomObject) sq.val.elementAt(0)).encodedLength);
        assertEquals(sq.dataLen, LengthCalculator.valueLength(sq.val, 10, 8194, false));
        assertEquals(0, r.calculateOffset(44, 0, 8194, false, false));
    }

    public void testTypeCodesAndLengths() throws Exception {
        assertEquals(22, DDict.getTypeCode(1184));
        assertEquals(10, DDict.typeCodeForName("SQ"));
        assertEquals(0, DDict.typeCodeForName("OF"));
        assertEquals(1, DDict.getTypeCode(0x0008, 0x0000));
        assertEquals("US", DDict.typeNameForCode(21).substring(0, 2));
        assertEquals(4, DDict.getFixedValueLength(17));
        assertEquals(8, DDict.getTypeSize(20));
        assertEquals(0, DDict.getTypeSize(16));
        // group length: header and value of each element, padded to an even length
        DicomObject d = new DicomObject();
        d.set(148, "ABC");
        d.set(466, new Integer(3));
        // The three characters of ABC are padded to the even length 4; the value length leaves out
        // the header.
        assertEquals(4, LengthCalculator.valueLength(((VR) d.getVR(0x0010, 0x0020)).val, 6, 8194, false));
        try {
            // set checks the value's class against the type of the tag, so a Float for 466 throws
            // DicomException.
            d.set(466, new Float(1.5f));
            fail("a Float is no US value");
        } catch (DicomException expected) {
        }
    }
}

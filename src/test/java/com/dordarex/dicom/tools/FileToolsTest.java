/*
 * Runs four command-line tools through main on files in a temporary folder and reads their output
 * back. image() writes a small test image, load() reads any DICOM file and write() stores raw
 * bytes, so each test compares the attributes and pixel bytes of what a tool produced.
 * CompareDicom prints to System.out, which the last test captures and restores.
 */
package com.dordarex.dicom.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garberex.dicom.DicomObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.com.dordarex.dicom.codec.CompareDicom;
import test.com.dordarex.dicom.codec.TestJpeg14;

/**
 * ModifyDicomObject, RawToDicom, TestJpeg14 and CompareDicom run through their main methods on files
 * made here.
 */
public class FileToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Eight bytes, four 16-bit samples, used where pixels must pass through a tool unchanged.
     */
    private static final byte[] PIXELS = { 0x10, 0x01, 0x20, 0x02, 0x30, 0x03, 0x40, 0x04 };

    /** 2 x 2 CT image, 16 bits allocated, 12 stored, explicit VR little endian. */
    private File image(File f, byte[] pixels) throws Exception {
        DicomObject o = new DicomObject();
        o.set(62, "1.2.840.10008.5.1.4.1.1.2");
        o.set(63, "1.2.3.4.5");
        o.set(147, "Doe^John");
        o.set(466, new Integer(2));
        o.set(467, new Integer(2));
        o.set(475, new Integer(16));
        o.set(476, new Integer(12));
        o.set(477, new Integer(11));
        o.set(1184, pixels);
        FileOutputStream out = new FileOutputStream(f);
        try {
            o.write(out, true, 8194, false);
        } finally {
            out.close();
        }
        return f;
    }

    /**
     * Reads a whole file into a new object; the stream is closed even when reading fails.
     */
    private static DicomObject load(File f) throws Exception {
        DicomObject o = new DicomObject();
        FileInputStream in = new FileInputStream(f);
        try {
            o.read(in);
        } finally {
            in.close();
        }
        return o;
    }

    private static File write(File f, byte[] b) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
        return f;
    }

    @Test
    public void modifyDicomObjectSetsAttributesOfFileAndDirectory() throws Exception {
        // Two inputs in one folder, so the folder call writes a.dcm and b.dcm into out with their
        // names kept.
        File in = tmp.newFolder("in");
        File out = tmp.newFolder("out");
        image(new File(in, "a.dcm"), PIXELS);
        image(new File(in, "b.dcm"), PIXELS);
        // The attribute file mixes a # comment, a blank line, two values split by a backslash and
        // a comma after the tag instead of a space; all of these must still give the values
        // asserted below.
        File attribs = write(tmp.newFile("attribs.txt"),
                ("# new patient\n0010,0010 Smith^Anna\n\n0008,0008 DERIVED\\SECONDARY\n"
                 + "0028,0010 4\n0008,0060,MR\n").getBytes());

        // The first call turns one file into a named output; the second applies the same
        // attributes to every file of a folder.
        ModifyDicomObject.main(new String[] {
            new File(in, "a.dcm").getPath(), new File(out, "single.dcm").getPath(), attribs.getPath() });
        ModifyDicomObject.main(new String[] { in.getPath(), out.getPath(), attribs.getPath() });

        String[] names = { "single.dcm", "a.dcm", "b.dcm" };
        for (int i = 0; i < names.length; ++i) {
            DicomObject o = load(new File(out, names[i]));
            assertEquals("Smith^Anna", o.getS(147));
            assertEquals(2, o.getSize(58));
            assertEquals("DERIVED", o.getS(58, 0));
            assertEquals("SECONDARY", o.getS(58, 1));
            assertEquals(4, o.getI(466));
            assertEquals("MR", o.getS(81));
            // Pixel data must come through untouched.
            assertArrayEquals(PIXELS, (byte[]) o.get(1184));
        }
    }

    @Test
    public void rawToDicomWrapsLittleAndBigEndianFiles() throws Exception {
        File template = image(tmp.newFile("template.dcm"), new byte[8]);
        File raw = tmp.newFolder("raw");
        File dcm = tmp.newFolder("dcm");
        write(new File(raw, "1.raw"), new byte[] { 0x01, 0x10, 0x02, 0x20, 0x03, 0x30, 0x04, 0x40 });
        write(new File(raw, "2.raw"), new byte[] { 0x05, 0x50, 0x06, 0x60, 0x07, 0x70, 0x08, (byte) 0x80 });
        File be = write(tmp.newFile("be.raw"), PIXELS);
        File beOut = new File(tmp.getRoot(), "be.dcm");

        // BE means the raw file is read big endian, so its pairs come out swapped, 0x10 0x01
        // becoming 0x01 0x10, as the assertion below shows; the extra argument sets the attribute
        // named in parentheses.
        RawToDicom.main(new String[] { template.getPath(), be.getPath(), beOut.getPath(), "BE",
            "(0020,000D)=1.22.333" });
        // Folder mode wraps each raw file in the template and names each output after its input,
        // 1.raw and 2.raw.
        RawToDicom.main(new String[] { template.getPath(), raw.getPath(), dcm.getPath(), "LE",
            "(0010,0010)=Raw^Test" });

        DicomObject o = load(beOut);
        assertArrayEquals(new byte[] { 0x01, 0x10, 0x02, 0x20, 0x03, 0x30, 0x04, 0x40 },
                (byte[]) o.get(1184));
        assertEquals("1.22.333", o.getS(425));
        DicomObject o1 = load(new File(dcm, "1.raw"));
        DicomObject o2 = load(new File(dcm, "2.raw"));
        // 1.raw was written little endian already, so its bytes equal the swapped big-endian
        // result.
        assertArrayEquals((byte[]) o.get(1184), (byte[]) o1.get(1184));
        assertEquals(0x50, ((byte[]) o2.get(1184))[1]);
        assertEquals("Raw^Test", o2.getS(147));
        // Attributes not named on the command line keep the template's values.
        assertEquals("Doe^John", o.getS(147));
        // Each output gets its own value at 63, different from the template's and from the other
        // output's, starting with 1.2.40.0.13.0.
        assertFalse("1.2.3.4.5".equals(o1.getS(63)));
        assertFalse(o1.getS(63).equals(o2.getS(63)));
        assertTrue(o1.getS(63).startsWith("1.2.40.0.13.0."));
    }

    @Test
    public void testJpeg14CompressesDataSetWithoutFileMetaInformation() throws Exception {
        File raw = tmp.newFile("raw.dcm");
        FileOutputStream out = new FileOutputStream(raw);
        // The input is rewritten without file meta information, which is the case this test checks
        // the tool accepts.
        load(image(tmp.newFile("a.dcm"), PIXELS)).write(out, false, 8193, false);
        out.close();
        File jpeg = new File(tmp.getRoot(), "jpeg.dcm");
        File back = new File(tmp.getRoot(), "back.dcm");
        // The first call compresses; running the tool on the compressed output decompresses it.
        TestJpeg14.main(new String[] { raw.getPath(), jpeg.getPath() });
        TestJpeg14.main(new String[] { jpeg.getPath(), back.getPath() });
        assertEquals("1.2.840.10008.1.2.4.70", load(jpeg).getFileMetaInformation().getS(31));
        // Decompressing gives back the exact input bytes.
        assertArrayEquals(PIXELS, (byte[]) load(back).get(1184));
    }

    @Test
    public void compareDicomCountsDifferingPixels() throws Exception {
        File a = image(tmp.newFile("a.dcm"), PIXELS);
        File copy = image(tmp.newFile("copy.dcm"), PIXELS);
        // a change in bit 0 of the first and in bit 11 of the last pixel counts; bit 15 is not stored
        File changed = image(tmp.newFile("changed.dcm"),
                new byte[] { 0x11, 0x01, 0x20, (byte) 0x82, 0x30, 0x03, 0x40, 0x0c });
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // CompareDicom prints its result, so System.out is swapped for a buffer and restored in
        // finally.
        System.setOut(new PrintStream(log, true));
        try {
            CompareDicom.main(new String[] { a.getPath(), copy.getPath() });
            CompareDicom.main(new String[] { a.getPath(), changed.getPath() });
        } finally {
            System.setOut(stdout);
        }
        String s = log.toString();
        // Identical pixels count 0; the changed file counts 2, since only stored bits matter.
        assertTrue(s, s.indexOf("Error#: 0 von:8") >= 0);
        assertTrue(s, s.indexOf("Error#: 2 von:8") >= 0);
    }
}

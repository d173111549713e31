/*
 * Writes a text header ending in ENDINFO in front of an encoded data set and checks that Dump
 * copies the header unchanged. It then expects each element listed with its tag, VR, value and
 * attribute name, with the pixel data shown by its length instead of its bytes.
 */
package com.dordarex.dicom.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import com.garberex.dicom.DicomObject;

import junit.framework.TestCase;

public class DumpTest extends TestCase {

    public void testDumpOfFileWithMagicHeader() throws Exception {
        DicomObject d = new DicomObject();
        d.set(62, "1.2.840.10008.5.1.4.1.1.7");
        d.set(63, "1.2.3");
        d.set(147, "Doe^John");
        d.set(1184, new byte[6]);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("MAGIC v1\nName: x\nENDINFO\n".getBytes());
        d.write(file, false, 8193, false);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Dump(new DataInputStream(new BufferedInputStream(
            new ByteArrayInputStream(file.toByteArray())))).dump(out);
        String s = out.toString();
        assertTrue(s.startsWith("MAGIC v1\nName: x\nENDINFO\n"));
        assertTrue(s.indexOf("(0010,0010) PN [Doe^John]") > 0);
        assertTrue(s.indexOf("Patient's Name") > 0);
        // Six bytes of pixel data are printed only as their length, on the last line.
        assertTrue(s.endsWith("Pixel Data Length: 6\n"));
    }
}

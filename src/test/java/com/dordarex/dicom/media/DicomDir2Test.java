/*
 * Checks that DicomDir2 reads back a DICOMDIR stream written by DicomDir, lists its four-level
 * node paths, adds whole paths and single lower nodes, and writes a stream that reads back with
 * the added records. The read helper calls read and then init before any query. The keys helper
 * turns a node path into a space-separated key string, which the assertions compare.
 */
package com.dordarex.dicom.media;

import static org.junit.Assert.assertEquals;

import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.util.IDicomObjectFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;

/**
 * DicomDir2 reads the node tree of a DICOMDIR written by DicomDir, adds to it and writes it.
 */
public class DicomDir2Test {

    /**
     * Level type names for listNodePaths; the fourth entry is null, yet image records still come
     * back as the fourth node of each path.
     */
    private static final String[] TYPES = { "PATIENT", "STUDY", "SERIES", null };

    private static DicomDir2 read(byte[] b) throws Exception {
        DicomDir2 dir = new DicomDir2();
        dir.read(new ByteArrayInputStream(b));
        // Every DicomDir2 in these tests is read and then initialised, in this order, before it is
        // queried.
        dir.init();
        return dir;
    }

    private static String keys(DRNode[] path) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < path.length; ++i)
            sb.append(path[i].getKey()).append(' ');
        return sb.toString();
    }

    @Test
    public void readAddWrite() throws Exception {
        DicomDir dir = new DicomDir("TESTFS");
        DicomDirTest.add(dir, null, "P1", "1.1", "1.1.1", "1.1.1.1");
        DicomDirTest.add(dir, null, "P2", "2.1", "2.1.1", "2.1.1.1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dir.write(out);

        DicomDir2 dir2 = read(out.toByteArray());
        assertEquals("TESTFS", dir2.getFileSetID());
        // A null filter array lists every path: one four-level path per patient, with P2 at index
        // 1.
        ArrayList paths = dir2.listNodePaths(TYPES, null);
        assertEquals(2, paths.size());
        assertEquals("P2 2.1 2.1.1 2.1.1.1 ", keys((DRNode[])paths.get(1)));

        // a known path adds nothing, a new image below P1 adds one record
        DRNode[] again = { new DRNode(DicomDirTest.record("PATIENT", 148, "P2")),
                           new DRNode(DicomDirTest.record("STUDY", 425, "2.1")),
                           new DRNode(DicomDirTest.record("SERIES", 426, "2.1.1")),
                           new DRNode(DicomDirTest.record("IMAGE", 53, "2.1.1.1")) };
        // addNodePath returns the number of records it added; all four levels of P2 match existing
        // nodes by key, so nothing is added.
        assertEquals(0, dir2.addNodePath(again));
        DRNode[] added = { new DRNode(DicomDirTest.record("PATIENT", 148, "P1")),
                           new DRNode(DicomDirTest.record("STUDY", 425, "1.1")),
                           new DRNode(DicomDirTest.record("SERIES", 426, "1.1.1")),
                           new DRNode(DicomDirTest.record("IMAGE", 53, "1.1.1.2")) };
        assertEquals(1, dir2.addNodePath(added));
        out.reset();
        dir2.write(out);

        // Only the patient level is filtered; the null entries accept every node, so both images
        // of P1 come back and the added one comes second.
        IDicomObjectFilter[] p1 = { new DicomDirTest.Key("PATIENT", 148, "P1"), null, null, null };
        paths = read(out.toByteArray()).listNodePaths(TYPES, p1);
        assertEquals(2, paths.size());
        assertEquals("P1 1.1 1.1.1 1.1.1.2 ", keys((DRNode[])paths.get(1)));
    }

    @Test
    public void longChainOfImagesWrittenAndRead() throws Exception {
        DicomDir2 dir = new DicomDir2("TESTFS");
        DRNode[] series = { new DRNode(DicomDirTest.record("PATIENT", 148, "P1")),
                            new DRNode(DicomDirTest.record("STUDY", 425, "1.1")),
                            new DRNode(DicomDirTest.record("SERIES", 426, "1.1.1")) };
        dir.addNodePath(series);
        // 20000 images hang under one series node, and the written stream must read back as 20000
        // paths.
        for (int i = 0; i < 20000; ++i)
            dir.addLowerNode(new DRNode(DicomDirTest.record("IMAGE", 53, "1.1.1." + i)), series[2]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dir.write(out);
        assertEquals(20000, read(out.toByteArray()).listNodePaths(TYPES, null).size());
    }
}

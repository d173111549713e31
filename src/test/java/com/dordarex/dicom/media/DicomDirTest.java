/*
 * Exercises DicomDir and FileSet together. Patient, study, series and image records are added
 * along a filter path, so existing upper records are reused. The directory is written to a
 * DICOMDIR in a temporary folder, read back and queried, then records are marked deleted, their
 * files removed, and it is compacted and written again. The public static helpers Key, filters,
 * record and add are also used by DicomDir2Test. Other tests check that referenced file paths stay
 * inside the file-set root and that deleting a file removes emptied directories but keeps the
 * root.
 */
package com.dordarex.dicom.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.util.DicomObjectFilterPath;
import com.dordarex.dicom.util.DicomObjectPath;
import com.dordarex.dicom.util.IDicomObjectFilter;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A DICOMDIR with patient/study/series/image records built through FileSet and DicomDir,
 * written, read back, filtered, pruned and compacted.
 */
public class DicomDirTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Matches records of one type whose key attribute equals key (null: any key). */
    public static class Key implements IDicomObjectFilter {
        final String type;
        final int tag;
        final String key;

        public Key(String type, int tag, String key) {
            this.type = type;
            this.tag = tag;
            this.key = key;
        }

        public boolean accept(DicomObject dr) throws DicomException {
            // The type is read from tag 48, where record puts it; a null key skips the second
            // check, so every record of that type is accepted.
            return type.equals(dr.getS(48)) && (key == null || key.equals(dr.getS(tag)));
        }
    }

    /** Filter path patient / study / series / image; nulls match any key; depth cuts it short. */
    public static DicomObjectFilterPath filters(String pid, String study, String series, String iuid,
            int depth) {
        IDicomObjectFilter[] f = { new Key("PATIENT", 148, pid), new Key("STUDY", 425, study),
                                   new Key("SERIES", 426, series), new Key("IMAGE", 53, iuid) };
        // depth selects the deepest filter, from 1 (patient only) to 4 (down to image). The chain
        // is built bottom-up, so with depth 3 the series filter is innermost and the image filter
        // is dropped; a depth outside 1..4 indexes outside f and throws
        // ArrayIndexOutOfBoundsException.
        DicomObjectFilterPath path = new DicomObjectFilterPath(f[depth - 1]);
        for (int i = depth - 2; i >= 0; --i) {
            path = new DicomObjectFilterPath(f[i], path);
        }
        return path;
    }

    public static DicomObject record(String type, int tag, String key) throws DicomException {
        DicomObject dr = new DicomObject();
        // Every record gets the same fixed values in tags 45 to 47, so records differ only in type
        // and key.
        dr.set(45, new Long(0));
        dr.set(46, new Integer(0xFFFF));
        dr.set(47, new Long(0));
        dr.set(48, type);
        dr.set(tag, key);
        return dr;
    }

    /** Adds the records of one image and writes the image file through the FileSet. */
    public static void add(DicomDir dir, FileSet fs, String pid, String study, String series,
            String iuid) throws Exception {
        DicomObject image = record("IMAGE", 53, iuid);
        // Tag 50 gets two values, series then image UID, so the image file is placed at
        // <series>/<iuid> under the root, as roundTripFilterDeleteCompact checks.
        image.set(50, series);
        image.append(50, iuid);
        image.set(52, "1.2.840.10008.5.1.4.1.1.7");
        image.set(54, "1.2.840.10008.1.2.1");
        DicomObjectPath path = new DicomObjectPath(record("PATIENT", 148, pid),
                new DicomObjectPath(record("STUDY", 425, study),
                new DicomObjectPath(record("SERIES", 426, series),
                new DicomObjectPath(image))));
        // addRootDRpaths returns the stored path, and its last record must equal the image record
        // passed in.
        assertEquals(image, dir.addRootDRpaths(path, filters(pid, study, series, iuid, 4)).last());
        // Without a FileSet only directory records are added; DicomDir2Test relies on this.
        if (fs != null) {
            DicomObject dcm = new DicomObject();
            dcm.set(62, "1.2.840.10008.5.1.4.1.1.7");
            dcm.set(63, iuid);
            dcm.set(148, pid);
            fs.write(dcm, image);
        }
    }

    @Test
    public void roundTripFilterDeleteCompact() throws Exception {
        File dirFile = new File(tmp.getRoot(), "DICOMDIR");
        FileSet fs = new FileSet(dirFile, "TESTFS");
        DicomDir dir = new DicomDir("TESTFS");
        add(dir, fs, "P1", "1.1", "1.1.1", "1.1.1.1");
        add(dir, fs, "P2", "2.1", "2.1.1", "2.1.1.1");
        // This image reuses the existing P2 patient and 2.1 study records, so only a series and an
        // image record are new.
        add(dir, fs, "P2", "2.1", "2.1.2", "2.1.2.1");
        // existing patient and study records are reused: 2 + 2 + 3 + 3
        assertEquals(10, dir.getSize(44));
        fs.write(dir);

        DicomDir back = new DicomDir();
        fs.read(back);
        assertEquals("TESTFS", fs.getFileSetID());
        assertEquals(dir.getFileSetUID(), back.getFileSetUID());
        // listRootDRs gives the two patient records; getLastDR yields the P2 record.
        assertEquals(2, back.listRootDRs().length);
        assertEquals("P2", back.getLastDR().getS(148));
        // All-null filters of depth 4 match every image path, three in all.
        assertEquals(3, back.listRootDRpaths(filters(null, null, null, null, 4)).length);
        DicomObjectPath[] p2 = back.listRootDRpaths(filters("P2", null, null, null, 4));
        assertEquals(2, p2.length);
        DicomObject dcm = new DicomObject();
        // fs.read fills dcm from the file referenced by the image record of the second P2 path and
        // returns that file.
        File f = fs.read(dcm, p2[1].last());
        assertEquals(new File(tmp.getRoot(), "2.1.2" + File.separator + "2.1.2.1"), f);
        assertEquals("2.1.2.1", dcm.getS(63));

        // mark series 2.1.2 with its image, remove the file, compact, write and read again
        Vector deleted = back.deleteDRs(filters("P2", null, "2.1.2", null, 3));
        assertEquals(2, deleted.size());
        for (int i = 0; i < deleted.size(); ++i) {
            // With true, the emptied parent directory 2.1.2 is removed along with the file, as the
            // next two asserts show.
            fs.delete((DicomObject)deleted.elementAt(i), true);
        }
        assertFalse(f.exists());
        assertFalse(f.getParentFile().exists());
        assertTrue(back.isCompactable());
        // compact drops the deleted records: 10 minus the series and image gives 8, and nothing is
        // left to compact.
        back.compact();
        assertFalse(back.isCompactable());
        assertEquals(8, back.getSize(44));
        fs.write(back);

        DicomDir again = new DicomDir();
        fs.read(again);
        assertEquals(8, again.getSize(44));
        assertEquals("P2", again.getLastDR().getS(148));
        DicomObjectPath[] left = again.listRootDRpaths(filters(null, null, null, null, 4));
        assertEquals(2, left.length);
        // P1's path and the first P2 path remain, and the second of them ends at image 2.1.1.1.
        assertEquals("2.1.1.1", left[1].last().getS(53));
    }

    @Test
    public void refFileOutsideFileSetIsRefused() throws Exception {
        FileSet fs = new FileSet(new File(tmp.getRoot(), "DICOMDIR"));
        DicomObject dr = record("IMAGE", 53, "1.2.3");
        // The '..' component would lead out of the root, so getRefFile must throw DicomException.
        dr.set(50, "..");
        dr.append(50, "ELSE");
        try {
            fs.getRefFile(dr);
            fail("path outside the file set accepted");
        } catch (DicomException e) {
        }
        dr.set(50, "A");
        dr.append(50, "B");
        assertEquals(new File(new File(tmp.getRoot(), "A"), "B"), fs.getRefFile(dr));

        // a bare DICOMDIR name: the working directory is the root
        assertEquals(new File("A", "B").getCanonicalFile(),
                new FileSet(new File("DICOMDIR")).getRefFile(dr).getCanonicalFile());
    }

    @Test
    public void pruningKeepsTheRoot() throws Exception {
        tmp.newFile("keep");
        File root = tmp.newFolder("fs");
        FileSet fs = new FileSet(new File(root, "DICOMDIR"));
        DicomDir dir = new DicomDir("TESTFS");
        add(dir, fs, "P1", "1.1", "1.1.1", "1.1.1.1");
        DicomObject image = dir.listRootDRpaths(filters(null, null, null, null, 4))[0].last();
        // Deleting the only image empties series folder 1.1.1, which is removed, while the emptied
        // root stays a directory.
        fs.delete(image, true);
        assertFalse(new File(root, "1.1.1").exists());
        assertTrue(root.isDirectory());
    }
}

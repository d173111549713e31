/*
 * Runs a whole ImageServer in process over real sockets. start loads the bundled
 * ImageServer.properties and overrides the port, fileset path, size limit and the AE table entry
 * DEST. It also starts a second Acceptor as the move destination and opens a client association
 * whose event report handler passes the dataset to the test thread. store and move send one
 * request each and wait for its responses, so received lists statuses in call order;
 * instancesInDicomDir releases the association before reading the DICOMDIR back. Two tests skip
 * the network and call StorageManager or WebsiteBuilder directly, and stop does nothing for them
 * because server stays null.
 */
package com.dordarex.dicom.imageserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordarex.dicom.framework.Acceptor;
import com.dordarex.dicom.framework.DefAcceptorListener;
import com.dordarex.dicom.framework.DefNEventReportSCU;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.DimseRqManager;
import com.dordarex.dicom.framework.IDimseListener;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.dordarex.dicom.framework.SimpleAcceptancePolicy;
import com.dordarex.dicom.media.DRNode;
import com.dordarex.dicom.media.DRFactory;
import com.dordarex.dicom.media.DicomDir2;
import com.dordarex.dicom.media.FileMetaInformation;
import com.dordarex.dicom.media.FileSet2;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Request;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ImageServer as started from its properties, driven by a requestor through the framework: store,
 * C-MOVE to a destination of the AE table, storage commitment and FIFO eviction.
 */
public class ImageServerTest {

    private static final String CT = "1.2.840.10008.5.1.4.1.1.2";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ImageServer server;
    private Acceptor dest;
    private File fileset;
    private DimseExchange ex;
    /** status of every response */
    private final Vector received = new Vector();
    /** SOP instance UIDs stored into the move destination */
    private final Vector moved = new Vector();
    /**
     * The event report handler sets this while holding the test object's monitor;
     * commitStoredAndUnknownInstance reads it after its wait ends.
     */
    private DicomObject eventInfo;
    /** the instance records of the DICOMDIR last read */
    private ArrayList paths;

    private final IDimseListener recorder = new IDimseListener() {
        public void dimseReceived(DimseExchange assoc, DicomMessage rsp) throws DicomException {
            received.addElement(Integer.toHexString(rsp.getI(9)));
        }
    };

    /**
     * Opens and closes an ephemeral socket only to learn a port number, which the ImageServer then
     * binds from its properties.
     */
    private static int freePort() throws Exception {
        ServerSocket ss = new ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();
        return port;
    }

    /** Starts the server and a move destination DEST, and connects to the server. */
    private void start(String maxSizeKB) throws Exception {
        DimseRqManager destMgr = new DimseRqManager();
        // The destination records field 13 of each store request and answers status 0 at once; it
        // refuses cancels by returning false.
        destMgr.regCStoreScp(CT, new IDimseRqListener() {
            public void handleRQ(DimseExchange as, int msgId, String cuid, DicomMessage rq)
                    throws java.io.IOException, DicomException {
                moved.addElement(rq.getS(13));
                // 0x8001 is the store command 0x0001 with bit 0x8000 set, and msgId ties this
                // response to its request.
                DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
                        rq.getAbstractSyntax(), 0x8001, msgId, null);
                rsp.status(0);
                as.getAssociation().sendMessage(rsp);
            }

            public boolean handleCancelRQ(DimseExchange as, int msgId) {
                return false;
            }
        });
        ServerSocket destSocket = new ServerSocket(0);
        // Accepts only the called title DEST and abstract syntax id 4108, the one the moved
        // instances use.
        dest = new Acceptor(destSocket, true,
                new SimpleAcceptancePolicy("DEST", null, new int[] { 4108 }, 16384, 1, 1),
                new DefAcceptorListener(false, destMgr, false, false));
        new Thread(dest).start();

        int port = freePort();
        fileset = tmp.newFolder("fileset");
        Properties p = new Properties();
        p.load(ImageServer.class.getResourceAsStream("ImageServer.properties"));
        p.setProperty("Port", "" + port);
        p.setProperty("Fileset.Path", fileset.getPath());
        // The size limit in KB controls eviction: oldestStudyEvictedPastMaxSize passes 3, the
        // other tests 1000.
        p.setProperty("Fileset.MaxSize[KB]", maxSizeKB);
        p.setProperty("Verbose", "0");
        p.setProperty("Fileset.IconJpeg", "true");
        // Maps the AE title DEST to the destination's loopback port. A move to a title with no
        // such entry, such as NOWHERE, is expected to fail with a801.
        p.setProperty("AET.DEST", "127.0.0.1:" + destSocket.getLocalPort());
        server = new ImageServer(p);
        server.start();
        assertTrue(server.isRunning());

        Request rq = new Request();
        rq.setCalledTitle("IMAGESERVER");
        rq.setCallingTitle("SCU");
        rq.addPresentationContext(4108, new int[] { 8193 });
        rq.addPresentationContext(4158, new int[] { 8193 });
        rq.addPresentationContext(4100, new int[] { 8193 });
        DimseRqManager mgr = new DimseRqManager();
        // notifyAll runs under the test object's monitor, the same one
        // commitStoredAndUnknownInstance holds while sending, so the notify cannot slip in between
        // its check and its wait.
        mgr.regNEventReportScp("1.2.840.10008.1.20.1", new DefNEventReportSCU() {
            protected int eventReport(DimseExchange as, String cuid, String iuid,
                    DicomMessage rq, DicomMessage rsp) {
                synchronized (ImageServerTest.this) {
                    eventInfo = rq.getDataset();
                    ImageServerTest.this.notifyAll();
                }
                return 0;
            }
        });
        ex = DimseExchange.requestAssociation("127.0.0.1", port, rq, mgr, 0, 0);
    }

    @After
    public void stop() throws Exception {
        // server stays null in tests that never call start.
        if (server == null)
            return;
        server.stop(true, true);
        dest.stop(true);
    }

    /** Stores an 8-bit image of size x size pixels. */
    private void store(String pid, String study, String iuid, int size) throws Exception {
        // Each pixel is one byte, so the pixel data is size * size bytes: 4 gives 16, 45 gives
        // 2025, 200 gives 40000.
        DicomObject ds = instance(study, iuid);
        ds.set(62, CT);
        ds.set(148, pid);
        ds.set(461, new Integer(1));
        ds.set(462, "MONOCHROME2");
        ds.set(466, new Integer(size));
        ds.set(467, new Integer(size));
        ds.set(475, new Integer(8));
        ds.set(476, new Integer(8));
        ds.set(477, new Integer(7));
        ds.set(1184, new byte[size * size]);
        // Waiting for all responses after each store keeps the statuses in received in call order.
        ex.cstoreAsync(ex.getPresentationContext(4108), CT, iuid, 0, ds, recorder);
        ex.waitForAllRSP();
    }

    private DicomMessage rq(int asid, int cmd, DicomObject data) throws Exception {
        return new DicomMessage(ex.getPresentationContext(asid), UID.getUIDEntry(asid), cmd,
                ex.nextMessageID(), data);
    }

    private void move(String dest, String study) throws Exception {
        DicomObject keys = new DicomObject();
        keys.set(78, "STUDY");
        keys.set(425, study);
        DicomMessage rq = rq(4158, 0x0021, keys);
        // Field 6 carries the destination AE title, which the server looks up in its AE table.
        rq.set(6, dest);
        ex.sendRQ(rq, recorder);
        ex.waitForAllRSP();
    }

    /** Releases, then waits for the DICOMDIR written at the end and returns its instance UIDs. */
    private String instancesInDicomDir(int expected) throws Exception {
        ex.release();
        String uids = null;
        // Up to 50 reads 100 ms apart, about 5 seconds. The last read's UIDs are returned even if
        // the count never matches, so the caller's assertion shows what was found.
        for (int i = 0; i < 50; ++i) {
            DicomDir2 dir = new DicomDir2();
            try {
                new FileSet2(new File(fileset, "DICOMDIR")).read(dir);
            } catch (java.io.EOFException e) {
                // still being written: read it again
            }
            paths = dir.listNodePaths(DRFactory.INSTANCE_TYPE_PATH, null);
            uids = "";
            for (int j = 0; j < paths.size(); ++j)
                uids += ((DRNode[])paths.get(j))[3].getKey() + " ";
            if (paths.size() == expected)
                break;
            Thread.sleep(100);
        }
        return uids;
    }

    @Test
    public void storeThenMove() throws Exception {
        start("1000");
        store("P1", "1.1", "1.1.1.1", 4);
        store("P2", "2.1", "2.1.1.1", 200);
        // Of these three moves only the first reaches DEST, so moved holds just 2.1.1.1.
        move("DEST", "2.1");
        move("NOWHERE", "2.1");
        move("DEST", "9.9");
        // stored, stored, moved, move destination unknown, no match
        assertEquals("[0, 0, 0, a801, 0]", received.toString());
        assertEquals("[2.1.1.1]", moved.toString());
        assertEquals("1.1.1.1 2.1.1.1 ", instancesInDicomDir(2));
        // Fileset.IconJpeg: the image record holds a JPEG icon within 128 x 128
        DicomObject icon = (DicomObject)((DRNode[])paths.get(1))[3].getDataset().get(699);
        assertEquals("128 128 8", icon.getI(466) + " " + icon.getI(467) + " " + icon.getI(475));
        byte[] jpeg = (byte[])icon.get(1184, 1);
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
    }

    @Test
    public void commitStoredAndUnknownInstance() throws Exception {
        start("1000");
        store("P1", "1.1", "1.1.1.1", 4);
        // The action references two instances, one stored and one never stored; the value in field
        // 118 should come back unchanged in the event report.
        DicomObject action = new DicomObject();
        action.set(118, "1.2.3.99");
        String[] iuids = { "1.1.1.1", "9.9.9.9" };
        for (int i = 0; i < iuids.length; ++i) {
            DicomObject ref = new DicomObject();
            ref.set(115, CT);
            ref.set(116, iuids[i]);
            action.append(121, ref);
        }
        DicomMessage rq = rq(4100, 0x0130, action);
        rq.requestedSOP("1.2.840.10008.1.20.1", "1.2.840.10008.1.20.1.1");
        rq.set(17, new Integer(1));
        // The send happens inside the monitor, so the handler, which needs the same monitor to set
        // eventInfo, can notify only once wait has released it. The loop rechecks eventInfo after
        // each wake or 5 second timeout.
        synchronized (this) {
            ex.sendRQ(rq, recorder);
            while (eventInfo == null)
                wait(5000);
        }
        assertEquals("[0, 0]", received.toString());
        assertEquals("1.2.3.99", eventInfo.getS(118));
        assertEquals(1, eventInfo.getSize(121));
        assertEquals("1.1.1.1", ((DicomObject)eventInfo.get(121)).getS(116));
        assertEquals(1, eventInfo.getSize(120));
        DicomObject failed = (DicomObject)eventInfo.get(120);
        assertEquals("9.9.9.9", failed.getS(116));
        assertEquals(0x112, failed.getI(119));
    }

    @Test
    public void oldestStudyEvictedPastMaxSize() throws Exception {
        // With a 3 KB limit, each 45 x 45 image carries 2025 pixel bytes. One image fits and two
        // exceed the limit whether a KB is 1000 or 1024 bytes, so storing the second must remove
        // the older study 1.1 from both the DICOMDIR and the disk.
        start("3");
        store("P1", "1.1", "1.1.1.1", 45);
        store("P2", "2.1", "2.1.1.1", 45);
        assertEquals("2.1.1.1 ", instancesInDicomDir(1));
        assertFalse(new File(fileset, FileSet2.getFileID(instance("1.1", "1.1.1.1"))[0]).exists());
    }

    @Test
    public void deletedInstanceFreesItsSpace() throws Exception {
        Properties p = new Properties();
        p.load(ImageServer.class.getResourceAsStream("ImageServer.properties"));
        fileset = tmp.newFolder("fileset");
        p.setProperty("Fileset.Path", fileset.getPath());
        p.setProperty("Fileset.MaxSize[KB]", "3");
        StorageManager mgr = new StorageManagerFactory(new Param(p)).getStorageManagerForAET("SCU", true);
        for (int i = 1; i <= 2; ++i) {
            DicomObject ds = instance(i + ".1", i + ".1.1.1");
            ds.set(62, CT);
            ds.set(148, "P" + i);
            ds.set(1184, new byte[2000]);
            // The node path goes into the directory info before the file is written under its
            // study UID.
            DRNode[] path = DRFactory.createNodePath(ds, FileSet2.getFileID(ds), "1.2.840.10008.1.2.1");
            mgr.getDirInfo().addNodePath(path);
            mgr.write(ds, new FileMetaInformation(ds, "1.2.840.10008.1.2.1"), i + ".1");
            if (i == 1) {
                // the first instance and its record are deleted before the second is stored
                mgr.delete(path[3].getDataset(), "1.1");
                path[3].delete();
            }
        }
        // the second instance alone stays below the maximum size
        assertTrue(new File(fileset, FileSet2.getFileID(instance("2.1", "2.1.1.1"))[0]).exists());
    }

    @Test
    public void websiteLinkKeepsQuotedStudyUIDInItsAttribute() throws Exception {
        File site = tmp.newFolder("website");
        // The study UID contains a double quote. The patient's index page must link to it with the
        // quote written as &quot;, so the HREF attribute stays intact.
        DicomObject ds = instance("1.2\"x", "1.1.1.1");
        ds.set(148, "P1");
        new WebsiteBuilder(site.getPath(), false, 512, 512, false, 0.75f, false, null)
                .store("SCU", ds, null, null, "IMAGE");
        RandomAccessFile f = new RandomAccessFile(new File(site, "P1/index.html"), "r");
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        f.close();
        String page = new String(b);
        assertTrue(page, page.indexOf("<A HREF=\"1.2&quot;x/index.html\">") >= 0);
    }

    /**
     * A minimal dataset of UIDs: field 63 holds the instance, 425 the study, and 426 the study
     * plus ".1", so study 2.1 gives 2.1.1.
     */
    private static DicomObject instance(String study, String iuid) throws Exception {
        DicomObject ds = new DicomObject();
        ds.set(63, iuid);
        ds.set(425, study);
        ds.set(426, study + ".1");
        return ds;
    }
}

/*
 * Starts RisServer from a copy of its bundled properties, with port, repository folder and
 * verbosity overridden, and opens one association to it before each test. Tests put worklist files
 * straight into the repository or send MPPS and study content notification requests. They then
 * read the responses gathered by recorder and the files the server wrote. recorder and find()
 * share the received vector, so each check reads the responses of one exchange only.
 */
package com.dordarex.dicom.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseListener;
import com.dordarex.dicom.tools.risserver.Repository;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.network.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RisServer started from a parameter file, driven by a requestor through the framework.
 */
public class RisServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RisServer server = new RisServer();
    private File repo;
    private int port;
    /**
     * Association opened in start() and released in stop().
     */
    private DimseExchange ex;
    /** "status" or "status:patient name" of every response. */
    private final Vector received = new Vector();

    /**
     * Turns each response into its status in hex, plus the value at 147 when a data set comes with
     * it: a match reads ff00:Doe^John, the final response just 0.
     */
    private final IDimseListener recorder = new IDimseListener() {
        public void dimseReceived(DimseExchange assoc, DicomMessage rsp) throws DicomException {
            DicomObject ds = rsp.getDataset();
            received.addElement(Integer.toHexString(rsp.getI(9))
                    + (ds == null ? "" : ":" + ds.getS(147)));
        }
    };

    @Before
    public void start() throws Exception {
        repo = tmp.newFolder("repository");
        // Opening and closing a ServerSocket on port 0 picks a port that was free a moment ago.
        ServerSocket ss = new ServerSocket(0);
        port = ss.getLocalPort();
        ss.close();
        Properties p = new Properties();
        p.load(RisServer.class.getResourceAsStream("RisServer.properties"));
        p.setProperty("Port", "" + port);
        p.setProperty("Repository.Path", repo.getPath());
        p.setProperty("Verbose", "0");
        File f = tmp.newFile("RisServer.properties");
        FileOutputStream out = new FileOutputStream(f);
        p.store(out, null);
        out.close();
        // loadParams must report success before the server starts on the overridden port.
        assertTrue(server.loadParams(f));
        server.start();

        Request rq = new Request();
        rq.setCalledTitle("RIS");
        rq.setCallingTitle("MODALITY");
        // The three contexts are those used by find(), the MPPS test and the notification test.
        rq.addPresentationContext(4141, new int[] { 8193 });
        rq.addPresentationContext(4142, new int[] { 8193 });
        rq.addPresentationContext(4099, new int[] { 8193 });
        ex = DimseExchange.requestAssociation("127.0.0.1", port, rq, null, 0, 0);
    }

    @After
    public void stop() throws Exception {
        ex.release();
        server.stop();
    }

    /**
     * The message goes on the context accepted for asid and takes the association's next message
     * ID.
     */
    private DicomMessage rq(int asid, int cmd, DicomObject data) throws Exception {
        return new DicomMessage(ex.getPresentationContext(asid), UID.getUIDEntry(asid), cmd,
                ex.nextMessageID(), data);
    }

    /**
     * find() passes an empty string for keys that should not narrow the match.
     */
    private static DicomObject item(String name, String modality, String date) throws Exception {
        DicomObject sps = new DicomObject();
        sps.set(81, modality);
        sps.set(1758, date);
        DicomObject o = new DicomObject();
        o.set(147, name);
        o.set(1770, sps);
        return o;
    }

    /**
     * Clears received, sends the find and blocks until all responses are in; the vector returned
     * is received itself, so a later call changes it.
     */
    private Vector find(String name, String modality, String date) throws Exception {
        received.clear();
        ex.sendRQ(rq(4141, 0x0020, item(name, modality, date)), recorder);
        ex.waitForAllRSP();
        return received;
    }

    @Test
    public void worklistItemsMatchingTheKeys() throws Exception {
        // wl1.wl is written by Repository, wl2.wl as a bare explicit VR data set, and notes.txt
        // must be skipped without breaking the search.
        new Repository().write(new File(repo, "wl1.wl"), null, null,
                item("Doe^John", "CT", "20261215"));
        // a data set in explicit VR little endian, as dump2dcm writes it, and a stray text file
        DicomObject wl2 = item("Roe^Jane", "MR", "20261216");
        wl2.set(57, "ISO_IR 100");
        FileOutputStream out = new FileOutputStream(new File(repo, "wl2.wl"));
        wl2.write(out, false, 8194, false);
        out.close();
        out = new FileOutputStream(new File(repo, "notes.txt"));
        out.write("not a worklist item\n".getBytes());
        out.close();

        // ? matches one character and * any run, so D?e* takes Doe^John but not Roe^Jane.
        assertEquals("[ff00:Doe^John, 0]", find("D?e*", "", "").toString());
        assertEquals("[ff00:Roe^Jane, 0]", find("", "MR", "").toString());
        // The range 20261216-20261231 includes only the second item's date.
        assertEquals("[ff00:Roe^Jane, 0]", find("*", "", "20261216-20261231").toString());
        // An open start, -20261216, takes both items; subtracting one drops the final status.
        assertEquals(2, find("", "", "-20261216").size() - 1);
        // Keys combine: the name fits only the CT item, so nothing matches MR.
        assertEquals("[0]", find("Doe*", "MR", "").toString());
        assertEquals("[0]", find("", "", "20270101-").toString());
    }

    @Test
    public void mppsInProgressThenCompleted() throws Exception {
        DicomObject mpps = new DicomObject();
        mpps.set(1779, "IN PROGRESS");
        DicomObject done = new DicomObject();
        done.set(1779, "COMPLETED");
        String[] iuids = { "1.2.3.1", "1.2.3.1", "1.2.3.1", "1.2.3.1", "9.9" };
        for (int i = 0; i < iuids.length; i++) {
            DicomMessage rq;
            // The first two requests create the same instance, the next two set it to COMPLETED,
            // and the last sets 9.9, which was never created.
            if (i < 2) {
                rq = rq(4142, 0x0140, mpps);
                rq.affectedSOP("1.2.840.10008.3.1.2.3.3", iuids[i]);
            } else {
                rq = rq(4142, 0x0120, done);
                rq.requestedSOP("1.2.840.10008.3.1.2.3.3", iuids[i]);
            }
            ex.sendRQ(rq, recorder);
        }
        // All five requests go out before waiting, and recorder keeps the responses in arrival
        // order.
        ex.waitForAllRSP();
        // duplicate create, set after COMPLETED, set of an unknown instance
        assertEquals("[0, 111, 0, 110, 112]", received.toString());
        // The instance file is named after its UID under mpps and keeps COMPLETED after the
        // refused second set.
        assertEquals("COMPLETED", new Repository().read(
                new File(repo, "mpps/1.2.3.1.dcm")).getS(1779));
    }

    @Test
    public void studyContentNotificationStored() throws Exception {
        DicomObject scn = new DicomObject();
        scn.set(147, "Doe^John");
        // The notification goes by C-STORE on its own context, and the server files it under scn
        // by instance UID.
        ex.cstoreAsync(ex.getPresentationContext(4099), "1.2.840.10008.1.9", "1.2.3.2", 0,
                scn, recorder);
        ex.waitForAllRSP();
        assertEquals("[0]", received.toString());
        assertEquals("Doe^John", new Repository().read(
                new File(repo, "scn/1.2.3.2.dcm")).getS(147));
    }
}

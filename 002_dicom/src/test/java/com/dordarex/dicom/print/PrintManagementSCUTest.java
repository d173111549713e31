package com.dordarex.dicom.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseListener;
import com.dordarex.dicom.util.TestImages;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Request;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * A film printed through PrintManagementSCU on the framework's print SCP.
 */
public class PrintManagementSCUTest {

    private final PrintSCP scp;

    public PrintManagementSCUTest() throws Exception {
        scp = new PrintSCP();
    }

    @After
    public void stop() {
        scp.stop();
    }

    private Request request(String called) throws Exception {
        Request rq = new Request();
        rq.setCalledTitle(called);
        rq.setCallingTitle("SCU");
        rq.addPresentationContext(12289, new int[] { 8193 });
        return rq;
    }

    @Test
    public void printsOneFilmAndPassesPrinterEvents() throws Exception {
        PrintManagementSCU scu = new PrintManagementSCU();
        try {
            scu.connect("127.0.0.1", scp.port, request("OTHER"));
            fail("the printer refuses the called title");
        } catch (DicomException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("rejected") > 0);
        }
        scu.connect("127.0.0.1", scp.port, request("PRINTER"));
        final Vector events = new Vector();
        scu.addPrinterStatusListener(new IDimseListener() {
            public void dimseReceived(DimseExchange as, DicomMessage msg)
                    throws DicomException {
                events.addElement(msg.getS(13) + ":" + msg.getI(15));
            }
        });
        assertEquals("NORMAL", scu.getGrayscalePrinterStatus().getDataset().getS(1819));
        assertEquals("[1.2.840.10008.5.1.1.17:1]", events.toString());

        DicomObject session = new DicomObject();
        session.set(705, "2");
        assertEquals(0, scu.createGrayscaleFilmSession(session).getI(9));
        assertTrue(scu.isGrayscaleFilmSession());
        DicomObject box = new DicomObject();
        box.set(713, "STANDARD\\1,1");
        assertEquals(0, scu.createFilmBox(box).getI(9));
        assertEquals(1, scu.countImageBoxes());
        DicomObject image = TestImages.image(1, 2, 8, 8, 0, "MONOCHROME2", 1, new byte[] { 0, 9 });
        assertEquals(0, scu.setGrayscaleImageBox(1, null,
                PrintManagementUtils.getPixelModule(image)).getI(9));
        assertEquals(0, scu.printFilmBox().getI(9));
        assertEquals(0, scu.deleteFilmSession().getI(9));
        assertFalse(scu.isFilmSession() || scu.isFilmBox());
        scu.release();

        assertEquals("[110:PRN, 140:FS, 140:FB, 120:GIB, 130:FB, 150:FS]", scp.requests.toString());
        DicomObject ref = (DicomObject) ((DicomObject) scp.datasets.elementAt(2)).get(725);
        assertEquals("1.2.840.10008.5.1.1.1.1", ref.getS(116));
        DicomObject set = (DicomObject) scp.datasets.elementAt(3);
        assertEquals(1, set.getI(729));
        assertEquals(9, ((byte[]) ((DicomObject) set.get(732)).get(1184))[1]);
    }
}

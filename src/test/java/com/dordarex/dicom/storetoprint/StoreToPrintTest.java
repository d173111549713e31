/*
 * Starts StoreToPrint on a free port, points it at the framework's PrintSCP and sends it images as
 * a modality would. Each accepted store shows up on the printer as five requests, whose data sets
 * the test reads by index, while the log stream is redirected so its messages can be checked.
 * Changing the printer's called title through setProperties makes the next store fail with a
 * status. The finally block stops both servers and restores the shared static log.
 */
package com.dordarex.dicom.storetoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseListener;
import com.dordarex.dicom.print.PrintSCP;
import com.dordarex.dicom.util.TestImages;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.network.Request;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

/**
 * Images stored to StoreToPrint come out on the framework's print SCP.
 */
public class StoreToPrintTest {

    /** C-STORE of a CT image; returns the status of the response. */
    private int store(int port, DicomObject image) throws Exception {
        Request rq = new Request();
        rq.setCalledTitle("STORETOPRINT");
        rq.setCallingTitle("MODALITY");
        rq.addPresentationContext(4108, new int[] { 8193 });
        DimseExchange ex = DimseExchange.requestAssociation("127.0.0.1", port, rq, null, 0, 0);
        // status starts at -1 and stays so if no response reached the listener; an array holds it
        // so the anonymous listener can write to it.
        final int[] status = { -1 };
        ex.cstoreAsync(ex.getPresentationContext(4108), image.getS(62), image.getS(63), 0, image,
                new IDimseListener() {
                    public void dimseReceived(DimseExchange assoc, DicomMessage rsp)
                            throws DicomException {
                        status[0] = rsp.getI(9);
                    }
                });
        // Returns after release(), so the status read is whatever the listener recorded by then.
        ex.release();
        return status[0];
    }

    @Test
    public void printsStoredImageAndReportsRefusingPrinter() throws Exception {
        PrintSCP printer = new PrintSCP();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // setLog is static and affects every StoreToPrint, so the finally block puts System.out
        // back.
        StoreToPrint.setLog(new PrintStream(log, true));
        StoreToPrint server = new StoreToPrint();
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Properties params = server.getProperties();
        params.setProperty("Port", Integer.toString(port));
        // printer.port is the port the PrintSCP listens on.
        params.setProperty("Printer.Port", Integer.toString(printer.port));
        server.start(params);
        try {
            assertTrue(log.toString(), server.isRunning());
            DicomObject ct = TestImages.image(1, 2, 16, 12, 0, "MONOCHROME2", 1,
                    TestImages.words(new int[] { 0, 4095 }));
            // Status 0; five printer requests follow, data sets 0 to 4, with the film box at 1 and
            // the image box at 2.
            assertEquals(0, store(port, ct));
            assertEquals("[140:FS, 140:FB, 120:GIB, 130:FB, 150:FS]", printer.requests.toString());
            DicomObject filmBox = (DicomObject) printer.datasets.elementAt(1);
            assertEquals("PORTRAIT", filmBox.getS(715));
            // the film box refers to the film session, the image is in image box 1
            assertEquals("1.2.840.10008.5.1.1.1.1", ((DicomObject) filmBox.get(725)).getS(116));
            DicomObject imageBox = (DicomObject) printer.datasets.elementAt(2);
            assertEquals("NORMAL", imageBox.getS(730));
            assertEquals(1, imageBox.getI(729));
            // preformatted to 8 bits, window from the minimum and maximum
            DicomObject pixels = (DicomObject) imageBox.get(732);
            assertEquals(8, pixels.getI(475));
            byte[] px = (byte[]) pixels.get(1184);
            // Samples 0 and 4095 are the minimum and maximum, so they map to 0 and 255.
            assertEquals(0, px[0] & 0xff);
            assertEquals(255, px[1] & 0xff);

            // colour prints as its grayscale rendering: gray 30, 60, 85 windowed to 8 bits
            DicomObject rgb = TestImages.image(1, 3, 8, 8, 0, "RGB", 3,
                    new byte[] { 0, 0, 90, 30, 60, 90, (byte) 255, 0, 0 });
            assertEquals(0, store(port, rgb));
            // The second store adds data sets 5 to 9, so index 7 is its image box, matching index
            // 2 of the first store.
            pixels = (DicomObject) ((DicomObject) printer.datasets.elementAt(7)).get(732);
            assertEquals("MONOCHROME2 1", pixels.getS(462) + " " + pixels.getI(461));
            px = (byte[]) pixels.get(1184);
            assertEquals(0, px[0] & 0xff);
            // The middle pixel is neither end of the window, so only its range is checked.
            assertTrue((px[1] & 0xff) > 100 && (px[1] & 0xff) < 200);
            assertEquals(255, px[2] & 0xff);

            params.setProperty("Printer.CalledTitle", "OTHER");
            // setProperties acts on the running server: the next store finds the printer refusing
            // the new title.
            server.setProperties(params);
            // The refusal reaches the modality as status 0x0110, and the log mentions the
            // rejection.
            assertEquals(0x0110, store(port, ct));
            assertTrue(log.toString(), log.toString().indexOf("rejected") > 0);
        } finally {
            server.stop(true, true);
            printer.stop();
            StoreToPrint.setLog(System.out);
        }
        assertEquals(false, server.isRunning());
    }
}

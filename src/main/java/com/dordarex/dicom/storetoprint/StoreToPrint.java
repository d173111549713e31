package com.dordarex.dicom.storetoprint;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Request;
import com.dordarex.dicom.framework.Acceptor;
import com.dordarex.dicom.framework.DefAcceptorListener;
import com.dordarex.dicom.framework.DefCEchoSCP;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.DimseRqManager;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.dordarex.dicom.framework.SimpleAcceptancePolicy;
import com.dordarex.dicom.print.PrintManagementSCU;
import com.dordarex.dicom.print.PrintManagementUtils;
import com.dordarex.dicom.util.CheckParam;
import com.dordarex.rmicfg.IServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Store-to-print gateway: a Storage SCP that prints each image it receives
 * on a DICOM printer, one film per image. The image is preformatted to
 * Print.BitDepth by PrintManagementUtils; film session, film box and image
 * box take their attributes from the Session.*, FilmBox.* and ImageBox.*
 * properties. The C-STORE response tells whether the print succeeded.
 */
public class StoreToPrint
    implements IServer
{

// Attributes ---------------------------------------------------------------

   private static PrintStream _log = System.out;

   /**
    * Replaced as a whole by setProperties and never edited in place, so readers see either the old
    * or the new set.
    */
   private Properties _params;
   private Acceptor _acceptor = null;
   private Thread _thread = null;

   // Verification and the storage SOP classes of grayscale images
   private static final int[] ASIDS = {
      4097, 4101, 4102, 4104, 4106, 4108, 4112, 4117, 4118, 4134, 4135, 4137,
      4174, 4177
   };

// Constructors -------------------------------------------------------------

   public StoreToPrint()
   {
      // Null selects the bundled StoreToPrint.properties.
      this(null);
   }

   /**
    * Without properties the bundled StoreToPrint.properties are used.
    */
   public StoreToPrint(Properties params)
   {
      // A missing bundled resource makes this throw a RuntimeException, so construction fails.
      _params = params != null ? params : loadDefaults();
   }

// Static -------------------------------------------------------------------

   /**
    * Output of the server, and of the DICOM framework (Debug.out).
    */
   public static void setLog(PrintStream log)
   {
      // Static, so it redirects the output of every instance and of the whole framework, not just
      // this server.
      _log = log;
      Debug.out = log;
   }

   /**
    * Returns null if the file is missing or unreadable; the server then
    * starts from the bundled properties.
    */
   public static Properties loadProperties(String fileName)
   {
      File file = new File(fileName);
      if (!file.exists())
      {
         _log.println(fileName + " not found, using the default properties");
         // Null makes the constructor fall back to the bundled defaults.
         return null;
      }
      try
      {
         // The stream is closed by load whether or not reading succeeds.
         return load(new FileInputStream(file));
      }
      catch (IOException e)
      {
         _log.println("Could not load Properties from " + fileName + ": " + e);
         return null;
      }
   }

   private static Properties loadDefaults()
   {
      try
      {
         return load(StoreToPrint.class.getResourceAsStream(
            "StoreToPrint.properties"));
      }
      catch (Exception e)
      {
         // A missing resource also lands here, because getResourceAsStream returns null and
         // loading from null throws.
         throw new RuntimeException("Failed to load StoreToPrint.properties resource");
      }
   }

   /**
    * Takes ownership of the stream and always closes it, even when load throws.
    */
   private static Properties load(InputStream in) throws IOException
   {
      Properties params = new Properties();
      try
      {
         params.load(in);
      }
      finally
      {
         in.close();
      }
      return params;
   }

// IServer ------------------------------------------------------------------

   public String getType()
   {
      return "StoreToPrint";
   }

   public String[] getPropertyNames()
   {
      return Param.KEYS;
   }

   /** A copy: edits take effect only through setProperties. */
   public Properties getProperties()
   {
      return (Properties)_params.clone();
   }

   /**
    * Print settings apply to the next image; port, titles and PDU size at
    * the next start.
    * @exception IllegalArgumentException if a property fails its check
    */
   public void setProperties(Properties params)
   {
      // The check runs before the assignment, so a rejected set leaves the current properties in
      // force.
      CheckParam.verify(params, Param.CHECKS);
      // Stored as a copy, so later edits to the caller's object do not reach the server.
      _params = (Properties)params.clone();
      _log.println("Properties applied");
   }

   public void start()
   {
      start(_params);
   }

   public synchronized void start(Properties params)
   {
      // A second start while running is ignored, and the properties passed in are not applied.
      if (_thread != null)
      {
         _log.println("StoreToPrint is running");
         return;
      }
      try
      {
         // Inside the try, so a failed check is only logged and the server stays stopped.
         setProperties(params);
         _log.println("Start StoreToPrint v1.4.5 at "
            + new GregorianCalendar().getTime());
         // Every known key is listed, and an unset key prints as null.
         for (int i = 0; i < Param.KEYS.length; ++i)
            _log.println(Param.KEYS[i] + '=' + _params.getProperty(Param.KEYS[i]));
         Debug.DEBUG = getIntParam("Verbose");
         Debug.dumpCmdsetIntoDir = getDirParam("DumpCmdsetIntoDir");
         Debug.dumpDatasetIntoDir = getDirParam("DumpDatasetIntoDir");

         DimseRqManager rqManager = new DimseRqManager();
         rqManager.regCEchoScp(UID.toString(4097), DefCEchoSCP.getInstance());
         // Starts at 1 because ASIDS[0] is the value registered for C-ECHO on the line above.
         for (int i = 1; i < ASIDS.length; ++i)
            rqManager.regCStoreScp(UID.toString(ASIDS[i]), _storeSCP);

         String calledTitle = _params.getProperty("CalledTitle", "");
         // The same timeout is given to both the listener and the acceptor.
         int artim = getIntParam("ARTIM[ms]");
         SimpleAcceptancePolicy policy = new SimpleAcceptancePolicy(
            calledTitle.length() == 0 ? null : calledTitle, callingTitles(),
            ASIDS, getIntParam("MaxPduSize"), 1, 1);
         DefAcceptorListener acceptorListener =
            new DefAcceptorListener(false, rqManager, false, false);
         acceptorListener.setARTIM(artim);
         // The port is bound here. If binding fails, the exception is logged and _thread stays
         // null, so isRunning reports false.
         _acceptor = new Acceptor(new ServerSocket(getIntParam("Port")), true,
            policy, acceptorListener);
         _acceptor.setARTIM(artim);
         // set last: an exception above leaves the server stopped
         _thread = new Thread(_acceptor);
         _thread.start();
         _log.println("Waiting for images on port " + getIntParam("Port") + "...");
      }
      catch (Exception e)
      {
         _acceptor = null;
         _log.println(e);
      }
   }

   /**
    * Closes the port; shutdown aborts the associations in progress, wait
    * waits for the accepting thread to end.
    */
   public synchronized void stop(boolean wait, boolean shutdown)
   {
      if (_thread == null)
      {
         _log.println("StoreToPrint is not running");
         return;
      }
      try
      {
         // With shutdown false, associations in progress are left to finish.
         _acceptor.stop(shutdown);
         if (wait)
            _thread.join();
         _log.println("Stopped StoreToPrint v1.4.5 at "
            + new GregorianCalendar().getTime());
      }
      catch (InterruptedException e)
      {
         _log.println(e);
      }
      finally
      {
         // Cleared even when the join is interrupted, so isRunning reports false and a new start
         // is allowed.
         _thread = null;
         _acceptor = null;
      }
   }

   public boolean isRunning()
   {
      return _thread != null;
   }

// Private ------------------------------------------------------------------

   /**
    * Prints the image on one film: film session, film box, image box 1,
    * print, delete, each on one association to the printer.
    */
   private void print(DicomObject image) throws Exception
   {
      Properties params = _params;
      // 462: photometric interpretation; the printer takes grayscale only
      if ("RGB".equals(image.getS(462)))
         PrintManagementUtils.colorToGrayscale(image);
      // Print.BitDepth is parsed without a fallback, so it must have passed Param.CHECKS.
      PrintManagementUtils.preformatGrayscale(image, null,
         getIntParam("Print.BitDepth"), PrintManagementUtils.INFLATE_IF_NONLINEAR);
      Request rq = new Request();
      rq.setCalledTitle(params.getProperty("Printer.CalledTitle"));
      rq.setCallingTitle(params.getProperty("Printer.CallingTitle"));
      rq.setMaxPduSize(getIntParam("MaxPduSize"));
      rq.addPresentationContext(12289, new int[] { 8193 });
      PrintManagementSCU printer = new PrintManagementSCU();
      // A connect failure throws before the try, so there is nothing to release.
      printer.connect(params.getProperty("Printer.Host"),
         getIntParam("Printer.Port"), rq);
      try
      {
         DicomObject filmSession = new DicomObject();
         PrintManagementUtils.setFilmSessionCreateAttribs(filmSession, params);
         check("Film Session N-CREATE",
            printer.createGrayscaleFilmSession(filmSession));
         DicomObject filmBox = new DicomObject();
         PrintManagementUtils.setFilmBoxCreateAttribs(filmBox, params);
         check("Film Box N-CREATE", printer.createFilmBox(filmBox));
         DicomObject imageBox = new DicomObject();
         PrintManagementUtils.setImageBoxSetAttribs(imageBox, params);
         // Image box 1 is the only image box filled, which gives one image per film.
         check("Image Box N-SET", printer.setGrayscaleImageBox(1, imageBox,
            PrintManagementUtils.getPixelModule(image)));
         check("Film Box N-ACTION", printer.printFilmBox());
         // Reached only when every earlier step passed, because check throws on failure.
         check("Film Session N-DELETE", printer.deleteFilmSession());
      }
      finally
      {
         // Released in all cases, and any failure still propagates to handleRQ, which reports it
         // in the C-STORE response.
         printer.release();
      }
   }

   /**
    * A failure status ends the print; a warning is logged.
    */
   private static void check(String op, DicomMessage rsp) throws DicomException
   {
      // 9: status, 11: error comment
      int status = rsp.getI(9);
      // Zero means success and is neither logged nor thrown.
      if (status == 0)
         return;
      String msg = op + " status 0x" + Integer.toHexString(status)
         + (rsp.getSize(11) > 0 ? " " + rsp.getS(11) : "");
      // Only statuses 0xBxxx are warnings. For example 0xB605 is logged and printing goes on,
      // while 0xC000 or 0xA700 throws.
      if ((status & 0xF000) != 0xB000)
         throw new DicomException(msg);
      _log.println(msg);
   }

   /**
    * Answers each C-STORE after printing its image: 0 when printed, 0x0110
    * (processing failure) with the reason as error comment otherwise.
    */
   private final IDimseRqListener _storeSCP = new IDimseRqListener()
   {
      public void handleRQ(DimseExchange assoc, int msgId, String sopClassUID,
         DicomMessage rq) throws IOException, DicomException,
         IllegalValueException, UnknownUIDException
      {
         // 13: affected SOP instance UID
         String iuid = rq.getS(13);
         DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
            rq.getAbstractSyntax(), 0x8001, msgId, null);
         rsp.affectedSOP(sopClassUID, iuid);
         _log.println("Print " + iuid + " from " + assoc.remoteAET() + " on "
            + _params.getProperty("Printer.CalledTitle"));
         try
         {
            print(rq.getDataset());
            rsp.status(0);
            _log.println("Printed " + iuid);
         }
         catch (Exception e)
         {
            _log.println("Failed to print: " + e);
            // Exceptions without a message fall back to toString, so the comment is never null. It
            // is cut to 64 characters, so a 100-character message keeps its first 64.
            String comment = e.getMessage() != null ? e.getMessage() : e.toString();
            rsp.status(0x0110);
            // 11: error comment, LO
            rsp.set(11, comment.length() > 64 ? comment.substring(0, 64) : comment);
         }
         // Sent only after printing ends, so the storing side waits for the whole print before
         // getting its answer.
         assoc.getAssociation().sendMessage(rsp);
      }

      public boolean handleCancelRQ(DimseExchange assoc, int msgId)
      {
         return false;
      }
   };

   private String[] callingTitles()
   {
      // backslash-separated; none accepts any calling title
      StringTokenizer tkn = new StringTokenizer(
         _params.getProperty("CallingTitles", ""), "\\");
      // StringTokenizer skips empty tokens, so "A\\\\B" and "A\\B" both give {"A", "B"}.
      int count = tkn.countTokens();
      if (count == 0)
         return null;
      String[] names = new String[count];
      for (int i = 0; i < count; ++i)
         names[i] = tkn.nextToken();
      return names;
   }

   private String getDirParam(String name)
   {
      String str = _params.getProperty(name);
      // An empty value is treated like an unset one, and null turns dumping off.
      return str != null && str.length() > 0 ? str : null;
   }

   private int getIntParam(String name)
   {
      // only for properties checked by Param.CHECKS
      return Integer.parseInt(_params.getProperty(name));
   }
}

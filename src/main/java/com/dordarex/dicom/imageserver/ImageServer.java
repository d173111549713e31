package com.dordarex.dicom.imageserver;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.codec.Compression;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;
import com.dordarex.dicom.framework.Acceptor;
import com.dordarex.dicom.framework.AdvancedAcceptancePolicy;
import com.dordarex.dicom.framework.DefAcceptorListener;
import com.dordarex.dicom.framework.DefCEchoSCP;
import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.DimseRqManager;
import com.dordarex.dicom.framework.IAssociationListener;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.dordarex.dicom.framework.VerboseAssociation;
import com.dordarex.dicom.media.DRFactory;
import com.dordarex.dicom.media.DRNode;
import com.dordarex.dicom.media.DicomDir2;
import com.dordarex.dicom.media.FileMetaInformation;
import com.dordarex.dicom.media.FileSet2;
import com.dordarex.dicom.service.IconFactory;
import com.dordarex.dicom.service.StorageCmtSCP;
import com.dordarex.dicom.util.AETable;
import com.dordarex.dicom.util.LUT;
import com.dordarex.dicom.util.LUTFactory;
import com.dordarex.dicom.util.PixelMatrix;
import com.dordarex.rmicfg.IServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * The Main-Class of the ImageServer: a Storage SCP that keeps the objects it
 * receives in a DICOMDIR file set (per called AE title if Fileset.Separate),
 * evicting the oldest studies past Fileset.MaxSize, and optionally adds them
 * to a website of HTML pages and JPEG images. It serves C-MOVE (patient and
 * study root) from the file set to the destinations of its AE table, and
 * Storage Commitment for the objects in it.
 */
public class ImageServer
    implements IServer
{

// Attributes ---------------------------------------------------------------

   private Properties _params;
   /**
    * These are set only by start. A non-null _storageMgrFty tells setProperties that live settings
    * can be updated.
    */
   private StorageManagerFactory _storageMgrFty = null;
   private RetrieveSCP _retrieveSCP = null;
   private WebsiteBuilder _website = null;
   private Acceptor _acceptor = null;
   private Thread _thread = null;

   // Verification, Storage Commitment, Patient and Study Root MOVE, and the
   // storage SOP classes (4101-4140, 4164-4183)
   private static final int[] ASIDS = new int[4 + 40 + 20];
   /**
    * The order matters: start treats indexes 0-3 as the non-storage classes. 64 = 4 + 40
    * (4101-4140) + 20 (4164-4183); changing a range without the size overflows or leaves zeros.
    */
   static
   {
      int n = 0;
      ASIDS[n++] = 4097;
      ASIDS[n++] = 4100;
      ASIDS[n++] = 4155;
      ASIDS[n++] = 4158;
      for (int asid = 4101; asid <= 4140; ++asid)
         ASIDS[n++] = asid;
      for (int asid = 4164; asid <= 4183; ++asid)
         ASIDS[n++] = asid;
   }

// Constructors -------------------------------------------------------------

   public ImageServer()
   {
      this(null);
   }

   /**
    * Without properties the bundled ImageServer.properties are used.
    */
   public ImageServer(Properties params)
   {
      // A bundled resource that cannot be read makes this constructor throw RuntimeException.
      _params = params != null ? params : loadDefaults();
   }

// Static -------------------------------------------------------------------

   /**
    * usage: ImageServer [paramFile], default ./ImageServer.properties
    */
   public static void main(String[] args)
   {
      if (args.length > 1)
      {
         System.out.println("usage: ImageServer [<paramPath>]");
         return;
      }
      // loadProperties returns null on failure, which the constructor turns into the bundled
      // defaults.
      new ImageServer(loadProperties(args.length == 1 ? args[0]
         : "ImageServer.properties")).start();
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
         Debug.out.println(fileName + " not found, using the default properties");
         return null;
      }
      try
      {
         Properties params = load(new FileInputStream(file));
         Debug.out.println("Load Properties from " + fileName);
         return params;
      }
      catch (IOException e)
      {
         Debug.out.println("Could not load Properties from " + fileName + ": " + e);
         return null;
      }
   }

   private static Properties loadDefaults()
   {
      try
      {
         // A missing resource gives null, and the resulting exception is reported as
         // RuntimeException.
         return load(ImageServer.class.getResourceAsStream(
            "ImageServer.properties"));
      }
      catch (Exception e)
      {
         throw new RuntimeException("Failed to load ImageServer.properties resource");
      }
   }

   private static Properties load(InputStream in) throws IOException
   {
      Properties params = new Properties();
      try
      {
         params.load(in);
      }
      finally
      {
         // The stream is closed even if parsing fails.
         in.close();
      }
      return params;
   }

// IServer ------------------------------------------------------------------

   public String getType()
   {
      return "ImageServer";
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
    * File set and move settings apply at once; the others at the next start.
    * @exception IllegalArgumentException if a property fails its check
    */
   public synchronized void setProperties(Properties params)
   {
      // Param checks first, so invalid properties throw before _params changes.
      Param param = new Param(params);
      _params = params;
      // Before the first start nothing is built; the new values then take effect at start.
      if (_storageMgrFty != null)
      {
         _storageMgrFty.setParam(param);
         _retrieveSCP.setParam(param);
      }
   }

   public void start()
   {
      start(_params);
   }

   public synchronized void start(Properties params)
   {
      // A start while running is ignored, including its properties.
      if (_thread != null)
      {
         Debug.out.println("ImageServer is running");
         return;
      }
      try
      {
         // Checking comes first: invalid properties end in the catch with _params unchanged and
         // the server stopped.
         Param param = new Param(params);
         _params = params;
         Debug.out.println("Start ImageServer at "
            + new GregorianCalendar().getTime());
         for (int i = 0; i < Param.KEYS.length; ++i)
            Debug.out.println(Param.KEYS[i] + '=' + params.getProperty(Param.KEYS[i]));
         // The Debug settings are static and apply to every association in the JVM.
         Debug.DEBUG = param.getInt("Verbose");
         // An empty directory gives null, which turns dumping off.
         Debug.dumpCmdsetIntoDir = getDir(param, "DumpCmdsetIntoDir");
         Debug.dumpDatasetIntoDir = getDir(param, "DumpDatasetIntoDir");

         AETable aets = new AETable(params, "AET.");
         _storageMgrFty = new StorageManagerFactory(param);
         _retrieveSCP = new RetrieveSCP(param, _storageMgrFty, aets);
         _website = param.getBoolean("Website")
            ? new WebsiteBuilder(param.getString("Website.Path"),
               param.getBoolean("Website.Separate"),
               param.getInt("Website.MaxRows"), param.getInt("Website.MaxColumns"),
               param.getBoolean("Website.Multiframe"),
               param.getInt("Website.JpegQuality[%]") / 100f,
               param.getBoolean("Website.BurnInOverlays"), null)
            : null;
         StorageCmtSCP stgCmtSCP = new StorageCmtSCP(aets,
            new StgCmtSCPStrategy(_storageMgrFty, aets));
         int artim = param.getInt("ARTIM[ms]");
         stgCmtSCP.setMaxPduSize(param.getMaxPduSize());
         stgCmtSCP.setARTIM(artim);
         stgCmtSCP.setReportDelay(param.getInt("StgCmt.ReportDelay[ms]"));

         DimseRqManager rqManager = new DimseRqManager();
         rqManager.regCEchoScp(UID.toString(4097), DefCEchoSCP.getInstance());
         rqManager.regNActionScp(UID.toString(4100), stgCmtSCP);
         rqManager.regCMoveScp(UID.toString(4155), _retrieveSCP);
         rqManager.regCMoveScp(UID.toString(4158), _retrieveSCP);
         // The loop starts at 4 because the first four entries are registered above with their own
         // handlers. The same index decides below which classes also get JPEG lossless.
         for (int i = 4; i < ASIDS.length; ++i)
            rqManager.regCStoreScp(UID.toString(ASIDS[i]), _storeSCP);

         // Without request queueing the policy is given 1 in place of MaxInvoke.
         boolean queueRQ = param.getBoolean("QueueRQ");
         String calledTitle = param.getString("CalledTitle");
         AdvancedAcceptancePolicy policy = new AdvancedAcceptancePolicy();
         policy.setCalledTitle(calledTitle.length() == 0 ? null : calledTitle);
         policy.setCallingTitles(param.getStrings("CallingTitles"));
         policy.setMaxPduSize(param.getMaxPduSize());
         policy.setMaxOperationsInvoked(queueRQ ? param.getMaxOperationsInvoked() : 1);
         // Only one operation is performed at a time per association.
         policy.setMaxOperationsPerformed(1);
         // the uncompressed transfer syntaxes, and JPEG lossless for storage
         for (int i = 0; i < ASIDS.length; ++i)
            policy.addPresentationContext(ASIDS[i], i < 4
               ? new int[] { 8193, 8194, 8195 } : new int[] { 8193, 8194, 8195, 8197 });
         DefAcceptorListener acceptorListener = new DefAcceptorListener(
            param.getBoolean("MultiThreadAssoc"), rqManager, queueRQ, false);
         acceptorListener.setARTIM(artim);
         // The port is bound here. A port in use throws, and since _thread is still null the
         // server stays stopped.
         _acceptor = new Acceptor(new ServerSocket(param.getInt("Port")),
            param.getBoolean("MultiThreadTCP"), policy, acceptorListener);
         _acceptor.setARTIM(artim);
         _acceptor.addAssociationListener(_assocListener);
         // set last: an exception above leaves the server stopped
         _thread = new Thread(_acceptor);
         _thread.start();
         Debug.out.println("Waiting for invocations from clients...");
      }
      catch (Exception e)
      {
         // _thread was never set, so isRunning stays false.
         _acceptor = null;
         Debug.out.println(e);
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
         Debug.out.println("ImageServer is not running");
         return;
      }
      try
      {
         _acceptor.stop(shutdown);
         if (wait)
            _thread.join();
         Debug.out.println("Stopped ImageServer at "
            + new GregorianCalendar().getTime());
      }
      catch (InterruptedException e)
      {
         Debug.out.println(e);
      }
      finally
      {
         // Cleared even after an interrupted wait, so the server counts as stopped and can be
         // started again.
         _thread = null;
         _acceptor = null;
      }
   }

   public boolean isRunning()
   {
      return _thread != null;
   }

// Private ------------------------------------------------------------------

   private static String getDir(Param param, String name)
   {
      String str = param.getString(name);
      return str.length() > 0 ? str : null;
   }

   /**
    * Records the object in the DICOMDIR of the called AE title's file set
    * (created if missing), then stores it there unless it was in it already;
    * StorageManager may evict the oldest studies. The directory is written
    * when the association ends.
    */
   private synchronized void store(DimseExchange as, DicomObject ds,
      String tsUID) throws IOException, DicomException,
      IllegalValueException, UnknownUIDException
   {
      // JPEG lossless is stored decompressed, in explicit VR little endian
      DicomObject fmi = new FileMetaInformation(ds, tsUID);
      ds.setFileMetaInformation(fmi);
      new Compression(ds).decompress();
      // From here on tsUID is the one in the file meta information, not the one negotiated.
      tsUID = fmi.getS(31);
      // true creates the manager for this called AE title if needed; flush passes false and never
      // creates one.
      StorageManager mgr = _storageMgrFty.getStorageManagerForAET(
         as.localAET(), true);
      // The path holds patient, study, series and instance records; index 3 is the instance
      // record. Each stored object builds a new Param from the current _params, so a setProperties
      // reaches the next object.
      DRNode[] path = DRFactory.createNodePath(ds, FileSet2.getFileID(ds), tsUID);
      // 1184: pixel data; 699: icon image sequence, JPEG as the file set declares
      if (ds.getSize(1184) > 0 && new Param(_params).isFilesetIconJpeg())
      {
         try
         {
            IconFactory icons = new IconFactory(128, 128);
            icons.setJpeg(true);
            path[3].getDataset().set(699, icons.createIconDicomObject(ds));
         }
         catch (Exception e)
         {
            if (Debug.DEBUG > 0)
               Debug.out.println("Icon: " + e);
         }
      }
      DicomDir2 dirInfo = mgr.getDirInfo();
      int added;
      // The lock covers only the directory change; the file is written after it is released.
      dirInfo.addWriteLock();
      try
      {
         added = dirInfo.addNodePath(path);
         mgr.setDirty(true);
      }
      finally
      {
         dirInfo.releaseWriteLock();
      }
      // an instance already in the file set is kept, and counted once
      if (added == 0)
      {
         if (Debug.DEBUG > 0)
            Debug.out.println("Already stored: " + ds.getS(63));
         return;
      }
      // 425: study instance UID
      mgr.write(ds, fmi, ds.getS(425));
      // Reached only after the file is written. If writing throws, the record stays in the
      // directory and the C-STORE gets the failure status.
      if (_website == null)
         return;
      // Website errors are only logged and never change the C-STORE status.
      try
      {
         // 1184: pixel data
         PixelMatrix pm = ds.getSize(1184) > 0 ? PixelMatrix.create(ds) : null;
         LUT.Byte1 lut = pm != null && pm.isMonochrome()
            ? LUTFactory.createByteLUT(pm, ds) : null;
         _website.store(as.remoteAET(), ds, pm, lut, path[3].getType());
      }
      catch (Exception e)
      {
         Debug.out.println("Website: " + e);
      }
   }

   /**
    * Compacts the file set of the called AE title after evictions and
    * writes its DICOMDIR if it changed.
    */
   private synchronized void flush(String aet)
   {
      try
      {
         // false: a title that never stored has no manager, and nothing is flushed for it.
         StorageManager mgr = _storageMgrFty.getStorageManagerForAET(aet, false);
         if (mgr != null)
         {
            mgr.compact();
            mgr.writeDicomDir();
         }
      }
      catch (Exception e)
      {
         // Errors are only logged, so closing the association goes on regardless.
         Debug.out.println(e);
      }
   }

   /**
    * Answers each C-STORE: 0 when stored, 0x0110 (processing failure) with
    * the reason as error comment otherwise.
    */
   private final IDimseRqListener _storeSCP = new IDimseRqListener()
   {
      public void handleRQ(DimseExchange as, int msgId, String sopClassUID,
         DicomMessage rq) throws IOException, DicomException,
         IllegalValueException, UnknownUIDException
      {
         // 13: affected SOP instance UID
         String iuid = rq.getS(13);
         // The response is built before storing so that it can be sent on failure too.
         DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
            rq.getAbstractSyntax(), 0x8001, msgId, null);
         rsp.affectedSOP(sopClassUID, iuid);
         try
         {
            // The transfer syntax negotiated for the request's presentation context.
            store(as, rq.getDataset(),
               as.getTransferSyntax(rq.getPresentationContext()).getValue());
            rsp.status(0);
         }
         catch (Exception e)
         {
            Debug.out.println("Failed to store " + iuid + ": " + e);
            String comment = e.toString();
            // The comment is cut to 64 characters, e.g. a 100-character exception text keeps its
            // first 64.
            rsp.status(0x0110);
            // 11: error comment, LO
            rsp.set(11, comment.length() > 64 ? comment.substring(0, 64) : comment);
         }
         // A response always goes out, success or failure; only errors from sending it reach the
         // caller.
         as.getAssociation().sendMessage(rsp);
      }

      public boolean handleCancelRQ(DimseExchange as, int msgId)
      {
         // A C-STORE in progress is never cancelled.
         return false;
      }
   };

   /**
    * Writes the DICOMDIR when an association ends.
    */
   private final IAssociationListener _assocListener = new IAssociationListener()
   {
      public void socketClosed(VerboseAssociation assoc)
      {
         // Connections without an acknowledge never flush.
         if (assoc.getAcknowledge() != null)
            flush(assoc.localAET());
      }

      public void associateRequestReceived(VerboseAssociation assoc, Request req) {}
      public void associateResponseReceived(VerboseAssociation assoc, Response rsp) {}
      public void associateRequestSent(VerboseAssociation assoc, Request req) {}
      public void associateResponseSent(VerboseAssociation assoc, Response rsp) {}
      public void releaseRequestReceived(VerboseAssociation assoc) {}
      public void releaseResponseReceived(VerboseAssociation assoc) {}
      public void releaseRequestSent(VerboseAssociation assoc) {}
      public void releaseResponseSent(VerboseAssociation assoc) {}
      public void abortReceived(VerboseAssociation assoc, Abort abort) {}
      public void abortSent(VerboseAssociation assoc, int source, int reason) {}
   };
}

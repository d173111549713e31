/*
 * Wraps each association operation of the base class: the super call runs first, and only then is
 * the event logged and each listener told. A step that throws is therefore neither logged nor
 * reported. receiveMessage reads a command set and, unless it declares no data set, the data set
 * on the same presentation context, writing each to its dump directory. Listeners are called in
 * order of addition, from a snapshot of the list.
 */
package com.dordarex.dicom.framework;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.network.Association;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An association that tells its IAssociationListeners of every event, logs
 * to Debug.out by Debug.DEBUG, and writes each received command set and data
 * set into Debug.dumpCmdsetIntoDir and Debug.dumpDatasetIntoDir when these are
 * set.
 */
public class VerboseAssociation extends Association
{
   public VerboseAssociation(Socket socket) throws IOException
   {
      super(socket);
   }

   public void addAssociationListener(IAssociationListener listener)
   {
      // Vector allows duplicates, so a listener added twice is called twice per event.
      _listeners.addElement(listener);
   }

   public Request receiveAssociateRequest() throws IOException,
      IllegalValueException
   {
      Request rq = super.receiveAssociateRequest();
      log("received ", rq);
      for (Enumeration e = listeners(); e.hasMoreElements(); )
         ((IAssociationListener)e.nextElement()).associateRequestReceived(this, rq);
      return rq;
   }

   public void sendAssociateResponse(Response rsp) throws IOException,
      IllegalValueException
   {
      // Sending comes first: if it throws, listeners never hear of a response.
      super.sendAssociateResponse(rsp);
      log("sent ", rsp);
      for (Enumeration e = listeners(); e.hasMoreElements(); )
         ((IAssociationListener)e.nextElement()).associateResponseSent(this, rsp);
   }

   public void sendAssociateRequest(Request rq) throws IOException,
      IllegalValueException
   {
      super.sendAssociateRequest(rq);
      log("sent ", rq);
      for (Enumeration e = listeners(); e.hasMoreElements(); )
         ((IAssociationListener)e.nextElement()).associateRequestSent(this, rq);
   }

   public Response receiveAssociateResponse() throws IOException,
      IllegalValueException
   {
      Response rsp = super.receiveAssociateResponse();
      log("received ", rsp);
      for (Enumeration e = listeners(); e.hasMoreElements(); )
         ((IAssociationListener)e.nextElement()).associateResponseReceived(this, rsp);
      return rsp;
   }

   public void sendReleaseRequest() throws IOException
   {
      super.sendReleaseRequest();
      log("sent ", "A-RELEASE-RQ");
      for (Enumeration e = listeners(); e.hasMoreElements(); )
         ((IAssociationListener)e.nextElement()).releaseRequestSent(this);
   }

   public void sendReleaseResponse() throws IOException
   {
      super.sendReleaseResponse();
      log("sent ", "A-RELEASE-RP");
      for (Enumeration e = listeners(); e.hasMoreElements(); )
         ((IAssociationListener)e.nextElement()).releaseResponseSent(this);
   }

   public void sendAbort(int source, int reason) throws IOException
   {
      super.sendAbort(source, reason);
      log("sent ", "A-ABORT source " + source + ", reason " + reason);
      for (Enumeration e = listeners(); e.hasMoreElements(); )
         ((IAssociationListener)e.nextElement()).abortSent(this, source, reason);
   }

   public boolean closesocket(int artim)
   {
      // A false result from super means this call did not close the socket, so no event is raised.
      if (!super.closesocket(artim))
         return false;
      // This event logs only above level 1, while the others log above 0.
      if (Debug.DEBUG > 1)
         Debug.out.println("jdicom: " + socket().getInetAddress() + " socket closed");
      for (Enumeration e = listeners(); e.hasMoreElements(); )
         ((IAssociationListener)e.nextElement()).socketClosed(this);
      return true;
   }

   public void sendMessage(DicomMessage msg) throws IOException, DicomException
   {
      // Unlike the association events, the message is logged before it is sent, so a failed send
      // still shows in the log.
      log("sent ", msg);
      send(msg.getPresentationContext(), msg, msg.getDataset());
   }

   /**
    * Returns the next message with its data set. An A-RELEASE-RQ is answered
    * with an A-RELEASE-RP; it, an A-RELEASE-RP and an A-ABORT all return null,
    * after which only closing the socket is left.
    */
   public DicomMessage receiveMessage() throws IOException, DicomException
   {
      // receive fills this empty message, and its result picks the case; any result not listed is
      // taken as a command set and falls through the switch.
      DicomMessage msg = new DicomMessage((byte)0, null);
      switch (receive(msg))
      {
         case RELEASE_RQ:
            log("received ", "A-RELEASE-RQ");
            for (Enumeration e = listeners(); e.hasMoreElements(); )
               ((IAssociationListener)e.nextElement()).releaseRequestReceived(this);
            // Goes through this class's own sendReleaseResponse, so listeners get
            // releaseResponseSent right after releaseRequestReceived.
            sendReleaseResponse();
            return null;
         case RELEASE_RP:
            log("received ", "A-RELEASE-RP");
            for (Enumeration e = listeners(); e.hasMoreElements(); )
               ((IAssociationListener)e.nextElement()).releaseResponseReceived(this);
            return null;
         case ABORT:
            log("received ", getAbort());
            for (Enumeration e = listeners(); e.hasMoreElements(); )
               ((IAssociationListener)e.nextElement()).abortReceived(this, getAbort());
            return null;
         case DATASET:
            // A data set may only come right after its command set, which this method reads in the
            // same call.
            throw new DicomException("data set without command set");
      }
      byte pcid = getReceivedPresentationContext();
      // The context id of the command set decides its abstract syntax, and below, the transfer
      // syntax used to dump the data set.
      msg.setPresentationContext(pcid, getAbstractSyntax(pcid));
      dump(Debug.dumpCmdsetIntoDir, ".cmd", msg, 8193, true);
      // 8: command data set type, 0x0101 = no data set
      if (msg.getI(8) != 0x0101)
      {
         DicomObject dataset = new DicomObject();
         // The data set must come next and on the same context; anything else throws, including a
         // release or an abort. The id is masked with 0xff so it prints unsigned.
         if (receive(dataset) != DATASET || getReceivedPresentationContext() != pcid)
            throw new DicomException("expected data set on presentation context "
               + (pcid & 0xff));
         int ts = getTransferSyntax(pcid).getConstant();
         dump(Debug.dumpDatasetIntoDir, ".dcm", dataset, ts, false);
         msg.setDataset(dataset);
      }
      // Logged only after the data set is attached, so at high levels both get dumped together.
      log("received ", msg);
      return msg;
   }

   // ---------------- Helper Methods -----------------------------
   private Enumeration listeners()
   {
      // Iterating over a clone lets a callback add listeners without disturbing the running loop.
      return ((Vector)_listeners.clone()).elements();
   }

   private void log(String what, Object o)
   {
      if (Debug.DEBUG > 0)
         Debug.out.println("jdicom: " + remoteAET() + ' ' + what + o);
   }

   private void log(String what, DicomMessage msg)
      throws IOException, DicomException
   {
      // Requests carry a message id and responses the id being answered; the size checks pick
      // whichever is present and add a status only when the message has one.
      if (Debug.DEBUG > 0)
         // 3: command field, 4: message id, 5: message id being responded to, 9: status
         Debug.out.println("jdicom: " + remoteAET() + ' ' + what + "command 0x"
            + Integer.toHexString(msg.getI(3)) + " on pc "
            + (msg.getPresentationContext() & 0xff) + ", message id "
            + (msg.getSize(4) > 0 ? msg.getI(4) : msg.getI(5))
            + (msg.getSize(9) > 0 ? ", status 0x" + Integer.toHexString(msg.getI(9)) : ""));
      if (Debug.DEBUG > 2)
      {
         msg.dumpVRs(Debug.out);
         if (msg.getDataset() != null)
            msg.getDataset().dumpVRs(Debug.out);
      }
   }

   // writes the set as received into its own file in dir
   private void dump(String dir, String ext, DicomObject obj, int ts,
      boolean groupLength) throws IOException, DicomException
   {
      // A null directory turns dumping off for this kind of set.
      if (dir == null)
         return;
      int n;
      // The counter is static and shared by all associations, so it is bumped under the class
      // lock. It keeps names unique within one millisecond: two sets at time 1000 become
      // 1000-7.cmd and 1000-8.dcm.
      synchronized (VerboseAssociation.class)
      {
         n = ++_dumps;
      }
      OutputStream out = new FileOutputStream(new File(dir,
         System.currentTimeMillis() + "-" + n + ext));
      try
      {
         // Command sets come with group lengths in the fixed syntax given by receiveMessage, data
         // sets in the negotiated transfer syntax without them.
         obj.write(out, false, ts, groupLength);
      }
      finally
      {
         // Closed even when writing fails; the exception then goes on to receiveMessage's caller.
         out.close();
      }
   }

   // ---------------- Data Members -----------------------------
   private final Vector _listeners = new Vector();
   private static int _dumps = 0;
}

package com.dordarex.dicom.framework;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Exchanges DIMSE messages on an established association. run() reads
 * until the association ends: requests go to the IDimseRqListener that the
 * DimseRqManager names (on the reading thread, or queued to at most
 * maxOperationsPerformed threads), C-CANCEL to the listener still performing
 * the request, responses to the IDimseListener of their request (on the
 * reading thread, or queued to one thread). An A-RELEASE-RQ is answered and
 * ends it, as do an A-RELEASE-RP and an A-ABORT.
 * <p>
 * A requestor (requestAssociation) runs run() on a thread of its own, then
 * sends requests with sendRQ or cstoreAsync; these wait while as many
 * requests are outstanding as the negotiated asynchronous operations window
 * allows.
 */
public class DimseExchange implements Runnable
{
   /**
    * maxOperationsPerformed bounds the threads that perform queued requests;
    * 0 means no bound.
    */
   public DimseExchange(VerboseAssociation assoc, DimseRqManager rqManager,
      boolean queueRQ, boolean queueRSP, int maxOperationsPerformed)
   {
      _assoc = assoc;
      _rqManager = rqManager;
      // Requests may run on up to maxOperationsPerformed threads. Responses get one thread, so the
      // responses to a request reach their listener in order.
      _rqQueue = queueRQ ? new Queue(maxOperationsPerformed) : null;
      _rspQueue = queueRSP ? new Queue(1) : null;
   }

   /**
    * Requests the association and starts run() on a thread of its own.
    * artimAssoc bounds the wait for the A-ASSOCIATE-AC, artimRelease is the
    * ARTIM of the exchange; 0 means no limit.
    * @exception DicomException if the peer rejects it or does not answer
    *            within artimAssoc.
    */
   public static DimseExchange requestAssociation(String host, int port,
      Request rq, DimseRqManager rqManager, int artimAssoc, int artimRelease)
      throws IOException, DicomException
   {
      Socket socket = new Socket(host, port);
      // Bounds only the A-ASSOCIATE exchange. A timeout comes as InterruptedIOException and
      // becomes the DicomException below.
      socket.setSoTimeout(artimAssoc);
      VerboseAssociation as = new VerboseAssociation(socket);
      Response rsp;
      try
      {
         as.sendAssociateRequest(rq);
         rsp = as.receiveAssociateResponse();
      }
      catch (InterruptedIOException e)
      {
         as.closesocket();
         throw new DicomException(
            "ARTIM timer expired before receiving A-ASSOCIATE-AC");
      }
      catch (IOException e)
      {
         as.closesocket();
         throw e;
      }
      // a reject has closed the socket
      if (!(rsp instanceof Acknowledge))
         throw new DicomException(rq.getCalledTitle() + '@' + host + ':'
            + port + " rejected the association: " + rsp);
      // Cleared so run() can wait without limit between messages; release() bounds its own wait
      // with join.
      socket.setSoTimeout(0);
      // There are no queues here, so listeners run on the reader thread, and a blocking
      // dimseReceived stops all further reading.
      DimseExchange ex = new DimseExchange(as, rqManager, false, false, 1);
      ex.setARTIM(artimRelease);
      // setARTIM comes before start(), and starting the thread makes _artim visible to run().
      new Thread(ex).start();
      return ex;
   }

   /**
    * Milliseconds: how long release() waits for the A-RELEASE-RP (0: no
    * limit), and how long the acceptor waits for the peer to close the socket
    * at the end (0: it closes at once).
    */
   public void setARTIM(int artim)
   {
      _artim = artim;
   }

   public VerboseAssociation getAssociation()
   {
      return _assoc;
   }

   public String localAET()
   {
      return _assoc.localAET();
   }

   public String remoteAET()
   {
      return _assoc.remoteAET();
   }

   public void addAssociationListener(IAssociationListener listener)
   {
      _assoc.addAssociationListener(listener);
   }

   /**
    * Whether the association is open and has accepted the abstract syntax.
    */
   public boolean isEnabled(int asid)
   {
      return _assoc.isEnabled(asid);
   }

   /**
    * The first accepted presentation context of the abstract syntax.
    */
   public byte getPresentationContext(int asid) throws IllegalValueException
   {
      return _assoc.getPresentationContext(asid);
   }

   public UIDEntry getTransferSyntax(byte pcid) throws IllegalValueException
   {
      return _assoc.getTransferSyntax(pcid);
   }

   public synchronized int nextMessageID()
   {
      // Cycles through 1..0xFFFF and never gives 0: 0xFFFE gives 0xFFFF, then 0xFFFF % 0xFFFF + 1
      // gives 1.
      _msgId = _msgId % 0xFFFF + 1;
      return _msgId;
   }

   /**
    * Sends the request; listener gets each of its responses. Waits first
    * while the asynchronous operations window is full.
    */
   public void sendRQ(DicomMessage rq, IDimseListener listener)
      throws IOException, DicomException, InterruptedException
   {
      // 4: message id
      Integer key = new Integer(rq.getI(4));
      Acknowledge ack = _assoc.getAcknowledge();
      // the window of the requestor is max operations invoked, the one of the
      // acceptor max operations performed; 0 means no limit
      int max = _assoc.isRequestor() ? ack.getMaxOperationsInvoked()
         : ack.getMaxOperationsPerformed();
      synchronized (_pending)
      {
         // The wait also ends when the association closes, because run()'s finally wakes all
         // waiters.
         while (_assoc.isOpen() && max != 0 && _pending.size() >= max)
            _pending.wait();
         if (!_assoc.isOpen())
            throw new IOException("association closed");
         // Registered before sending, so a response the reader gets at once still finds its
         // listener.
         _pending.put(key, listener);
      }
      try
      {
         _assoc.sendMessage(rq);
      }
      catch (IOException e)
      {
         // A failed send gives back its window slot and wakes anyone waiting for one.
         responded(key);
         throw e;
      }
   }

   public void cstoreAsync(byte pcid, String cuid, String iuid, int priority,
      DicomObject data, IDimseListener rspListener)
      throws IOException, DicomException, InterruptedException
   {
      DicomMessage rq = new DicomMessage(pcid, _assoc.getAbstractSyntax(pcid),
         0x0001, nextMessageID(), data);
      // Replaces the affected SOP class set from the abstract syntax with cuid.
      rq.affectedSOP(cuid, iuid);
      // 7: priority
      rq.set(7, new Integer(priority));
      sendRQ(rq, rspListener);
   }

   /**
    * Waits until every request has its final response or the association
    * has ended.
    */
   public void waitForAllRSP() throws InterruptedException
   {
      // This depends on responded() and run()'s finally calling notifyAll on _pending.
      synchronized (_pending)
      {
         while (!_pending.isEmpty() && _assoc.isOpen())
            _pending.wait();
      }
   }

   /**
    * Waits for the outstanding responses, sends the A-RELEASE-RQ and waits
    * up to ARTIM for run() to read the A-RELEASE-RP; then closes the socket.
    */
   public void release() throws IOException, InterruptedException
   {
      waitForAllRSP();
      if (_assoc.isOpen())
      {
         _assoc.sendReleaseRequest();
         Thread reader = _reader;
         // Joining its own thread would never return, so the join is skipped on the reader thread.
         // A join of 0 waits without limit, which matches ARTIM 0.
         if (reader != null && reader != Thread.currentThread())
            reader.join(_artim);
      }
      // The socket is closed even if the reader did not end within ARTIM.
      _assoc.closesocket();
   }

   /**
    * Sends the responses of a C-FIND, C-MOVE or C-GET: one per call of
    * nextResponse, until its status is no longer pending. A C-CANCEL
    * meanwhile calls its cancel().
    */
   public void sendResponses(DicomMessage rq, int commandField,
      IMultiResponse responses) throws IOException, DicomException,
      IllegalValueException, UnknownUIDException
   {
      // 4: message id
      int msgId = rq.getI(4);
      Integer key = new Integer(msgId);
      // Registered before the first response, so a C-CANCEL read in the meantime finds it. The
      // finally removes it even when sending fails.
      _multiResponses.put(key, responses);
      try
      {
         int status;
         do
         {
            // Each round builds a fresh message, so fields from the previous response never carry
            // over.
            DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
               rq.getAbstractSyntax(), commandField, msgId, null);
            // Any status other than pending 0xFF00 or 0xFF01 is final and ends the loop after it
            // is sent.
            status = responses.nextResponse(this, rsp);
            rsp.status(status);
            _assoc.sendMessage(rsp);
         }
         while (status == 0xFF00 || status == 0xFF01);
      }
      finally
      {
         _multiResponses.remove(key);
      }
   }

   /**
    * Cancels the responses being sent for the request; false if there are
    * none.
    */
   public boolean cancelResponses(int msgId)
   {
      IMultiResponse responses =
         (IMultiResponse)_multiResponses.get(new Integer(msgId));
      if (responses == null)
         return false;
      responses.cancel();
      return true;
   }

   public void run()
   {
      // Kept so release() can join this thread.
      _reader = Thread.currentThread();
      try
      {
         DicomMessage msg;
         while ((msg = _assoc.receiveMessage()) != null)
            dispatch(msg);
      }
      catch (Exception e)
      {
         // an error of our own ends the association with an abort; after a
         // close or abort from elsewhere there is nothing to report
         if (_assoc.isOpen())
         {
            Debug.out.println("jdicom: " + e);
            try
            {
               _assoc.sendAbort(Abort.DICOM_UL_SERVICE_PROVIDER,
                  Abort.REASON_NOT_SPECIFIED);
            }
            catch (IOException ignore)
            {
            }
         }
      }
      finally
      {
         // the requestor closes on A-RELEASE-RP, the acceptor waits for it
         _assoc.closesocket(_assoc.isRequestor() ? 0 : _artim);
         synchronized (_pending)
         {
            _pending.notifyAll();
         }
      }
   }

   // ---------------- Helper Methods -----------------------------
   private void dispatch(final DicomMessage msg) throws DicomException
   {
      // 3: command field
      int cmd = msg.getI(3);
      // Bit 0x8000 marks a response; e.g. 0x8001 answers 0x0001.
      if ((cmd & 0x8000) != 0)
      {
         Runnable job = new Runnable()
         {
            public void run()
            {
               handleRSP(msg);
            }
         };
         if (_rspQueue != null)
            _rspQueue.put(job);
         else
            job.run();
      }
      else if (cmd == 0x0FFF)
      {
         // A cancel is handled on the reader thread and never queued, so it can reach a request
         // still running on a queue thread.
         handleCancelRQ(msg);
      }
      else if (_rqQueue != null)
      {
         _rqQueue.put(new Runnable()
         {
            public void run()
            {
               handleRQ(msg);
            }
         });
      }
      else
      {
         handleRQ(msg);
      }
   }

   private void handleRQ(DicomMessage rq)
   {
      try
      {
         // 1: affected SOP class UID, 2: requested SOP class UID (N-GET,
         // N-SET, N-ACTION, N-DELETE); 3: command field; 4: message id
         String cuid = rq.getSize(1) > 0 ? rq.getS(1) : rq.getS(2);
         int cmd = rq.getI(3);
         int msgId = rq.getI(4);
         // Without a manager, every request gets status 0x0211.
         IDimseRqListener listener = _rqManager == null ? null
            : _rqManager.lookup(cmd, cuid);
         if (listener == null)
         {
            // PS3.7: 0x0122 SOP class not supported, 0x0211 unrecognized operation
            DicomMessage rsp = new DicomMessage(rq.getPresentationContext(),
               rq.getAbstractSyntax(), cmd | 0x8000, msgId, null);
            rsp.status(_rqManager != null && _rqManager.isRegistered(cmd)
               ? 0x0122 : 0x0211);
            _assoc.sendMessage(rsp);
            return;
         }
         Integer key = new Integer(msgId);
         // Present only while the listener runs; handleCancelRQ uses it. The entry is keyed by
         // message id alone.
         _performing.put(key, listener);
         try
         {
            listener.handleRQ(this, msgId, cuid, rq);
         }
         finally
         {
            _performing.remove(key);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace(Debug.out);
      }
   }

   private void handleCancelRQ(DicomMessage rq)
   {
      try
      {
         // 5: message id being responded to
         int msgId = rq.getI(5);
         IDimseRqListener listener =
            (IDimseRqListener)_performing.get(new Integer(msgId));
         // A cancel for a request that is not being performed is ignored.
         if (listener != null)
            listener.handleCancelRQ(this, msgId);
      }
      catch (Exception e)
      {
         e.printStackTrace(Debug.out);
      }
   }

   private void handleRSP(DicomMessage rsp)
   {
      try
      {
         // 5: message id being responded to, 9: status
         Integer key = new Integer(rsp.getI(5));
         int status = rsp.getI(9);
         // A response whose id is not pending is logged and dropped.
         IDimseListener listener = (IDimseListener)_pending.get(key);
         if (listener == null)
         {
            Debug.out.println("jdicom: " + remoteAET()
               + " response to no outstanding request " + key + " dropped");
            return;
         }
         try
         {
            listener.dimseReceived(this, rsp);
         }
         finally
         {
            // Pending statuses keep the listener for further responses. A final status frees the
            // window slot even if dimseReceived threw.
            if (status != 0xFF00 && status != 0xFF01)
               responded(key);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace(Debug.out);
      }
   }

   /**
    * Wakes both sendRQ, which waits for a window slot, and waitForAllRSP.
    */
   private void responded(Integer key)
   {
      synchronized (_pending)
      {
         _pending.remove(key);
         _pending.notifyAll();
      }
   }

   /**
    * Runs jobs in order on at most max threads (0: no limit).
    */
   private static class Queue implements Runnable
   {
      /**
       * Jobs are taken in the order they were put. With max above 1, they may run at the same
       * time.
       */
      Queue(int max)
      {
         _max = max;
      }

      synchronized void put(Runnable job)
      {
         _jobs.addElement(job);
         // A new thread starts only while fewer than max run; otherwise the job waits for a
         // running thread to take it.
         if (_max == 0 || _threads < _max)
         {
            ++_threads;
            new Thread(this).start();
         }
      }

      public void run()
      {
         for (;;)
         {
            Runnable job;
            synchronized (this)
            {
               // The empty check and the decrement share the lock with put(), so a job put just as
               // a thread quits still gets a thread.
               if (_jobs.isEmpty())
               {
                  --_threads;
                  return;
               }
               job = (Runnable)_jobs.elementAt(0);
               _jobs.removeElementAt(0);
            }
            // The job runs outside the lock, so put() never waits for it.
            job.run();
         }
      }

      private final int _max;
      private int _threads = 0;
      private final Vector _jobs = new Vector();
   }

   // ---------------- Data Members -----------------------------
   private final VerboseAssociation _assoc;
   private final DimseRqManager _rqManager;
   private final Queue _rqQueue;
   private final Queue _rspQueue;
   private int _artim = 0;
   private int _msgId = 0;
   private Thread _reader;
   // message id -> IDimseListener of the requests sent and not finally answered
   private final Hashtable _pending = new Hashtable();
   // message id -> IDimseRqListener of the requests being performed
   private final Hashtable _performing = new Hashtable();
   // message id -> IMultiResponse of the responses being sent
   private final Hashtable _multiResponses = new Hashtable();
}

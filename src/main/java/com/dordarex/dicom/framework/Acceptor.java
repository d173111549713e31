/*
 * Accepts TCP connections on a server socket and carries each one through association setup. For
 * every accepted socket an AcceptorChild reads the A-ASSOCIATE-RQ under the ARTIM timeout, asks
 * the acceptance policy for a response, and sends it. On an Acknowledge it passes the association
 * to the acceptor listener; otherwise it closes the socket with the release timeout. Children run
 * on their own thread or on the accept thread, depending on _startThread. Running children are
 * kept in a shared Vector so that stop can abort them. Registered association listeners are copied
 * onto each new association.
 */
package com.dordarex.dicom.framework;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Acknowledge;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;
import com.garberex.dicom.network.ResponsePolicy;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class Acceptor implements Runnable
{
   /**
    * The accept loop ends as soon as accept throws, so closing this socket in stop is what ends
    * run.
    */
   private ServerSocket _serverSocket;
   private boolean _startThread;

   /**
    * Read only by the default acceptance policy, so it has no effect once another policy is set.
    */
   private String _calledTitle;
   private String[] _callingTitles ;

   /**
    * The abstract-syntax ids and operation limits given here are used only by the default policy
    * built into the _acceptancePolicy field.
    */
   public Acceptor(ServerSocket serverSocket, boolean startThread,
                   int[] asids, int maxOperationsInvoked, int maxOperationsPerformed,
                   IAcceptorListener acceptorListener)
   {
      _serverSocket = serverSocket;
      _startThread = startThread;
      _asids = asids;
      _maxOperationsInvoked = maxOperationsInvoked;
      _maxOperationsPerformed = maxOperationsPerformed;
      _acceptorListener = acceptorListener;
   }
   
   /**
    * Replaces the default policy, so _asids stays null and the operation limits keep their
    * defaults of 1; none of them are read by a supplied policy.
    */
   public Acceptor(ServerSocket serverSocket, boolean startThread,
                   IAcceptancePolicy acceptancePolicy,
                   IAcceptorListener acceptorListener)
   {
      _serverSocket = serverSocket;
      _startThread = startThread;
      _acceptancePolicy = acceptancePolicy;
      _acceptorListener = acceptorListener;
   }

   public void setARTIM(int artim)
   {
      // Uses one value for both the association-request wait and the release wait.
      setARTIM(artim, artim);
   }

   public void setARTIM(int artimAssoc, int artimRelease)
   {
      // _artimAssoc is handed to Socket.setSoTimeout, so it is in milliseconds, and 0 there means
      // wait without limit.
      _artimAssoc = artimAssoc;
      _artimRelease = artimRelease;
   }
   
   public void setStartThread(boolean start){
     _startThread = start;
   }
   
   public boolean isStartThread(boolean start){
     return _startThread;
   }

   public void setAcceptorListener(IAcceptorListener acceptorListener)
   {
      _acceptorListener = acceptorListener;
   }   

   public void setCalledTitle(String title){
     _calledTitle = title;   
   }
   
   public void setCallingTitles(String[] titles){
     _callingTitles = titles;   
   }


   public void setAcceptancePolicy(IAcceptancePolicy policy){
     _acceptancePolicy = policy;   
   }

   public IAcceptancePolicy getAcceptancePolicy(){
     return _acceptancePolicy;   
   }
   
   public void addAssociationListener(IAssociationListener listener)
   {
      // Listeners are copied onto an association only when its child starts, so adding or removing
      // one here affects later associations only.
      _associationListeners.addElement(listener);
   }
   
   public void removeAssociationListener(IAssociationListener listener)
   {
      _associationListeners.removeElement(listener);
   }   
   
   public void run()
   {
      try
      {
         for(;;)
         {
            Socket socket = _serverSocket.accept();            
            AcceptorChild acceptorChild = new AcceptorChild(socket);
            // When false, the child runs on this thread and no further connection is accepted
            // until that association's handling returns.
            if (_startThread) 
            {
                if (Debug.DEBUG > 1)
                Debug.out.println("jdicom: " + socket.getInetAddress() + " Start new Thread for AcceptorChild.run()");
               new Thread(acceptorChild).start();
            }
            else
            {
               acceptorChild.run();
            }
         }
      }
      catch (Exception e)
      {
         // Any exception, including the one accept throws after stop closes the server socket,
         // ends the loop for good.
         Debug.out.println("jdicom: " + e);
      }
   }

   public void stop(boolean abortChildren)
   {
      try
      {
         // Closing first makes the blocked accept in run fail, so no new child can register while
         // the existing children are being aborted.
         _serverSocket.close();
         if (!abortChildren) return;

         AcceptorChild[] childs;
         // The snapshot is taken under the Vector's lock because children remove themselves from
         // it on their own threads; size and copyInto must see the same contents.
         synchronized (_acceptorChilds)
         {
            childs = new AcceptorChild[_acceptorChilds.size()];
            _acceptorChilds.copyInto(childs);
         } 
         for (int i = 0; i < childs.length; ++i)
         {
            try
            {
               // A failure while aborting one child is only logged, so the remaining children are
               // still aborted.
               childs[i].abort();
            }
            catch (IOException ex)
            {
               Debug.out.println("jdicom: " + ex);
            }
         }         
      }
      catch (IOException ex)
      {
         Debug.out.println("jdicom: " + ex);
      }
   }

   // ---------------- Inner Classes --------------------------
   private class AcceptorChild implements Runnable
   {      
      Socket _socket;
      VerboseAssociation _as = null;

      AcceptorChild(Socket socket)
      {
         _socket = socket;
      }
   
      public void abort() throws IOException 
      {
         // Copied to a local because run sets _as to null in its finally block, possibly on
         // another thread, between the check and the calls.
         VerboseAssociation as = _as;
         if (as != null && as.isOpen())
         {
            as.sendAbort(Abort.DICOM_UL_SERVICE_PROVIDER,
                          Abort.DICOM_UL_SERVICE_USER);
            as.closesocket();
         }
      }

      public void run() 
      {
         // Registered before any I/O so that stop(true) can reach a child that is still waiting
         // for its request.
         Acceptor.this._acceptorChilds.addElement(this);
         try
         {
            if (Debug.DEBUG > 1) Debug.out.println("jdicom: " + _socket.getInetAddress() + " Enter AcceptorChild.run()");
            _as = new VerboseAssociation(_socket);
            for (Enumeration e = Acceptor.this._associationListeners.elements(); e.hasMoreElements(); ) 
            {
              _as.addAssociationListener((IAssociationListener)e.nextElement());
            }
            // Bounds the wait for the A-ASSOCIATE-RQ; on expiry the read throws
            // InterruptedIOException, which is turned into a DicomException below.
            _socket.setSoTimeout(Acceptor.this._artimAssoc);
            Request request;
            try
            {
               request = _as.receiveAssociateRequest();
            }
            catch (InterruptedIOException ignore)
            {
               _socket.close();
               throw new DicomException(
                  "ARTIM timer expired before receiving A-ASSOCIATE-RQ");
            }
            // Clears the timeout so that later reads on the established association are not cut
            // off by the ARTIM value.
            _socket.setSoTimeout(0);
            Response response = _acceptancePolicy.prepareResponse(_as, request);
            _as.sendAssociateResponse(response);
            // The listener runs on this thread, so this child stays listed, and abortable by stop,
            // until handle returns.
            if (response instanceof Acknowledge)
               Acceptor.this._acceptorListener.handle((Acknowledge)response, _as);
            else
               _as.closesocket(Acceptor.this._artimRelease);
            if (Debug.DEBUG > 1) Debug.out.println("jdicom: " + _socket.getInetAddress() + " Leave AcceptorChild.run()");
         }
         catch (Exception e)
         {
           // Any failure, including a rejected or timed-out request, is only printed and the
           // socket closed; the accept loop is not affected.
           e.printStackTrace(Debug.out);
           try
           {
              _socket.close();
           }
           catch (IOException ignore)
           {
           }
         }
         finally
         {
            // Cleared before deregistration so that abort cannot act on an association this child
            // has finished with.
            _as = null;
            Acceptor.this._acceptorChilds.removeElement(this);
         }
      }
   }   

 // ---------------- Data Members ------------------------
   private int _artimRelease = 1000;
   private int _artimAssoc = 2000;
   private int[] _asids = null;
   private int _maxOperationsInvoked = 1;
   private int _maxOperationsPerformed = 1;
   private IAcceptorListener _acceptorListener;
   private int _tsid = 8193;
   private boolean _rejectnocontext = true;   
   /**
    * Both Vectors are shared by the accept thread and every child thread, relying on Vector's own
    * locking.
    */
   private Vector _associationListeners = new Vector();
   private Vector _acceptorChilds = new Vector();
   /**
    * Built-in policy: ResponsePolicy decides acceptance from the titles, abstract-syntax ids,
    * _tsid and _rejectnocontext, and this code then limits the asynchronous-operation counts.
    */
   private IAcceptancePolicy _acceptancePolicy = 
      new IAcceptancePolicy()
      { // Default IAcceptancePolicy
         public Response prepareResponse(VerboseAssociation assoc, Request rq)
            throws IllegalValueException
         {
            Response rsp = ResponsePolicy.prepareResponse(rq,
               _calledTitle, _callingTitles, _asids, _tsid, _rejectnocontext);
   
            if (!(rsp instanceof Acknowledge))
               return rsp;
   
            int maxInvoke = rq.getMaxOperationsInvoked();
            int maxPerform = rq.getMaxOperationsPerformed();
            // A request value of 0 or a local value of 0 counts as no limit, and otherwise the
            // smaller value wins. For example, requested 5 with local 1 gives 1, requested 0 gives
            // local 1, and requested 3 with local 0 gives 3.
            maxInvoke = maxInvoke == 0 || _maxOperationsInvoked != 0 && 
               _maxOperationsInvoked < maxInvoke
               ? _maxOperationsInvoked : maxInvoke;
            maxPerform = maxPerform == 0 || _maxOperationsPerformed != 0 && 
               _maxOperationsPerformed < maxPerform
               ? _maxOperationsPerformed : maxPerform;
   
            ((Acknowledge)rsp).setMaxOperationsInvoked(maxInvoke);
            ((Acknowledge)rsp).setMaxOperationsPerformed(maxPerform);
            return rsp;
         }
      };
}

/*
 * Receives each acknowledged association and starts its DIMSE message exchange. A DimseExchange is
 * built from the association, the request manager, the two queue flags and the
 * operations-performed limit from the Acknowledge. It then gets the ARTIM value and runs either on
 * a new thread or on the caller's thread.
 */
package com.dordarex.dicom.framework;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Acknowledge;

import java.io.IOException;

public class DefAcceptorListener implements IAcceptorListener
{
   private boolean _startThread;
   /**
    * Stays 0 unless setARTIM is called, and that 0 is what every exchange receives.
    */
   private int _artim;   
   private DimseRqManager _rqManager;
   private boolean _queueRQ;
   private boolean _queueRSP;

   public DefAcceptorListener(boolean startThread, DimseRqManager rqManager,
                              boolean queueRQ, boolean queueRSP)
   {
      _startThread = startThread;
      _rqManager = rqManager;
      _queueRQ = queueRQ;
      _queueRSP = queueRSP;
   }
      
   public void setARTIM(int artim)
   {
      _artim = artim;
   }  
  
   public void setStartThread(boolean start)
   {
     _startThread = start;
   }
   
   public boolean isStartThread()
   {
     return _startThread;
   }   

   public void setRqManager(DimseRqManager rqManager)
   {
      _rqManager = rqManager;
   }

   public DimseRqManager getRqManager()
   {
      return _rqManager;   
   }     

   public void setQueueRQ(boolean queueRQ)
   {
      _queueRQ = queueRQ;
   }   

   public boolean isQueueRQ()
   {
      return _queueRQ;   
   }     

   public void setQueueRSP(boolean queueRSP)
   {
      _queueRSP = queueRSP;
   }   

   public boolean isQueueRSP()
   {
      return _queueRSP;   
   }     

   public void handle(Acknowledge rsp, VerboseAssociation assoc) throws IOException, 
      DicomException, IllegalValueException, UnknownUIDException
   {
      // Takes the limit from the negotiated Acknowledge, not the requested value, so the exchange
      // follows what was agreed.
      DimseExchange ex = new DimseExchange(assoc, _rqManager,
         _queueRQ, _queueRSP, rsp.getMaxOperationsPerformed());
      ex.setARTIM(_artim);
      if (_startThread)
      {
         if (Debug.DEBUG > 1)Debug.out.println("jdicom: " + assoc.remoteAET() + " Start new Thread for DimseExchange.run()");
         new Thread(ex).start();
      }
      else
      {
         // Runs on the calling thread, so handle returns only after the exchange ends; in Acceptor
         // that also holds up the child and, in inline mode, the accept loop.
         ex.run();
      }
   }
}

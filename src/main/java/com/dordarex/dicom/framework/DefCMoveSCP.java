package com.dordarex.dicom.framework;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.IOException;

/**
 * Answers C-MOVE requests with the responses of the IMultiResponse that
 * query returns; a C-CANCEL is passed on to it. Cancel can only arrive while
 * the responses are sent if requests are queued (DimseExchange queueRQ).
 */
public abstract class DefCMoveSCP implements IDimseRqListener
{
   public void handleRQ(DimseExchange assoc, int msgId, String sopCUID,
      DicomMessage rq) throws IOException, DicomException,
      IllegalValueException, UnknownUIDException
   {
      // 0x8021 is the C-MOVE-RSP command field. query runs before the first response, so if it
      // throws, no response is sent.
      assoc.sendResponses(rq, 0x8021,
         query(assoc, rq.getPresentationContext(), sopCUID, rq));
   }

   public boolean handleCancelRQ(DimseExchange assoc, int msgId)
   {
      // Returns false once sendResponses has finished or for an unknown message id, since nothing
      // is registered for that id then.
      return assoc.cancelResponses(msgId);
   }

   /**
    * Returns the sub-operations of the move, or a SingleResponse with the
    * status of a failure.
    */
   protected abstract IMultiResponse query(DimseExchange assoc, int pcid,
      String sopCUID, DicomMessage moveRQ) throws IOException, DicomException;
}

/*
 * Answers each request it is given with a reply on the same presentation context and abstract
 * syntax. The reply reuses the message id and always carries status 0. Cancel requests are refused
 * by throwing. The class has no fields, so one static instance serves every exchange.
 */
package com.dordarex.dicom.framework;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.IOException;

public class DefCEchoSCP implements IDimseRqListener
{
   public void handleRQ(DimseExchange assoc, int msgId, String affectedSOPClassUID,
      DicomMessage dcmrq) throws IOException, DicomException,
      IllegalValueException, UnknownUIDException
   {
      DicomMessage dcmrsp = new DicomMessage(dcmrq.getPresentationContext(), 
         dcmrq.getAbstractSyntax(), 0x8030, msgId, null);
      dcmrsp.status(0);
      assoc.getAssociation().sendMessage(dcmrsp);
   }
   
   public boolean handleCancelRQ(DimseExchange assoc, int msgId)
      throws IOException, DicomException, IllegalValueException,
      UnknownUIDException
   {
      // Never returns normally; the exception goes to the caller.
      throw new DicomException("Error: cancel request for C-ECHO service");
   }

   public static IDimseRqListener getInstance()
   {
      return _instance;
   }

   // --------------- Data Members --------------------------
   private static IDimseRqListener _instance = new DefCEchoSCP();
}

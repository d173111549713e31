/*
 * Replies to each incoming request with a response that echoes the message id and context. The
 * response names the affected SOP class and an instance UID read from the request. Its status
 * comes from eventReport, which returns 0 here and is the hook subclasses override. Cancel
 * requests are refused by throwing.
 */
package com.dordarex.dicom.framework;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.IOException;

public class DefNEventReportSCU implements IDimseRqListener
{

	public void handleRQ(DimseExchange assoc, int msgId, String affectedSOPClassUID,
	   DicomMessage dcmrq) throws IOException, DicomException,
	   IllegalValueException, UnknownUIDException
	{
	   // Read before the response is built so that the same value can go into the response and to
	   // eventReport.
	   String affectedSOPInstUid = dcmrq.getS(13);
      DicomMessage dcmrsp = new DicomMessage(dcmrq.getPresentationContext(), 
         dcmrq.getAbstractSyntax(), 0x8100, msgId, null);
      dcmrsp.affectedSOP(affectedSOPClassUID, affectedSOPInstUid);
      // eventReport gets the response before it is sent, so an override can add to it as well as
      // choose the status.
      dcmrsp.status(eventReport(assoc,affectedSOPClassUID,affectedSOPInstUid,dcmrq,dcmrsp));
      assoc.getAssociation().sendMessage(dcmrsp);

	}

	protected int eventReport(DimseExchange dimseex, String affectedSOPClassUID, String affectedSOPInstUid,
		   DicomMessage dcmrq, DicomMessage dcmrsp) throws DicomException
  {
     // 0 is set as the response status unchanged.
     return 0; //to override
	}
	
	public boolean handleCancelRQ(DimseExchange assoc, int msgId)
	   throws DicomException
	{
		// Never returns normally, so the declared boolean result is never produced.
		throw new DicomException("Error: cancel request for N-EVENT-REPORT service");
	}

	
}

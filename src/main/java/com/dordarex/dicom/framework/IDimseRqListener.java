package com.dordarex.dicom.framework;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.IOException;

/**
 * Performs the requests of one service. The SOP class UID passed is the
 * affected SOP class, or the requested one for N-GET, N-SET, N-ACTION and
 * N-DELETE. handleCancelRQ is called for a C-CANCEL of a request still being
 * performed.
 */
public interface IDimseRqListener
{
   /**
    * With queued requests, this may run on several threads at once for one shared listener.
    */
   void handleRQ(DimseExchange assoc, int msgId, String sopClassUID,
      DicomMessage rq) throws IOException, DicomException,
      IllegalValueException, UnknownUIDException;

   /**
    * Runs on the reader thread while handleRQ may still run on another. DimseExchange ignores the
    * result.
    */
   boolean handleCancelRQ(DimseExchange assoc, int msgId) throws IOException,
      DicomException, IllegalValueException, UnknownUIDException;
}

package com.dordarex.dicom.framework;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.IOException;

/**
 * The responses to one C-FIND, C-MOVE or C-GET request, sent by
 * DimseExchange.sendResponses.
 */
public interface IMultiResponse
{
   /**
    * Fills rsp (sub-operation counts, data set) and returns its status; after
    * a pending status (0xFF00, 0xFF01) it is called again.
    */
   int nextResponse(DimseExchange assoc, DicomMessage rsp) throws IOException,
      DicomException, IllegalValueException, UnknownUIDException;

   /**
    * Called on C-CANCEL; the next response should then be the final one with
    * status 0xFE00.
    */
   void cancel();
}

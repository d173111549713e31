package com.dordarex.dicom.framework;

import com.garberex.dicom.DicomException;

import java.io.IOException;

/**
 * Receives the responses to a request sent through DimseExchange.sendRQ, one
 * call per pending response and one for the final response; also used for
 * event reports passed on by an SCU.
 */
public interface IDimseListener
{
   /**
    * Calls for one exchange come from the reader thread or the single response thread, so they
    * never overlap.
    */
   void dimseReceived(DimseExchange assoc, DicomMessage msg)
      throws IOException, DicomException;
}

package com.dordarex.dicom.framework;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;
import com.garberex.dicom.network.Acknowledge;

import java.io.IOException;

/**
 * Takes over an association once the Acceptor has accepted it.
 */
public interface IAcceptorListener
{
   /**
    * rsp is the Acknowledge that accepted the association; from then on the listener deals with
    * it.
    */
   void handle(Acknowledge rsp, VerboseAssociation assoc) throws IOException,
      DicomException, IllegalValueException, UnknownUIDException;
}

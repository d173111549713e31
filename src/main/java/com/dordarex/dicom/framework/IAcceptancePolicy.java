package com.dordarex.dicom.framework;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;

/**
 * Answers an A-ASSOCIATE-RQ with an Acknowledge or a Reject.
 */
public interface IAcceptancePolicy
{
   /**
    * Any Response other than an Acknowledge rejects the association.
    */
   Response prepareResponse(VerboseAssociation assoc, Request rq)
      throws IllegalValueException;
}

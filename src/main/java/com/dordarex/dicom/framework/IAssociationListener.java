/*
 * Callbacks that VerboseAssociation makes after each association event completes, passing itself
 * first so one listener can serve many associations.
 */
package com.dordarex.dicom.framework;

import com.garberex.dicom.network.Abort;
import com.garberex.dicom.network.Request;
import com.garberex.dicom.network.Response;

/**
 * Told of every association event of a VerboseAssociation.
 */
public interface IAssociationListener
{
   void associateRequestReceived(VerboseAssociation assoc, Request req);

   void associateResponseReceived(VerboseAssociation assoc, Response rsp);

   void associateRequestSent(VerboseAssociation assoc, Request req);

   void associateResponseSent(VerboseAssociation assoc, Response rsp);

   void releaseRequestReceived(VerboseAssociation assoc);

   void releaseResponseReceived(VerboseAssociation assoc);

   void releaseRequestSent(VerboseAssociation assoc);

   void releaseResponseSent(VerboseAssociation assoc);

   void abortReceived(VerboseAssociation assoc, Abort abort);

   /**
    * Gets the same source and reason that were given to sendAbort.
    */
   void abortSent(VerboseAssociation assoc, int source, int reason);

   /**
    * Called only when closesocket really closed the socket, after its log line.
    */
   void socketClosed(VerboseAssociation assoc);
}

/*
 * Handles an N-SET by locating the stored MPPS file from the requested instance UID. Under the
 * same Repository lock as the create handler, it checks that the file exists and that the stored
 * step is IN PROGRESS, then merges the request attributes in and rewrites the file. Every outcome,
 * including an exception, becomes a status on one response.
 */
package com.dordarex.dicom.tools.risserver;

import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.File;
import java.io.IOException;

/**
 * Modality Performed Procedure Step N-SET SCP: sets the attributes of the
 * request in the stored MPPS. An unknown one gets status 0x0112; one that is
 * no longer IN PROGRESS may not be changed (0x0110).
 */
public class ModalityPPSSetSCP implements IDimseRqListener
{
    // Attributes ----------------------------------------------------
    private Repository _repository;

    // Constructors --------------------------------------------------
    public ModalityPPSSetSCP( Repository repository )
    {
        this._repository = repository;
    }

    // IDimseRqListener implementation -------------------------------
    public void handleRQ( DimseExchange assoc, int msgId, String sopClassUID,
        DicomMessage rq ) throws IOException, DicomException,
        IllegalValueException, UnknownUIDException
    {
        // 14: requested SOP instance UID
        String iuid = rq.getS( 14 );
        // The response is built before the lock so the rejection branch can add an error comment
        // to it.
        DicomMessage rsp = new DicomMessage( rq.getPresentationContext(),
            rq.getAbstractSyntax(), 0x8120, msgId, null );
        rsp.affectedSOP( sopClassUID, iuid );
        int status = 0;
        // A UID with no stored file gives status 0x0112 below.
        File file = this._repository.getFile( Repository.MPPS, iuid );
        // Holding the lock across read, check and write means a concurrent set cannot slip in
        // between, since both handlers lock this object.
        synchronized (this._repository)
        {
            try
            {
                if (!file.exists())
                    status = 0x0112;
                else
                {
                    // A read failure falls through to the catch and becomes 0x0110.
                    DicomObject mpps = this._repository.read( file );
                    // 1779: performed procedure step status
                    if (!"IN PROGRESS".equals( mpps.getS( 1779 ) ))
                    {
                        // For example, a stored status of COMPLETED gives 0x0110 with the comment
                        // "Performed Procedure Step is COMPLETED"; a missing status yields "is
                        // null".
                        status = 0x0110;
                        // 11: error comment
                        rsp.set( 11, "Performed Procedure Step is " + mpps.getS( 1779 ) );
                    }
                    else
                    {
                        // The request's attributes are merged into the stored object, and write
                        // makes new meta information only if mpps has none.
                        mpps.setVRs( rq.getDataset() );
                        // This rewrites the whole file in place.
                        this._repository.write( file, sopClassUID, iuid, mpps );
                        Debug.out.println( "Updated MPPS " + file );
                    }
                }
            }
            catch (Exception ex)
            {
                Debug.out.println( ex );
                // Any exception in the block, from the read, the merge or the write, ends up with
                // this status.
                status = 0x0110;
            }
        }
        rsp.status( status );
        assoc.getAssociation().sendMessage( rsp );
    }

    public boolean handleCancelRQ( DimseExchange assoc, int msgId )
        throws DicomException
    {
        // Cancel is not supported and throws.
        throw new DicomException( "Error: cancel request for N-SET service" );
    }
}

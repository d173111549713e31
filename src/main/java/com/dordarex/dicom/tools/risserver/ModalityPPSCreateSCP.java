/*
 * Handles an N-CREATE by choosing the instance UID, either the request's own or a fresh one, and
 * mapping it to a file in the mpps directory. Under a lock on the shared Repository it refuses a
 * UID that is already stored, or else writes the request dataset. A response carrying the status
 * and the UID is then sent, so a requester that supplied no UID learns the one that was made.
 */
package com.dordarex.dicom.tools.risserver;

import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.dordarex.dicom.util.UIDUtils;
import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.File;
import java.io.IOException;

/**
 * Modality Performed Procedure Step N-CREATE SCP: stores the new MPPS into
 * the repository under its SOP instance UID, which is made if the request
 * has none; an existing one gets status 0x0111.
 */
public class ModalityPPSCreateSCP implements IDimseRqListener
{
    // Attributes ----------------------------------------------------
    private Repository _repository;

    // Constructors --------------------------------------------------
    public ModalityPPSCreateSCP( Repository repository )
    {
        this._repository = repository;
    }

    // IDimseRqListener implementation -------------------------------
    public void handleRQ( DimseExchange assoc, int msgId, String sopClassUID,
        DicomMessage rq ) throws IOException, DicomException,
        IllegalValueException, UnknownUIDException
    {
        // 13: affected SOP instance UID
        String iuid = rq.getSize( 13 ) > 0 ? rq.getS( 13 ) : UIDUtils.createUID();
        // Zero stands for success unless a branch below changes it.
        int status = 0;
        File file = this._repository.getFile( Repository.MPPS, iuid );
        // ModalityPPSSetSCP locks the same Repository object, so this existence check and the
        // write cannot interleave with another create or set.
        synchronized (this._repository)
        {
            if (file.exists())
                status = 0x0111;
            else
            {
                try
                {
                    // write adds file meta information built from sopClassUID and iuid if the
                    // dataset has none.
                    this._repository.write( file, sopClassUID, iuid, rq.getDataset() );
                    Debug.out.println( "Created MPPS " + file );
                }
                catch (Exception ex)
                {
                    Debug.out.println( ex );
                    // The failure is turned into a status instead of thrown, so the requester
                    // still gets a response.
                    status = 0x0110;
                }
            }
        }
        DicomMessage rsp = new DicomMessage( rq.getPresentationContext(),
            rq.getAbstractSyntax(), 0x8140, msgId, null );
        // This echoes iuid, including a generated one.
        rsp.affectedSOP( sopClassUID, iuid );
        rsp.status( status );
        // A response is sent on every path through this method.
        assoc.getAssociation().sendMessage( rsp );
    }

    public boolean handleCancelRQ( DimseExchange assoc, int msgId )
        throws DicomException
    {
        // A cancel is answered only with an exception.
        throw new DicomException( "Error: cancel request for N-CREATE service" );
    }
}

/*
 * Stores the dataset of a C-STORE request as a file in the scn directory named by the affected
 * instance UID, then sends one response with the result status. There is no existence check and no
 * lock, so a second notification with the same UID replaces the stored file, because opening it
 * for output truncates it.
 */
package com.dordarex.dicom.tools.risserver;

import com.dordarex.dicom.framework.DicomMessage;
import com.dordarex.dicom.framework.DimseExchange;
import com.dordarex.dicom.framework.IDimseRqListener;
import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UnknownUIDException;

import java.io.File;
import java.io.IOException;

/**
 * Basic Study Content Notification SCP: stores the study descriptor of the
 * C-STORE request into the repository under its SOP instance UID.
 */
public class StudyContentNotificationSCP implements IDimseRqListener
{
    // Attributes ----------------------------------------------------
    private Repository _repository;

    // Constructors --------------------------------------------------
    public StudyContentNotificationSCP( Repository repository )
    {
        this._repository = repository;
    }

    // IDimseRqListener implementation -------------------------------
    public void handleRQ( DimseExchange assoc, int msgId, String sopClassUID,
        DicomMessage rq ) throws IOException, DicomException,
        IllegalValueException, UnknownUIDException
    {
        // 13: affected SOP instance UID
        String iuid = rq.getS( 13 );
        // Zero reports success unless the write fails.
        int status = 0;
        // The file name is the UID plus ".dcm" inside the scn sub directory.
        File file = this._repository.getFile( Repository.SCN, iuid );
        try
        {
            this._repository.write( file, sopClassUID, iuid, rq.getDataset() );
            Debug.out.println( "Stored Study Content Notification " + file );
        }
        catch (Exception ex)
        {
            // Any failure of the write is logged and answered as a status rather than thrown.
            Debug.out.println( ex );
            // out of resources
            status = 0xA700;
        }
        // The response reuses the request's presentation context and abstract syntax and echoes
        // msgId so the requester can pair it with its request.
        DicomMessage rsp = new DicomMessage( rq.getPresentationContext(),
            rq.getAbstractSyntax(), 0x8001, msgId, null );
        rsp.affectedSOP( sopClassUID, iuid );
        rsp.status( status );
        // This is sent whether or not the write succeeded.
        assoc.getAssociation().sendMessage( rsp );
    }

    public boolean handleCancelRQ( DimseExchange assoc, int msgId )
        throws DicomException
    {
        // Cancel is not supported for this service and throws.
        throw new DicomException( "Error: cancel request for C-STORE service" );
    }
}

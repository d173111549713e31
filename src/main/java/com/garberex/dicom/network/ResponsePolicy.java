package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

/**
 * Builds the answer to an A-ASSOCIATE-RQ from the accepted titles and
 * abstract syntaxes and one transfer syntax.
 */
public class ResponsePolicy {

    /**
     * A null calledTitle or callingTitles accepts any title. Each proposed
     * context is accepted with tsid when its abstract syntax is in asids and
     * tsid is among its transfer syntaxes. With rejectNoContext, a request of
     * which no context is accepted is rejected.
     */
    public static Response prepareResponse(Request rq, String calledTitle,
            String[] callingTitles, int[] asids, int tsid,
            boolean rejectNoContext) throws IllegalValueException {
        // Checks run in this order and the first failure decides the reject reason.
        if (rq.isPrivateApplicationContext())
            return new Reject(Reject.REJECTED_PERMANENT,
                    Reject.DICOM_UL_SERVICE_USER,
                    Reject.USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED);
        if (calledTitle != null && !calledTitle.equals(rq.getCalledTitle()))
            return new Reject(Reject.REJECTED_PERMANENT,
                    Reject.DICOM_UL_SERVICE_USER,
                    Reject.USER_CALLED_AETITLE_NOT_RECOGNIZED);
        // A request with a null calling title is rejected whenever a title list is given.
        if (callingTitles != null && indexOf(callingTitles, rq.getCallingTitle()) == -1)
            return new Reject(Reject.REJECTED_PERMANENT,
                    Reject.DICOM_UL_SERVICE_USER,
                    Reject.USER_CALLING_AETITLE_NOT_RECOGNIZED);

        Acknowledge ack = new Acknowledge();
        ack.setCalledTitle(rq.getCalledTitle());
        ack.setCallingTitle(rq.getCallingTitle());
        int accepted = 0;
        for (int i = 0; i < rq.getPresentationContexts(); i++) {
            int result = 3; // abstract syntax not supported
            boolean known = false;
            for (int k = 0; k < asids.length && !known; k++)
                known = asids[k] == rq.getAbstractSyntax(i).getConstant();
            if (known) {
                // Stays 4 unless one of the proposed transfer syntaxes has constant tsid.
                result = 4; // transfer syntaxes not supported
                for (int j = 0; j < rq.getTransferSyntaxes(i); j++)
                    if (rq.getTransferSyntax(i, j).getConstant() == tsid)
                        result = 0;
            }
            if (result == 0)
                accepted++;
            // Every proposed context is answered, rejected ones too, and each carries tsid.
            ack.addPresentationContext(rq.getPresentationContextID(i), result, tsid);
        }
        // A request with no contexts at all also has accepted 0, so it is rejected here too.
        if (accepted == 0 && rejectNoContext)
            return new Reject(Reject.REJECTED_PERMANENT,
                    Reject.DICOM_UL_SERVICE_USER, Reject.USER_NO_REASON_GIVEN);
        return ack;
    }

    private static int indexOf(String[] titles, String title) {
        for (int i = 0; i < titles.length; i++)
            if (titles[i].equals(title))
                return i;
        return -1;
    }
}

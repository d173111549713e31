package com.garberex.dicom.network;

/**
 * Wrapper class for an Associate Rejected response.
 * 
 * The Association Service is based on the concepts of
 * <EM>service-user</EM> and <EM>service-provider</EM>.
 * The <CODE>source</CODE> can have one of this values:<BR>
 * <UL>
 * <LI><CODE>DICOM_UL_SERVICE_USER</CODE> <BR>
 * <LI><CODE>DICOM_UL_SERVICE_PROVIDER_ACSE</CODE> <BR>
 * <LI><CODE>DICOM_UL_SERVICE_PROVIDER_PRESENTATION</CODE> <BR>
 * </UL>
 * Every source can have several reasons.
 * The Reject is considered to be a permanent rejection, unless the
 * <CODE>result</CODE> is equal to: <CODE>REJECTED_TRANSIENT</CODE>
 * 
 *  
 */
public class Reject extends Response {
    // The reject results.
    public static int REJECTED_PERMANENT = 1, REJECTED_TRANSIENT = 2;

    // The reject sources.
    public static int DICOM_UL_SERVICE_USER = 1,
            DICOM_UL_SERVICE_PROVIDER_ACSE = 2,
            DICOM_UL_SERVICE_PROVIDER_PRESENTATION = 3;

    // Service-user source and its possible reject reasons.
    public static int USER_NO_REASON_GIVEN = 1,
            USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED = 2,
            USER_CALLING_AETITLE_NOT_RECOGNIZED = 3,
            USER_CALLED_AETITLE_NOT_RECOGNIZED = 7;

    // Service-provider acse source and its reject reasons.
    public static int ACSE_NO_REASON_GIVEN = 1,
            ACSE_PROTOCOL_NOT_SUPPORTED = 2;

    // Service-provider presentation source and its reject reasons.
    public static int PRESENTATION_TEMPORARY_CONGESTION = 1,
            PRESENTATION_LOCAL_LIMIT_EXCEEDED = 2;

    // The variables (interpret) value.
    private int result, source, reason;

    // Construct a new reject.
    public Reject(int result, int source, int reason) {
        // Values are stored unchecked, and toString prints UNKNOWN for any it does not recognise.
        this.result = result;
        this.source = source;
        this.reason = reason;
    }

    public int getResult() {
        return result;
    }

    public int getSource() {
        return source;
    }

    public int getReason() {
        return reason;
    }

    /**
     * Reasons are decoded per source because the same number means different things under each.
     * Reason 1 reads NO_REASON_GIVEN from the user or ACSE source and TEMPORARY_CONGESTION from
     * the presentation source.
     */
    public String toString() {
        String s = "[reject, result: ";

        // Any result other than 1 or 2 prints UNKNOWN.
        if (result == REJECTED_PERMANENT)
            s += "REJECTED_PERMANENT";
        else {
            if (result == REJECTED_TRANSIENT)
                s += "REJECTED_TRANSIENT";
            else
                s += "UNKNOWN";
        }
        s += ", source: ";
        if (source == DICOM_UL_SERVICE_USER)
            s += "DICOM_UL_SERVICE_USER";
        else {
            if (source == DICOM_UL_SERVICE_PROVIDER_ACSE)
                s += "DICOM_UL_SERVICE_PROVIDER_ACSE";
            else {
                if (source == DICOM_UL_SERVICE_PROVIDER_PRESENTATION)
                    s += "DICOM_UL_SERVICE_PROVIDER_PRESENTATION";
                else
                    s += "UNKNOWN";
            }
        }
        s += ", reason: ";
        // User reasons 4 to 6 have no name here and print UNKNOWN.
        if (source == DICOM_UL_SERVICE_USER && reason == USER_NO_REASON_GIVEN)
            s += "NO_REASON_GIVEN";
        else {
            if (source == DICOM_UL_SERVICE_USER && reason == USER_APPLICATIONCONTEXTNAME_NOT_SUPPORTED)
                s += "APPLICATIONCONTEXTNAME_NOT_SUPPORTED";
            else {
                if (source == DICOM_UL_SERVICE_USER && reason == USER_CALLING_AETITLE_NOT_RECOGNIZED)
                    s += "CALLING_AETITILE_NOT_RECOGNIZED";
                else {
                    if (source == DICOM_UL_SERVICE_USER && reason == USER_CALLED_AETITLE_NOT_RECOGNIZED)
                        s += "CALLED_AETITILE_NOT_RECOGNIZED";
                    else {
                        if (source == DICOM_UL_SERVICE_PROVIDER_ACSE && reason == ACSE_NO_REASON_GIVEN)
                            s += "NO_REASON_GIVEN";
                        else {
                            if (source == DICOM_UL_SERVICE_PROVIDER_ACSE && reason == ACSE_PROTOCOL_NOT_SUPPORTED)
                                s += "PROTOCOL_NOT_SUPPORTED";
                            else {
                                // Reached for the presentation source, for an unrecognised source,
                                // or for a user or ACSE reason not matched above. Because source
                                // is not checked here, an unrecognised source with reason 1 or 2
                                // still gets a presentation name.
                                if (reason == PRESENTATION_TEMPORARY_CONGESTION)
                                    s += "TEMPORARY_CONGESTION";
                                else {
                                    if (reason == PRESENTATION_LOCAL_LIMIT_EXCEEDED)
                                        s += "LOCAL_LIMIT_EXCEEDED";
                                    else
                                        s += "UNKNOWN";
                                }
                            }
                        }
                    }
                }
            }
        }
        s += "]";

        return s;
    }
} // class Reject

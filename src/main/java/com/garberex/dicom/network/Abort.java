package com.garberex.dicom.network;

/**
 * The content of an A-ABORT: its source and, for a provider abort, its
 * reason (PS3.8 9.3.8).
 */
public class Abort {
    // The abort sources.
    public static final int DICOM_UL_SERVICE_USER = 0,
            DICOM_UL_SERVICE_PROVIDER = 2;

    // The reason of a service-provider abort.
    public static final int REASON_NOT_SPECIFIED = 0;

    private int source, reason;

    /**
     * Values are stored as given, not checked.
     */
    public Abort(int source, int reason) {
        this.source = source;
        this.reason = reason;
    }

    public int getSource() {
        return source;
    }

    public String toString() {
        // Sources other than the two constants print as UNKNOWN; the reason prints as its number.
        return "[abort, source: "
                + (source == DICOM_UL_SERVICE_USER ? "DICOM_UL_SERVICE_USER"
                        : source == DICOM_UL_SERVICE_PROVIDER ? "DICOM_UL_SERVICE_PROVIDER"
                                : "UNKNOWN") + ", reason: " + reason + "]";
    }
}

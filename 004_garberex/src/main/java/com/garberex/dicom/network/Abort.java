package com.garberex.dicom.network;

/**
 * The content of an A-ABORT: its source and, for a provider abort, its
 * reason (PS3.8 9.3.8).
 */
public class Abort {
    // The abort sources.
    public static final int DICOM_UL_SERVICE_USER = 0,
            DICOM_UL_SERVICE_PROVIDER = 2;

    // The reasons of a service-provider abort.
    public static final int REASON_NOT_SPECIFIED = 0, UNRECOGNIZED_PDU = 1,
            UNEXPECTED_PDU = 2, UNRECOGNIZED_PDU_PARAMETER = 4,
            UNEXPECTED_PDU_PARAMETER = 5, INVALID_PDU_PARAMETER_VALUE = 6;

    private int source, reason;

    public Abort(int source, int reason) {
        this.source = source;
        this.reason = reason;
    }

    public int getSource() {
        return source;
    }

    public int getReason() {
        return reason;
    }

    public String toString() {
        return "[abort, source: "
                + (source == DICOM_UL_SERVICE_USER ? "DICOM_UL_SERVICE_USER"
                        : source == DICOM_UL_SERVICE_PROVIDER ? "DICOM_UL_SERVICE_PROVIDER"
                                : "UNKNOWN") + ", reason: " + reason + "]";
    }
}

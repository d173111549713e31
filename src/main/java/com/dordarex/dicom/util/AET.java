package com.dordarex.dicom.util;

/**
 * Application Entity: title and the network address it is reached at.
 */
public class AET {

    public String title;
    public String host;
    public int port;

// Constructors ----------------------------------------------------

    public AET(String title, String host, int port) {
        this.title = title;
        this.host = host;
        this.port = port;
    }

// Public --------------------------------------------------------

    /** Returns "title@host:port". */
    public String toString() {
        return title + '@' + host + ':' + port;
    }
}

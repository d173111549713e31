package com.dordarex.dicom.legacy;

import java.io.IOException;

/**
 * Subclasses IOException so that callers handling only IOException also catch format errors.
 */
public class DordarexInvalidFormatException extends IOException {


    //------------------------------------------------------------------
    //-- constructors --------------------------------------------------
    //------------------------------------------------------------------

    /**
     * Construct a <code>DordarexInvalidFormatException</code> with <code>null</code>
     * as its error detail message.
     */
    public DordarexInvalidFormatException() {
        super();
    }


    /**
     * Construct a <code>DordarexInvalidFormatException</code> with the specified detail
     * message.
     *
     * @param   s             The detail message
     */
    public DordarexInvalidFormatException(String s) {
        super(s);
    }
}

package com.dordarex.dicom.myassert;

/**
 * Thrown when an assertion fails.
 */
public class AssertionFailedError extends Error {
    
    /**
     * Extends Error, so callers need no throws clause for it.
     */
    public AssertionFailedError() {}
    
    public AssertionFailedError(String message) {
        super(message);
    }
}

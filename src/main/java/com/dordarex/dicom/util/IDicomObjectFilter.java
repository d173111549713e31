package com.dordarex.dicom.util;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * Decides whether a DicomObject, e.g. a Directory Record, matches.
 */
public interface IDicomObjectFilter {

    /** Answers if <code>dcm</code> matches this filter. */
    public boolean accept(DicomObject dcm) throws DicomException;
}

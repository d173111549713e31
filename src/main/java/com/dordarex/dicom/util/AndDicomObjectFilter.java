package com.dordarex.dicom.util;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * Accepts an object only if each of its filters accepts it; a null filter
 * accepts everything.
 */
public class AndDicomObjectFilter implements IDicomObjectFilter {

    public AndDicomObjectFilter(IDicomObjectFilter[] filters) {
        _filters = filters;
    }

    public boolean accept(DicomObject dcm) throws DicomException {
        // Stops at the first filter that rejects, so later filters are not run. An empty array
        // accepts everything.
        for (int i = 0; i < _filters.length; ++i) {
            if (_filters[i] != null && !_filters[i].accept(dcm)) {
                return false;
            }
        }
        return true;
    }

    private final IDicomObjectFilter[] _filters;
}

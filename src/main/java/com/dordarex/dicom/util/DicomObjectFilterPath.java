package com.dordarex.dicom.util;

/**
 * Immutable chain of filters, one for each level of a DicomObjectPath.
 * The end of the chain is an empty path.
 */
public class DicomObjectFilterPath {

// Constructors ----------------------------------------------------

    /** Path of one filter. */
    public DicomObjectFilterPath(IDicomObjectFilter first) {
        this(first, EMPTY);
    }

    /** Path of <code>first</code> followed by <code>rest</code>. */
    public DicomObjectFilterPath(IDicomObjectFilter first, DicomObjectFilterPath rest) {
        _first = first;
        _rest = rest;
    }

// Public --------------------------------------------------------

    /** Answers for the first filter; null matches every object. */
    public IDicomObjectFilter first() {
        return _first;
    }

    /** Answers for the path after the first filter; empty at the end. */
    public DicomObjectFilterPath remaining() {
        // A null rest also counts as the end of the chain.
        return _rest != null ? _rest : EMPTY;
    }

    /** Answers if this path holds no filter. */
    public boolean isEmpty() {
        // Emptiness is identity with the shared EMPTY instance, so a path built from a null filter
        // and a null rest is not empty.
        return this == EMPTY;
    }

// Private -------------------------------------------------------

    private static final DicomObjectFilterPath EMPTY = new DicomObjectFilterPath(null, null);

    private final IDicomObjectFilter _first;
    private final DicomObjectFilterPath _rest;
}

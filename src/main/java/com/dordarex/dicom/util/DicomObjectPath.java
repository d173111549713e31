package com.dordarex.dicom.util;

import com.garberex.dicom.DicomObject;

/**
 * Immutable chain of DicomObjects, e.g. Directory Records from the
 * root level down to a leaf. The end of the chain is an empty path.
 */
public class DicomObjectPath {

// Constructors ----------------------------------------------------

    /** Path of one object. */
    public DicomObjectPath(DicomObject first) {
        this(first, EMPTY);
    }

    /** Path of <code>first</code> followed by <code>rest</code>. */
    public DicomObjectPath(DicomObject first, DicomObjectPath rest) {
        _first = first;
        _rest = rest;
    }

// Public --------------------------------------------------------

    /** Answers for the first object, or null if this path is empty. */
    public DicomObject first() {
        return _first;
    }

    /** Answers for the path after the first object; empty at the end. */
    public DicomObjectPath remaining() {
        return _rest != null ? _rest : EMPTY;
    }

    /** Answers if this path holds no object. */
    public boolean isEmpty() {
        // Unlike the filter path, emptiness rests on a null first object, so any node holding a
        // null object counts as empty, not only EMPTY.
        return _first == null;
    }

    /** Answers for the last object, or null if this path is empty. */
    public DicomObject last() {
        DicomObjectPath path = this;
        // The walk stops at the node whose rest is empty; for a, b and the end it returns b. An
        // empty path returns null.
        while (!path.remaining().isEmpty()) {
            path = path.remaining();
        }
        return path._first;
    }

// Private -------------------------------------------------------

    private static final DicomObjectPath EMPTY = new DicomObjectPath(null, null);

    private final DicomObject _first;
    private final DicomObjectPath _rest;
}

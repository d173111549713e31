package com.dordarex.dicom.util;

/**
 * Extended data dictionary. Its private entries, e.g. the Dordarex window
 * center and width (0029,1050/1051), are already part of DDict, so there is
 * nothing left to register.
 */
public class ExtDDict {

    /**
     * Construction registers nothing and has no effect.
     */
    public ExtDDict() {
    }
}

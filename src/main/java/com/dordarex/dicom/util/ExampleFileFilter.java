package com.dordarex.dicom.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter accepting directories and files with one extension,
 * compared case-insensitive.
 */
public class ExampleFileFilter extends FileFilter {

    /**
     * @param extension    without dot, e.g. "xml"
     * @param description  e.g. "XML", shown as "XML (*.xml)"
     */
    public ExampleFileFilter(String extension, String description) {
        // The suffix is lowercased once, so only the file name is lowered per call; "xml" then
        // matches "scan.Xml".
        _suffix = "." + extension.toLowerCase();
        _description = description + " (*." + extension + ")";
    }

    public boolean accept(File f) {
        // Directories always pass so the chooser can browse into them.
        return f.isDirectory()
            || f.getName().toLowerCase().endsWith(_suffix);
    }

    public String getDescription() {
        return _description;
    }

    private final String _suffix;
    private final String _description;
}

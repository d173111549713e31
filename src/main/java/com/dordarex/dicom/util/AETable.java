package com.dordarex.dicom.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Table of known Application Entities by title.
 */
public class AETable {

// Constructors ----------------------------------------------------

    /**
     * Takes each property <code>prefix + title = host:port</code>; e.g. with
     * prefix "AET." the entry "AET.STORESCP=127.0.0.1:11115".
     * @exception IllegalArgumentException if a value is not host:port.
     */
    public AETable(Properties props, String prefix) {
        // propertyNames also lists keys from the defaults of the Properties.
        for (Enumeration en = props.propertyNames(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            if (!key.startsWith(prefix)) {
                continue;
            }
            // The title is the rest of the key, so a key equal to the prefix gives the title "".
            String title = key.substring(prefix.length());
            String val = props.getProperty(key).trim();
            // lastIndexOf lets the host part itself contain colons; only the text after the last
            // colon is the port.
            int colon = val.lastIndexOf(':');
            // With no colon, substring(0, -1) throws, and a non-numeric port throws
            // NumberFormatException. Both surface as IllegalArgumentException.
            try {
                _table.put(title, new AET(title, val.substring(0, colon),
                        Integer.parseInt(val.substring(colon + 1))));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(key + "=" + val
                        + " is not host:port");
            }
        }
    }

// Public --------------------------------------------------------

    /** Returns the entry of <code>title</code>, or null if it is unknown. */
    public AET lookup(String title) {
        // Hashtable rejects null keys, so the title must not be null.
        return (AET)_table.get(title);
    }

// Private -------------------------------------------------------

    private final Hashtable _table = new Hashtable();
}

package com.dordarex.dicom.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Rule for the value of one property: an integer range, a boolean or one
 * of a list of values (tags).
 */
public class CheckParam {

// Static --------------------------------------------------------

    /** Value must be an integer from <code>min</code> to <code>max</code>. */
    public static CheckParam range(int min, int max) {
        return new CheckParam(RANGE, min, max, null);
    }

    /** Value must be "true" or "false", ignoring case. */
    public static CheckParam bool() {
        // Every bool rule shares the BOOL_TAGS array, and getTags returns it.
        return new CheckParam(BOOL, 0, 0, BOOL_TAGS);
    }

    /** Value must be one of <code>tags</code>. */
    public static CheckParam enum_(String[] tags) {
        // The rule keeps the caller's array itself, not a copy.
        return new CheckParam(ENUM, 0, 0, tags);
    }

    /**
     * Verifies each property named by a key of <code>checks</code> against
     * its CheckParam. A missing value fails like any other bad value.
     *
     * @exception IllegalArgumentException naming the first bad property.
     */
    public static void verify(Properties props, Hashtable checks) {
        // Hashtable order is unspecified, so when several properties are bad, which one is
        // reported first can vary.
        for (Enumeration en = checks.keys(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            ((CheckParam)checks.get(key))._verify(key, props.getProperty(key));
        }
    }

// Public --------------------------------------------------------

    /** Answers for the allowed values, or null if the value is free. */
    public String[] getTags() {
        return _tags;
    }

    /**
     * Answers if the value is a comma separated list of tags; none of
     * the rules made here takes a list.
     */
    public boolean isMulti() {
        return false;
    }

// Private -------------------------------------------------------

    /**
     * Verifies <code>value</code> of property <code>key</code>.
     * @exception IllegalArgumentException if the value is not allowed.
     */
    private void _verify(String key, String value) {
        switch (_type) {
        case RANGE:
            try {
                // A missing (null) value also throws NumberFormatException here and fails with
                // "null is not in range".
                int i = Integer.parseInt(value);
                // Both bounds are inclusive: range(1, 10) accepts 1 and 10.
                if (i >= _min && i <= _max) {
                    return;
                }
            } catch (NumberFormatException e) {
            }
            throw new IllegalArgumentException(key + "=" + value
                    + " is not in range [" + _min + "," + _max + "]");
        default:
            // A null value skips the loop and fails.
            for (int i = 0; value != null && i < _tags.length; ++i) {
                // Bool values match ignoring case; enum values must match exactly.
                if (_type == BOOL ? _tags[i].equalsIgnoreCase(value)
                                  : _tags[i].equals(value)) {
                    return;
                }
            }
            throw new IllegalArgumentException(key + "=" + value
                    + " is not one of " + _list(_tags));
        }
    }

    private static final int RANGE = 0;
    private static final int BOOL = 1;
    private static final int ENUM = 2;
    private static final String[] BOOL_TAGS = { "true", "false" };

    private final int _type;
    private final int _min;
    private final int _max;
    private final String[] _tags;

    private CheckParam(int type, int min, int max, String[] tags) {
        _type = type;
        _min = min;
        _max = max;
        _tags = tags;
    }

    /**
     * For example, {"true", "false"} gives "{true,false}".
     */
    private static String _list(String[] tags) {
        StringBuffer sb = new StringBuffer("{");
        for (int i = 0; i < tags.length; ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(tags[i]);
        }
        return sb.append('}').toString();
    }
}

/*
 * Reads the server's settings from a Properties object and checks them before use. The constructor
 * runs every check in CHECKS against the properties, so a Param object exists only for properties
 * that passed. The getters then read the raw strings again and convert them on each call: strings
 * default to empty, flags count as set only for "true", and numbers are parsed directly. Keys
 * without an entry in CHECKS, such as the titles and paths, get no check.
 */
package com.dordarex.dicom.imageserver;

import com.dordarex.dicom.util.CheckParam;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Parameters of the ImageServer. KEYS are the property names in the order
 * they are listed, CHECKS the checks of those that need one. Besides them,
 * each property "AET.title=host:port" is an entry of the AE table (move
 * destinations, storage commitment requestors).
 */
public class Param
{
    /**
     * Keys in listing order; only some of them also appear in CHECKS.
     */
    public static final String[] KEYS = {
        "Port"
        , "CalledTitle"
        , "CallingTitles"
        , "MultiThreadTCP"
        , "MultiThreadAssoc"
        , "QueueRQ"
        , "MaxInvoke"
        , "MaxPduSize"
        , "ARTIM[ms]"
        , "ReleaseTimeout[ms]"
        , "MovePriority"
        , "StgCmt.ReportDelay[ms]"
        , "FileMetaInformation"
        , "Fileset.Path"
        , "Fileset.ID"
        , "Fileset.Separate"
        , "Fileset.MaxSize[KB]"
        , "Fileset.IconJpeg"
        , "Website"
        , "Website.Path"
        , "Website.Separate"
        , "Website.MaxRows"
        , "Website.MaxColumns"
        , "Website.Multiframe"
        , "Website.JpegQuality[%]"
        , "Website.BurnInOverlays"
        , "Verbose"
        , "DumpCmdsetIntoDir"
        , "DumpDatasetIntoDir"
    };

    /** Values of MovePriority, in the order of their C-STORE priority codes. */
    private static final String[] PRIORITY = { "MEDIUM", "HIGH", "LOW" };
    /**
     * Allowed Verbose levels, matched as strings by the enum check.
     */
    private static final String[] VERBOSE = { "0", "1", "2", "3", "4", "5" };

    public static final Hashtable CHECKS = new Hashtable();
    static
    {
        // Ports below 100 are rejected as well as those above 65535.
        CHECKS.put("Port", CheckParam.range(100,65535));
        CHECKS.put("MultiThreadTCP", CheckParam.bool());
        CHECKS.put("MultiThreadAssoc", CheckParam.bool());
        CHECKS.put("QueueRQ", CheckParam.bool());
        CHECKS.put("MaxInvoke", CheckParam.range(0,65535));
        CHECKS.put("MaxPduSize", CheckParam.range(0,65535));
        CHECKS.put("ARTIM[ms]", CheckParam.range(0,65535));
        CHECKS.put("ReleaseTimeout[ms]", CheckParam.range(0,65535));
        CHECKS.put("MovePriority", CheckParam.enum_(PRIORITY));
        CHECKS.put("StgCmt.ReportDelay[ms]", CheckParam.range(0,65535));
        CHECKS.put("FileMetaInformation", CheckParam.bool());
        CHECKS.put("Fileset.Separate", CheckParam.bool());
        // The upper limit keeps the value an int; getFilesetMaxSize widens it to bytes.
        CHECKS.put("Fileset.MaxSize[KB]", CheckParam.range(1,Integer.MAX_VALUE));
        CHECKS.put("Fileset.IconJpeg", CheckParam.bool());
        CHECKS.put("Website", CheckParam.bool());
        CHECKS.put("Website.Separate", CheckParam.bool());
        CHECKS.put("Website.MaxRows", CheckParam.range(1,65535));
        CHECKS.put("Website.MaxColumns", CheckParam.range(1,65535));
        CHECKS.put("Website.Multiframe", CheckParam.bool());
        CHECKS.put("Website.JpegQuality[%]", CheckParam.range(1,100));
        CHECKS.put("Website.BurnInOverlays", CheckParam.bool());
        CHECKS.put("Verbose", CheckParam.enum_(VERBOSE));
    }

    private final Properties props;

    /**
     * @exception IllegalArgumentException if a property fails its check
     */
    public Param(Properties props)
    {
        // The check runs before the properties are kept, so a failing property means no object is
        // built.
        CheckParam.verify(props, CHECKS);
        this.props = props;
    }

    public String getString(String key)
    {
        // A missing key gives the empty string rather than null, which lets getStrings tokenize it
        // without a null test.
        return props.getProperty(key, "");
    }

    /** Only for keys with a range check. */
    public int getInt(String key)
    {
        // The raw value goes straight to parseInt, so the key must hold an integer, as its range
        // check requires.
        return Integer.parseInt(props.getProperty(key));
    }

    public boolean getBoolean(String key)
    {
        // Only "true" in any letter case counts; a missing key or any other text gives false.
        return "true".equalsIgnoreCase(props.getProperty(key));
    }

    /** Backslash separated; null if there are none. */
    public String[] getStrings(String key)
    {
        // Runs of backslashes act as one separator, so "A\\B" and "A\B" both give {"A", "B"}.
        StringTokenizer tkn = new StringTokenizer(getString(key), "\\");
        int count = tkn.countTokens();
        // Empty or missing values give null, not an empty array.
        if (count == 0)
            return null;
        String[] names = new String[count];
        for (int i = 0; i < count; ++i)
            names[i] = tkn.nextToken();
        return names;
    }

    public int getMaxOperationsInvoked()
    {
        return getInt("MaxInvoke");
    }

    public int getMaxPduSize()
    {
        return getInt("MaxPduSize");
    }

    /** 0 medium, 1 high, 2 low. */
    public int getMovePriority()
    {
        // The index in PRIORITY is the code, so "HIGH" gives 1; the match is case-sensitive.
        String val = props.getProperty("MovePriority");
        for (int i = 0; i < PRIORITY.length; ++i)
            if (PRIORITY[i].equals(val))
                return i;
        // A missing or unmatched value gives 0, the same code as MEDIUM.
        return 0;
    }

    public int getReleaseTimeout()
    {
        return getInt("ReleaseTimeout[ms]");
    }

    public boolean isFileMetaInformation()
    {
        return getBoolean("FileMetaInformation");
    }

    public String getFilesetPath()
    {
        return getString("Fileset.Path");
    }

    public String getFilesetID()
    {
        return getString("Fileset.ID");
    }

    public boolean isFilesetSeparate()
    {
        return getBoolean("Fileset.Separate");
    }

    /** In bytes. */
    public long getFilesetMaxSize()
    {
        // The long multiplier avoids int overflow: 2097152 KB gives 2147483648 bytes, one more
        // than Integer.MAX_VALUE.
        return getInt("Fileset.MaxSize[KB]") * 1024L;
    }

    public boolean isFilesetIconJpeg()
    {
        return getBoolean("Fileset.IconJpeg");
    }
}

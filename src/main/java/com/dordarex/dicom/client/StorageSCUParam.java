/*
 * Holds the StorageSCU properties, checked once against CHECKS when constructed, and turns them
 * into typed values on each getter call by parsing the strings again. SOP class and transfer
 * syntax short names resolve through SHORT_NAMES, filled at class load by scanning the UID
 * constants, so getRequest and getSOPClassUID depend on that table. getRequest assembles the
 * association request from titles, PDU size, invoke window and presentation contexts. Study and
 * series UIDs are fixed for the object's lifetime, while getSOPInstanceUID mints a new one per
 * call.
 */
package com.dordarex.dicom.client;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.dicom.network.Request;
import com.dordarex.dicom.service.IconFactory;
import com.dordarex.dicom.util.CheckParam;
import com.dordarex.dicom.util.UIDUtils;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The properties of StorageSCU, read as its parts use them. SOP classes and
 * transfer syntaxes are given by short names (CT, MR, SC, ...; IVRLE,
 * EVRLE, EVRBE, JPEG14SV1, JPEG1, ...).
 */
class StorageSCUParam {

    // Constants -----------------------------------------------------
    static final String[] KEYS = {
        "CallingTitle"
        , "CalledTitle"
        , "Host"
        , "Port"
        , "SOPClasses"
        , "TransferSyntaxes"
        , "MaxPduSize"
        , "MaxInvoke"
        , "Priority"
        , "AssocTimeout[ms]"
        , "ReleaseTimeout[ms]"
        , "Verbose"
        , "StorageCmt.Port"
        , "StorageCmt.CheckAET"
        , "StorageCmt.MultiThreadTCP"
        , "StorageCmt.MultiThreadAssoc"
        , "StorageCmt.Abort"
        , "StorageCmt.AutoRelease"
        , "SkipPrivate"
        , "Anonymize"
        , "Anonymize.NewName"
        , "Anonymize.NewID"
        , "Dicomize"
        , "Dicomize.NewStudyUID"
        , "Dicomize.NewSeriesUID"
        , "Dicomize.NewSOPInstanceUID"
        , "Dicomize.SOPClass"
        , "Dicomize.Photometric"
        , "Icon"
        , "Icon.JpegQuality[%]"
        , "Resample"
        , "MaxRows"
        , "MaxColumns"
        , "SplitMultiFrame"
    };
    /**
     * The Verbose check accepts only these strings, and getVerbose parses the chosen one as a
     * number, so "3" gives 3.
     */
    private static final String[] VERBOSE = { "0", "1", "2", "3", "4", "5" };
    /**
     * Order matters: getPriority returns the index, so MEDIUM gives 0, HIGH 1 and LOW 2.
     */
    private static final String[] PRIORITY = { "MEDIUM", "HIGH", "LOW" };
    /**
     * getPhotometric returns the chosen string unchanged.
     */
    private static final String[] PHOTOMETRIC = { "MONOCHROME2", "MONOCHROME1", "RGB" };

    /**
     * Key to check. Keys absent here, such as the titles, Host, SOPClasses, TransferSyntaxes, the
     * Anonymize names and Dicomize.SOPClass, are not checked by the constructor; short names fail
     * only later, in lookup.
     */
    static final Hashtable CHECKS = new Hashtable();
    static {
        CHECKS.put("Port", CheckParam.range(1,65535));
        // Bounds of MaxPduSize, passed unchanged to the request by getRequest.
        CHECKS.put("MaxPduSize", CheckParam.range(4096,131072));
        CHECKS.put("MaxInvoke", CheckParam.range(0,65535));
        CHECKS.put("Priority", CheckParam.enum_(PRIORITY));
        CHECKS.put("AssocTimeout[ms]", CheckParam.range(0,65535));
        CHECKS.put("ReleaseTimeout[ms]", CheckParam.range(0,65535));
        CHECKS.put("Verbose", CheckParam.enum_(VERBOSE));
        CHECKS.put("StorageCmt.Port", CheckParam.range(1,65535));
        CHECKS.put("StorageCmt.CheckAET", CheckParam.bool());
        CHECKS.put("StorageCmt.MultiThreadTCP", CheckParam.bool());
        CHECKS.put("StorageCmt.MultiThreadAssoc", CheckParam.bool());
        CHECKS.put("StorageCmt.Abort", CheckParam.bool());
        CHECKS.put("StorageCmt.AutoRelease", CheckParam.bool());
        CHECKS.put("SkipPrivate", CheckParam.bool());
        CHECKS.put("Anonymize", CheckParam.bool());
        CHECKS.put("Dicomize", CheckParam.bool());
        CHECKS.put("Dicomize.NewStudyUID", CheckParam.bool());
        CHECKS.put("Dicomize.NewSeriesUID", CheckParam.bool());
        CHECKS.put("Dicomize.NewSOPInstanceUID", CheckParam.bool());
        CHECKS.put("Dicomize.Photometric", CheckParam.enum_(PHOTOMETRIC));
        CHECKS.put("Icon", CheckParam.bool());
        // getIconFactory divides by 100f, so 75 becomes a JPEG quality of 0.75.
        CHECKS.put("Icon.JpegQuality[%]", CheckParam.range(1,100));
        CHECKS.put("Resample", CheckParam.bool());
        CHECKS.put("MaxRows", CheckParam.range(1,65535));
        CHECKS.put("MaxColumns", CheckParam.range(1,65535));
        CHECKS.put("SplitMultiFrame", CheckParam.bool());
    }

    // short name -> UIDEntry of the SOP classes (4097...) and transfer syntaxes (8193...)
    private static final Hashtable SHORT_NAMES = new Hashtable();
    static {
        // Both ranges go into one table, so if a name appeared in both, the later transfer syntax
        // entry would replace the SOP class one.
        addShortNames(4097);
        addShortNames(8193);
    }

    // Attributes ----------------------------------------------------
    private final Properties _props;
    // one study and one series per StorageSCUParam, that is per click
    private final String _studyUID = UIDUtils.createUID();
    private final String _seriesUID = UIDUtils.createUID();

    /**
     * @exception IllegalArgumentException if a property fails its check
     */
    StorageSCUParam(Properties props) {
        // Verification comes before the assignment, so a failing property throws and no object is
        // built.
        CheckParam.verify(props, CHECKS);
        _props = props;
    }

    // Public --------------------------------------------------------
    String getHost() {
        return _props.getProperty("Host");
    }

    int getPort() {
        return getInt("Port");
    }

    /**
     * The A-ASSOCIATE-RQ: one presentation context for Verification, one for
     * Storage Commitment (both implicit VR little endian), and one per SOP
     * class of SOPClasses with the transfer syntaxes of TransferSyntaxes.
     * @exception IllegalArgumentException for an unknown short name.
     */
    Request getRequest() throws IllegalValueException {
        Request rq = new Request();
        rq.setCallingTitle(_props.getProperty("CallingTitle"));
        rq.setCalledTitle(_props.getProperty("CalledTitle"));
        // Uses the same accessor as getMaxPduSize, so the request and other callers see one value.
        rq.setMaxPduSize(getMaxPduSize());
        rq.setMaxOperationsInvoked(getInt("MaxInvoke"));
        // These two fixed contexts come before the configured ones, whatever SOPClasses holds.
        rq.addPresentationContext(4097, new int[] { 8193 });
        rq.addPresentationContext(4100, new int[] { 8193 });
        // An empty or missing TransferSyntaxes yields an empty array, so each SOP class context
        // then offers no transfer syntax.
        int[] tsids = getConstants("TransferSyntaxes");
        int[] asids = getConstants("SOPClasses");
        // Each SOP class gets the full transfer syntax list: "CT, MR" with "IVRLE, EVRLE" gives
        // two contexts of two syntaxes each.
        for (int i = 0; i < asids.length; ++i)
            rq.addPresentationContext(asids[i], tsids);
        return rq;
    }

    int getMaxPduSize() {
        return getInt("MaxPduSize");
    }

    /**
     * 0 medium, 1 high, 2 low.
     */
    int getPriority() {
        // Relies on the Priority check; a value outside PRIORITY would yield -1.
        return indexOf(PRIORITY, _props.getProperty("Priority"));
    }

    int getAssocTimeout() {
        return getInt("AssocTimeout[ms]");
    }

    int getReleaseTimeout() {
        return getInt("ReleaseTimeout[ms]");
    }

    int getVerbose() {
        return getInt("Verbose");
    }

    int getStorageCmtPort() {
        return getInt("StorageCmt.Port");
    }

    boolean isStorageCmtCheckAET() {
        return getBool("StorageCmt.CheckAET");
    }

    boolean isStorageCmtMultiThreadTCP() {
        return getBool("StorageCmt.MultiThreadTCP");
    }

    boolean isStorageCmtMultiThreadAssoc() {
        return getBool("StorageCmt.MultiThreadAssoc");
    }

    boolean isStorageCmtAbort() {
        return getBool("StorageCmt.Abort");
    }

    boolean isStorageCmtAutoRelease() {
        return getBool("StorageCmt.AutoRelease");
    }

    boolean isSkipPrivate() {
        return getBool("SkipPrivate");
    }

    boolean isAnonymize() {
        return getBool("Anonymize");
    }

    String getAnonymizeNewName() {
        return _props.getProperty("Anonymize.NewName");
    }

    String getAnonymizeNewID() {
        return _props.getProperty("Anonymize.NewID");
    }

    boolean isDicomize() {
        return getBool("Dicomize");
    }

    boolean isStudyInstanceUID() {
        return getBool("Dicomize.NewStudyUID");
    }

    String getStudyInstanceUID() {
        return _studyUID;
    }

    boolean isSeriesInstanceUID() {
        return getBool("Dicomize.NewSeriesUID");
    }

    String getSeriesInstanceUID() {
        return _seriesUID;
    }

    String getSOPClassUID() {
        // lookup throws IllegalArgumentException for an unknown or missing name, so this fails
        // when Dicomize.SOPClass is not a known short name.
        return lookup(_props.getProperty("Dicomize.SOPClass")).getValue();
    }

    boolean isSOPInstanceUID() {
        return getBool("Dicomize.NewSOPInstanceUID");
    }

    /**
     * A new UID on each call.
     */
    String getSOPInstanceUID() {
        return UIDUtils.createUID();
    }

    String getPhotometric() {
        return _props.getProperty("Dicomize.Photometric");
    }

    /**
     * A factory of JPEG versions within MaxRows x MaxColumns if Icon is set,
     * else null.
     */
    IconFactory getIconFactory() {
        if (!getBool("Icon"))
            return null;
        // The icon is bounded by the same MaxRows and MaxColumns used for resampling.
        IconFactory f = new IconFactory(getMaxRows(), getMaxColumns());
        f.setJpeg(true);
        // Dividing by the float literal keeps the fraction; integer division would turn 75 into 0.
        f.setJpegQuality(getInt("Icon.JpegQuality[%]") / 100f);
        return f;
    }

    boolean isResample() {
        return getBool("Resample");
    }

    int getMaxRows() {
        return getInt("MaxRows");
    }

    int getMaxColumns() {
        return getInt("MaxColumns");
    }

    boolean isSplitMultiFrame() {
        return getBool("SplitMultiFrame");
    }

    // Private -------------------------------------------------------
    private int getInt(String key) {
        // trim lets " 104 " parse as 104; any other non-digit text throws NumberFormatException.
        return Integer.parseInt(_props.getProperty(key).trim());
    }

    private boolean getBool(String key) {
        // Only "true" in any letter case is true; a missing key or any other text gives false.
        return "true".equalsIgnoreCase(_props.getProperty(key));
    }

    private int[] getConstants(String key) {
        // Both comma and space delimit, so "CT, MR" and "CT,MR" each give two tokens and empty
        // runs between delimiters are dropped.
        StringTokenizer st = new StringTokenizer(_props.getProperty(key, ""), ", ");
        // countTokens sizes the array before any token is consumed.
        int[] constants = new int[st.countTokens()];
        for (int i = 0; i < constants.length; ++i)
            constants[i] = lookup(st.nextToken()).getConstant();
        return constants;
    }

    private static UIDEntry lookup(String shortName) {
        // String.valueOf turns a missing property into the key "null", so it fails with the
        // unknown-name message rather than a NullPointerException from Hashtable.get.
        UIDEntry entry = (UIDEntry) SHORT_NAMES.get(String.valueOf(shortName));
        if (entry == null)
            throw new IllegalArgumentException("unknown SOP class or transfer syntax: "
                    + shortName);
        return entry;
    }

    private static int indexOf(String[] tags, String value) {
        for (int i = 0; i < tags.length; ++i)
            if (tags[i].equals(value))
                return i;
        // No match gives -1.
        return -1;
    }

    // enters the short names of the UID constants from first on, up to the first one missing
    private static void addShortNames(int first) {
        // The loop has no bound: the first constant without an entry makes getUIDEntry throw
        // IllegalValueException, which is its only exit.
        try {
            for (int i = first; ; ++i) {
                UIDEntry entry = UID.getUIDEntry(i);
                // Keyed by short name, which is the form the properties use.
                SHORT_NAMES.put(entry.getShortName(), entry);
            }
        } catch (IllegalValueException end) {
        }
    }
}

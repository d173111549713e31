package com.dordarex.dicom.util;

import com.garberex.dicom.DDict;

/**
 * Lets you check and find information for DICOM elements in a Data Dictionary.
 */
public final class Tag {


    // Static ---------------------------------------------------------

    /** Shared extended data dictionary instance. */
    static ExtDDict extDDict = new ExtDDict();


    // Attributes -----------------------------------------------------

    /** Group number. */
    private int mGr;

    /** Element number. */
    private int mEl;

    /** Array of sub tags if this tag has VR sequence. */
    private Tag[] mSQTags = null;

    /** VR type code. */
    private int mTypeCode;

    /** Tag location prompt. */
    private String mTagPrompt;

    /** VR type prompt. */
    private String mTypePrompt;

    /** Description prompt */
    private String mDescPrompt;


    // Constructors ---------------------------------------------------

    /**
     * Creates a DICOM tag.
     *
     * @param gr group number
     * @param el element number
     */
    public Tag(final int gr, final int el) {
        mGr = gr;
        mEl = el;
        // Fixed layout of four uppercase hex digits per number, e.g. "(0010,0020)".
        mTagPrompt = new StringBuffer("(")
                .append(_toHexString(mGr))
                .append(',')
                .append(_toHexString(mEl))
                .append(')')
                .toString();
        mTypeCode = DDict.getTypeCode(gr, el);
        // This stays null when the dictionary gives a code that vrPrompt does not know.
        mTypePrompt = vrPrompt(mTypeCode);
        // Odd group numbers mark private elements, so only even groups are looked up in the data
        // dictionary; odd groups get a fixed description.
        mDescPrompt = (mGr & 1) == 0
                ? DDict.getDescription(DDict.lookupDDict(mGr, mEl))
                :
                "Proprietary Tag";
    }

    /**
     * Creates a tag for a sequence resp. item.
     *
     * @param gr       group number
     * @param el       element number
     * @param sqTags   sub tags
     */
    public Tag(final int gr, final int el, final Tag[] sqTags) {
        this(gr, el);
        // Stored as given, and may be null, which getSQTags then returns.
        mSQTags = sqTags;
    }


    // Public ---------------------------------------------------------

    /**
     * Gets group number.
     *
     * @return group number
     */
    public int getGroup() {
        return mGr;
    }

    /**
     * Gets element number.
     *
     * @return element number
     */
    public int getElement() {
        return mEl;
    }

    /**
     * Returns the sub tags.
     *
     * @return null, if no sub tags were given.
     */
    public Tag[] getSQTags() {
        return mSQTags;
    }

   /**
    * Returns whether the specified object is equal to this Tag.
    */
   public boolean equals(final Object o) {
       if (this == o) {
           return true;
       }
       // Equality looks only at group and element, so sub tags and prompts play no part.
       if (o == null || o.getClass() != Tag.class) {
           return false;
       }
       final Tag tag = (Tag)o;
       return mGr == tag.mGr
           && mEl == tag.mEl;
   }

   /**
    * Returns a hash code value for the tag.
    */
   public int hashCode() {
       // Packs group into the upper 16 bits and element into the lower 16, e.g. (0010,0020) gives
       // 0x00100020. Equal tags therefore get equal hash codes.
       return (mGr << 16) + mEl;
   }

    /**
    * Returns string representation of this tag.
    */
   public String toString() {
       return mTagPrompt;
   }

    /**
    * Compares this object with the specified tag.
    * Returns a negative integer, zero, or a positive integer as this object
    * is less than, equal to, or greater than the specified object.
    */
    public int compareTo(final Tag tag) {
        if (this == tag) {
            return 0;
        }
        // Orders tags by group first, then element, e.g. (0008,0016) sorts before (0010,0010) and
        // (FFFE,E000) after both.
        return mGr != tag.mGr ? mGr - tag.mGr : mEl - tag.mEl;
    }

    /**
     * Gets value type code of DICOM element.
     *
     * @return VR type code.
     */
    public int getTypeCode() {
        return mTypeCode;
    }

    /**
     * Returns whether this element has VR 'SQ'.
     *
     * @return true if the VR type is SQ.
     */
    public boolean isTypeSQ() {
        // Code 10 is the one vrPrompt maps to "SQ".
        return mTypeCode == 10;
    }

    /**
     * Gets printable VR type.
     * If the type code is unknown then null will be returned.
     *
     * @return VR type prompt.
     */
    public String getTypePrompt() {
        return mTypePrompt;
    }

    /**
     * Returns the description of this DICOM tag.
     *
     * @return description prompt.
     */
    public String getDescription() {
        return mDescPrompt;
    }


    // Private --------------------------------------------------------

    /**
     * Returns the upper case hex representation of <tt>n</tt>, left padded
     * with zeros to at least 4 characters.
     *
     * @param n required to be '>= 0' and '&lt; 65536'
     */
    private static String _toHexString(final int n) {
        final StringBuffer sb = new StringBuffer(Integer.toHexString(n).toUpperCase());
        // Pads short values, e.g. 0x10 becomes "0010". Longer values are kept whole, never cut to
        // four digits.
        while (sb.length() < 4) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }


    // Public ---------------------------------------------------------

    /**
     * Gets VR prompt for given type code, or null if the code is unknown.
     */
    static public String vrPrompt(final int typeCode) {
        switch (typeCode) {
        case 0: return "UN";
        case 4: return "AE";
        case 17: return "AS";
        case 5: return "AT";
        case 9: return "CS";
        case 11: return "DA";
        case 16: return "DS";
        case 28: return "DT";
        case 20: return "FD";
        case 26: return "FL";
        case 15: return "IS";
        case 6: return "LO";
        case 18: return "LT";
        case 8: return "OB";
        case 24: return "OW";
        // These codes cover elements with two possible VRs, and the prompt lists both.
        case 22:      return "OW|OB";
        case 14: return "PN";
        case 7: return "SH";
        case 19: return "SL";
        case 25:       return "NONE";
        case 10: return "SQ";
        case 23: return "SS";
        case 21:      return "US|SS";
        case 13: return "ST";
        case 12: return "TM";
        case 2: return "UI";
        case 1: return "UL";
        case 3: return "US";
        case 27: return "UT";
        // Unknown codes give null, which callers of getTypePrompt must handle.
        default: return null;
        }
    }

}

package com.dordarex.dicom.legacy;

import com.garberex.dicom.DDict;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.UID;
import com.garberex.dicom.UnknownUIDException;
import com.dordarex.dicom.media.FileMetaInformation;
import com.dordarex.dicom.util.MarkableInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * InputStream that recognize / provide access on data in serveral legacy
 * formats like BIRNI History, BIRNI ROI, Encapsed uncompressed (MAGIC
 * - Encapse format) or in DICOM bytestream formats.
 *
 * DICOM bytestream formats are
 * a) no (128 Byte) header, no meta information
 * b) no header, implicit VR / little endian byteordering
 * c) no header, explicit VR / little endian byteordering
 * d) no header, explicit VR / big endian byteordering
 *
 */
public class DordarexInputStream extends MarkableInputStream {

    //------------------------------------------------------------------
    //-- class variables -----------------------------------------------
    //------------------------------------------------------------------

    /** unknown format */
    public static final int UNKNOWN                 = 0;

    /** DICOM file */
    public static final int DICOM_FILE              = 1;

    /** DICOM stream with implizit VR little endian byte order */
    public static final int DICOM_STREAM_IMPLVR_LE  = 2;

    /** DICOM stream with explizit VR little endian byte order */
    public static final int DICOM_STREAM_EXPLVR_LE  = 3;

    /** DICOM stream with explizit VR big endian byte order */
    public static final int DICOM_STREAM_EXPLVR_BE  = 4;

    /** BIRNI History format */
    public static final int BIRNI_HISTORY           = 5;

    /** BIRNI ROI format */
    public static final int BIRNI_ROI               = 6;

    /** Encapsed uncompressed format. */
    public static final int ENCAPSED_UNCOMPRESSED   = 7;

    /** Encapsed compressed format. */
    public static final int ENCAPSED_COMPRESSED     = 8;

    /** Encapsed JPEG Lossless format. */
    public static final int ENCAPSED_JPEG_LOSSLESS  = 9;

    /** Upper bound for format value */
    private static final int MAX_FORMAT       = 9;

    /** Names for format values */
    private static final String[] FORMAT_NAMES = {
        "Unknown",                      // [0]
        "DICOM File",                   // [1]
        "DICOM Stream ImplVR/LE",       // [2]
        "DICOM Stream ExplVR/LE",       // [3]
        "DICOM Stream ExplVR/BE",       // [4]
        "BIRNI History",                // [5]
        "BIRNI ROI",                    // [6]
        "Encapsed uncompressed",        // [7]
        "Encapsed compressed",          // [8]
        "Encapsed JPEG Lossless"        // [9]
    };

    /** Little Endian byte order of AcrNema Version 2.0 File Tag/en-bloc */
    private static final byte[] ACRN_LE
        = { 0x08, 0x00 };

    /** Big Endian byte order of AcrNema Version 2.0 File Tag/en-bloc */
    private static final byte[] ACRN_BE
        = { 0x00, 0x08 };

    /** DICM file identifier */
    private static final byte[] DICM
        = { 0x44, 0x49, 0x43, 0x4d }; // "DICM"

    /** BIRNI History file identifier */
    private static final byte[] HISTORY
        = { 0x5b, 0x20, 0x48, 0x49 }; // "[ HI..."

    /** BIRNI ROI file identifier */
    private static final byte[] ROI
        = { 0x5b, 0x20, 0x52, 0x4f }; // "[ RO..."

    /** Encapsed legacy Format identifier */
    private static final byte[] MAGI
        = { 0x4d, 0x41, 0x47, 0x49 }; // "MAGI..."

    /** Transfer syntax ids for the DICOM stream formats */
    private static final int[] TSID = {
        8193,
        8194,
        8195 };

    // Attributes ----------------------------------------------------

    /** Format of stream. */
    private int _format = UNKNOWN;

    /** Encapse header */
    private Properties _encapseheader = new Properties();

    private Thread _loadThread = null;

    //------------------------------------------------------------------
    //-- constructors --------------------------------------------------
    //------------------------------------------------------------------

    /**
     * Construct wrapper for InputStream with known format.
     *
     * @throws IllegalArgumentException if format is illegal
     */
    public DordarexInputStream (InputStream in, int format) {
        // The value is stored before the check so the exception message can show it. 0 (UNKNOWN)
        // and anything above MAX_FORMAT are rejected, so getFormatName and toString can index
        // FORMAT_NAMES directly.
        super(in);
        _format = format;
        if (_format <= 0 || _format > MAX_FORMAT)
            throw new IllegalArgumentException(
                "Invalid format:" + _format);
    }

    /**
     * Construct wrapper for InputStream of unknown format.
     *
     * @throws  IOException
     *              If stream is to short to detect format or if an
     *              exception is thrown on the stream or if format is
     *              unsupported.
     */
    public DordarexInputStream (InputStream in) throws IOException,
                                                    DordarexInvalidFormatException {
        // super(in) must run first: detection calls mark/reset on this stream, so no bytes are
        // lost. For encapsed input it also skips past the text header.
        super(in);
        _format = detectFormat(this, _encapseheader);
        // Because UNKNOWN is rejected, _format is always between 1 and MAX_FORMAT once
        // construction succeeds.
        if (_format == UNKNOWN) {
            throw new DordarexInvalidFormatException("Unknown Format");
        }
    }

    //------------------------------------------------------------------
    //-- private methods -----------------------------------------------
    //------------------------------------------------------------------

    private int readInt() throws IOException {
        // Reads a 32-bit little endian value from this stream, buffered bytes first. Bytes 10 00 00 00
        // give 16.
        InputStream in = this;
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
    }
    /**
     * Reads a tag as a little endian group followed by a little endian element. Bytes FE FF 00 E0
     * give 0xFFFEE000.
     */
    private final int readTag() throws IOException {
        InputStream in = this;
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return (ch2 << 24) + (ch1 << 16) + (ch4 << 8) + (ch3 << 0);
    }

    private byte[] readFragment(int len) throws IOException {
        // A declared length above 2^31-1 arrives here as a negative int. The message prints it as
        // unsigned.
        if (len < 0)
            throw new DordarexInvalidFormatException(
                "Invalid fragment length:" + (len & 0xffffffffL));
        // The buffer grows as data arrives instead of being sized up front from the declared
        // length. For a length of 20000 the reads are 8192, 8192 and 3616 bytes.
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while (remaining > 0) {
            int count = read(buf, 0, Math.min(remaining, buf.length));
            if (count < 0)
                throw new EOFException();
            out.write(buf, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    /**
     * @param b data to read into
     * @return the total number of bytes read into the buffer, which is
     * less than the buffer length if the end of the stream has been
     * reached.
     */
    private static int readFully(InputStream in, byte b[])
            throws IOException {
        // Unlike DataInputStream.readFully, this returns a short count at end of stream instead of
        // throwing. That lets detectFormat classify short inputs.
        int len = b.length;
        int n = 0;
        while (n < len) {
            int count = in.read(b, n, len - n);
            if (count < 0) {
                return n;
            }
            n += count;
        }
        return n;
    }
     /** Detect format of InputStream (does not consume bytes). */
    public static int detectFormat(InputStream in,
                                   Properties encapseheader)
            throws IOException {
        // The mark limit equals the probe size, so reset returns to the first byte. If fewer than
        // 512 bytes arrive, the tail of b stays zero.
        byte[] b = new byte[512];
        in.mark(b.length);
        int n = readFully(in, b);
        in.reset();
        // The checks below read up to byte 7 unconditionally, so fewer than 8 bytes cannot be
        // classified.
        if (n < 8)
            return UNKNOWN;
        // The DICM check comes first because the 128-byte preamble before it may hold any bytes,
        // including the signatures tested below. The implicit VR guess runs last as a fallback.
        if (_contains(b, 128, DICM))
            return DICOM_FILE;
        if (_contains(b, 0, ACRN_LE))
            return _isExplicit(b) ? DICOM_STREAM_EXPLVR_LE
                                  : DICOM_STREAM_IMPLVR_LE;
        if (_contains(b, 0, ACRN_BE))
            return DICOM_STREAM_EXPLVR_BE;
        if (_contains(b, 0, HISTORY))
            return BIRNI_HISTORY;
        if (_contains(b, 0, ROI))
            return BIRNI_ROI;
        if (_contains(b, 0, MAGI))
            return _decapse(b, n, in, encapseheader);
        if (canParseImplVRLE(b))
            return DICOM_STREAM_IMPLVR_LE;
        return UNKNOWN;
    }



    /**
     * Only the first bytes already buffered by detectFormat are parsed. If no "ENDINFO" line
     * occurs within them, or a line is blank, the result is UNKNOWN.
     */
    private static int _decapse(byte[] b, int n, InputStream in,
                                Properties encapseheader)
            throws IOException {
        String line;
        BufferedReader r = new BufferedReader(
            new InputStreamReader(
                new ByteArrayInputStream(b, 0, n)));
        n = 0;
        while ((line = r.readLine()) != null) {
            // Counts the line plus one terminator byte, so n is the header size to skip once
            // ENDINFO is reached.
            n += line.length() + 1;
            if (line.equals("ENDINFO")) { // end of header found
                // The stream was reset by the caller, so this positions it just after the header.
                // Reading starts there.
                in.skip(n);
                return _getEncapsedFormat(encapseheader);
            }
            StringTokenizer st = new StringTokenizer(line);
            if (!st.hasMoreTokens())
                return UNKNOWN;
            String key = st.nextToken();
            // Each value token is stored under the first token plus its index. For example,
            // "COMPRESSION NONE" becomes COMPRESSION0=NONE.
            for (int j = 0 ; st.hasMoreTokens(); ++j) {
                encapseheader.put(
                    key + j, st.nextToken());
            }
        }
        return UNKNOWN;
    }

    /**
     * A missing COMPRESSION0 entry, or any value other than NONE and JPEG_LOSSLESS, is treated as
     * compressed.
     */
    private static int _getEncapsedFormat(Properties encapseheader) {
        String compression =
            encapseheader.getProperty("COMPRESSION0");
        return "NONE".equals(compression) ? ENCAPSED_UNCOMPRESSED
             : "JPEG_LOSSLESS".equals(compression)
                                         ? ENCAPSED_JPEG_LOSSLESS
                                         : ENCAPSED_COMPRESSED;
    }

    /**
     * Checks whether the element following the first element (read as
     * implicit VR little endian) belongs to the same group.
     */
    private static boolean canParseImplVRLE(byte b[]) {
        // The first element is read as a 4-byte tag and a 4-byte length, so the next element
        // starts at 8 + vl. With vl = 10, its group is in bytes 18 and 19.
        int group = (b[0] & 0x000000ff) | ((b[1] & 0x000000ff) << 8);
        int elem  = (b[2] & 0x000000ff) | ((b[3] & 0x000000ff) << 8);
        int vl = (b[4] & 0x000000ff)
            | ((b[5] & 0x000000ff) << 8)
            | ((b[6] & 0x000000ff) << 16)
            | ((b[7] & 0x000000ff) << 24);
        // Keeps 8 + vl + 3 inside b. A length with the top bit set shows up here as negative.
        if (vl < 0 || vl > b.length - 16)
           return false;
        int nextGroup = (b[8 + vl] & 0x000000ff)
            | ((b[8 + vl + 1] & 0x000000ff) << 8);
        int nextElem  = (b[8 + vl + 2] & 0x000000ff)
            | ((b[8 + vl + 3] & 0x000000ff) << 8);
        return group == nextGroup;
    }

    /**
     * Returns false instead of throwing when the pattern would run past the end of b.
     */
    private static boolean _contains(byte[] b, int offset, byte[] with) {
        if (b.length < offset + with.length)
            return false;
        int idx = offset;
        for (int i = 0; i < with.length; ++i)
            if (b[idx++] != with[i])
                return false;
        return true;
    }

    /**
     * Looks up the VR of the first tag and tests whether bytes 4 and 5 carry its two letters. If
     * the type code has no entry in _vrBytes, the stream is treated as implicit VR.
     */
    private static boolean _isExplicit(byte[] b) {
        int tc = DDict.getTypeCode(
                (b[0] & 0xff) + ((b[1] & 0xff) << 8), (b[2] & 0xff) + ((b[3] & 0xff) << 8));
        byte[] with = _vrBytes(tc);
        if (with == null)
            return false;
        return _contains(b, 4, with);
    }

    /**
     * Maps a type code to the two ASCII VR letters written in explicit VR streams. Codes not
     * listed return null.
     */
    private static byte[] _vrBytes(int tc) {
        switch (tc) {
            case 4:
                return new byte[] { 0x41, 0x45 }; // "AE"
            case 17:
                return new byte[] { 0x41, 0x53 }; // "AS"
            case 5:
                return new byte[] { 0x41, 0x54 }; // "AT"
            case 9:
                return new byte[] { 0x43, 0x53 }; // "CS"
            case 11:
                return new byte[] { 0x44, 0x41 }; // "DA"
            case 16:
                return new byte[] { 0x44, 0x53 }; // "DS"
            case 28:
                return new byte[] { 0x44, 0x54 }; // "DT"
            case 20:
                return new byte[] { 0x46, 0x44 }; // "FD"
            case 26:
                return new byte[] { 0x46, 0x4c }; // "FL"
            case 15:
                return new byte[] { 0x49, 0x53 }; // "IS"
            case 6:
                return new byte[] { 0x4c, 0x4f }; // "LO"
            case 18:
                return new byte[] { 0x4c, 0x54 }; // "LT"
            case 8:
                return new byte[] { 0x4f, 0x42 }; // "OB"
            case 24:
                return new byte[] { 0x4f, 0x57 }; // "OW"
            case 14:
                return new byte[] { 0x50, 0x4e }; // "PN"
            case 7:
                return new byte[] { 0x53, 0x48 }; // "SH"
            case 19:
                return new byte[] { 0x53, 0x4c }; // "SL"
            case 10:
                return new byte[] { 0x53, 0x51 }; // "SQ"
            case 23:
                return new byte[] { 0x53, 0x53 }; // "SS"
            case 13:
                return new byte[] { 0x53, 0x54 }; // "ST"
            case 12:
                return new byte[] { 0x54, 0x4d }; // "TM"
            case 2:
                return new byte[] { 0x55, 0x49 }; // "UI"
            case 1:
                return new byte[] { 0x55, 0x4c }; // "UL"
            case 0:
                return new byte[] { 0x55, 0x4e }; // "UN"
            case 3:
                return new byte[] { 0x55, 0x53 }; // "US"
            case 27:
                return new byte[] { 0x55, 0x54 }; // "UT"
        }
        return null;
    }

    //------------------------------------------------------------------
    //-- public methods ------------------------------------------------
    //------------------------------------------------------------------

    /**
     * Detect format of InputStream (does not consume bytes).
     */
    public static int detectFormat(InputStream in) throws IOException {
        return detectFormat(in, new Properties());
    }

    /**
     * Get format of stream.
     */
    public int getFormat() {
        return _format;
    }

    /**
     * Get name of format.
     *
     */
    public String getFormatName() {
        // Safe to index because the constructors keep _format within 1..MAX_FORMAT.
        return FORMAT_NAMES[_format];
    }

    /**
     * Get Encapse header .
     */
    public Properties getEncapseHeader() {
        return _encapseheader;
    }

    /**
     * Return string representation.
     */
    public String toString() {
        return super.toString()
            + "[" + FORMAT_NAMES[_format] + "]";
    }

    /**
     * Fill a DicomObject from this stream, with or w/o pixeldata.
     *
     * @throws  EOFException             Unexpected end of file
     * @throws  IOException
     *          Other I/O error
     */
    public void read(DicomObject dcm, boolean loadPixelData)
            throws IOException, DordarexInvalidFormatException,
                   DicomException {
        switch (_format) {
            case DICOM_FILE:
                dcm.read(this, loadPixelData);
                break;
            case DICOM_STREAM_IMPLVR_LE:
            case DICOM_STREAM_EXPLVR_LE:
            case DICOM_STREAM_EXPLVR_BE:
                // The stream formats are numbered 2..4, so subtracting DICOM_STREAM_IMPLVR_LE maps
                // them to TSID indexes 0..2.
                dcm.read(this, TSID[_format - DICOM_STREAM_IMPLVR_LE],
                        loadPixelData);
                break;
            case BIRNI_HISTORY:
                new BirniHistoryReader(this).read(dcm);
                break;
            case BIRNI_ROI:
                new BirniROIReader(this).read(dcm);
                break;
            case ENCAPSED_UNCOMPRESSED: {
                dcm.read(this, 8193,
                        loadPixelData);
                break;
            }
            case ENCAPSED_COMPRESSED: {
                // The header is read without pixel data. The pixels follow in compressed form and
                // are read through DordarexDecompressStream.
                dcm.read(this, 8193,
                        false);
                if (loadPixelData) {
                    int rows = dcm.getI(466);
                    int cols = dcm.getI(467);
                    int bits = dcm.getI(475);
                    int samples = dcm.getI(461);
                    int frames = 1;
                    // The frame count defaults to 1 when that attribute is absent or empty.
                    if (dcm.getSize(464) > 0)
                        frames = dcm.getI(464);
                    DordarexDecompressStream in =
                            new DordarexDecompressStream(this);
                    // The product is computed in long so it cannot wrap before the range check.
                    // Bits are turned into whole bytes by integer division. For example, 512 x 512
                    // x (16>>3) x 1 x 1 gives 524288.
                    long size = (long) rows * cols
                            * (bits >> 3) * samples * frames;
                    if (rows < 0 || cols < 0 || bits < 0 || samples < 0
                            || frames < 0 || size > Integer.MAX_VALUE)
                        throw new DordarexInvalidFormatException(
                                "Invalid pixel data size:" + size);
                    byte[] pixels = new byte[(int) size];
                    in.readFully(pixels);
                    dcm.set(1184, pixels);
                }
                break;
            }
            case ENCAPSED_JPEG_LOSSLESS: {
                dcm.read(this, 8193,
                        false);
                if (loadPixelData) {
                    final int ITEM_TAG = 0xfffee000;
                    byte[] fragment;
                    // Fragments are appended for as long as item tags follow. The loop ends at the
                    // first tag that is not an item tag, and those 4 bytes are already consumed.
                    while (readTag() == ITEM_TAG) {
                        fragment = readFragment(readInt());
                        dcm.append(1184, fragment);
                    }
                }
                // File meta information is attached even when pixel data was not loaded.
                FileMetaInformation fmi
                        = new FileMetaInformation(dcm,
                        "1.2.840.10008.1.2.4.70");
                dcm.setFileMetaInformation(fmi);
                break;
            }
            default:
                throw new DordarexInvalidFormatException("Unknown Format");
        }
    }

    /**
     * Fill a DicomObject from this stream with pixeldata.
     *
     * @throws  EOFException             Unexpected end of file
     * @throws  IOException
     *          Other I/O error
     */
    public void read(DicomObject dcm)
            throws IOException, DordarexInvalidFormatException,
                   DicomException {
        read(dcm, true);
    }

    /**
     * For DICOM_FILE, file meta information must already be present, so call read first. The BIRNI
     * formats end in the default branch and throw an unchecked exception.
     */
    public int getTransferSyntaxId(DicomObject dcm)
            throws DicomException, UnknownUIDException,
                   DordarexInvalidFormatException {
        switch (_format) {
            case DICOM_FILE:
                return UID.getUIDEntry(
                        dcm.getFileMetaInformation().getS(31))
                        .getConstant();
            case DICOM_STREAM_IMPLVR_LE:
            case DICOM_STREAM_EXPLVR_LE:
            case DICOM_STREAM_EXPLVR_BE:
                return TSID[_format - DICOM_STREAM_IMPLVR_LE];
            case ENCAPSED_UNCOMPRESSED:
            case ENCAPSED_COMPRESSED:
                return 8193;
            case ENCAPSED_JPEG_LOSSLESS:
                return 8197;
            default:
               throw new RuntimeException(
                       "Invalid Format for prepareImage");
        }
    }

}

/*
 * Builds per-channel palette lookup tables from the DicomObject given at construction, either as
 * 16-bit little-endian entries or as 8-bit entries that keep each word's high byte. Each public
 * getter passes a descriptor, data and segment tag to a private builder. The builder checks the
 * three-valued descriptor, then uses the plain data element or, failing that, expands the
 * segmented element through one of the static inflate methods. When the descriptor's offset is
 * positive, the table is widened so its first off entries repeat the first stored entry.
 * checkRange guards every segment read and LUT write, turning out-of-bounds indexes into
 * DicomException.
 */
package com.dordarex.dicom.util;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

/**
 * Utility methods to extract Palette Color Lookup Table Data 
 * and inflate segmented Palette Color Lookup Table Data.
 * 
 */
public class PaletteColorLUTs
{

    /**
     * Source of every descriptor and LUT element; this class only reads from it.
     */
    private final DicomObject dcmObj;

    public PaletteColorLUTs(DicomObject dcmObj)
    {
        this.dcmObj = dcmObj;
    }

    /**
     * @return 16-bit red palette data or null, if palette not exists
     * @throws DicomException
     */
    public byte[] getRedPaletteColorLUTData16Bit() throws DicomException
    {
        // The three numbers are passed as descriptor, data and segment tags; the green and blue
        // getters differ only in these numbers, and the 8-bit getters reuse the same triples.
        return getPaletteColorLUTData16Bit(494, 498, 501);
    }

     /**
      * @return 16-bit green palette data or null, if palette not exists
      * @throws DicomException
      */
    public byte[] getGreenPaletteColorLUTData16Bit() throws DicomException
    {
        return getPaletteColorLUTData16Bit(495, 499, 502);
    }

    /**
     * @return 16-bit blue palette data or null, if palette not exists
     * @throws DicomException
     */
    public byte[] getBluePaletteColorLUTData16Bit() throws DicomException
    {
        return getPaletteColorLUTData16Bit(496, 500, 503);
    }

    private byte[] getPaletteColorLUTData16Bit(
            final int descriptorTag,
            final int dataTag,
            final int segmentTag) throws DicomException
    {
        // A descriptor with other than three values is treated as no palette, so null is returned
        // rather than an exception.
        if (dcmObj.getSize(descriptorTag) != 3)
        { 
            return null;
        }
        // Only 16-bit entries are accepted; any other bit count in the descriptor's third value
        // ends in DicomException.
        final int bits = dcmObj.getI(descriptorTag, 2);
        if (bits != 16)
        {
            throw new DicomException("bits:" + bits);
        }
        // The descriptor's second value is the offset of the first stored entry; the entries below
        // it are filled in at the end.
        final int off = dcmObj.getI(descriptorTag, 1);
        if (off < 0)
        {
            throw new DicomException("off:" + off);            
        }
        byte[] raw = (byte[]) dcmObj.get(dataTag);
        // With no offset the data element is returned as dcmObj.get gave it, and no new array is
        // built here.
        if (raw != null && off == 0)
        {
            return raw;
        }
        // The entry count comes from the single-argument getI, and a count of 0 is read as 0x10000
        // (65536) entries.
        int size = dcmObj.getI(descriptorTag);
        if (size == 0)
        {
            size = 0x10000;
        }
        // Two bytes per entry, offset entries included: off 2 and size 256 give (2+256)<<1 = 516
        // bytes, with stored data starting at byte off2 = 4.
        byte[] result = new byte[(off+size) << 1];
        final int off2 = off << 1;        
        if (raw != null)
        {
            System.arraycopy(raw, 0, result, off2, raw.length);
        } else {
            // Without a plain data element, the segmented element is expanded straight into
            // result, starting at byte off2.
            inflateSegmentsTo16Bit((byte[]) dcmObj.get(segmentTag), result, off2);
        }
        // Copies both bytes of the first stored entry into each of the first off entries; off2 4
        // copies result[4] and result[5] into bytes 0-1 and 2-3. This must run after the data is
        // placed, since it reads result[off2].
        for (int i = 0; i < off2;)
        {
            result[i++] = result[off2];
            result[i++] = result[off2 + 1];
        }
        return result;
    }

    /**
     * Inflates segmented palette data into 16-bit little endian entries.
     */
    public static void inflateSegmentsTo16Bit(final byte[] src, final byte[] dst, int off2) throws DicomException
    {
        if (Debug.DEBUG > 2) Debug.out.println("jdicom: inflateSegmentsTo16Bit(src[" + src.length + "],dst["
                + dst.length + ",off2:" + off2);
        // val is the last 16-bit value written and carries across segments as the start of the
        // next linear segment; before any segment it is 0.
        int val= 0;
        for (int i= 0; i < src.length; )
        {
            // Each segment opens with two little-endian 16-bit words, an op code and a count; the
            // loop stops once i is no longer below src.length.
            checkRange(src, i, 4, "segment");
            final int op= (src[i++] & 0xff) | ((src[i++] & 0xff) << 8);
            final int cnt= (src[i++] & 0xff) | ((src[i++] & 0xff) << 8);
            int m;
            switch (op)
            {
                // Discrete segment: cnt little-endian words are copied unchanged, so it needs
                // cnt<<1 bytes in both src and dst.
                case 0:
                    if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + i + " " + off2 + "[+" + cnt + "]: Discrete");
                    checkRange(src, i, cnt << 1, "segment");
                    checkRange(dst, off2, cnt << 1, "LUT data");
                    for (m= 0; m < cnt; m++)
                    {
                        dst[off2++] = src[i++];
                        dst[off2++] = src[i++];
                    }
                    // Rebuilds the last copied word so that a following linear segment ramps from
                    // it.
                    val= (src[i - 2] & 0xff) | ((src[i - 1] & 0xff) << 8);
                    break;
                // Linear segment: one end word follows, then cnt entries step from val toward
                // val2, excluding val and ending exactly at val2; val 100, val2 200 and cnt 4 give
                // 125, 150, 175, 200.
                case 1:
                    checkRange(src, i, 2, "segment");
                    checkRange(dst, off2, cnt << 1, "LUT data");
                    final int val2= (src[i++] & 0xff) | ((src[i++] & 0xff) << 8);
                    if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + i + " " + off2 + "-" + (off2 + cnt)
                            + ": @Linear " + val + "-" + val2);
                    int delta= val2 - val;
                    for (m= 0; m < cnt; m++)
                    {
                        // The product is taken in long because delta, up to ±65535, times m+1, up
                        // to 65535, can pass the int range before the division.
                        final int lin= val + (int) ((long) delta * (m+1) / cnt);
                        dst[off2++]= (byte) (lin);
                        dst[off2++]= (byte) (lin >> 8);
                    }
                    val= val2;
                    break;
                // Indirect segment: a 32-bit little-endian byte index into src follows, and cnt
                // segments are read and expanded from there; only discrete and linear ops are
                // accepted at that index, so any other op there throws.
                case 2:
                    checkRange(src, i, 4, "segment");
                    int idx= (src[i++] & 0xff) | ((src[i++] & 0xff) << 8) | ((src[i++] & 0xff) << 16)
                            | ((src[i++] & 0xff) << 24);
                    if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + i + " " + off2 + "{+" + cnt + "}: Indirect @"
                            + idx);
                    // idx walks through the referenced segments in turn, while i stays just past
                    // the index word and the outer loop resumes from there.
                    for (int j= 0; j < cnt; j++)
                    {
                        checkRange(src, idx, 4, "segment");
                        final int op2= (src[idx++] & 0xff) | ((src[idx++] & 0xff) << 8);
                        final int cnt2= (src[idx++] & 0xff) | ((src[idx++] & 0xff) << 8);
                        switch (op2)
                        {
                            case 0:
                                if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + idx + " " + off2 + "-"
                                        + (off2 + cnt2) + ": @Discrete");
                                checkRange(src, idx, cnt2 << 1, "segment");
                                checkRange(dst, off2, cnt2 << 1, "LUT data");
                                for (m= 0; m < cnt2; m++)
                                {
                                    dst[off2++] = src[idx++];
                                    dst[off2++] = src[idx++];
                                }
                                val= (src[idx - 2] & 0xff) | ((src[idx - 1] & 0xff) << 8);
                                break;
                            case 1:
                                checkRange(src, idx, 2, "segment");
                                checkRange(dst, off2, cnt2 << 1, "LUT data");
                                final int val3= (src[idx++] & 0xff) | ((src[idx++] & 0xff) << 8);
                                if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + idx + " " + off2 + "[+" + cnt2
                                        + "]: @Linear " + val + "-" + val3);
                                delta= val3 - val;
                                for (m= 0; m < cnt2; m++)
                                {
                                    final int lin= val + (int) ((long) delta * (m+1) / cnt2);
                                    dst[off2++]= (byte) (lin);
                                    dst[off2++]= (byte) (lin >> 8);
                                }
                                val= val3;
                                break;
                            default:
                                // The reported index is the start of the offending 4-byte header.
                                throw new DicomException("illegal op code:" + op2 + ", index:" + (idx - 4));
                        }
                    }
                    break;
                // Any op code other than 0, 1 or 2 throws, reporting i-4, where the header began.
                default:
                    throw new DicomException("illegal op code:" + op + ", index:" + (i - 4));
            }
        }
    }
    /**
     * @return 8-bit red palette data or null, if palette not exists
     * @throws DicomException
     */
   public byte[] getRedPaletteColorLUTData8Bit() throws DicomException
   {
       return getPaletteColorLUTData8Bit(494, 498, 501);
   }

    /**
     * @return 8-bit green palette data or null, if palette not exists
     * @throws DicomException
     */
   public byte[] getGreenPaletteColorLUTData8Bit() throws DicomException
   {
       return getPaletteColorLUTData8Bit(495, 499, 502);
   }

   /**
    * @return 8-bit blue palette data or null, if palette not exists
    * @throws DicomException
    */
  public byte[] getBluePaletteColorLUTData8Bit() throws DicomException
  {
      return getPaletteColorLUTData8Bit(496, 500, 503);
  }

    private byte[] getPaletteColorLUTData8Bit(
            final int descriptorTag,
            final int dataTag,
            final int segmentTag) throws DicomException
    {
        if (dcmObj.getSize(descriptorTag) != 3)
        { 
            return null;
        }
        // The descriptor must still say 16 bits, since 8-bit entries are taken from 16-bit words.
        final int bits = dcmObj.getI(descriptorTag, 2);
        if (bits != 16)
        {
            throw new DicomException("bits:" + bits);
        }
        final int off = dcmObj.getI(descriptorTag, 1);
        if (off < 0)
        {
            throw new DicomException("off:" + off);            
        }
        // The data element is cut to high bytes before the offset check, so even with off 0 the
        // result is a new array.
        byte[] raw = to8Bit((byte[]) dcmObj.get(dataTag));
        if (raw != null && off == 0)
        {
            return raw;
        }
        int size = dcmObj.getI(descriptorTag);
        if (size == 0)
        {
            size = 0x10000;
        }
        // One byte per entry: off 2 and size 256 give 258 bytes, with stored data starting at
        // index 2.
        byte[] result = new byte[off+size];
        if (raw != null)
        {
            System.arraycopy(raw, 0, result, off, raw.length);
        } else {
            inflateSegmentsTo8Bit((byte[]) dcmObj.get(segmentTag), result, off);
        }
        // Pads the first off bytes with the first stored entry, after the data is in place.
        for (int i = 0; i < off;)
        {
            result[i++] = result[off];
        }
        return result;
    }

    /**
     * Inflates segmented palette data into 8-bit entries, keeping the high
     * byte of each 16-bit value.
     */
    public static void inflateSegmentsTo8Bit(final byte[] src, final byte[] dst, int off) throws DicomException
    {
        if (Debug.DEBUG > 2) Debug.out.println("jdicom: inflateSegmentsTo8Bit(src[" + src.length + "],dst["
                + dst.length + ",off:" + off);
        // val keeps the full 16-bit value, so linear segments are worked out at 16-bit precision
        // and only the stored byte is reduced.
        int val= 0;
        for (int i= 0; i < src.length; )
        {
            checkRange(src, i, 4, "segment");
            final int op= (src[i++] & 0xff) | ((src[i++] & 0xff) << 8);
            final int cnt= (src[i++] & 0xff) | ((src[i++] & 0xff) << 8);
            int m;
            switch (op)
            {
                case 0:
                    if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + i + " " + off + "[+" + cnt + "]: Discrete");
                    // The source still spends two bytes per entry, while dst takes one: cnt
                    // entries need cnt<<1 source bytes but only cnt dst bytes.
                    checkRange(src, i, cnt << 1, "segment");
                    checkRange(dst, off, cnt, "LUT data");
                    for (m= 0; m < cnt; m++)
                    {
                        // Pre-increment skips the low byte and takes the high byte of each
                        // little-endian word; the next ++i moves past it, so i lands on the next
                        // word.
                        dst[off++] = src[++i];
                        ++i;
                    }
                    // i ends just past the last word, so this rebuilds the full 16-bit value
                    // rather than the byte that was written.
                    val= (src[i - 2] & 0xff) | ((src[i - 1] & 0xff) << 8);
                    break;
                case 1:
                    checkRange(src, i, 2, "segment");
                    checkRange(dst, off, cnt, "LUT data");
                    final int val2= (src[i++] & 0xff) | ((src[i++] & 0xff) << 8);
                    if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + i + " " + off + "[+" + cnt + "]: Linear "
                            + val + "-" + val2);
                    int delta= val2 - val;
                    for (m= 0; m < cnt; m++)
                    {
                        final int lin= val + (int) ((long) delta * (m+1) / cnt);
                        // Only the high byte of each interpolated value is kept; lin 0x1234 writes
                        // 0x12.
                        dst[off++]= (byte) (lin >> 8);
                    }
                    val= val2;
                    break;
                case 2:
                    checkRange(src, i, 4, "segment");
                    int idx= (src[i++] & 0xff) | ((src[i++] & 0xff) << 8) | ((src[i++] & 0xff) << 16)
                            | ((src[i++] & 0xff) << 24);
                    if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + i + " " + off + "{+" + cnt + "}: Indirect @"
                            + idx);
                    for (int j= 0; j < cnt; j++)
                    {
                        checkRange(src, idx, 4, "segment");
                        final int op2= (src[idx++] & 0xff) | ((src[idx++] & 0xff) << 8);
                        final int cnt2= (src[idx++] & 0xff) | ((src[idx++] & 0xff) << 8);
                        switch (op2)
                        {
                            case 0:
                                if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + idx + " " + off + "[+" + cnt2
                                        + "]: @Discrete");
                                checkRange(src, idx, cnt2 << 1, "segment");
                                checkRange(dst, off, cnt2, "LUT data");
                                for (m= 0; m < cnt2; m++)
                                {
                                    // As in the direct discrete case, the high byte of each word
                                    // is taken and idx ends on the next word.
                                    dst[off++] = src[++idx];
                                    ++idx;
                                }
                                val= (src[idx - 2] & 0xff) | ((src[idx - 1] & 0xff) << 8);
                                break;
                            case 1:
                                checkRange(src, idx, 2, "segment");
                                checkRange(dst, off, cnt2, "LUT data");
                                final int val3= (src[idx++] & 0xff) | ((src[idx++] & 0xff) << 8);
                                if (Debug.DEBUG > 3) Debug.out.println("jdicom: segm@" + idx + " " + off + "[+" + cnt2
                                        + "]: @Linear " + val + "-" + val3);
                                delta= val3 - val;
                                for (m= 0; m < cnt2; m++)
                                {
                                    final int lin= val + (int) ((long) delta * (m+1) / cnt2);
                                    dst[off++]= (byte) (lin >> 8);
                                }
                                val= val3;
                                break;
                            default:
                                throw new DicomException("illegal op code:" + op2 + ", index:" + (idx - 4));
                        }
                    }
                    break;
                default:
                    throw new DicomException("illegal op code:" + op + ", index:" + (i - 4));
            }
        }
    }

    /**
     * Comparing pos with a.length-len, rather than pos+len with a.length, keeps the sum from
     * overflowing int; a.length 10, pos 8 and len 4 give 8 > 6, which throws. A negative pos or
     * len also throws, such as an indirect index with its top bit set.
     */
    private static void checkRange(final byte[] a, final int pos, final int len, final String what)
            throws DicomException
    {
        if (pos < 0 || len < 0 || pos > a.length - len)
        {
            throw new DicomException(what + " out of range, index:" + pos + ", length:" + len);
        }
    }

    /**
     * Keeps the odd-indexed byte of each pair, the high byte of a little-endian word; the length
     * is halved by a shift, so an odd trailing byte is dropped. Null passes through, and the 8-bit
     * builder takes it as no data element.
     */
    private static byte[] to8Bit(byte[] ws)
    {
        if (ws == null)
        {
            return null;
        }
        byte[] bs = new byte[ws.length >> 1];
        for (int i = 0; i < bs.length; i++)
        {
            bs[i] = ws[(i << 1) + 1];
        }
        return bs;
    }    
}

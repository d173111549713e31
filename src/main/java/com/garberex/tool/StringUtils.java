package com.garberex.tool;

public class StringUtils {

    /**
     * Strips the 0x00 padding at both ends of a byte string (UIDs are padded
     * to an even length with 0x00).
     */
    public static byte[] trimZeros(byte[] buf) {
        int start = 0;
        int end = buf.length;
        while (start < end && buf[start] == 0)
            start++;
        while (end > start && buf[end - 1] == 0)
            end--;
        // Empty or all-zero input gives an empty array, and zeros between other bytes stay.
        byte[] trimmed = new byte[end - start];
        System.arraycopy(buf, start, trimmed, 0, trimmed.length);
        return trimmed;
    }
}

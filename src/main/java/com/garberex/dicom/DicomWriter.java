package com.garberex.dicom;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the primitive items of a DICOM stream in the byte order of its
 * transfer syntax: big endian for 8195, little endian otherwise.
 * Sequences and items are written with defined lengths.
 */
class DicomWriter extends OffsetOutputStream {

    /**
     * Code 8193 writes little endian, since only 8195 reverses the byte order. Group length
     * entries are requested by default.
     */
    private int transferSyntax = 8193;
    private boolean groupLength = true;

    DicomWriter(OutputStream out) {
        super(out);
    }

    DicomWriter(OutputStream out, int pos) {
        super(out, pos);
    }

    int getTransferSyntax() {
        return transferSyntax;
    }

    void setTransferSyntax(int ts) {
        transferSyntax = ts;
    }

    boolean getGroupLength() {
        return groupLength;
    }

    void setGroupLength(boolean groupLength) {
        this.groupLength = groupLength;
    }

    /**
     * Always false, so callers computing lengths for this writer count sequences and items with
     * defined lengths.
     */
    boolean usesUndefinedLength() {
        return false;
    }

    /**
     * Writes the n low bytes of v in the byte order of the transfer syntax and returns n.
     */
    private int writeNumber(long v, int n) throws IOException {
        byte b[] = new byte[n];
        // Byte i holds bits 8*i upward. Under 8195 it goes to slot n-1-i, so 0x0102 with n 2 gives
        // 01 02; otherwise it gives 02 01.
        for (int i = 0; i < n; i++)
            b[transferSyntax == 8195 ? n - 1 - i : i] = (byte) (v >>> (8 * i));
        write(b);
        return n;
    }

    void writeUInt16(int v) throws IOException {
        writeNumber(v, 2);
    }

    /**
     * Values above 0x7FFFFFFF are passed as the negative int with the same bits; the four bytes
     * written are identical.
     */
    void writeUInt32(int v) throws IOException {
        writeNumber(v, 4);
    }

    int writeInt16(int v) throws IOException {
        return writeNumber(v, 2);
    }

    int writeInt32(int v) throws IOException {
        return writeNumber(v, 4);
    }

    int writeInt64(long v) throws IOException {
        return writeNumber(v, 8);
    }

    void writeASCII(String s) throws IOException {
        // ISO-8859-1 gives one byte per char, so the byte count equals the string length.
        write(s.getBytes("ISO-8859-1"));
    }

    /**
     * Writes the text and returns its byte count; null writes nothing.
     */
    int writeText(String s) throws IOException {
        if (s == null)
            return 0;
        byte b[] = s.getBytes("ISO-8859-1");
        write(b);
        return b.length;
    }
}

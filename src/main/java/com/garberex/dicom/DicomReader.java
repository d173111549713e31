package com.garberex.dicom;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the primitive items of a DICOM stream in the byte order of its
 * transfer syntax: big endian for 8195, little endian otherwise.
 * The end of the stream gives an <code>EOFException</code>.
 */
class DicomReader extends OffsetInputStream {

    /**
     * Starts little endian, since any value but 8195 reads that way.
     */
    private int transferSyntax = 8193;
    private byte buf[] = new byte[8];

    DicomReader(InputStream in) {
        super(in);
    }

    /**
     * @param pos offset of the first byte read from <code>in</code>
     */
    DicomReader(InputStream in, int pos) {
        super(in, pos);
    }

    int getTransferSyntax() {
        return transferSyntax;
    }

    void setTransferSyntax(int ts) {
        transferSyntax = ts;
    }

    /**
     * Reads n bytes and returns them as a number in the byte order of the transfer syntax.
     */
    private long readNumber(int n) throws IOException {
        readFully(buf, 0, n);
        long v = 0;
        for (int i = 0; i < n; i++) {
            // With 8195 the first byte is most significant, otherwise the last one is, so bytes 01
            // 02 give 258 or 513.
            int b = buf[transferSyntax == 8195 ? i : n - 1 - i] & 0xFF;
            v = (v << 8) | b;
        }
        return v;
    }

    int readUInt16() throws IOException {
        return (int) readNumber(2);
    }

    int readInt16() throws IOException {
        // The short cast sign-extends, so bytes FF FF read as -1 rather than 65535.
        return (short) readNumber(2);
    }

    /**
     * The 32 bits come back as an int, so an undefined length reads as -1.
     */
    int readUInt32() throws IOException {
        return (int) readNumber(4);
    }

    int readInt32() throws IOException {
        return (int) readNumber(4);
    }

    long readInt64() throws IOException {
        return readNumber(8);
    }

    String readASCII(int n) throws IOException {
        byte b[] = new byte[n];
        readFully(b);
        // ISO-8859-1 maps each byte to one char, so the string has exactly n chars.
        return new String(b, "ISO-8859-1");
    }

    String readText(int n) throws IOException {
        return readASCII(n);
    }
}

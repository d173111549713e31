package com.garberex.dicom;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream able to store the current position offset.
 */
class OffsetInputStream extends FilterInputStream {
    /**
     * Bytes consumed so far, counted from the position given to the constructor.
     */
    private long offset = 0;
    private long lastRead;
    /**
     * Offset saved by resetCounter; getCounter measures from it.
     */
    protected long counter = 0;

    /**
     * Constructor
     * 
     * @param in Stream
     */
    public OffsetInputStream(InputStream in) {
        this(in, 0);
    }

    /**
     * Constructor
     * 
     * @param in Stream
     *  @param pos offset
     */
    public OffsetInputStream(InputStream in, int pos) {
        // pos lets offsets continue from a position already consumed before this stream wraps in.
        super(in);
        offset = pos;
    }

    /**
     * Reads the next byte of data from the input stream. The value byte is
     * returned as an <code>int</code> in the range <code>0</code> to
     * <code>255</code>. If no byte is available because the end of the stream
     * has been reached, the value <code>-1</code> is returned. This method
     * blocks until input data is available, the end of the stream is detected,
     * or an exception is thrown.
     * 
     * <p>
     * This method
     * simply performs <code>in.read()</code> and returns the result.
     * 
     * @return the next byte of data, or <code>-1</code> if the end of the
     *         stream is reached.
     * @exception IOException if an I/O error occurs.
     * @see FilterInputStream#in
     */
    public int read() throws IOException {
        offset++;
        return in.read();
    }

    /**
     * Reads some number of bytes from the contained input stream and stores
     * them into the buffer array <code>b</code>. The number actually read is
     * returned as an integer. This method blocks until input data is available,
     * end of file is detected, or an exception is thrown.
     * 
     * <p>
     * This method simply performs <code>in.read(b)</code> and returns the
     * result.
     * 
     * @return the number of bytes read.
     * @exception IOException if an I/O error occurs.
     * @see FilterInputStream#in
     */
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads up to <code>len</code> bytes of data from the input stream into
     * an array of bytes. An attempt is made to read as many as <code>len</code>
     * bytes, but a smaller number may be read, possibly zero. The number of
     * bytes actually read is returned as an integer.
     * 
     * <p>
     * This method blocks
     * until input data is available, end of file is detected, or an exception
     * is thrown.
     * 
     * <p>
     * This method simply performs <code>in.read(b, off, len)</code> and
     * returns the result.
     * 
     * @param b destination buffer.
     * @param off offset at which to start storing bytes.
     * @param len maximum number of bytes to read.
     * @return the number of bytes read, or <code>-1</code> if the end of the
     *         stream has been reached.
     * @exception IOException if an I/O error occurs.
     * @see FilterInputStream#in
     */
    public int read(byte b[], int off, int len) throws IOException {
        lastRead = in.read(b, off, len);
        // An end of stream (-1) or a zero-byte read leaves the offset unchanged.
        if (lastRead > 0)
            offset += lastRead;
        return (int)lastRead;
    }

    /**
     * Skips bytes and adds the number skipped to the offset.
     */
    public long skip(long n) throws IOException
    {
        lastRead = in.skip(n);
        offset += lastRead;
        return lastRead;
    }

    /**
     * <code>mark()</code> is not supported.
     */
    public boolean markSupported()
    {
        // mark and reset would move the stream without moving offset, so mark is reported as
        // unsupported.
        return false;
    }

    /**
     * Reads len bytes from the stream, reading multiple times if needed
     *
     * @param b bytes to read in
     */
    public void readFully(byte b[]) throws IOException
    {
        readFully(b, 0, b.length);
    }

    /**
     * Reads len bytes from the stream, reading multiple times if needed
     *
     * @param b bytes to read in
     * @param off offset in the buffer to store from
     * @param len amount of bytes to be read
     */
    public void readFully(byte b[], int off, int len) throws IOException
    {
        // The full len is counted up front. Reading goes to in directly, so the bytes are not
        // counted a second time by read(). A stream that ends early throws EOFException.
        offset += len;
        int read = 0;
        InputStream in = this.in;
        while (read < len)
        {
            int i = in.read(b, off + read, len - read);
            if (i >= 0)
                read+=i;
            else throw new EOFException();
        }
    }

    /**
     * Skips, reading multiple times if needed
     *
     * @param n to bytes to skip
     */
    public int skipBytes(int n) throws IOException
    {
        InputStream in = this.in;
        int skipped = 0;
        // Skips through in directly and counts n once afterwards; it always returns n.
        // skip may skip nothing, so a byte is read then; the end of the stream gives an EOFException.
        while (skipped < n)
        {
            int s = (int) in.skip(n - skipped);
            if (s <= 0 && in.read() < 0)
                throw new EOFException();
            skipped += (s <= 0) ? 1 : s;
        }
        offset += n;
        return n;
    }


    /**
     * Get current position in stream
     *
     * @return current offset
     */
    public long getOffset()
    {
        return offset;
    }

    /**
     * reset counter
     */
    protected void resetCounter()
    {
        counter = offset;
    }

    /**
     * Get distance to last position stored using <code>resetCounter()</code>
     *
     * @return Distance (in bytes) to last position stored using <code>resetCounter()</code>
     */
    protected long getCounter()
    {
        // Never negative: returns 0 if offset is not past the saved counter.
        if (offset > counter)
            return offset-counter;
        else return 0;
    }
}

package com.dordarex.dicom.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarkableInputStream extends FilterInputStream {

    private byte[] _buffer = null;
    private int _pos = 0;
    private int _len = 0;

    public MarkableInputStream(InputStream in) {
        super(in);
    }

    /**
     * Determines the number of bytes (estimated) that can be read (or
     * skipped over) without blocking.
     */
    public final int available() throws IOException {
        return _len - _pos + in.available();
    }

    /**
     * Marks the current position so it can be later reset by a new read
     * (or skip) from the start of the stream.
     */
    public final void mark(int readlimit) {
        if (in.markSupported()) {
            in.mark(readlimit);
        } else {
            // Bytes already buffered but not yet read must survive the new mark, so they move to
            // the front and the buffer grows to at least that many.
            int buf_len = _len - _pos;
            byte[] tmp = new byte[Math.max(readlimit, buf_len)];
            if (_buffer != null && buf_len > 0) {
                System.arraycopy(_buffer, _pos, tmp, 0, buf_len);
            }
            _pos = 0;
            _len = buf_len;
            _buffer = tmp;
        }
    }

    /**
     * Returns <code>true</code> if this <code>MarkableInputStream</code> supports
     * the <code>mark</code> and <code>reset</code> methods. This method always returns
     * <code>true</code>.
     */
    public final boolean markSupported() {
        return true;
    }

    /** 
     * Reads the next byte of data from the input stream. 
     */
    public final int read() throws IOException {
        // A null buffer means no mark is active and reads go straight through; in that state
        // reset() throws.
        if (_buffer == null) {
            return in.read();
        } else if (_pos < _len) {
            return _buffer[_pos++] & 0xff;
        } else if (_len < _buffer.length) {
            if (in.read(_buffer, _pos, 1) == -1) {
                return -1;
            } else {
                _len++;
                return _buffer[_pos++] & 0xff;
            }
        } else {
            // Once more than readlimit bytes have been read past the mark, the mark is dropped and
            // reads go straight through again.
            _buffer = null;
            _pos = 0;
            _len = 0;
            return in.read();
        }
    }

    /**
     * Reads a subarray as a sequence of bytes.
     */
    public final int read(byte[] b, int off, int len)
            throws IOException {
        if (_buffer == null) {
            return in.read(b, off, len);
        }

        int buf_len = _len - _pos;
        int ex_len = len - buf_len;
        if (ex_len > 0) {
            // When the request does not fit in the buffer's spare room, the buffered bytes are
            // handed out and the mark is dropped. For example, with 10 buffered, 5 free and len
            // 20, 10 bytes are copied and up to 10 more are read directly.
            if (ex_len > _buffer.length - _len) {
                System.arraycopy(_buffer, _pos, b, off, buf_len);
                _buffer = null;
                _pos = 0;
                _len = 0;
                int readed;
                return ((readed = in.read(b, off + buf_len, len - buf_len)) == -1)
                        ? (buf_len > 0 ? buf_len : -1) : buf_len + readed;
            } else {
                int ex_read = in.read(_buffer, _len, ex_len);
                if (ex_read == -1 && buf_len == 0) {
                    return -1;
                }
                _len += Math.max(ex_read, 0);
            }
        }
        int readed = Math.min(len, _len - _pos);
        System.arraycopy(_buffer, _pos, b, off, readed);
        _pos += readed;
        return readed;
    }

    /**
     * Reads bytes from this byte-input stream into the specified byte array,
     * starting at the current stream position.   
     */
    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reposition the stream to the last marked position.
     */
    public final void reset() throws IOException {
        if (in.markSupported()) {
            in.reset();
        } else if (_buffer == null) {
            throw new IOException("Resetting to invalid mark");
        } else {
            // Replays from the marked position. The bytes read since the mark stay in the buffer,
            // so they can be read again.
            _pos = 0;
        }
    }

    /**
     * Skips over and discards n bytes of data from this input stream.
     */
    public final long skip(long n) throws IOException {
        if (_buffer == null) {
            return in.skip(n);
        }

        int buf_len = _len - _pos;
        if (n < buf_len) {
            _pos += n;
            return n;
        }

        // Skipping past the buffered bytes drops the mark, so a later reset() throws.
        _buffer = null;
        _pos = 0;
        _len = 0;
        return buf_len + in.skip(n - buf_len);
    }
}

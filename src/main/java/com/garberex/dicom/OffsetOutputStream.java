package com.garberex.dicom;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Outputstream able to store current output offset
 */
class OffsetOutputStream extends FilterOutputStream {
  /**
   * Bytes handed to out so far, plus the starting position.
   */
  private long offset = 0;

  /**
   * Constructor.
   *
   * @param out Stream
   */
  public OffsetOutputStream(OutputStream out) {
    this(out, 0);
  }

  /**
   * Constructor.
   *
   * @param out Stream
   * @param pos offset
   */
  public OffsetOutputStream(OutputStream out, int pos) {
    super(out);
    offset = pos;
  }

  /**
   * Writes <code>len</code> bytes from the specified byte array starting at
   * offset <code>off</code> to this output stream. The general contract for
   * <code>write(b, off, len)</code> is that some of the bytes in the array
   * <code>b</code> are written to the output stream in order; element
   * <code>b[off]</code> is the first byte written and <code>b[off+len-1]</code>
   * is the last byte written by this operation.
   *
   * <p>
   * This method simply performs <code>out.write(b, off, len)</code>.
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   * @exception IOException if an I/O error occurs.
   * @see FilterOutputStream#out
   */
  public void write(byte b[], int off, int len) throws IOException {
    // Writes the whole range to out in one call, where the inherited version would go byte by byte
    // through write(int).
    offset += len;
    out.write(b, off, len);
  }

  /**
   * Writes the specified byte to this output stream. The general contract for
   * <code>write</code> is that one byte is written to the output stream. The
   * byte to be written is the eight low-order bits of the argument <code>b</code>.
   * The 24 high-order bits of <code>b</code> are ignored.
   *
   * <p>
   * This method simply performs <code>write()</code> for its contained output
   * stream.
   *
   * @param b the <code>byte</code>.
   * @exception IOException if an I/O error occurs.
   * @see FilterOutputStream#out
   */
  public void write(int b) throws IOException {
    offset++;
    out.write(b);
  }

  /**
   * Writes <code>b.length</code> bytes to this output stream.
   *
   * <p>
   * The <code>write</code> method of <code>FilterOutputStream</code> calls
   * its <code>write</code> method of three arguments with the three arguments
   * <code>b</code>, <code>0</code>, and <code>b.length</code>.
   *
   * <p>
   * Note that this method does not call the one-argument <code>write</code>
   * method of its underlying output stream with the single argument
   * <code>b</code>.
   *
   * @param b the data to be written.
   * @exception IOException if an I/O error occurs.
   * @see FilterOutputStream#write(byte[], int, int)
   */
  public void write(byte b[]) throws IOException {
    // Routed through write(b, off, len) so the bytes are counted exactly once.
    write(b, 0, b.length);
  }
}

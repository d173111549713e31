package com.garberex.codec.rle;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

  /*
   * reads a 32 bit little endian value (the numbers of the RLE header)
   */
  public static int get4bytes(InputStream in) throws IOException {
    int value = 0;
    for (int i = 0; i < 4; i += 1) {
      int b = in.read();
      if (b < 0) {
        throw new EOFException();
      }
      // Little-endian: bytes 01 02 00 00 give 0x201. A fourth byte of 0x80 or more gives a
      // negative int.
      value |= b << (8 * i);
    }
    return value;
  }

}

package com.garberex.codec.jpeg;

import java.io.IOException;

/**
 * One DHT table: the code counts per length and the symbols as read, and from them the canonical
 * codes, the per-length decode bounds and an 8-bit lookup.
 */
public class HuffmanTable {

  //loaded information
  int segmentLength;
  int tableId; 

  // number of codes per code length, and the symbol values
  byte[] codeLengths = new byte[17];
  /**
   * Symbols in code order. codeSizes, codes and symbols share an index.
   */
  byte[] symbols = new byte[256];

  // codes derived from code length info
  int[] codes = new int[257]; 
  byte[] codeSizes = new byte[257];

  int[] minCodes = new int[17];
  /**
   * Only lengths 1 to 16 are filled. An empty length holds -1, so no code can end there.
   */
  int[] maxCodes = new int[18];
  int[] valuePointers = new int[17];// pointer to index dictionary to code value

  // decode usage
  int[] lookupLengths = new int[256];
  int[] lookupValues = new int[256];

  /**
   * bitMasks[i] keeps the low 32 - i bits. bitMasks[24 + s] has 8 - s ones, e.g. s = 3 gives 0x1f.
   */
  static int[] bitMasks = {
      0xffffffff, 0x7fffffff, 0x3fffffff,
      0x1fffffff, 0xfffffff, 0x7ffffff, 0x3ffffff,
      0x1ffffff, 0xffffff, 0x7fffff, 0x3fffff,
      0x1fffff, 0xfffff, 0x7ffff, 0x3ffff,
      0x1ffff, 0xffff, 0x7fff, 0x3fff,
      0x1fff, 0xfff, 0x7ff, 0x3ff,
      0x1ff, 0xff, 0x7f, 0x3f,
      0x1f, 0xf, 0x7, 0x3, 0x1
  };

  /*
   * read and reorganize huffman table
   * @param jpegSource
   * @param offset offset inside of byte array jpegSource from where we have to read: the segment
   * length, or, with segmentLength set to the bytes left in the segment, the next table
   * @return offset after the read table; segmentLength holds the bytes left in the segment
   * @throws java.io.IOException
   */

  public int read(byte[] jpegSource, int offset) throws IOException {
    int streamIndex;
    byte index = -1;
    int code = 0;

    // A segmentLength of 0 means offset is at the segment's length field; any other value means
    // the read continues with a later table in the same segment.
    if (segmentLength == 0) {
      segmentLength = ((jpegSource[offset++] & 0xff) << 8);// big-endian segment length
      segmentLength += jpegSource[offset++] & 0xff;
      segmentLength -= 2; // the length includes its own two bytes -> so segmentLength is real data segmentLength in bytes
    }

    // Two passes. The first reads one table and sets index; the second builds the decode data from
    // it and returns. The index byte is checked at the end of the first pass.
    do {
      // a table read is built; the tables after it in the segment are left to the next read
      if (segmentLength <= 0 || index >= 0) {
        streamIndex = 0;

        // one entry per code, holding the length of that code
        for (int s = 1; s <= 16; s++) {
          for (int n = 1; n <= codeLengths[s]; n++) {
            // At most 256 entries are filled, because the count check below rejects more.
            codeSizes[streamIndex++] = (byte) s;
          }
        }
        // set marker for end of codeSizes vector
        codeSizes[streamIndex] = 0;

        // generate the codes themselves
        // huffman code is being generated according to maped lenght of codes
        int k = 0;
        // Canonical codes: within one length the codes count up, and each step to the next length
        // appends a zero bit. E.g. counts 0, 2, 1 for lengths 1 to 3 give 00, 01, 100.
        int c = 0;
        // Lengths shorter than the first code used are skipped, because si starts at that code's
        // length.
        int si = codeSizes[0];
        while (codeSizes[k] != 0) {

          while (codeSizes[k] == si) {
            codes[k] = c;
            c++;
            k++;
          }
          // shift to left -> one zero bit is appended
          c = c << 1;
          si++;
        }

        // generate table based on following results:
        // codesize, codes, valuePointers
        int cursor = 0;
        for (int i = 1; i <= 16; i++) {

          // valuePointers[i] + (code - minCodes[i]) is the symbol index of a code of length i.
          if (codeLengths[i] != 0) {

            // compute pointer of the start of code in code array
            valuePointers[i] = cursor;

            // min code with this length is on i position
            minCodes[i] = codes[cursor];
            cursor += codeLengths[i];

            // max code with this length
            maxCodes[i] = codes[cursor - 1];
          } else {
            // just imagine that there is another code and its generated is -1
            // this code doesn't mean any valid pointer for valuePointers, codes, ...
            maxCodes[i] = -1;
          }
        }
        // ---------------------------------------------------------------------------
        // second table
        // full list of code is traveled and for codes shorter or equal to 8 will be computed
        // lookup values
        for (int t = 0; t < streamIndex; t++) {
          byte s = codeSizes[t];
          if (s <= 8) {
            byte value = symbols[t];
            // A code of s <= 8 bits fills every 8-bit index that begins with it, 2^(8 - s)
            // entries. E.g. code 01 of length 2 fills 0x40 to 0x7f.
            code = codes[t] << (8 - s);
            int mask = 0;
            if (s < 8) {
              mask = bitMasks[24 + s];
            }
            for (int m = code; m <= (code | mask); m++) {
              lookupLengths[m] = s;
              lookupValues[m] = value;
            }
          }
        }
        return offset;
      }

      // identification
      index = jpegSource[offset++];
      codeLengths[0] = 0;
      streamIndex = 0;

      // get code to lenghts map
      for (int s = 1; s <= 16; s++) {
        // codeLengths[0] is not used
        codeLengths[s] = jpegSource[offset];
        offset++;
        streamIndex += codeLengths[s];
      }

      // More than 256 codes would overrun symbols.
      if (streamIndex > 256) throw new RuntimeException("Bogus DHT counts");

      for (int s = 0; s < streamIndex; s++) {
        symbols[s] = jpegSource[offset];
        offset++;
      }
      // 17 = the index byte plus the 16 count bytes.
      segmentLength -= streamIndex + 17;
      // A table class of 1 (bit 0x10) is rejected here. A destination outside 0 to 3 ends the loop
      // and throws below.
      if ((index & 0x10) == 16)
        throw new RuntimeException("Huffman table for lossless JPEG is not defined");
      // tableId is 0 to 3 when a read returns, and callers index frame.hts with it.
      tableId = index;
    } while (index >= 0 && index < 4);

    throw new RuntimeException("Bogus DHT index " + index);
  }
}

/*
 * Decodes and encodes lossless JPEG (SOF3) streams held in a byte array. decode walks the markers
 * through nextMarker, fills a JpegFrame from the SOF3, DHT and SOS segments, and then decodeScan
 * rebuilds each sample as a prediction plus a Huffman-coded difference read through readBit. pos,
 * bitBuffer and bitCount are the read state shared by these methods, and decode starts at pos,
 * which is 0 for a new codec. encode first computes every prediction difference, builds a Huffman
 * table from their category counts in tableSegment, then writes SOI, SOF3, DHT, SOS, the coded
 * bits and EOI.
 */
package com.garberex.codec.jpeg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * lossless JPEG (process 14, Huffman coded): the decoder takes any
 * predictor 1-7, the encoder writes one scan with a Huffman table
 * computed for the image
 */
public class JpegCodec {

  /**
   * Null until decode runs, so getPrecision and getComponentCount must follow decode.
   */
  JpegFrame frame;

  // source and read position
  byte[] data;
  int pos;

  // bits of the current byte not yet used
  int bitBuffer;
  int bitCount;

  public JpegCodec(byte[] data) {
    this.data = data;
  }

  public int getPrecision() {
    return frame.precision;
  }

  public int getComponentCount() {
    return frame.componentCount;
  }

  /*
   * decodes the image that starts at the read position, up to its EOI
   * @return samples, interleaved by component
   * @throws java.io.IOException for a stream that is not lossless JPEG
   */
  public int[] decode() throws IOException {
    frame = new JpegFrame();
    int[] samples = null;
    int marker;

    // Runs up to EOI; the result stays null if the stream had no SOF3 segment.
    while ((marker = nextMarker()) != 0xd9) {
      // markers without a segment: SOI, TEM
      if (marker == 0xd8 || marker == 0x01) {
        continue;
      }
      // After nextMarker pos is at the length field, which counts its own two bytes, so p is the
      // first payload byte and pos + length the byte after the segment.
      int length = readUInt16(pos);
      int p = pos + 2;

      // SOF3 payload: precision, height, width, component count, then three bytes per component of
      // which only the identifier is kept.
      if (marker == 0xc3) {
        frame.precision = data[p] & 0xff;
        frame.height = readUInt16(p + 1);
        frame.width = readUInt16(p + 3);
        frame.componentCount = data[p + 5] & 0xff;
        frame.fcomps = new ComponentSpec[frame.componentCount];
        for (int i = 0; i < frame.componentCount; i++) {
          ComponentSpec c = new ComponentSpec();
          c.componentId = data[p + 6 + 3 * i] & 0xff;
          frame.fcomps[i] = c;
        }
        samples = new int[frame.width * frame.height * frame.componentCount];
      } else if ((marker & 0xf0) == 0xc0 && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
        throw new IOException("Not a lossless JPEG stream: SOF" + (marker & 0x0f));
      } else if (marker == 0xc4) {
        // a DHT segment may define several tables: each is read on from the end of the one before
        for (int q = pos; q < pos + length; ) {
          // The first table is read from the segment's length field on with segmentLength 0; each
          // later one is told how many segment bytes remain. A table with an identifier seen
          // before replaces it.
          HuffmanTable ht = new HuffmanTable();
          ht.segmentLength = q == pos ? 0 : pos + length - q;
          q = ht.read(data, q);
          frame.hts[ht.tableId] = ht;
        }
      } else if (marker == 0xdd) {
        frame.restartInterval = readUInt16(p);
        if (frame.restartInterval != 0) {
          throw new IOException("JPEG restart intervals are not supported");
        }
      } else if (marker == 0xda) {
        // A scan needs the SOF3 dimensions first, since the sample array is allocated there.
        if (samples == null) {
          throw new IOException("JPEG scan without SOF3");
        }
        int ns = data[p] & 0xff;
        frame.scomps = new ScanComponent[ns];
        for (int i = 0; i < ns; i++) {
          ScanComponent s = new ScanComponent();
          s.componentId = data[p + 1 + 2 * i] & 0xff;
          // The upper four bits of each component's table byte select the Huffman table used for
          // it.
          s.tableIndex = (data[p + 2 + 2 * i] >> 4) & 0x0f;
          frame.scomps[i] = s;
        }
        // The scan header ends with the start byte, which carries the predictor, then the end
        // byte, then a byte whose low nibble is the point transform.
        int predictor = data[p + 1 + 2 * ns] & 0xff;
        int pointTransform = data[p + 3 + 2 * ns] & 0x0f;
        // pos now points at the entropy-coded data that decodeScan consumes; the loop then resumes
        // with nextMarker after that data.
        pos += length;
        decodeScan(samples, predictor, pointTransform);
        continue;
      }
      // APPn, COM and the like are skipped
      pos += length;
    }
    return samples;
  }

  void decodeScan(int[] samples, int predictor, int pointTransform) throws IOException {
    int nc = frame.componentCount;
    int ns = frame.scomps.length;
    // line is the number of samples per image row; index maps each scan component to its position
    // inside a pixel, so at = y * line + x * nc + index[i].
    int line = frame.width * nc;
    int[] index = new int[ns];
    HuffmanTable[] tables = new HuffmanTable[ns];

    for (int i = 0; i < ns; i++) {
      index[i] = -1;
      for (int j = 0; j < nc; j++) {
        if (frame.fcomps[j].componentId == frame.scomps[i].componentId) {
          index[i] = j;
        }
      }
      tables[i] = frame.hts[frame.scomps[i].tableIndex];
      if (index[i] < 0 || tables[i] == null) {
        throw new IOException("JPEG scan refers to an undefined component or table");
      }
    }
    // Differences are added modulo 2^bits: with precision 16 and no point transform, mask is
    // 0xffff and 65000 + 1000 wraps to 464.
    int bits = frame.precision - pointTransform;
    int mask = (1 << bits) - 1;
    // A scan starts on a byte boundary, so no bits of an earlier segment may remain.
    bitCount = 0;

    for (int y = 0; y < frame.height; y++) {
      boolean firstLine = y == 0;
      for (int x = 0; x < frame.width; x++) {
        for (int i = 0; i < ns; i++) {
          int at = y * line + x * nc + index[i];
          int px;
          // The first column predicts from the sample above, the first row from the sample to the
          // left, and the very first sample from 1 << (bits - 1), e.g. 2048 for 12 bits.
          if (x == 0) {
            px = firstLine ? 1 << (bits - 1) : samples[at - line];
          } else if (firstLine) {
            px = samples[at - nc];
          } else {
            // Only past the first row and column do all three neighbours exist: Ra to the left, Rb
            // above, Rc above-left.
            px = predict(predictor, samples[at - nc], samples[at - line], samples[at - line - nc]);
          }
          samples[at] = (px + decodeDifference(tables[i])) & mask;
        }
      }
    }
    // Shifts the reconstructed values of the scan's components back up by the point transform.
    if (pointTransform > 0) {
      for (int at = 0; at < samples.length; at++) {
        for (int i = 0; i < ns; i++) {
          if (at % nc == index[i]) {
            samples[at] <<= pointTransform;
          }
        }
      }
    }
  }

  /**
   * Returns the prediction for selection values 1 to 7 from Ra, Rb and Rc; >> rounds toward minus
   * infinity. Any other selection throws IOException.
   */
  static int predict(int selection, int ra, int rb, int rc) throws IOException {
    switch (selection) {
      case 1: return ra;
      case 2: return rb;
      case 3: return rc;
      case 4: return ra + rb - rc;
      case 5: return ra + ((rb - rc) >> 1);
      case 6: return rb + ((ra - rc) >> 1);
      case 7: return (ra + rb) >> 1;
    }
    throw new IOException("Invalid lossless JPEG predictor " + selection);
  }

  /**
   * Grows the code one bit at a time until it is no larger than maxCodes for its length, then
   * looks up the category SSSS. That many extra bits follow: 010 for SSSS 3 gives v = 2 < 4, so 2
   * - 8 + 1 = -5, while 101 gives 5. Category 16 has no extra bits and means 32768.
   */
  int decodeDifference(HuffmanTable ht) throws IOException {
    int code = readBit();
    int length = 1;
    while (code > ht.maxCodes[length]) {
      if (++length > 16) {
        throw new IOException("Invalid Huffman code in JPEG data");
      }
      code = (code << 1) | readBit();
    }
    int ssss = ht.symbols[ht.valuePointers[length] + code - ht.minCodes[length]] & 0xff;
    if (ssss == 0) {
      return 0;
    }
    if (ssss == 16) {
      return 32768;
    }
    int v = 0;
    for (int i = 0; i < ssss; i++) {
      v = (v << 1) | readBit();
    }
    return v < (1 << (ssss - 1)) ? v - (1 << ssss) + 1 : v;
  }

  /**
   * Hands out bits most significant first; when a byte is used up the next one is loaded.
   */
  int readBit() {
    if (bitCount == 0) {
      // a stuffed 0xff 0x00 is one 0xff; at a marker zeros are fed
      bitBuffer = 0;
      if (pos < data.length && (data[pos] & 0xff) != 0xff) {
        bitBuffer = data[pos++] & 0xff;
      } else if (pos + 1 < data.length && data[pos + 1] == 0) {
        bitBuffer = 0xff;
        pos += 2;
      }
      // A marker or the end of data leaves pos in place and yields eight zero bits.
      bitCount = 8;
    }
    bitCount--;
    return (bitBuffer >> bitCount) & 1;
  }

  /**
   * Skips every 0xff that is followed by 0x00 or another 0xff, so stuffed bytes and fill bytes are
   * never taken for markers; on a hit pos is left after the marker code.
   */
  int nextMarker() throws IOException {
    for (; pos + 1 < data.length; pos++) {
      int m = data[pos + 1] & 0xff;
      if ((data[pos] & 0xff) == 0xff && m != 0 && m != 0xff) {
        pos += 2;
        return m;
      }
    }
    throw new IOException("Unexpected end of JPEG data");
  }

  /**
   * Big endian, as in all JPEG segment fields.
   */
  int readUInt16(int p) {
    return ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
  }

  /*
   * encodes samples (interleaved by component, each within precision bits)
   * @param predictor selection value 1-7
   * @return the JPEG stream, SOI to EOI
   */
  public static byte[] encode(int[] samples, int width, int height, int components,
                              int precision, int predictor) throws IOException {
    int line = width * components;
    int[] diffs = new int[samples.length];
    int[] freq = new int[17];

    for (int i = 0; i < samples.length; i++) {
      // x is the column of sample i, used to find the first column of each row.
      int x = (i % line) / components;
      int px;
      if (x == 0) {
        // The same predictions as decodeScan with no point transform, so the decoder rebuilds the
        // samples exactly.
        px = i < line ? 1 << (precision - 1) : samples[i - line];
      } else if (i < line) {
        px = samples[i - components];
      } else {
        px = predict(predictor, samples[i - components], samples[i - line], samples[i - line - components]);
      }
      // difference modulo 2^16
      diffs[i] = ((samples[i] - px) << 16) >> 16;
      // A difference of 40000 has already been folded to -25536; its category (number of magnitude
      // bits) is counted for the table.
      freq[category(diffs[i])]++;
    }

    // Reading the generated segment back through HuffmanTable yields the codes; the loop stops at
    // the first zero code size and stores code and size per category.
    byte[] dht = tableSegment(freq);
    HuffmanTable ht = new HuffmanTable();
    ht.read(dht, 0);
    int[] codes = new int[17];
    int[] sizes = new int[17];
    for (int k = 0; ht.codeSizes[k] != 0; k++) {
      codes[ht.symbols[k]] = ht.codes[k];
      sizes[ht.symbols[k]] = ht.codeSizes[k];
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeMarker(out, 0xd8, 0);
    // SOF3 length 8 + 3n: length field 2, precision 1, height 2, width 2, count 1, then per
    // component an id from 1, sampling 1x1 and table 0.
    writeMarker(out, 0xc3, 8 + 3 * components);
    out.write(precision);
    writeUInt16(out, height);
    writeUInt16(out, width);
    out.write(components);
    for (int c = 0; c < components; c++) {
      out.write(c + 1);
      out.write(0x11);
      out.write(0);
    }
    // Only the marker is written here because dht already begins with its own length field.
    out.write(0xff);
    out.write(0xc4);
    out.write(dht, 0, dht.length);
    // SOS length 6 + 2n; every component uses table 0, followed by the predictor, an end byte of 0
    // and a zero point transform.
    writeMarker(out, 0xda, 6 + 2 * components);
    out.write(components);
    for (int c = 0; c < components; c++) {
      out.write(c + 1);
      out.write(0);
    }
    out.write(predictor);
    out.write(0);
    out.write(0);

    // entropy coded data: Huffman code of the category, then its extra bits
    int[] bits = new int[2];
    for (int i = 0; i < diffs.length; i++) {
      int ssss = category(diffs[i]);
      writeBits(out, bits, codes[ssss], sizes[ssss]);
      if (ssss != 0 && ssss != 16) {
        // A negative difference is written as diff - 1 in ssss bits: -5 becomes -6, whose low
        // three bits 010 the decoder reads back as -5.
        writeBits(out, bits, diffs[i] < 0 ? diffs[i] - 1 : diffs[i], ssss);
      }
    }
    // fill the last byte with ones
    writeBits(out, bits, 0x7f, 7);
    // If no bits were left pending, the seven padding ones stay in state and only the EOI marker
    // follows.
    writeMarker(out, 0xd9, 0);
    return out.toByteArray();
  }

  /**
   * Counts the bits of the magnitude: 0 gives 0, ±5 gives 3, -32768 gives 16.
   */
  static int category(int diff) {
    int ssss = 0;
    for (int a = diff < 0 ? -diff : diff; a != 0; a >>= 1) {
      ssss++;
    }
    return ssss;
  }

  /*
   * the bits are collected in state[0], state[1] counts them; whole bytes go out
   */
  static void writeBits(ByteArrayOutputStream out, int[] state, int value, int size) {
    // The value is masked to size bits and appended below the pending bits; only the low state[1]
    // bits are still to be written.
    state[0] = (state[0] << size) | (value & ((1 << size) - 1));
    state[1] += size;
    while (state[1] >= 8) {
      state[1] -= 8;
      int b = (state[0] >> state[1]) & 0xff;
      out.write(b);
      // A 0x00 after each written 0xff keeps data bytes from reading as a marker.
      if (b == 0xff) {
        out.write(0);
      }
    }
  }

  /**
   * A length of 0 writes no length field, as for SOI and EOI.
   */
  static void writeMarker(ByteArrayOutputStream out, int marker, int length) {
    out.write(0xff);
    out.write(marker);
    if (length > 0) {
      writeUInt16(out, length);
    }
  }

  /**
   * ByteArrayOutputStream.write(int) keeps the low eight bits, so no masking is needed.
   */
  static void writeUInt16(ByteArrayOutputStream out, int value) {
    out.write(value >> 8);
    out.write(value);
  }

  /*
   * DHT segment (from its length on) for table 0 with code lengths computed
   * from the category counts (ITU T.81 annex K.2)
   */
  static byte[] tableSegment(int[] freq) {
    // f is a working copy of the 17 category counts plus one extra slot; others links the members
    // of each merged group, and size collects the code lengths.
    int[] f = new int[18];
    int[] size = new int[18];
    int[] others = new int[18];
    System.arraycopy(freq, 0, f, 0, 17);
    // one reserved symbol keeps the code of all ones unused
    f[17] = 1;
    for (int i = 0; i < 18; i++) {
      others[i] = -1;
    }
    // Each pass takes the two least frequent live entries, v1 the smallest (the later index on
    // ties) and v2 the next, merges v2's count into v1 and lengthens the code of every symbol in
    // both groups by one; it ends when one entry is left.
    while (true) {
      int v1 = -1;
      int v2 = -1;
      for (int i = 0; i < 18; i++) {
        if (f[i] == 0) {
          continue;
        }
        if (v1 < 0 || f[i] <= f[v1]) {
          v2 = v1;
          v1 = i;
        } else if (v2 < 0 || f[i] <= f[v2]) {
          v2 = i;
        }
      }
      if (v2 < 0) {
        break;
      }
      f[v1] += f[v2];
      f[v2] = 0;
      size[v1]++;
      while (others[v1] >= 0) {
        v1 = others[v1];
        size[v1]++;
      }
      others[v1] = v2;
      size[v2]++;
      while (others[v2] >= 0) {
        v2 = others[v2];
        size[v2]++;
      }
    }
    // counts[n] is the number of symbols given a code of n bits.
    int[] counts = new int[33];
    for (int i = 0; i < 18; i++) {
      if (size[i] > 0) {
        counts[size[i]]++;
      }
    }
    // no code longer than 16 bits
    for (int i = 32; i > 16; i--) {
      // A pair at length i is replaced by one code at i - 1, and one code at the nearest shorter
      // used length j becomes two at j + 1, which keeps the code complete while shortening it.
      while (counts[i] > 0) {
        int j = i - 2;
        while (counts[j] == 0) {
          j--;
        }
        counts[i] -= 2;
        counts[i - 1]++;
        counts[j + 1] += 2;
        counts[j]--;
      }
    }
    // The extra symbol was given a code of the longest length, so one code is taken off there; the
    // code of all ones then stays unused.
    int longest = 16;
    while (counts[longest] == 0) {
      longest--;
    }
    counts[longest]--;

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int symbolCount = 0;
    for (int i = 0; i < 17; i++) {
      if (freq[i] > 0) {
        symbolCount++;
      }
    }
    // Length 19 + n: two length bytes, one class and identifier byte (0, table 0), 16 counts and n
    // symbols.
    writeUInt16(out, 19 + symbolCount);
    out.write(0);
    for (int i = 1; i <= 16; i++) {
      out.write(counts[i]);
    }
    // Symbols are listed by code length, then by value, the order the counts describe; the extra
    // symbol is left out because i stops at 16.
    for (int s = 1; s <= 32; s++) {
      for (int i = 0; i < 17; i++) {
        if (freq[i] > 0 && size[i] == s) {
          out.write(i);
        }
      }
    }
    return out.toByteArray();
  }

}

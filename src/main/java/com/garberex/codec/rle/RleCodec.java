package com.garberex.codec.rle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes RLE data: a header with a segment count and 15 offsets, then one run-coded segment of
 * frameSize bytes per segment.
 */
public class RleCodec {

  // values read from the header
  int segmentCount;
  int[] segmentOffsets; // 15 segment offsets

  // derived values
  int frameSize;
  int width;
  int height;

  // constants
  final static int MAX_RUN_LENGTH = 128;

  // for reading we need number of segment, size of the image (for decompressions);
  public RleCodec() {
    width = 0;
    height = 0;
    frameSize = width * height;
  }

  /**
   * Must be called before read or decodeBytes, since frameSize is the decoded size of each
   * segment.
   */
  public void setDimension(int width, int height) {
    this.width = width;
    this.height = height;
    this.frameSize = width * height;
  }

  public void processHeader(InputStream in) throws IOException {
    segmentCount = StreamUtils.get4bytes(in);
    // the header holds 15 segment offsets
    segmentOffsets = new int[15];
    // A count outside 0 to 15 is rejected. All 15 offsets are read regardless of the count.
    if (segmentCount < 0 || segmentCount > segmentOffsets.length) {
      throw new IOException("Invalid RLE segment count: " + segmentCount);
    }
    for (int i = 0; i < segmentOffsets.length; i += 1) {
      segmentOffsets[i] = StreamUtils.get4bytes(in);
    }
  }

  /**
   * A header n of 0 to 127 copies the next n + 1 bytes. A header of -1 to -127 repeats the next
   * byte 1 - n times. A header of -128 is skipped.
   */
  public byte[] decodeBytes(InputStream in) throws IOException {
    int writeIndex = 0;
    int processedBytes = 0;
    byte header;
    byte[] segment = new byte[frameSize];

    while (writeIndex < frameSize) {
      header = (byte) in.read();
      // positive value means length of nonrepetitive sequence
      if (header >= 0 && header <= 127) {
        for (int i = 0; i < header + 1; i += 1) {
          // Output stops at frameSize. Literal bytes beyond it are not read.
          if (writeIndex < frameSize) {
            segment[writeIndex++] = (byte) in.read();
          }
        }
      }
      // negative value means the length of sequence of repeated value
      else if (header <= -1 && header >= -127) {
        int rep = -header;
        byte repeated = (byte) in.read();
        for (int i = 0; i < rep + 1; i += 1) {
          if (writeIndex < frameSize) {
            segment[writeIndex++] = repeated;
          }
        }
      }
    }
    return segment;
  }

  /**
   * buff holds pending literal bytes and runValue/runLength a pending run. A literal of n bytes
   * gets header n - 1; a run of n gets 1 - n, e.g. 5 gives 0xfc.
   */
  public byte[] encodeBytes(InputStream inputStream) throws IOException {
    int value;
    int runValue = 0;
    int runLength = 0;
    byte[] buff = new byte[MAX_RUN_LENGTH];
    int buffLength = 0;

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    while (true) {
      value = inputStream.read();
      // end of the input: write the pending literal bytes, then the pending run
      if (value == -1) {
        if (buffLength > 0) {
          outputStream.write(buffLength - 1);
          outputStream.write(buff, 0, buffLength);
        }
        if (runLength > 0) {
          outputStream.write(1 - runLength);
          outputStream.write(runValue);
        }
        return outputStream.toByteArray();
      }

      // input buffer is empty
      if (buffLength == 0) {
        // output buffer is empty
        if (runLength == 0) {
          runValue = value;
          runLength++;
        }
        // output buffer contains one value
        else {
          if (runValue == value) {
            runLength++;
            // if count 128 values that are same write it and flush buffers
            if (runLength == MAX_RUN_LENGTH) {
              // negative value means how many times copy the byte of data value
              outputStream.write(1 - runLength);
              outputStream.write(runValue);
              runLength = 0;
            }
          }
          // value not equals
          // if buffer contains more than two same chars
          else {
            // Three or more equal bytes are written as a run. One or two move into the literal
            // buffer instead.
            if (runLength > 2) {
              // store the previous data into output extension
              // and make new empty out extension
              outputStream.write(1 - runLength);
              outputStream.write(runValue);
              runLength = 1;// save old value first for counting new buffer
              runValue = value;// save actual value for comparing with other values
            } else {
              for (int i = 0; i < runLength; i += 1) {
                buff[buffLength++] = (byte) runValue;

                if (buffLength == MAX_RUN_LENGTH) {
                  // writing input buffer with inital value
                  outputStream.write(buffLength - 1);
                  outputStream.write(buff, 0, buffLength);
                  buffLength = 0;
                }
              }
              // flush old value
              runLength = 0;
              //add also new actual value
              buff[buffLength++] = (byte) value;
              if (buffLength == MAX_RUN_LENGTH) {
                //if whole input buffer is full write it and empty
                outputStream.write(buffLength - 1);
                outputStream.write(buff, 0, buffLength);
                buffLength = 0;
              }
            }
          }
        }
      }
// buffer not empty
      else {
        // output buffer is empty
        if (runLength == 0) {
          // if previous char in input buffer is same ass actual value
          if (buff[buffLength - 1] == value) {
            // A repeat of the last literal byte takes that byte back out of the buffer and starts
            // a run of 2.
            runValue = value;
            runLength = 2;
            buffLength--;
          } else {
            buff[buffLength++] = (byte) value;
            if (buffLength == MAX_RUN_LENGTH) {
              outputStream.write(buffLength - 1);
              outputStream.write(buff, 0, buffLength);
              buffLength = 0;
            }
          }
        }
        // output buffer contains one value
        else {
          if (value == runValue) {
            runLength++;
            // When the run reaches 128, the literal bytes before it are written first, then the
            // run.
            if (runLength == MAX_RUN_LENGTH) {
              // write and empty input buffer
              outputStream.write(buffLength - 1);
              outputStream.write(buff, 0, buffLength);
              // write output buffer with actual value
              outputStream.write(1 - runLength);
              outputStream.write(runValue);
              // empty both buffers
              runLength = 0;
              buffLength = 0;
            }
          } else {
            // write into byte stream input buffer and empty it
            // after it empty also output buffer
            outputStream.write(buffLength - 1);
            outputStream.write(buff, 0, buffLength);
            buffLength = 0;
            outputStream.write(1 - runLength);
            outputStream.write(runValue);
            runLength = 1;
            runValue = value;
          }
        }
      }
    }
  }

  /**
   * Returns all segments one after another, frameSize bytes each. The stream is reset to its mark
   * for every segment, so it needs mark support.
   */
  public byte[] read(InputStream in) throws IOException {
    if (!in.markSupported()) {
      in = new BufferedInputStream(in);
    }
    processHeader(in);
    // The mark is set after the header, so each skip starts at byte 64 of the data.
    in.mark(Integer.MAX_VALUE);
    byte[] pixels = new byte[frameSize * segmentCount];
    int writeIndex = 0;
    int processed = 0;
    byte[] segment;
    while (processed < segmentCount) {
      // a segment starts at its offset from the header (64 bytes), after any padding
      in.reset();
      // Offsets count from the start of the header, which holds 16 four-byte numbers, 64 bytes.
      in.skip(segmentOffsets[processed] - 64);
      segment = decodeBytes(in);
      System.arraycopy(segment, 0, pixels, writeIndex, segment.length);
      processed++;
      writeIndex += frameSize;
    }

    return pixels;
  }

  public byte[] write(InputStream byteSource) throws IOException {

    return null;
  }


}

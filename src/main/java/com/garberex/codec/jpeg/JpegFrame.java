/*
 * Holds frame-level JPEG values: sample precision, size, restart interval, up to four Huffman
 * tables, and the component lists.
 */
package com.garberex.codec.jpeg;

public class JpegFrame {

  int precision;
 
  int componentCount;

  int width;
  int height;
  int restartInterval;

  public HuffmanTable[] hts = new HuffmanTable[4];
  public ScanComponent[] scomps; 
  public ComponentSpec[] fcomps; 

  public JpegFrame() {
  }

}

package com.garberex.codec.jpeg;

// values read from SOF0

public class ComponentSpec {
  int componentId;
  /**
   * Sampling factors are stored exactly as read; nothing here checks their range.
   */
  int horizontalSampling;
  int verticalSampling;
}

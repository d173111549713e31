/*
 * Pairs a scan component id with the index of its table.
 */
package com.garberex.codec.jpeg;

public class ScanComponent {
  int componentId;
  int tableIndex;
}

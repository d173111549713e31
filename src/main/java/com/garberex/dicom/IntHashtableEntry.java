/*
 * One bucket node of an int-keyed hash table, chained through next; clone copies the whole chain
 * but shares each value.
 */
package com.garberex.dicom;

class IntHashtableEntry {
      int hash;
      int key;
      Object value;
      IntHashtableEntry next;

      protected Object clone() {
	  IntHashtableEntry entry = new IntHashtableEntry();
	  entry.hash = hash;
	  entry.key = key;
	  entry.value = value;
  	  entry.next = (next != null) ? (IntHashtableEntry)next.clone() : null;
	  return entry;
      }
  };

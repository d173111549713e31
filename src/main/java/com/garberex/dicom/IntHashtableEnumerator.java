/*
 * Walks a bucket array of IntHashtableEntry chains from the last slot to the first, yielding each
 * entry's key as an Integer or its value, in bucket order rather than sorted.
 */
package com.garberex.dicom;

import java.util.Enumeration;
import java.util.NoSuchElementException;

  class IntHashtableEnumerator implements Enumeration {
      boolean returnKeys;
      int index;
      IntHashtableEntry table[];
      IntHashtableEntry nextEntry;

      IntHashtableEnumerator(IntHashtableEntry table[], boolean returnKeys) {
    this.table = table;
          this.returnKeys = returnKeys;
      this.index = table.length;
      }

      public boolean hasMoreElements() {
	  if (nextEntry != null) {
	      return true;
	  }
      while (index-- > 0) {
	      if ((nextEntry = table[index]) != null) {
		  return true;
	      }
	  }
	  return false;
      }

      /**
       * Calling hasMoreElements first is optional: when no entry is pending this scans to the next
       * filled slot itself, and it throws NoSuchElementException once every slot is used up.
       */
      public Object nextElement() {
	 if (nextEntry == null) {
              while ((index-- > 0) && ((nextEntry = table[index]) == null));
	  }
	  if (nextEntry != null) {
	      IntHashtableEntry entry = nextEntry;
	      nextEntry = entry.next;
          return returnKeys ? new Integer(entry.key) : entry.value;
	  }
	  throw new NoSuchElementException("IntHashtableEnumerator");
      }
  }

/*
 * Maps int keys to objects in an array of buckets, each a singly linked chain of
 * IntHashtableEntry. A key's bucket is its value with the sign bit cleared, modulo the table
 * length. put grows the table once count reaches threshold, three quarters of the length. The
 * Object-keyed methods unwrap an Integer and call the int versions.
 */
package com.garberex.dicom;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * A hash table with <code>int</code> keys, chained in buckets of
 * <code>IntHashtableEntry</code>.
 */
class IntHashtable extends Dictionary {
    private IntHashtableEntry table[];
    private int count;
    private int threshold;

    IntHashtable() {
        // 101 buckets give a threshold of (int)(101 * 0.75f) = 75.
        table = new IntHashtableEntry[101];
        threshold = (int) (table.length * 0.75f);
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public Enumeration keys() {
        return new IntHashtableEnumerator(table, true);
    }

    public Enumeration elements() {
        return new IntHashtableEnumerator(table, false);
    }

    private int index(int key) {
        // Clearing the sign bit keeps negative keys in range, e.g. -1 becomes 2147483647, which
        // lands in bucket 33 of 101.
        return (key & 0x7FFFFFFF) % table.length;
    }

    boolean containsKey(int key) {
        return get(key) != null;
    }

    Object get(int key) {
        for (IntHashtableEntry e = table[index(key)]; e != null; e = e.next) {
            if (e.key == key)
                return e.value;
        }
        return null;
    }

    public Object get(Object key) {
        // A key that is not an Integer throws ClassCastException, and null throws
        // NullPointerException.
        return get(((Integer) key).intValue());
    }

    /**
     * Doubles the table and moves every entry into its new bucket.
     */
    private void rehash() {
        IntHashtableEntry oldTable[] = table;
        // The length goes 101, 203, 407, and the threshold is recomputed from it.
        table = new IntHashtableEntry[oldTable.length * 2 + 1];
        threshold = (int) (table.length * 0.75f);
        for (int i = oldTable.length; i-- > 0;) {
            for (IntHashtableEntry old = oldTable[i]; old != null;) {
                IntHashtableEntry e = old;
                old = old.next;
                int idx = index(e.key);
                // Entries are relinked rather than copied, each pushed onto the front of its new
                // chain.
                e.next = table[idx];
                table[idx] = e;
            }
        }
    }

    Object put(int key, Object value) {
        for (IntHashtableEntry e = table[index(key)]; e != null; e = e.next) {
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }
        }
        if (count >= threshold)
            rehash();
        IntHashtableEntry e = new IntHashtableEntry();
        e.hash = key;
        e.key = key;
        e.value = value;
        e.next = table[index(key)];
        table[index(key)] = e;
        count++;
        return null;
    }

    public Object put(Object key, Object value) {
        return put(((Integer) key).intValue(), value);
    }

    Object remove(int key) {
        int idx = index(key);
        for (IntHashtableEntry e = table[idx], prev = null; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                if (prev != null)
                    prev.next = e.next;
                else
                    table[idx] = e.next;
                count--;
                return e.value;
            }
        }
        return null;
    }

    public Object remove(Object key) {
        return remove(((Integer) key).intValue());
    }

    void clear() {
        // Clearing keeps the current table length and threshold.
        for (int i = table.length; --i >= 0;)
            table[i] = null;
        count = 0;
    }
}

/*
 * Keeps one chain of directory record nodes linked through their next references, with a fixed
 * head and a cached tail so appends need no walk. Lookups and typed counts call the nodes' own
 * find methods from the head, and those skip records whose in-use flag is zero. The inner iterator
 * walks the same chain, finding the next match one step ahead. Its remove marks the returned
 * record and its lower records inactive rather than unlinking them.
 */
package com.dordarex.dicom.media;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.dordarex.dicom.util.IDicomObjectFilter;

import java.util.Iterator;

public class DREntity {

    private final DRNode first;
    /**
     * Tail of the chain, which add links onto. It starts at first.getLast() because the head may
     * already carry followers.
     */
    private DRNode last;

    public DREntity(DRNode first) {
        this.first = first;
        this.last = first.getLast();
    }

    public final DRNode getFirst() {
        return first;
    }

    /**
     * Links next after the current tail and stores offset in the old tail's dataset. It then moves
     * the tail to the end of next's own chain, so a pre-linked chain of three nodes is appended
     * whole.
     */
    public void add(DRNode next, Long offset) {
        last.setNext(next, offset);
        last = next.getLast();
    }

    public DRNode find(DRNode search) {
        return first.find(search);
    }

    public DRNode find(String type, String key) {
        return first.find(type, key);
    }

    /**
     * Counts every linked node, inactive ones included, unlike the typed counts, which go through
     * find.
     */
    public int getCount() {
        int n = 0;
        for (DRNode iter = first; iter != null; iter = iter.getNext())
            ++n;
        return n;
    }

    public int getCount(String type) {
        try {
            return getCount(type, null);
        } catch (DicomException ex) {
            // throw rt ex because filter == null
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Each pass jumps to the next in-use match and then steps past it. With matches at nodes 2 and
     * 5 of 6, the passes stop at node 3, then node 6, then find nothing and break, giving 2.
     */
    public int getCount(String type, IDicomObjectFilter filter)
            throws DicomException {
        int n = 0;
        for (DRNode iter = first; iter != null; ++n) {
            iter = iter.find(type, filter);
            if (iter == null) break;
            iter = iter.getNext();
        }
        return n;
    }

    public Iterator iterator() {
        try {
            return new DRIterator(null, null);
        } catch (DicomException ex) {
            // throw rt ex because filter == null
            throw new RuntimeException(ex.toString());
        }
    }

    public Iterator iterator(String type) {
        try {
            return new DRIterator(type, null);
        } catch (DicomException ex) {
            // throw rt ex because filter == null
            throw new RuntimeException(ex.toString());
        }
    }

    public Iterator iterator(String type, IDicomObjectFilter filter)
            throws DicomException {
        return new DRIterator(type, filter);
    }

    // Inner Classes -----------------------------------------------------------

    class DRIterator implements Iterator {
        private final String type;
        private final IDicomObjectFilter filter;
        private DRNode next;
        private DRNode remove;

        DRIterator(String type, IDicomObjectFilter filter)
                throws DicomException {
            this.type = type;
            this.filter = filter;
            // The first match is found here, so hasNext is only a null test. A filter exception at
            // this point propagates from the constructor.
            this.next = first.find(this.type, this.filter);
            this.remove = null;
        }

        public Object next() {
            this.remove = this.next;
            // Steps past the node being returned and searches on for the next match. A filter
            // exception there ends the iteration instead of reaching the caller.
            this.next = this.next.getNext();
            if (this.next != null) {
                try {
                    this.next =
                            this.next.find(this.type, this.filter);
                } catch (DicomException ex) {
                    ex.printStackTrace(Debug.out);
                    this.next = null;
                }
            }
            return remove;
        }

        public boolean hasNext() {
            return this.next != null;
        }

        /**
         * Valid once per call of next. delete deactivates the record and its subtree, but the node
         * stays linked and later finds skip it.
         */
        public void remove() {
            if (this.remove == null)
                throw new IllegalStateException();
            remove.delete();
            remove = null;
        }
    }
}

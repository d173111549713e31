/*
 * Wraps one directory record dataset as a node in a singly linked chain, with an optional lower
 * entity holding its child chain. Type, key and hash are fixed at construction. The in-use flag is
 * cached in a field and written back to the dataset on every change, and the offset-taking setters
 * likewise write link offsets into the dataset. All find methods scan forward from the receiver
 * and skip nodes whose flag is zero, so inactive records stay linked but are invisible to lookups
 * and iterators.
 */
package com.dordarex.dicom.media;

import com.garberex.dicom.Debug;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.util.IDicomObjectFilter;

import java.util.Iterator;

public class DRNode {

    private final DicomObject dataset;
    private final String type;
    private final String key;
    /**
     * Precomputed from type and key, which never change, so hashCode stays consistent with equals.
     */
    private final int hashCode;
    private DRNode next = null;
    private DREntity lowerEntity = null;
    /**
     * Cached copy of the dataset's in-use value. Zero means inactive.
     */
    private int inUse;

    public DRNode(DicomObject dataset) throws DicomException {
        this.dataset = dataset;
        this.type = dataset.getS(48); // directory record type
        this.key = getKeyFrom(dataset, this.type);
        this.hashCode =
                this.type.hashCode() + (this.key != null ? key.hashCode() : 0);
        this.inUse = dataset.getI(46); // record in-use flag
    }

    public final DicomObject getDataset() {
        return dataset;
    }

    public final String getType() {
        return type;
    }

    public final String getKey() {
        return key;
    }

    public final DRNode getNext() {
        return next;
    }

    /**
     * Walks to the tail. DREntity uses this to keep its cached end current after an append.
     */
    DRNode getLast() {
        DRNode last = this;
        while (last.next != null) last = last.next;
        return last;
    }

    DRNode findInUse() {
        for (DRNode iter = this; iter != null; iter = iter.next)
            if (iter.inUse != 0) return iter;
        return null;
    }

    DRNode find(DRNode search) {
        for (DRNode iter = this; iter != null; iter = iter.next)
            if (iter.inUse != 0 && iter.equals(search)) return iter;
        return null;
    }

    /**
     * A null type or filter matches anything. The filter runs only on in-use nodes of the right
     * type, and its DicomException passes to the caller.
     */
    DRNode find(String type, IDicomObjectFilter filter) throws DicomException {
        for (DRNode iter = this; iter != null; iter = iter.next)
            if (iter.inUse != 0
                    && (type == null || type.equals(iter.type))
                    && (filter == null || filter.accept(iter.getDataset())))
                return iter;
        return null;
    }

    DRNode find(String type, String key) {
        for (DRNode iter = this; iter != null; iter = iter.next)
            if (iter.inUse != 0
                    && (key == null || key.equals(iter.key))
                    && (type == null || type.equals(iter.type)))
                return iter;
        return null;
    }

    DRNode find(String type) {
        for (DRNode iter = this; iter != null; iter = iter.next)
            if (iter.inUse != 0
                    && (type == null || type.equals(iter.type)))
                return iter;
        return null;
    }

    public final DREntity getLowerEntity() {
        return lowerEntity;
    }

    public final int getInUse() {
        return inUse;
    }

    public final boolean isInUse() {
        return (inUse != 0);
    }

    public final void setNext(DRNode next) {
        this.next = next;
    }

    /**
     * Updates the link first and then records offset in this dataset. A DicomException is rethrown
     * unchecked, and the link has already changed by then.
     */
    public void setNext(DRNode next, Long offset) {
        setNext(next);
        try {
            dataset.set(45, offset); // offset of next record
        } catch (DicomException ex) {
            ex.printStackTrace(Debug.out);
            throw new RuntimeException(ex.toString());
        }
    }

    public final void setLowerEntity(DREntity lowerEntity) {
        this.lowerEntity = lowerEntity;
    }

    void setLowerEntity(DREntity lowerEntity, Long offset) {
        setLowerEntity(lowerEntity);
        try {
            dataset.set(47, offset); // offset of lower entity
        } catch (DicomException ex) {
            ex.printStackTrace(Debug.out);
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Appends to an existing lower chain, or starts one with lower as its head and records offset
     * in this dataset.
     */
    void addLower(DRNode lower, Long offset) {
        if (lowerEntity != null) {
            lowerEntity.add(lower, offset);
        } else {
            setLowerEntity(new DREntity(lower), offset);
        }
    }

    public final void setInactive() {
        setInUse(0);
    }

    public final void setInUse() {
        setInUse(0xffff);
    }

    /**
     * The field is updated only after the dataset write succeeds, so on failure both keep their
     * old value.
     */
    public void setInUse(int flag) {
        try {
            dataset.set(46, new Integer(flag));
        } catch (DicomException ex) {
            ex.printStackTrace(Debug.out);
            throw new RuntimeException(ex.toString());
        }
        this.inUse = flag;
    }

    /**
     * Fails on an already inactive node. Otherwise it deactivates the whole subtree depth first.
     * The lower iterator yields only in-use children, so each recursive call meets an active node.
     */
    public void delete() {
        if (!isInUse())
            throw new IllegalStateException();
        if (lowerEntity != null) {
            final Iterator it = lowerEntity.iterator();
            while (it.hasNext()) {
                final DRNode lower = (DRNode) it.next();
                lower.delete();
            }
        }
        setInactive();
    }

    /**
     * A value at tag 53 wins. Otherwise the tag depends on type: a STUDY record without it returns
     * the value at 425, and an unrecognised type falls back to 63.
     */
    public static String getKeyFrom(DicomObject dataset, String type) {
        String key = (String) dataset.get(53);
        if (key != null) return key;
        int keyTag;
        if ("SERIES".equals(type)) {
            keyTag = 426;
        } else if ("STUDY".equals(type)) {
            keyTag = 425;
        } else if ("PATIENT".equals(type)) {
            keyTag = 148;
        } else {
            keyTag = 63;
        }
        return (String) dataset.get(keyTag);
    }

    public final int hashCode() {
        return this.hashCode;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o != null && o instanceof DRNode)
            return equals((DRNode) o);
        return false;
    }

    /**
     * The same dataset instance always matches. Otherwise the key must be non-null and equal and
     * the type equal, so two distinct records without a key are never equal. The hash comparison
     * rejects most mismatches cheaply.
     */
    public boolean equals(DRNode that) {
        if (this.dataset == that.dataset) return true;
        return this.hashCode == that.hashCode
                && this.key != null
                && this.key.equals(that.key)
                && this.type.equals(that.type);
    }

    /**
     * Merges the records' datasets into a new object in array order, using appendVRs when trim is
     * set and setVRs otherwise.
     */
    public static DicomObject createComposite(DRNode[] records, boolean trim)
            throws DicomException {
        DicomObject composite = new DicomObject();
        for (int i = 0; i < records.length; ++i) {
            DicomObject dcm = records[i].getDataset();
            if (trim) {
                composite.appendVRs(dcm);
            } else {
                composite.setVRs(dcm);
            }
        }
        return composite;
    }
}

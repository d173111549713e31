/*
 * Adapts a DicomObject tree to the Swing TreeNode interface so that a tree view can browse it. A
 * node's children are the items of sequence 1451 of its wrapped dataset. Each getChildAt call
 * builds a new node whose id extends the parent's with a one-based position, so a root given id
 * "1" yields "1.1", "1.2" and so on. Nodes keep no child list: the child count is read once in the
 * constructor, and the dataset is queried on demand. toString builds a one-line label from the
 * dataset's fields for display in the tree.
 */
package com.dordarex.dicom.tools.sr;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/** TreeNode for TreeModels based on DICOM structures (DICOM-SR). */
final public class DicomObjectNode implements TreeNode {

    /** Parent TreeNode of this DicomObjectNode. */
    TreeNode _parent = null;

    /** User specified ID of this DicomObjectNode. */
    String _id = null;

    /** DicomObject represented by this DicomObjectNode. */
    DicomObject _dataset = null;

    /** Number of children of this DicomObjectNode. */
    int _childcount;

    /** Creates DicomObjectNode with given user ID, DicomObject and parent TreeNode. */
    public DicomObjectNode(String id, DicomObject dataset, TreeNode parent) {
        _id = id;
        _dataset = dataset;
        _parent = parent;
        // The count is cached once, so items added to or removed from sequence 1451 after
        // construction do not show in getChildCount, isLeaf or children.
        _childcount = _dataset.getSize(1451);
    }

    /*
     * NEW METHODS:
     */

    public DicomObject getDataset() {
        return _dataset;
    }

    /*
     * TreeNode METHODS:
     */

    /** Returns the child DicomObjectNode of this TreeNode with index. */
    public TreeNode getChildAt(int index) {
        // Any index at or beyond the cached count yields null. A new node is built on every call,
        // so two calls for the same index return distinct objects sharing one dataset. The id is
        // dotted and one-based, e.g. parent "1.2" and index 0 give "1.2.1".
        return index
            < _childcount
                ? new DicomObjectNode(
                    _id + '.' + (index + 1),
                    (DicomObject) _dataset.get(1451, index),
                    this)
                : null;
    }

    /** Returns the index of the specified TreeNode. */
    public int getIndex(TreeNode node) {
        // Compares datasets by identity rather than node objects, because getChildAt makes fresh
        // nodes; this way any node wrapping the same item is found. A TreeNode of another class
        // makes the cast throw ClassCastException, and an unmatched dataset gives -1.
        DicomObject data = ((DicomObjectNode) node)._dataset;
        for (int i = 0; i < _childcount; i++) {
            if (_dataset.get(1451, i) == data) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the parent TreeNode. */
    public TreeNode getParent() {
        return _parent;
    }

    /** Returns the child count of this TreeNode. */
    public int getChildCount() {
        return _childcount;
    }

    /** Returns if getChildAt() can be called on this TreeNode. */
    public boolean getAllowsChildren() {
        // True even for leaves; isLeaf is what reports whether a node actually has children.
        return true;
    }

    /** Returns if is no child of this TreeNode. */
    public boolean isLeaf() {
        return _childcount <= 0;
    }

    /** Returns an enumerator over the children TreeNodes of this TreeNode. */
    public Enumeration children() {
        // Each enumeration keeps its own cursor and delegates to getChildAt, so it yields new node
        // objects and stops at the cached count.
        return new Enumeration() {
            int childindex = 0;

            public boolean hasMoreElements() {
                return childindex < _childcount;
            }

            public Object nextElement() {
                return getChildAt(childindex++);
            }
        };
    }

    /*
     * Object METHODS:
     */

    /** Returns String with user ID and DICOM contents of this DicomObjectNode. */
    public String toString() {
        // Any exception while reading fields becomes the label text instead of propagating, so a
        // malformed dataset still displays something.
        try {
            StringBuffer buffer = new StringBuffer();
            // The label starts with the id in parentheses, then the relationship string of field
            // 1425 when present, then a colon, e.g. "(1.2)CONTAINS:".
            buffer.append('(');
            buffer.append(_id);
            buffer.append(')');
            if (_dataset.getSize(1425) > 0) {
                buffer.append(_dataset.getS(1425));
            }
            buffer.append(':');
            // When field 1458 has values, the node is shown as a reference: its integers are
            // joined with dots, e.g. values 1, 3, 2 give "->(1.3.2)". The method then returns
            // without adding a concept name or value.
            int size = _dataset.getSize(1458);
            if (size > 0) {
                buffer.append("->(");
                buffer.append(_dataset.getI(1458));
                for (int i = 1; i < size; ++i) {
                    buffer.append('.');
                    buffer.append(_dataset.getI(1458, i));
                }
                buffer.append(')');
                return buffer.toString();
            }
            // Otherwise the label adds the meaning (field 93) of the first 1322 item, followed by
            // the typed value when a type string exists.
            if (_dataset.getSize(1322) > 0) {
                DicomObject concept =
                    (DicomObject) _dataset.get(1322);
                if (concept.getSize(93) > 0) {
                    buffer.append(concept.getS(93));
                }
            }
            if (_dataset.getSize(1429) > 0) {
                appendValueTo(buffer);
            }
            return buffer.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** Appends a String representation of the DICOM value to specified StringBuffer. */
    private void appendValueTo(StringBuffer buffer) throws DicomException {
        // Dispatches on the type string of field 1429, which the caller has checked is present; an
        // unrecognised type leaves only "[type] = " in the buffer.
        String type = _dataset.getS(1429);
        buffer.append('[');
        buffer.append(type);
        buffer.append("] = ");
        if (type.equals("CONTAINER")) {
            if (_dataset.getSize(1430) > 0) {
                buffer.append('{');
                buffer.append(_dataset.getS(1430));
                buffer.append('}');
            }
        } else if (type.equals("TEXT")) {
            if (_dataset.getSize(1327) > 0) {
                buffer.append(_dataset.getS(1327));
            }
        } else if (type.equals("DATETIME")) {
            if (_dataset.getSize(1434) > 0) {
                buffer.append(_dataset.getS(1434));
            }
        } else if (type.equals("DATE")) {
            if (_dataset.getSize(1323) > 0) {
                buffer.append(_dataset.getS(1323));
            }
        } else if (type.equals("TIME")) {
            if (_dataset.getSize(1324) > 0) {
                buffer.append(_dataset.getS(1324));
            }
        } else if (type.equals("PNAME")) {
            if (_dataset.getSize(1325) > 0) {
                buffer.append(_dataset.getS(1325));
            }
        } else if (type.equals("UIDREF")) {
            if (_dataset.getSize(1435) > 0) {
                buffer.append(_dataset.getS(1435));
            }
        } else if (type.equals("NUM")) {
            // Every 1440 item is rendered, with backslashes between them, e.g. two items give "5
            // mm\7 mm".
            int size = _dataset.getSize(1440);
            if (size > 0) {
                appendNumValueTo(buffer, (DicomObject) _dataset.get(1440));
                for (int i = 1; i < size; ++i) {
                    buffer.append('\\');
                    appendNumValueTo(buffer, (DicomObject) _dataset.get(1440, i));
                }
                return;
            }
        } else if (type.equals("CODE")) {
            if (_dataset.getSize(1328) > 0) {
                DicomObject concept =
                    (DicomObject) _dataset.get(1328);
                if (concept.getSize(93) > 0) {
                    buffer.append(concept.getS(93));
                }
            }
        } else if (
            type.equals("COMPOSITE")
                || type.equals("IMAGE")
                || type.equals("WAVEFORM")) {
            // Reference types show only the count of items in 121, not their UIDs.
            buffer.append(_dataset.getSize(121));
            buffer.append(" Referenced SOP items");
        } else if (type.equals("SCOORD")) {
            if (_dataset.getSize(1396) > 0) {
                buffer.append('[');
                buffer.append(_dataset.getS(1396));
                buffer.append(']');
            }
        } else if (type.equals("TCOORD")) {
            if (_dataset.getSize(1436) > 0) {
                buffer.append('[');
                buffer.append(_dataset.getS(1436));
                buffer.append(']');
            }
        }
    }

    /** Appends String representation of DICOM MeasuredValueItem to specified StringBuffer. */
    private void appendNumValueTo(StringBuffer buffer, DicomObject numValue)
        throws DicomException {
        // Emits the value from 1329 and then, if the first unit item in 1321 has a meaning in 93,
        // a space and that meaning; either part may be absent.
        if (numValue.getSize(1329) > 0) {
            buffer.append(numValue.getS(1329));
        }
        if (numValue.getSize(1321) > 0) {
            DicomObject unit =
                (DicomObject) numValue.get(1321);
            if (unit.getSize(93) > 0) {
                buffer.append(' ');
                buffer.append(unit.getS(93));
            }
        }
    }
}

package com.dordarex.dicom.ui;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.util.Tag;

import java.util.StringTokenizer;

/**
 * Row of DicomObjectTableModel: one attribute <code>tag</code> of
 * <code>obj</code>, or, if <code>tag</code> is null, the item
 * <code>itemIndex</code> of the sequence row <code>parent</code>; an item
 * row with a null object marks the end of the sequence.
 */
public class DicomObjectTableRow
{

    public DicomObjectTableRow(Tag tag,
                               DicomObject obj,
                               DicomObjectTableRow parent,
                               int itemIndex,
                               boolean editable)
    {
        _tag = tag;
        _obj = obj;
        _parent = parent;
        _itemIndex = itemIndex;
        _editable = editable;
    }

    /**
     * Columns: present, tag, attribute name, VR, VM and the values
     * separated by '\'.
     */
    public Object getValueAt(int column)
        throws DicomException
    {
        if (isItem())
        {
            switch (column)
            {
            // Column 0 tells a real item from the end-of-sequence marker, whose object is null.
            case 0: return new Boolean(_obj != null);
            case 1: return _indent() + (_obj != null ? "(FFFE,E000)" : "(FFFE,E0DD)");
            // The item index is 0-based but shown 1-based, so index 0 reads "Item #1".
            case 2: return _obj != null ? "Item #" + (_itemIndex + 1) : "End of Sequence";
            default: return "";
            }
        }
        // For attribute rows the size decides presence: -1 means absent, so column 0 is false and
        // column 4 is empty.
        int size = getSize();
        switch (column)
        {
        case 0: return new Boolean(size >= 0);
        case 1: return _indent() + _tag;
        case 2: return _tag.getDescription();
        case 3: return _tag.getTypePrompt();
        case 4: return size >= 0 ? String.valueOf(size) : "";
        default:
            // A sequence shows no values here; its items get rows of their own.
            if (isTypeSQ())
            {
                return "";
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < size; ++i)
            {
                // Three values give "A\B\C". A null value leaves an empty field, e.g. "A\\C", so
                // the values keep their positions.
                if (i > 0)
                {
                    sb.append('\\');
                }
                String s = _obj.getS_ge(_tag.getGroup(), _tag.getElement(), i);
                if (s != null)
                {
                    sb.append(s);
                }
            }
            return sb.toString();
        }
    }

    /** Column 0 (present) and, for other than sequences, column 5 (values). */
    public boolean isCellEditable(int column)
    {
        // Item rows and sequences can be edited only in column 0.
        return _editable
            && (column == 0 || column == 5 && !isItem() && !isTypeSQ());
    }

    public void setEditable(boolean editable)
    {
        _editable = editable;
    }

    /** Replaces the values by the '\' separated ones in <code>s</code>. */
    public void setMultiValue(String s)
        throws DicomException
    {
        // The old values are cleared first, so the tokens replace them rather than following them.
        // An empty string leaves the attribute present with no value.
        setNull();
        // StringTokenizer skips empty tokens, so "A\\C" is stored as two values.
        StringTokenizer tok = new StringTokenizer(s, "\\");
        while (tok.hasMoreTokens())
        {
            _obj.append_ge(_tag.getGroup(), _tag.getElement(), tok.nextToken());
        }
    }

    public DicomObject getDicomObject()
    {
        return _obj;
    }

    public Tag getTag()
    {
        return _tag;
    }

    public boolean isItem()
    {
        return _tag == null;
    }

    public boolean isTypeSQ()
    {
        return _tag != null && _tag.isTypeSQ();
    }

    public DicomObjectTableRow getParent()
    {
        return _parent;
    }

    /** 0 for attributes of the top object, 1 in items of its sequences, ... */
    public int getLevel()
    {
        // Recursive through the parents; the level is the number of '>' that _indent puts before
        // the tag.
        return _parent == null ? 0 : _parent.getLevel() + 1;
    }

    public int getItemIndex()
    {
        return _itemIndex;
    }

    public void incItemIndex()
    {
        ++_itemIndex;
    }

    public void decItemIndex()
    {
        --_itemIndex;
    }

    /** Number of values, or -1 if the attribute is absent. */
    public int getSize()
    {
        // Item rows have no tag, so call this only on attribute rows.
        return _obj.getSize_ge(_tag.getGroup(), _tag.getElement());
    }

    public Object getValue(int i)
    {
        return _obj.get_ge(_tag.getGroup(), _tag.getElement(), i);
    }

    /** Appends an item to this sequence. */
    public void append(DicomObject item)
        throws DicomException
    {
        _obj.append_ge(_tag.getGroup(), _tag.getElement(), item);
    }

    /** Removes item <code>i</code> of this sequence. */
    public void deleteItem(int i)
    {
        _obj.deleteItem_ge(_tag.getGroup(), _tag.getElement(), i);
    }

    /** Removes the attribute. */
    public void deleteItem()
    {
        _obj.deleteItem_ge(_tag.getGroup(), _tag.getElement());
    }

    /** Sets the attribute present without value. */
    public void setNull()
        throws DicomException
    {
        _obj.set_ge(_tag.getGroup(), _tag.getElement(), null);
    }

    private String _indent()
    {
        StringBuffer sb = new StringBuffer();
        // For example, level 2 gives ">>".
        for (int i = getLevel(); i > 0; --i)
        {
            sb.append('>');
        }
        return sb.toString();
    }

    private final Tag _tag;
    private final DicomObject _obj;
    private final DicomObjectTableRow _parent;
    private int _itemIndex;
    private boolean _editable;
}

/*
 * Flattens a DicomObject, and optionally its file meta information, into a Vector of
 * DicomObjectTableRow for a six-column JTable. A sequence attribute is expanded inline: its row is
 * followed, for each item, by an item row and that item's attribute rows. After the last item
 * comes a closing row with a null object, whose item index equals the item count. Rows carry a
 * level and a parent row, so insertion and deletion find the extent of a subtree by scanning
 * forward while the level is deeper. Each change to the row vector is followed by the matching
 * fireTableRows event.
 */
package com.dordarex.dicom.ui;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.TagValue;
import com.dordarex.dicom.media.FileMetaInformation;
import com.dordarex.dicom.myassert.Assert;
import com.dordarex.dicom.util.Tag;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class DicomObjectTableModel
    extends AbstractTableModel
{

// Public -------------------------------------------------------

    public DicomObjectTableModel( boolean showFileMetaInfo,
                                  boolean showSequenceItems,
                                  boolean editable )
    {
        // The empty model starts with an empty DicomObject and no rows.
        _dicomObject = new DicomObject();
        _showFileMetaInfo = showFileMetaInfo;
        _showSequenceItems = showSequenceItems;
        _editable = editable;
    }

    public DicomObjectTableModel()
    {
        this(true, true, false);
    }

    public DicomObjectTableModel(DicomObject dicomObject,
                                 boolean showFileMetaInfo,
                                 boolean showSequenceItems,
                                 boolean editable)
        throws DicomException
    {
        Assert.notNull(dicomObject);
        _dicomObject = dicomObject;
        _showFileMetaInfo = showFileMetaInfo;
        _showSequenceItems = showSequenceItems;
        _editable = editable;
        DicomObject fmi = _dicomObject.getFileMetaInformation();
        if (_showFileMetaInfo && fmi != null)
        {
            // File meta rows are added first so they sit above the dataset rows. addTags relies on
            // this by scanning for the first row that belongs to the dataset.
            _initRowData(fmi, null, -1);
        }
        // A null parent and an item index of -1 mark top-level rows.
        _initRowData(_dicomObject, null, -1);
    }

    public DicomObjectTableModel(DicomObject dicomObject)
        throws DicomException
    {
        this(dicomObject, true, true, false);
    }

    public void setEditable(boolean editable)
    {
        if (_editable == editable)
        {
            return;
        }
        _editable = editable;
        // Pushes the new flag to every existing row. Rows added later take the flag passed to
        // addTags, or this field.
        for (Enumeration en = _rowdata.elements(); en.hasMoreElements();)
        {
            DicomObjectTableRow row = (DicomObjectTableRow)en.nextElement();
            row.setEditable(_editable);
        }
    }

    public void addFileMetaInfoTags(Tag[] tags, boolean editable)
        throws DicomException
    {
        DicomObject fmi = _dicomObject.getFileMetaInformation();
        if (fmi == null)
        {
            // When the dataset has no file meta information yet, it is created and attached before
            // any of its tags are added.
            fmi = new FileMetaInformation(_dicomObject, "1.2.840.10008.1.2");
            _dicomObject.setFileMetaInformation(fmi);
        }
        // File meta rows always lead the table, so insertion starts its scan at row 0.
        int index = 0;
        // The returned value is the position just after the last row written, including any
        // sequence item rows.
        int lastIndex = _addTags(tags, fmi, null, -1, editable, index);
        fireTableRowsInserted(index, lastIndex);
    }

    public void addFileMetaInfoTags(Tag[] tags)
        throws DicomException
    {
        addFileMetaInfoTags(tags, _editable);
    }

    public void addTags(Tag[] tags, boolean editable)
        throws DicomException
    {
        int n = _rowdata.size();
        int index = 0;
        // Finds the first row owned by the dataset itself, skipping file meta rows. If there is
        // none, the index ends at the row count and the tags are appended.
        for (; index < n; ++index)
        {
            DicomObjectTableRow row = getRowAt(index);
            if (row.getDicomObject() == _dicomObject)
            {
                break;
            }
        }
        int lastIndex = _addTags(tags, _dicomObject, null, -1, editable, index);
        fireTableRowsInserted(index, lastIndex);
    }

    public void addTags(Tag[] tags)
        throws DicomException
    {
        addTags(tags, _editable);
    }

    public DicomObject getDicomObject()
    {
        return _dicomObject;
    }
    
    public Class getColumnClass(int column)
    {
        if (column == 0)
        {
            // Column 0 is Boolean so the table draws it as a check box.
            return Boolean.class;
        }
        return String.class;
    }
    
    public String getColumnName(int column)
    {
        // An out-of-range column throws ArrayIndexOutOfBoundsException.
        return _HEADERS[column];
    }

    public int getColumnCount() { return _HEADERS.length; }
    
    public int getRowCount() { return _rowdata.size(); }

    public DicomObjectTableRow getRowAt(int row)
    {
        return (DicomObjectTableRow)_rowdata.elementAt(row);
    }

    public Object getValueAt(int row, int column)
    {
        try
        {
            // A DicomException is printed and the cell shows null.
            return getRowAt(row).getValueAt(column);
        }
        catch (DicomException e)
        {
            System.out.println("DicomException: " + e.getMessage());
            return null;
        }
    }

    public boolean isCellEditable(int row, int column)
    {
        return getRowAt(row).isCellEditable(column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        try
        {
            // Only column 0 (the check box) and column 5 (the value) accept edits. Ticking column
            // 0 adds an empty value or a new item, and clearing it deletes. Any exception, such as
            // a wrong value type, is printed and ignored.
            switch (column)
            {
            case 0:
                if (((Boolean)value).booleanValue())
                {
                    _setNullValueAt(row);
                }
                else
                {
                    _deleteValueAt(row);
                }
                break;
            case 5:
                DicomObjectTableRow r = getRowAt(row);
                r.setMultiValue((String)value);
                fireTableRowsUpdated(row, row);
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

// Private -------------------------------------------------------

    private void _setNullValueAt(int row)
        throws DicomException
    {
        DicomObjectTableRow r = getRowAt(row);
        // For a closing row of a sequence with m items (index m), an empty item is appended. The
        // closing row moves to index m+1, and _addSeqTags then inserts the row for item m, with
        // its template tags, just above it. For example, with 2 items the closing row goes from 2
        // to 3 and item 2 is inserted at the clicked row.
        if (r.isItem())
        {
            DicomObjectTableRow parent = r.getParent();
            parent.append(new DicomObject());
      
            int index = _rowdata.indexOf(parent);
            fireTableRowsUpdated(index, index);
            r.incItemIndex();
            index = _addSeqTags(parent, _editable, row, r.getItemIndex() - 1);
            // _addSeqTags returns the position after its last insertion, so index - 1 is the last
            // new row.
            fireTableRowsInserted(row, index - 1);
        }
        else
        {
            // A sequence attribute set to an empty value gets only a closing row with index 0,
            // which can then be ticked to add the first item.
            r.setNull();
            fireTableRowsUpdated(row, row);
            if (r.isTypeSQ())
            {
                _rowdata.insertElementAt( new DicomObjectTableRow(null,
                                                                  null,
                                                                  r,
                                                                  0,
                                                                  _editable),
                                          row+1);
                fireTableRowsInserted(row+1, row+1);
            }
        }
    }

    private void _deleteValueAt(int row)
        throws DicomException
    {
        DicomObjectTableRow r = getRowAt(row);
        // Removes the item from the parent sequence. It then deletes this item row and every
        // following row until the next row that is an item at the same level, which is the next
        // item or the closing row. For example, an item at row 10 with three deeper rows and the
        // next item at 14 removes rows 10 to 13.
        if (r.isItem())
        {
            DicomObjectTableRow parent = r.getParent();
            parent.deleteItem(r.getItemIndex());
            int index = _rowdata.indexOf(parent);
            fireTableRowsUpdated(index, index);
            int level = r.getLevel();
            DicomObjectTableRow r1;
            int index1 = row;
            int index2 = index1;
            do  
            {
                _rowdata.removeElementAt(index1);
                ++index2;
                r1 = getRowAt(index1);
            } 
            while (!r1.isItem() || r1.getLevel() > level);
            fireTableRowsDeleted(index1, index2 - 1);
            // renumber the following items up to the end-of-sequence row
            while (true)
            {
                // Each later item at this level, and finally the closing row, moves down by one
                // index. The loop ends at the closing row, recognised by its null object, which
                // keeps the closing index equal to the new item count.
                if (r1.isItem() && r1.getLevel() == level)
                {
                    r1.decItemIndex();
                    fireTableRowsUpdated(index1, index1);
                    if (r1.getDicomObject() == null)
                    {
                        return;
                    }
                }
                ++index1;
                r1 = getRowAt(index1);
            }
        }
        else
        {
            // Deleting a non-item value also removes, for a sequence, every following row at a
            // deeper level: its item rows, their attributes and the closing row.
            r.deleteItem();
            fireTableRowsUpdated(row, row);
            if (r.isTypeSQ())
            {
                int level = r.getLevel();
                int index1 = row+1;
                int index2 = index1;
                while (index1 < _rowdata.size() &&
                       getRowAt(index1).getLevel() > level)
                {
                    _rowdata.removeElementAt(index1);
                    ++index2;
                }
                fireTableRowsDeleted(index1, index2-1);
            }
        }
    }
    
    private void _initRowData(DicomObject dicomObject,
                              DicomObjectTableRow parent,
                              int itemIndex)
        throws DicomException
    {
        Enumeration en = dicomObject.enumerateVRs(false, true);
        for (int i = 0; en.hasMoreElements(); ++i)
        {
            TagValue e = (TagValue)en.nextElement();
            Tag tag = new Tag(e.getGroup(), e.getElement());
            DicomObjectTableRow row = new DicomObjectTableRow(tag,
                                                              dicomObject,
                                                              parent, 
                                                              itemIndex, 
                                                              _editable);
            _rowdata.addElement(row);
            // Non-sequence attributes, or sequences whose items are hidden, produce just the
            // attribute row.
            if (!_showSequenceItems || !tag.isTypeSQ())
            {
                continue;
            }
            // A sequence with 2 items yields: the sequence row, item 0, its attributes, item 1,
            // its attributes, then a closing row with index 2.
            int m = e.size();
            for (int j = 0; j < m; ++j)
            {
                DicomObject nestedObject = (DicomObject)e.getValue(j);
                _rowdata.addElement(new DicomObjectTableRow(null,
                                                            nestedObject, 
                                                            row,
                                                            j,
                                                            _editable));
                _initRowData(nestedObject, row, j);
            }
            _rowdata.addElement(new DicomObjectTableRow(null, 
                                                        null,
                                                        row,
                                                        m,
                                                        _editable));
        }
    }

    /**
     * Places a row for tag inside the block of rows that belong to dicomObject, starting the scan
     * at index. Deeper rows (nested content) are skipped. The scan stops at a row of another
     * object at the same or a shallower level, or at the first tag greater than or equal to the
     * new one. An equal tag is replaced, and anything else is inserted there. For example, in a
     * block holding (0010,0010) and (0010,0030), adding (0010,0020) stops at (0010,0030) and is
     * inserted before it.
     */
    private int _addTag(Tag tag, 
                        DicomObject dicomObject,
                        DicomObjectTableRow parent, 
                        int itemIndex,
                        boolean editable, 
                        int index)
        throws DicomException
    {
        DicomObjectTableRow row = new DicomObjectTableRow(tag, 
                                                          dicomObject, 
                                                          parent, 
                                                          itemIndex,
                                                          editable);
        int level = row.getLevel();
        int l = _rowdata.size();
        // c stays -1 when no tagged row was compared, so reaching the end of the block always
        // inserts.
        int c = -1;
        for (; index < l; ++index)
        {
            DicomObjectTableRow r1 = getRowAt(index);
            if (r1.getLevel() > level)
            {
                continue;
            }
            if (r1.getDicomObject() != dicomObject)
            {
                break;
            }
            Tag tag1 = r1.getTag();
            if (tag1 != null)
            {
                c = tag1.compareTo(tag);
                if (c >= 0)
                {
                    break;
                }
            }
        }
        
        if (c == 0)
        {
            _rowdata.setElementAt(row, index++);
        }
        else
        {
            _rowdata.insertElementAt(row, index++);
        }
        if (tag.isTypeSQ())
        {
            // After a replaced sequence row, its existing item and closing rows are recognised by
            // item index and reused, not duplicated.
            index = _addSeqTags(row, editable, index, 0);
        }
        return index;
    }
    
    /**
     * index is carried from one tag to the next, so each tag's scan starts after the previous one.
     * Tags given in ascending order stay sorted.
     */
    private int _addTags(Tag[] tags,
                         DicomObject dicomObject,
                         DicomObjectTableRow parent,
                         int itemIndex,
                         boolean editable,
                         int index)
        throws DicomException
    {
        int i = 0;
        for (int n = tags.length; i < n; ++i)
        {
            index = _addTag(tags[i], dicomObject, parent, itemIndex, editable, index);
        }
        return index;
    }

    /**
     * Builds rows for items i to size-1 of parent's sequence, starting at index. An item row is
     * inserted unless the row at index already carries that item index. The tags from getSQTags
     * are then added to the child, and the scan moves past the remaining rows of that item. A
     * closing row with index size is added if one is not already there. Returns the position after
     * the last row handled.
     */
    private int _addSeqTags(DicomObjectTableRow parent, 
                            boolean editable,
                            int index,
                            int i)
        throws DicomException
    {
        // When getSQTags yields null, items get their item rows but no attribute rows.
        Tag[] tags = parent.getTag().getSQTags();
        int size = parent.getSize();
        int l = parent.getLevel() + 1;
        for (; i < size; ++i)
        {
            DicomObject child = (DicomObject)parent.getValue(i);
            if (index == _rowdata.size() ||
                getRowAt(index).getItemIndex() != i)
            {
                _rowdata.insertElementAt(new DicomObjectTableRow(null,
                                                                 child,
                                                                 parent, 
                                                                 i,
                                                                 editable),
                                         index++);
            }
            if (tags != null)
            {
                index = _addTags(tags, child, parent, i, editable, index);
            }
            // Skips rows that still belong to this item, stopping at the first row at item level
            // or shallower that belongs to another object.
            for (int l2 = _rowdata.size(); index < l2; ++index)
            {
                DicomObjectTableRow r = getRowAt(index);
                if (r.getLevel() <= l &&
                    r.getDicomObject() != child)
                {
                    break;
                }
            }
        }
        if (size >= 0 &&
            (index == _rowdata.size() || 
             getRowAt(index).getItemIndex() != size))
        {
            _rowdata.insertElementAt( new DicomObjectTableRow(null,
                                                              null,
                                                              parent,
                                                              size, 
                                                              editable),
                                      index++);
        }
        return index;
    }


// Private ------------------------------------------------------

    private DicomObject _dicomObject;
    /**
     * This is the default editability for new rows and for the overloads without an editable
     * argument.
     */
    private boolean _editable = false;
    private boolean _showFileMetaInfo;
    private boolean _showSequenceItems;
    /**
     * Holds the flattened rows in display order; a row's position here is its table row index.
     */
    private Vector _rowdata = new Vector();
    
    /**
     * The order must match getColumnClass and setValueAt, which treat column 0 as the check box
     * and column 5 as the value.
     */
    private static final String[] _HEADERS = { "Y/N", "Tag", "Attribute Name", "VR", "VM", "Value" };
} // DicomObjectTableModel

package com.dordarex.dicom.ui;

import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/**
 * Two-column table model over Properties: one row for each given key,
 * column 0 the key and column 1 its value, which can be edited.
 */
public class PropertiesTableModel
    extends AbstractTableModel
{

    public PropertiesTableModel(String[] keys, Properties props)
    {
        _keys = keys;
        _props = props;
    }

    /**
     * The rows are fixed by the key list. Properties under other keys are never shown but are
     * kept.
     */
    public int getRowCount() { return _keys.length; }

    public int getColumnCount() { return _HEADERS.length; }

    public String getColumnName(int column)
    {
        return _HEADERS[column];
    }

    /** Column 1 gives "" for a key without value. */
    public Object getValueAt(int row, int column)
    {
        // getProperty also consults the defaults of the Properties.
        return column == 0 ? _keys[row] : _props.getProperty(_keys[row], "");
    }

    public boolean isCellEditable(int row, int column)
    {
        return column == 1;
    }

    public void setValueAt(Object value, int row, int column)
    {
        // The value must not be null; its toString() is stored.
        _props.setProperty(_keys[row], value.toString());
        // Only this cell is redrawn.
        fireTableCellUpdated(row, column);
    }

    private final String[] _keys;
    private final Properties _props;

    private static final String[] _HEADERS = { "Key", "Value" };
}

/*
 * Table of Properties shown through PropertiesTableModel, with the key in column 0 and the value
 * in column 1. A double-click on a row looks up a CheckParam for its key. If that check offers a
 * list of tags, a choice dialog opens. A single-valued entry is replaced by the chosen tag. A
 * multi-valued entry gets the chosen tag prepended, with a comma, to its current list.
 */
package com.dordarex.dicom.ui;

import com.dordarex.dicom.util.CheckParam;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JOptionPane;

public class JPropertiesTable
    extends JSizeColumnsToFitTable
{

    public JPropertiesTable(String[] header, Properties prop, Hashtable checks)
    {
        super(new PropertiesTableModel(header, prop));
        _checks = checks;
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me)
            {
                int row = rowAtPoint(me.getPoint());
                // rowAtPoint gives -1 below the last row, and single clicks are ignored.
                if (row != -1 && me.getClickCount() == 2)
                {
                    update(row);
                }
            }
        });
    }

    private void update(int row)
    {
        String key = (String)getValueAt(row, 0);

        CheckParam check = (CheckParam)_checks.get(key);
        // Keys with no check, or with a check that has no tags, cannot be edited by double-click.
        if (check == null)
        {
            return;
        }
        String[] tags = check.getTags();
        if (tags == null)
        {
            return;
        }
        if (!check.isMulti())
        {
        	Object value = getValueAt(row, 1);
            Object tag = JOptionPane.showInputDialog(null,
                                                     "Choose one",
                                                     key,
                                                     JOptionPane.QUESTION_MESSAGE,
                                                     null,
                                                     tags,
                                                     value);
            // A null result means the dialog was cancelled. The comparison is by reference, not by
            // string contents.
            if (tag != null && tag != value)
            {
                setValueAt(tag, row, 1);
                ((PropertiesTableModel)getModel()).fireTableCellUpdated(row, 1);
            }
        }
        else
        {
        	Object newTag = JOptionPane.showInputDialog(null,
        			                                    "Choose one to add",
        			                                    key,
        			                                    JOptionPane.QUESTION_MESSAGE,
        			                                    null,
        			                                    tags,
        			                                    tags[0]);
        	if (newTag != null) {
        		String allTags = (String)newTag;
        		String tagList = (String)getValueAt(row, 1);
        		if (tagList.trim().length() > 0) {
        			// For example, an existing "A,B" and a chosen "C" give "C,A,B", and a blank
        			// value gives just "C". Duplicates are not checked.
        			allTags += ',' + tagList;
        		}
        		setValueAt(allTags, row, 1);
        		((PropertiesTableModel)getModel()).fireTableCellUpdated(row, 1);
        	}
        }
    }

    /**
     * Maps a property key to the CheckParam that supplies its allowed tags.
     */
    private Hashtable _checks;
}

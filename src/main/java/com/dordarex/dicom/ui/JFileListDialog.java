/*
 * Modal dialog that lists every regular file below a directory, found recursively, with all of
 * them preselected so the user can narrow the choice. getSelectedFiles blocks in show until OK or
 * Cancel hides the dialog. _ok records whether OK was the button used.
 */
package com.dordarex.dicom.ui;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JFileListDialog
    extends JDialog
{

    public JFileListDialog(Frame owner, String title)
    {
        // true makes the dialog modal, so show in getSelectedFiles blocks until it is hidden.
        super(owner, title, true);

        _okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The flag is set before hiding because show returns as soon as the dialog is
                    // hidden.
                    _ok = true;
                    setVisible(false);
                }
            });

        _cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setVisible(false);
                }
            });
        Container buttonPane = new JPanel();
        buttonPane.add(_okButton);
        buttonPane.add(_cancelButton);

        getContentPane().add(new JScrollPane(_list), "Center");
        getContentPane().add(buttonPane, "South");
        setSize(400, 400);
        setLocation(20, 20);
    }

    public File[] getSelectedFiles(File parent)
    {
        Vector all = listFiles(parent);

        // Returns null when there are no files, including when the directory cannot be listed.
        if (all.isEmpty())
        {
            return null;
        }
        _list.setListData(all);
        _list.setSelectionInterval(0, all.size() - 1);
        // Resets the flag so an earlier OK does not carry over. Closing the window by its frame
        // also leaves it false, which gives null.
        _ok = false;
        show();

        if (!_ok)
        {
            return null;
        }
        Object[] selected = _list.getSelectedValues();
        File[] files = new File[selected.length];
        for (int i = 0; i < selected.length; ++i)
        {
            files[i] = (File)selected[i];
        }
        return files;
    }

    private static Vector listFiles(File parent)
    {
        Vector all = new Vector();
        // listFiles yields null when parent is not a readable directory; that case gives an empty
        // list.
        File[] children = parent.listFiles();
        if (children == null)
        {
            return all;
        }
        for (int i = 0; i < children.length; ++i)
        {
            if (children[i].isFile())
            {
                all.add(children[i]);
            }
            else
            {
                // Anything that is not a regular file is descended into depth-first. Files appear
                // in the order listFiles returns them.
                all.addAll(listFiles(children[i]));
            }
        }
        return all;
    }

    private boolean _ok = false;

    private JList _list =
        new JList();

    private JButton _okButton =
        new JButton("OK");

    private JButton _cancelButton =
        new JButton("Cancel");

}

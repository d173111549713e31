package com.dordarex.dicom.ui;

import com.dordarex.dicom.util.CheckParam;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * JPropertiesTable with buttons to load the properties from and save them
 * to a file. Saving verifies them first with the checks.
 */
public class JPropertiesPanel
    extends JPanel
{

    /**
     * @param file   where to load from and save to
     * @param title  header comment of the saved file
     * @param props  edited in place, also by Load; null gives empty ones
     */
    public JPropertiesPanel(File file, String title, Properties props,
                            String[] keys, Hashtable checks)
    {
        super(new BorderLayout());
        _file = file;
        _title = title;
        // The table, Load and Save all share this one Properties object.
        _props = props != null ? props : new Properties();
        _checks = checks;
        // The table edits _props in place, so unsaved edits are what Save verifies and writes.
        _table = new JPropertiesTable(keys, _props, checks);

        _loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                load();
            }
        });
        _saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                save();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(_loadButton);
        buttonPanel.add(_saveButton);

        // The header is added by hand because the table is not inside a JScrollPane, which would
        // otherwise show it.
        add(_table.getTableHeader(), BorderLayout.NORTH);
        add(_table, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /** Reloads the properties from the file. */
    public void load()
    {
        try
        {
            FileInputStream in = new FileInputStream(_file);
            try
            {
                // The properties are cleared first, so keys missing from the file lose their old
                // values. If loading fails midway, they stay cleared or partly loaded, and the
                // table is not refreshed.
                _props.clear();
                _props.load(in);
            }
            finally
            {
                // The stream is closed in every case. A failure in close is also reported by
                // _prompt.
                in.close();
            }
            ((PropertiesTableModel)_table.getModel()).fireTableDataChanged();
        }
        catch (Exception ex)
        {
            // Any failure, including a missing file, ends in an error dialog titled with _title.
            // Nothing is rethrown.
            _prompt(ex);
        }
    }

    /** Verifies the properties and saves them to the file. */
    public void save()
    {
        try
        {
            // Checks run before the file is opened, since opening it for output truncates it. A
            // failing check therefore leaves the file as it was.
            CheckParam.verify(_props, _checks);
            FileOutputStream out = new FileOutputStream(_file);
            try
            {
                _props.store(out, _title);
            }
            finally
            {
                out.close();
            }
        }
        catch (Exception ex)
        {
            _prompt(ex);
        }
    }

    private void _prompt(Exception ex)
    {
        JOptionPane.showMessageDialog(this, ex.getMessage(), _title,
                                      JOptionPane.ERROR_MESSAGE);
    }

    private final File _file;
    private final String _title;
    private final Properties _props;
    private final Hashtable _checks;
    private final JPropertiesTable _table;
    private final JButton _loadButton = new JButton("Load");
    private final JButton _saveButton = new JButton("Save");
}

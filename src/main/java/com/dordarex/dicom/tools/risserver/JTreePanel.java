/*
 * Builds a browsable view of one directory tree and feeds the chosen file into a shared attribute
 * table. _refresh reads the Repository.Path property, rebuilds the node tree recursively in sorted
 * order and opens every row. A selection event passes the node to _select, which reads the file
 * through the Repository and swaps in a new DicomObjectTableModel. _curFile changes only when such
 * a read succeeds.
 */
package com.dordarex.dicom.tools.risserver;

import com.dordarex.dicom.ui.DicomObjectTableModel;
import com.dordarex.dicom.ui.JSizeColumnsToFitTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree of the files under Repository.Path of the parameters; the attributes
 * of the file selected are shown in the table. Refresh reads the directory
 * again.
 */
public class JTreePanel extends JPanel
{
    // Attributes ----------------------------------------------------
    private Properties _params;
    private JSizeColumnsToFitTable _table;
    private Repository _repository;
    /**
     * Set only after the table has been given the new model, so on a failed read it still names
     * the file that is shown.
     */
    private File _curFile = null;

    /**
     * Its label is replaced by the path on each refresh that finds one; if the path is missing,
     * the label from before stays.
     */
    private DefaultMutableTreeNode _root = new DefaultMutableTreeNode( "Repository" );
    private DefaultTreeModel _model = new DefaultTreeModel( _root );
    /**
     * Nodes are edited directly rather than through _model, so _refresh must call reload for the
     * tree to see them.
     */
    private JTree _tree = new JTree( _model );
    private JButton _refreshButton = new JButton( "Refresh" );

    // Constructors --------------------------------------------------
    /**
     * params may be null: the tree stays empty then.
     */
    public JTreePanel( Properties params, JSizeColumnsToFitTable table,
        Repository repository )
    {
        super( new BorderLayout() );
        this._params = params;
        this._table = table;
        this._repository = repository;

        this._tree.addTreeSelectionListener
        (
            new TreeSelectionListener()
            {
                public void valueChanged( TreeSelectionEvent e )
                {
                    // The selected component is null when the selection is cleared; _select
                    // ignores it, because instanceof is false for null.
                    _select( _tree.getLastSelectedPathComponent() );
                }
            }
        );
        this._refreshButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    _refresh();
                }
            }
        );
        JScrollPane scrollPane = new JScrollPane( this._tree );
        // This gives a preferred size of 220 by 300 pixels; BorderLayout gives the scroll pane
        // whatever space is left.
        scrollPane.setPreferredSize( new Dimension( 220, 300 ) );
        add( scrollPane, BorderLayout.CENTER );
        add( this._refreshButton, BorderLayout.SOUTH );
        // This fills the tree once, so it is populated before the panel is shown.
        _refresh();
    }

    // Public --------------------------------------------------------
    /**
     * Answers the file shown in the table, or null.
     */
    public File getCurFile()
    {
        return this._curFile;
    }

    // Private -------------------------------------------------------
    private void _refresh()
    {
        // Clearing first keeps repeated refreshes from adding the same nodes twice.
        this._root.removeAllChildren();
        String path = this._params == null ? null
            : this._params.getProperty( "Repository.Path" );
        if (path != null)
        {
            this._root.setUserObject( path );
            _addFiles( this._root, new File( path ) );
        }
        // Without reload the JTree keeps its stale rows, because the nodes were changed behind the
        // model.
        this._model.reload();
        // getRowCount is read on each pass, and expanding row i inserts its children right after
        // it, so nested folders at every depth get opened too.
        for (int i = 0; i < this._tree.getRowCount(); ++i)
            this._tree.expandRow( i );
    }

    private static void _addFiles( DefaultMutableTreeNode node, File dir )
    {
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion at the leaves.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        // File ordering compares pathnames, so siblings appear in name order.
        Arrays.sort( files );
        for (int i = 0; i < files.length; ++i)
        {
            FileNode child = new FileNode( files[i] );
            node.add( child );
            // Recursion depth equals the directory depth below the root.
            _addFiles( child, files[i] );
        }
    }

    private void _select( Object node )
    {
        // Directories and the root node are skipped, and the table keeps its current model.
        if (!(node instanceof FileNode) || !((FileNode) node).file.isFile())
            return;
        File file = ((FileNode) node).file;
        try
        {
            // If read throws, setModel is never reached, so the old table contents stay.
            this._table.setModel( new DicomObjectTableModel(
                this._repository.read( file ) ) );
            this._curFile = file;
        }
        catch (Exception ex)
        {
            // Failures are only printed; the user sees no change.
            System.out.println( file + ": " + ex );
        }
    }

    /**
     * Node of a file, shown by its name.
     */
    private static class FileNode extends DefaultMutableTreeNode
    {
        /**
         * This keeps the full path for _select, while the node label is just the name.
         */
        final File file;

        FileNode( File file )
        {
            super( file.getName() );
            this.file = file;
        }
    }
}

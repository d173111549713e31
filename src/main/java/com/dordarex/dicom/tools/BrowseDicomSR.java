/*
 * A Swing applet, also runnable on its own through main, that loads a DICOM object from a typed
 * URL or path, a file chooser, or an AutoLoad parameter. It shows the nested datasets as a tree
 * and the selected dataset's elements in a table, writes the object as XML into a second tab, and
 * can save that XML to a file. Every input goes through load, then toURL, then load(URL), which
 * reads the stream and passes the object to update to refresh the table, tree and XML. Errors are
 * shown with prompt, and a SecurityException also opens the page named by the PolicyFile
 * parameter.
 */
package com.dordarex.dicom.tools;

import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.dordarex.dicom.legacy.DordarexInputStream;
import com.dordarex.dicom.tools.sr.DicomObjectNode;
import com.dordarex.dicom.tools.sr.XMLWriter;
import com.dordarex.dicom.ui.AppletFrame;
import com.dordarex.dicom.ui.DicomObjectTableModel;
import com.dordarex.dicom.ui.DocumentOutputStream;
import com.dordarex.dicom.ui.JSizeColumnsToFitTable;
import com.dordarex.dicom.ui.JDordarexButton;
import com.dordarex.dicom.util.ExampleFileFilter;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class BrowseDicomSR extends JApplet {

    /**
     * _frame is assigned only here, so when run as an applet in a browser it stays null and
     * dialogs get no parent frame.
     */
    public static void main(String[] args) {
        BrowseDicomSR browseDicomSR = new BrowseDicomSR();
        browseDicomSR._frame = new AppletFrame("BrowseDicomSR v1.7.26",
                    browseDicomSR, 600, 500);
    }

    public void init() {

        // set browser - button actions
        _url.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                load(_url.getText());
            }
        });

        _chooseFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // open load  dialog
                File f = chooseFile("Load from DICOM file", "Load", null);
                if (f != null) {
                    load(f);
                }
            }
        });

        _xmlButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // open save dialog
                File f = chooseFile("Save as XML file", "Save", _XMLFileFilter);
                if (f != null) {
                    saveXML(f);
                }
            }
        });

        
        // set DicomObject tree
        _tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getNewLeadSelectionPath(); 
                // The "No Data" placeholder shown before any load is no DicomObjectNode.
                if (path != null && path.getLastPathComponent() instanceof DicomObjectNode) {
                    DicomObjectNode node = (DicomObjectNode) path.getLastPathComponent();
                    updateTable(node.getDataset());
                }   
            }
        });
        _tree.setVisibleRowCount(10);
        _tree.putClientProperty("JTree.lineStyle", "Angled");

        AppletContext context = getAppletContext();
        // When running standalone the context is the AppletFrame itself, so the button receives
        // null; only a real browser context is passed on.
        if (context instanceof AppletFrame) {
            context = null;
        }

        // create controls panel
        Container panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        panel.add(new JLabel("URL:"), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 100;
        panel.add(_url, c);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        panel.add(_chooseFileButton, c);
        panel.add(_xmlButton, c);
        panel.add(new JDordarexButton(context), c);
        // The XML button stays disabled until update succeeds, so saveXML is never offered before
        // an object is loaded.
        _xmlButton.setEnabled(false);    

        // create splitpane DicomObjectTree/TableView
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(_tree), new JScrollPane(_table));
        splitPane.setOneTouchExpandable(true) ;

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add("DICOM", splitPane);
        tabbedPane.add("XML", new JScrollPane(_logTextArea));

        // add components to content pane 
        Container cp = getContentPane();
        cp.add(panel, BorderLayout.NORTH);
        cp.add(tabbedPane, BorderLayout.CENTER);

        String filename = getParameter("AutoLoad");
        // The file name is resolved against the document base. Any failure, including a malformed
        // URL, is reported instead of stopping init.
        if (filename != null && filename.length() > 0) {
            try {
                load(new URL(getDocumentBase(), filename));
            } catch (Exception e) {
                prompt(e);
            }
        }
    }

    private File chooseFile(String title, String okTitle, FileFilter filter) {
        try {
            // The chooser is created once and reused, so the XML filter is added only once.
            if (_fileChooser == null) {
                _fileChooser = new JFileChooser(".");
                _fileChooser.addChoosableFileFilter(_XMLFileFilter);
            }
            _fileChooser.setFileFilter(filter != null ? filter 
                    : _fileChooser.getAcceptAllFileFilter());
            _fileChooser.setDialogTitle(title);
            int res = _fileChooser.showDialog(_frame, okTitle);
            File f = _fileChooser.getSelectedFile();
            // The selected file is returned only on approval; cancelling or closing the dialog
            // gives null.
            return res == JFileChooser.APPROVE_OPTION ? f : null;
        } catch (SecurityException ex) {
            prompt(ex);            
            showPolicyFile();
            return null;
        }
    }

    private void showPolicyFile() {
        try {
            // The PolicyFile parameter is resolved against the document base and opened in a new
            // window. A missing parameter or context ends in prompt.
            URL url = new URL(getDocumentBase(), getParameter("PolicyFile"));
            getAppletContext().showDocument(url, "_blank");
        } catch (Exception e) {
            prompt(e);            
        }
    }

    private URL toURL(String s) throws MalformedURLException {
        try {
            // Tries the text as a URL first, then as a file path, and rethrows the first exception
            // if both fail. For example, "C:\dir\a.dcm" parses with the unknown protocol "c",
            // fails, and is then treated as a file.
            return new URL(s);
        } catch (MalformedURLException e) {
            try {
                return toURL(new File(s));         
            } catch (MalformedURLException e1) {
                throw e;
            }    
        }
    }

    private URL toURL(File f) throws MalformedURLException {
        // On Windows, C:\dir\a.dcm becomes C:/dir/a.dcm, then /C:/dir/a.dcm, giving
        // file:/C:/dir/a.dcm. Directories also get a trailing slash.
        String fn = f.getAbsolutePath();
        if (File.separatorChar != '/') {
            fn = fn.replace(File.separatorChar, '/');
        }
        if (! fn.startsWith("/")) {
            fn = "/" + fn;
        }
        if (!fn.endsWith("/") && f.isDirectory()) {
            fn = fn + "/";
        }
        return new URL("file", "", fn);
    }

    private void load(String name) {
        try {
            load(toURL(name));
        } catch (Exception e) {
            prompt(e);            
        }
    }

    private void load(File file) {
        try {
            load(toURL(file));
        } catch (Exception e) {
            prompt(e);            
        }
    }

    private void load(URL url) {
        try {
            DordarexInputStream in = 
                new DordarexInputStream(url.openStream());
            DicomObject dcm = new DicomObject();
            try {
                // The stream is closed even when reading fails. The URL field changes only after a
                // successful read, so a failed load leaves the previous location shown.
                in.read(dcm, true);
            } finally {
                in.close();
            }
            _url.setText(url.toString());
            update(dcm);        
        } catch ( SecurityException ex ) {
            prompt(ex);            
            showPolicyFile();
        } catch (Throwable e) {
            prompt(e);            
        }
    }

    private void saveXML(File file) {
        try {
                XMLWriter out = new XMLWriter(new FileOutputStream(file));
                try {
                    // Writes the object last passed to update. Before any load, this would be the
                    // table model's initial object.
                    out.write(_dicomObject);
                } finally {
                    out.close();
                }        
        } catch (Exception ex) {
            prompt(ex);            
        }
    }

    /**
     * Public, so outside code can show an object directly. The table and _dicomObject are set
     * before the try, so they stay updated even if the tree or XML step fails, which disables the
     * XML button.
     */
    public void update(DicomObject dcm) {
        _dicomObject = dcm;
        updateTable(dcm);
        try {
            _model.setRoot(new DicomObjectNode("1", _dicomObject, null));
            _xmlButton.setEnabled(true);

            _logTextArea.setText("");
            XMLWriter xmlOut = new XMLWriter(_log);
            try {
                xmlOut.write(_dicomObject);
            } finally {
                // Flushes instead of closing, so _log stays open for the next update.
                xmlOut.flush();
            }
        } catch (Exception ex) {
            _xmlButton.setEnabled(false);            
            prompt(ex);
        }
    }
    
    private void updateTable(DicomObject dcm) {        
        try {
            // A fresh table model is built for each dataset shown, whether the whole object or a
            // selected tree node.
            _table.setModel(new DicomObjectTableModel(dcm));
        } catch (DicomException ex) {
            prompt(ex);
        }
    }

    private void prompt(Object message) {
        JOptionPane.showMessageDialog(_frame,
                message, "BrowseDicomSR", JOptionPane.ERROR_MESSAGE);
    }

    private JFrame _frame = null;

    // browser panel
    private JFileChooser _fileChooser = null;

    private final FileFilter _XMLFileFilter =
            new ExampleFileFilter("xml", "XML");

    private JTextField  _url = new JTextField();        
    private JButton     _chooseFileButton = new JButton("Choose File");
    private JButton     _xmlButton = new JButton("XML");

    // DicomObject tree and table
    private JTree _tree = new JTree(new DefaultMutableTreeNode("No Data"));
    /**
     * A JTree built from a node creates a DefaultTreeModel, so this cast holds; setRoot on it
     * replaces the placeholder.
     */
    private DefaultTreeModel _model = (DefaultTreeModel) _tree.getModel();
    private DicomObjectTableModel _tableModel = new DicomObjectTableModel();
    /**
     * Depends on _tableModel being declared above it, because field initializers run in
     * declaration order.
     */
    private DicomObject _dicomObject = _tableModel.getDicomObject();
    private JSizeColumnsToFitTable _table = new JSizeColumnsToFitTable(_tableModel);
 
    // TextArea to log XML Output
    private JTextArea  _logTextArea = new JTextArea();
    private Document   _logDoc = _logTextArea.getDocument();
    /**
     * Autoflush is on, so XML text reaches the text area as it is written.
     */
    private PrintStream _log = new PrintStream(
            new DocumentOutputStream(_logDoc), true);
  
}

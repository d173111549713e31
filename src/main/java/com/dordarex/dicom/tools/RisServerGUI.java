/*
 * Swing window that owns a RisServer, loads its parameters from the command line and lays out
 * Start, Stop and HTML buttons above a left-tabbed pane with a properties editor, a result view
 * and a log. The result view puts a tree panel beside a table; the tree panel receives the
 * server's parameters and repository. System.out is redirected into the log area before parameters
 * load, so console messages printed through System.out appear there. Start re-runs init on the
 * server's current Properties and then start, Stop calls stop, and HTML writes the table to a
 * chosen file.
 */
package com.dordarex.dicom.tools;

import com.dordarex.dicom.tools.risserver.JTreePanel;
import com.dordarex.dicom.ui.DicomObjectTableModel;
import com.dordarex.dicom.ui.DocumentOutputStream;
import com.dordarex.dicom.ui.JAutoScrollPane;
import com.dordarex.dicom.ui.JPropertiesPanel;
import com.dordarex.dicom.ui.JSizeColumnsToFitTable;
import com.dordarex.dicom.ui.JDordarexButton;
import com.dordarex.dicom.util.ExampleFileFilter;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;

/**
 * GUI for the RIS Server.
 *
 */

public class RisServerGUI extends JFrame
{

    // Public --------------------------------------------------------
    public static void main(String[] args)
    {
        // The constructor builds the whole window; show only makes it visible.
        RisServerGUI gui = new RisServerGUI(args);
        gui.show();
    }

    // Constructors --------------------------------------------------
    public RisServerGUI(String[] args)
    {
        // Instance field initializers, declared at the end of the class, run right after super(),
        // so the buttons, table, log stream and _server already exist when this body uses them.
        super();
        setTitle("DICOM RisServer 1.7.26");
        Dimension scrDim =
            Toolkit.getDefaultToolkit().getScreenSize();
        final int WIDTH = 700;
        final int HEIGHT = 500;
        setSize(WIDTH, HEIGHT);
        // Centres the window: on a 1280x1024 screen the position is ((1280-700)/2, (1024-500)/2) =
        // (290, 262).
        setLocation((scrDim.width - WIDTH) / 2, (scrDim.height - HEIGHT) / 2);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Closing the window exits the JVM, which also ends any running acceptor thread.
                System.exit(0);
            }
        });
        
        
        _startButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    // Feeds the server's own Properties object back through init so it is verified
                    // again; start then checks once more and refuses if already running.
                    _server.init( 
                        new Properties[]{ _server.getParams() } );
                    _server.start();
                }
            }
        );
        _stopButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    _server.stop();
                }
            }
        );
        _saveHtmlButton.addActionListener
        (
            new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    StringBuffer sb = new StringBuffer("Save ");
                    // When a current file exists, its name plus ".html" pre-fills the chooser,
                    // e.g. study.dcm becomes study.dcm.html; otherwise the saved HTML is titled
                    // "unknown source".
                    File file = _treePanel.getCurFile();
                    if (file != null)
                    {
                        sb.append(file.getName());
                        _fileChooser.setSelectedFile(new File(file.getName() + ".html"));
                    }
                    sb.append(" as HTML File");
                    File htmlFile = _chooseFile(sb.toString());
                    if (htmlFile != null)
                        _saveHtml(htmlFile, file != null ? file.getName() : "unknown source");
                }
            }
        );

        _fileChooser.setFileSelectionMode(
            JFileChooser.FILES_ONLY);
        _fileChooser.setFileFilter(_HTMLFileFilter);               

                    
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(_startButton);
        buttonPanel.add(_stopButton);        
        buttonPanel.add(_saveHtmlButton);        

        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(new JDordarexButton(null),BorderLayout.EAST);
        northPanel.add(buttonPanel, BorderLayout.CENTER);
        
        getContentPane().add(northPanel,BorderLayout.NORTH);

        // Done before parseCmdLine so usage and load messages printed to System.out reach the Log
        // tab.
        System.setOut(_log);  // redirect System.out to LogArea

        // Must run before the panels below are built, since they receive the Properties returned
        // by getParams.
        this._server.parseCmdLine(args);
        
        JPropertiesPanel optionsPanel    =
            new JPropertiesPanel(
                        this._server.getParamFile(),
                        "Properties for " + this.getTitle(), 
                        this._server.getParams(), 
                        RisServer.PARAM_NAMES,
                        RisServer.PARAM_CHECKS);
                        
        // Shares the server's parameter object and repository, and fills the same table that the
        // HTML button exports.
        this._treePanel = 
            new JTreePanel( this._server.getParams(), 
                    this._table, 
                    this._server.getRepository() );
                    
        this.tabbedPane.add( "Props",
            new JScrollPane(optionsPanel) );
        JSplitPane splitPane = new JSplitPane(
                JSplitPane.HORIZONTAL_SPLIT,
                _treePanel,
                new JScrollPane(_table));
        this.tabbedPane.add( "Result",
            splitPane );
        this.tabbedPane.add( "Log",
            new JAutoScrollPane( this._logTextArea ) );
        
        
        getContentPane().add(tabbedPane,BorderLayout.CENTER);        
        
        
    }
    /**
     * Returns the selected file only when the dialog is approved; cancelling or closing it yields
     * null.
     */
    private File _chooseFile(String title)
    {
        _fileChooser.setDialogTitle(title);
        int r = _fileChooser.showSaveDialog(this);
        File file = _fileChooser.getSelectedFile();
        return r == JFileChooser.APPROVE_OPTION ? file : null;
    }
    
    
    /**
     * Any failure, including being unable to open the file, is written to the log instead of
     * propagating.
     */
    private void _saveHtml(File file, String title)
    {
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(out);
            try
            {
                _table.toHTML(pw, title);
            }
            finally
            {
                // Closing the PrintWriter flushes the buffered HTML and closes the
                // FileOutputStream it wraps.
                pw.close();
            }
            _log.println("Save as HTML to " + file);
        }
        catch (Exception ex)
        {
            _log.println(ex);
        }
    }
    
      private JFileChooser _fileChooser = new JFileChooser(".");
  private final FileFilter _HTMLFileFilter =
		  new ExampleFileFilter("html", "HTML");

  /**
   * Empty model giving the table its initial content.
   */
  private static final DicomObjectTableModel _NULL_MODEL = new DicomObjectTableModel();

  private JSizeColumnsToFitTable _table = new JSizeColumnsToFitTable(_NULL_MODEL);
  private JTreePanel _treePanel;
  
  private JButton _startButton = new JButton("Start");
  private JButton _stopButton = new JButton("Stop");
  private JButton _saveHtmlButton = new JButton("HTML");  

  private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.LEFT);

  private JTextArea _logTextArea = new JTextArea();
  private Document _logDoc = this._logTextArea.getDocument();
  /**
   * Autoflush is on, so each println reaches the text area's document immediately.
   */
  private PrintStream _log =
       new PrintStream(new DocumentOutputStream(this._logDoc, 30000), 
       					true);

	/**
	 * Created with the field initializers; its parameters are loaded later, in the constructor via
	 * parseCmdLine.
	 */
	private RisServer _server = new RisServer();  
}

/*
 * Builds a Swing panel that edits StoreToPrint settings and starts or stops a StoreToPrint server.
 * init first gathers the parameters, either from the applet tag or from the constructor, and
 * checks them against Param.CHECKS. It then creates the server and replaces the parameters with
 * the server's own. Apply, Start and Stop all act on that one shared Properties object. A tabbed
 * pane shows a properties table and a log, and errors from setup or the buttons are printed into
 * the log rather than shown in dialogs. init must run before any button is pressed, since it
 * creates the server they use.
 */
package com.dordarex.dicom.storetoprint;

import com.dordarex.dicom.ui.DocumentOutputStream;
import com.dordarex.dicom.ui.JAutoScrollPane;
import com.dordarex.dicom.ui.JPropertiesTable;
import com.dordarex.dicom.ui.JDordarexButton;
import com.dordarex.dicom.util.CheckParam;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.Document;

public class StoreToPrintApplet
    extends JApplet
{

// Attributes ---------------------------------------------------------------

   private Properties _params = null;
   private StoreToPrint _server = null;
	private JButton _applyButton = new JButton("Apply");
	private JButton _startButton = new JButton("Start");
	private JButton _stopButton = new JButton("Stop");
	private JTabbedPane _tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
    private JTextArea _logTextArea = new JTextArea();
    private Document _logDoc = _logTextArea.getDocument();
    /**
     * Autoflushing stream that writes into the log text area's document, so each println appears
     * in the Log tab at once.
     */
    private PrintStream _log = new PrintStream(
      new DocumentOutputStream(_logDoc, 30000), true);

// Constructors -------------------------------------------------------------

   public StoreToPrintApplet()
   {}

   /**
    * Used by the standalone launcher to pass in parameters loaded from a file.
    */
   StoreToPrintApplet(Properties params)
   {
      _params = params;
   }
   
// Private ------------------------------------------------------------------

   private void initTabbedPane()
   {
      JPropertiesTable table = new JPropertiesTable(Param.KEYS, _params, Param.CHECKS);
      _tabbedPane.add("Props", new JScrollPane(table));
      // The Log tab is added second, so index 1 in the Start and Stop handlers selects it.
      _tabbedPane.add("Log", new JAutoScrollPane(_logTextArea));
   }
    
// Public -------------------------------------------------------------------

	public void init()
	{
      // The log stream is handed to StoreToPrint before the parameters are checked or the server
      // is built.
      StoreToPrint.setLog(_log);
      if (isApplet()) {
         // Inside a page, the applet parameters replace any set through the constructor.
         _params = getAppletParam();
      }
      if (_params != null) try {
         CheckParam.verify(_params, Param.CHECKS);
      } catch (Exception e) {
         _log.println(e);
         // Parameters that fail the check are logged and dropped, so the server is then built from
         // null.
         _params = null;
      }
      _server = new StoreToPrint(_params);
      try {
         // From here on, _params is a copy of the server's properties. The table built later
         // edits this copy, and Apply and Start pass it back. If this call throws, _params keeps
         // its previous value.
         _params = _server.getProperties();
      } catch (Exception e) {
         _log.println(e);
      }
      _applyButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            try {
               _server.setProperties(_params);
            } catch (Exception x) {
               _log.println(x);
            }
         }
      });
      _startButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            try {
               // Switches to the Log tab first, so the server's output or any error shows up right
               // away.
               _tabbedPane.setSelectedIndex(1);
               _server.start(_params);
            } catch (Exception x) {
               _log.println(x);
            }
         }
      });
      _stopButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            try {
               _tabbedPane.setSelectedIndex(1);
               _server.stop(true, false);
            } catch (Exception x) {
               _log.println(x);
            }
         }
      });
      Container buttonPanel = Box.createHorizontalBox();
      buttonPanel.add(_applyButton);
      buttonPanel.add(_startButton);
      buttonPanel.add(_stopButton);
      buttonPanel.add(Box.createGlue());
      buttonPanel.add(new JDordarexButton(
         isApplet() ? getAppletContext() : null));
      initTabbedPane();
      Container contentPane = getContentPane();
      contentPane.add(buttonPanel, BorderLayout.NORTH);
      contentPane.add(_tabbedPane, BorderLayout.CENTER);
	}

   private boolean isApplet() {
      return (getDocumentBase() != null);
   }
   
   Properties getParams() {
      return _params;
   }

   private Properties getAppletParam() {
      Properties params = new Properties();
      // Only keys listed in Param.KEYS are read, and keys the page omits are left out rather than
      // stored, since Properties rejects null values.
      for (int i = 0; i < Param.KEYS.length; ++i) {
         String value = getParameter(Param.KEYS[i]);
         if (value != null) {
            params.put(Param.KEYS[i], value);
         }
      }
      return params;
   }
    
}

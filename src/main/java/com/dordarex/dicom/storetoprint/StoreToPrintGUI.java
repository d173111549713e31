/*
 * Launches the StoreToPrint panel as a desktop window, loading settings from the file named on the
 * command line or from StoreToPrint.properties. When the window closes, the panel's current
 * parameters are checked and written back to the same file, and then the process exits.
 */
package com.dordarex.dicom.storetoprint;

import com.dordarex.dicom.ui.AppletFrame;
import com.dordarex.dicom.util.CheckParam;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class StoreToPrintGUI 
{

	public static void main(String[] args) 
	{
		try {
			final String propFile = (args.length > 0) 
				? args[0] : "StoreToPrint.properties";
         final StoreToPrintApplet applet = 
				new StoreToPrintApplet(StoreToPrint.loadProperties(propFile));
         new AppletFrame("StoreToPrint v1.4.5", applet, 400, 400,
            new WindowAdapter() {
               public void windowClosing(WindowEvent e) {
                  try {
                     storeParams(propFile, applet.getParams());
                  } catch (Exception x) {
                     System.out.println(x);
                  }
                  // The process exits even when saving fails; the failure is only printed.
                  System.exit(0);
               }
         });
        } catch (Throwable t) {
		   t.printStackTrace(System.out);
        }
	}

	static void storeParams(String propFile, Properties params) 
	throws IOException
	{
      // Checking before the stream is opened leaves the existing file untouched when the check
      // fails, because opening a FileOutputStream truncates it.
      CheckParam.verify(params, Param.CHECKS);
		FileOutputStream out = new FileOutputStream(propFile);
		try {
		   params.store(out, "Properties for StoreToPrint");
		} finally {
		   out.close();
		}
	}
}

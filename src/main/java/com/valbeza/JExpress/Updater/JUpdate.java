/*
 * Entry point of the updater. main reads the program folder, the update location and an optional
 * program class with its arguments from the command line, then builds the frame. The constructor
 * only stores those values and schedules run on the Swing event thread. run lays the window out
 * around a JExpressUpdater, shows it centered and starts the updater. Closing the window asks for
 * confirmation before deleting temporary files and ending the process. exit ends the process only
 * when there is no program class or the update was not fully successful.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.TempFiles;
import com.valbeza.ui.UiUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

//
// JUpdate
//
public class JUpdate extends JFrame implements JExpressConstants, Runnable {
   /**
    * While debug is false, log prints nothing.
    */
   static final boolean debug = false;
   static final String BrowserArgument = "-browser";
   /**
    * Set when -browser appears as the third argument or anywhere after it.
    */
   static boolean startedWithBrowser = false;

   String programDir;
   String updateDir;
   String updateUrl;
   String hostName;
   String filename;
   String programClass;
   String[] programArgs;
   JExpressUpdater updater;

   public void run() {
      setTitle("JExpress Updater");

      // Add the panels.
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout());

      updater =
            new JExpressUpdater(this, programDir, updateUrl, programClass, programArgs);
      contentPane.add(updater, BorderLayout.CENTER);

      // The listener forwards windowClosing only for events whose source is this frame.
      this.addWindowListener(new JExpressUpdaterWindow(this));
      // The window closes only when the user confirms the cancel.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

      pack();

      UiUtilities.centerOnScreen(this);
      show();

      // The updater is started only after the frame is visible, still on the event thread.
      updater.start();
   }

   void JExpressUpdater_WindowClosing(java.awt.event.WindowEvent wEvt) {
      boolean reallyExit = UiUtilities.ask("Cancel update?");
      if (reallyExit) {
         // Temporary files are removed before System.exit, which ends the process at once.
         TempFiles.delete();
         setVisible(false);
         System.exit(0);
      }
   }

   /**
    * When a program class is set and getFullUpdateOk is true, the window is hidden but the JVM
    * keeps running.
    */
   void exit() {
      TempFiles.delete();
      setVisible(false);
      if (programClass==null || !updater.getFullUpdateOk()) {
         System.exit(0);
      }
   }

   /**
    * Centers the container on the screen from its current bounds and repaints it at once; run uses
    * UiUtilities.centerOnScreen instead.
    */
   void centerOnScreen(Container container) {
      Dimension screenSize =
            Toolkit.getDefaultToolkit().getScreenSize();
      Rectangle containerBounds =
            container.getBounds();
      container.setLocation((screenSize.width - containerBounds.width) / 2,
            (screenSize.height - containerBounds.height) / 2);
      container.paintAll(container.getGraphics());
   }

   public static void main(String[] args) {
      String programDir = null;
      String updateUrl = null;
      String programClass = null;
      String[] programArgs = null;

      // Arguments are positional, and i holds the index of the next unread argument.
      int i = 0;
      if (args.length>i) {
         programDir = args[i];
         log("Program dir "+programDir);
         i++;
      }
      if (args.length>i) {
         updateUrl = args[i];
         log("Update URL "+updateUrl);
         i++;
      }

      // The third argument is either the browser flag or the program class.
      if (args.length>i) {
         if (args[i].equalsIgnoreCase(BrowserArgument)) {
            startedWithBrowser = true;
            log("Started with browser");
         } else {
            programClass = args[i];
            log("Program class "+programClass);
         }
         i++;

         // Copy the list of command-line arguments to pass to the new program.
         if (args.length>i) {
            // Example: args {dir, url, app.Main, -v, "", -browser} give i = 3 and a three-slot
            // array. Only -v is stored, the empty string is dropped and -browser sets the flag, so
            // the last two slots stay null.
            programArgs = new String[args.length-i];
            int nextArgsEntry=0;
            for (int argi=i; argi<args.length; argi++) {
               if (args[argi].equalsIgnoreCase(BrowserArgument)) {
                  startedWithBrowser = true;
                  log("Started with browser");
               } else if (args[argi].length()>0) {
                  // Kept as it is: the relaunch command line puts each argument in double quotes.
                  programArgs[nextArgsEntry++] = args[argi];
                  log("Arg["+String.valueOf(argi)+"]"+args[argi]);
               }
            }
         } else {
            // With no further arguments the program still gets a one-element array holding an
            // empty string. A missing third argument leaves programArgs null.
            programArgs = new String[1];
            programArgs[0] = "";
         }
      }

      // Only the first two arguments are required. Without them a usage note is shown and the
      // process exits.
      if (programDir!=null && updateUrl!=null) {
         new JUpdate(programDir, updateUrl, programClass, programArgs);
      } else {
         UiUtilities.note("usage: jre -cp <classpath> JExpressUpdater <dirToUpdate> <urlToUpdateFrom>");
         System.exit(0);
      }
   }

   private static void log(String message) {
      if (debug) {
         System.out.println(message);
         System.out.flush();
      }
   }

   public JUpdate(String programDir, String updateUrl,
         String programClass, String[] programArgs) {
      this.programDir = programDir;
      this.updateUrl = updateUrl;
      this.programClass = programClass;
      this.programArgs = programArgs;
      // Building the frame is deferred to the event thread, and main returns right after this.
      SwingUtilities.invokeLater(this);
   }

   //
   // JExpressUpdaterWindow
   //
   static class JExpressUpdaterWindow extends WindowAdapter {
      private final JUpdate owner;

      public void windowClosing(WindowEvent wEvt) {
         Object eventSource = wEvt.getSource();
         if (eventSource == owner)
            owner.JExpressUpdater_WindowClosing(wEvt);
      }

      JExpressUpdaterWindow(JUpdate frame) {
         owner = frame;
      }
   }

}

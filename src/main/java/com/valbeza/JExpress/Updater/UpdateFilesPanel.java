/*
 * Copies updated files into the program folder through the updater's copyUpdatedFilesToProgramDir,
 * on a background thread with progress shown on this panel. On success the wizard advances. On
 * failure run logs an error, records the panel name under ErrorInPanel and jumps to the final
 * panel. panelActivated is set before the thread starts, so a repeat activation skips straight
 * ahead until reset clears it.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

//
// UpdateFilesPanel
//
public class UpdateFilesPanel extends StatusPanel implements UpdatePropertyNames, Runnable {

   public String getName() {
      return UpdateFilesPanelName;
   }

   public void setActive(boolean active) {
      if (active) {
         if (panelActivated) {
            showNextPanel();
         } else {
            // Copying runs on a worker thread; once started, coming back moves straight on.
            panelActivated = true;
            new Thread(this).start();
         }
      }
   }

   public void run() {

      CustomUpdater.log(UpdateFilesPanelName+" active ");

      // The widgets are registered before copying starts, so progress is drawn on this panel.
      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      boolean updatedOk =
            JExpressUpdater.getUpdater().copyUpdatedFilesToProgramDir();
      if (updatedOk) {
         showNextPanel();
      } else {
         CustomUpdater.logError("Error in "+UpdateFilesPanelName);
         getPropertyList().setProperty(ErrorInPanel, UpdateFilesPanelName);
         showPanel(FinalPanelName);
      }
   }

   public UpdateFilesPanel(PropertyList properties, Log log) {
      super(properties, log);

      CustomUpdater.log("  for "+UpdateFilesPanelName);
   }

}

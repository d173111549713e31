/*
 * Has the shared updater compare local files against the update on a background thread. run hands
 * this panel's labels and progress bars to the updater so its progress shows here. On success the
 * wizard advances. On failure run records the panel name under ErrorInPanel and jumps to the final
 * panel. panelActivated, cleared by StatusPanel.reset, makes a second activation skip straight
 * ahead.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

//
// CompareFilesPanel
//
public class CompareFilesPanel extends StatusPanel implements UpdatePropertyNames, Runnable {

   public String getName() {
      return CompareFilesPanelName;
   }

   public void setActive(boolean active) {
      if (active) {
         if (panelActivated) {
            showNextPanel();
         } else {
            // First activation does the comparison on a worker thread so the Swing thread stays
            // responsive; re-entering moves straight on.
            panelActivated = true;
            new Thread(this).start();
         }
      }
   }

   public void run() {

      CustomUpdater.log(CompareFilesPanelName+" active ");

      // The status, file and action widgets are registered before compareFiles runs, so its
      // progress is drawn on this panel.
      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      boolean comparedOk =
            JExpressUpdater.getUpdater().compareFiles();

      if (comparedOk) {
         // TotalNewFiles is read from the shared property list after compareFiles returns and is
         // used here only for the log line.
         int totalNewFiles =
            getPropertyList().getIntProperty(TotalNewFiles);
         CustomUpdater.log(String.valueOf(totalNewFiles)+" new files");
         showNextPanel();
      } else {
         CustomUpdater.logError("Error in "+CompareFilesPanelName);
         // ErrorInPanel is set before showPanel, so the property is already in the shared list
         // when the final panel becomes active.
         getPropertyList().setProperty(ErrorInPanel, CompareFilesPanelName);
         showPanel(FinalPanelName);
      }
   }

   public CompareFilesPanel(PropertyList properties, Log log) {
      super(properties, log);

      CustomUpdater.log("  for "+CompareFilesPanelName);
   }

}

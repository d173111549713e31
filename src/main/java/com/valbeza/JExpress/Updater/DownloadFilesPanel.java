/*
 * Runs the updater's downloadFiles on a background thread while this panel's labels and progress
 * bars show its progress. On success the wizard advances. On failure run logs an error, stores
 * this panel's name under ErrorInPanel and jumps to the final panel. Once the download has
 * started, panelActivated makes later activations pass straight through until reset clears it.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

//
// DownloadFilesPanel
//
public class DownloadFilesPanel extends StatusPanel implements UpdatePropertyNames, Runnable {

   public String getName() {
      return DownloadFilesPanelName;
   }

   public void setActive(boolean active) {
      if (active) {
         if (panelActivated) {
            showNextPanel();
         } else {
            // Downloads on a worker thread; once started, coming back skips ahead.
            panelActivated = true;
            new Thread(this).start();
         }
      }
   }

   public void run() {

      CustomUpdater.log(DownloadFilesPanelName+" active ");

      // The widgets are registered before the download starts, so progress updates reach this
      // panel.
      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      boolean downloadedOk =
            JExpressUpdater.getUpdater().downloadFiles();
      if (downloadedOk) {
         showNextPanel();
      } else {
         CustomUpdater.logError("Error in "+DownloadFilesPanelName);
         getPropertyList().setProperty(ErrorInPanel, DownloadFilesPanelName);
         showPanel(FinalPanelName);
      }
   }

   public DownloadFilesPanel(PropertyList properties, Log log) {
      super(properties, log);

      CustomUpdater.log("  for "+DownloadFilesPanelName);
   }

}

/*
 * Fetches the update manifest on a background thread through the updater's getManifestFiles, with
 * progress shown on this panel. On success the wizard advances. On failure run records the panel
 * name under ErrorInPanel and jumps to the final panel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

//
// GetFileListPanel
//
public class GetFileListPanel extends StatusPanel implements UpdatePropertyNames, Runnable {

   public String getName() {
      return GetFileListPanelName;
   }

   public void setActive(boolean active) {
      if (active) {
         // Once the manifest has been fetched, move straight on.
         if (panelActivated) {
            showNextPanel();
         } else {
            new Thread(this).start();
         }
      }
   }

   public void run() {
      int tries = 0;

      CustomUpdater.log(GetFileListPanelName+" active ");

      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      boolean gotListOk =
            JExpressUpdater.getUpdater().getManifestFiles();
      // The flag is set after getManifestFiles returns, not when the thread starts, so it marks a
      // completed fetch whatever its result.
      panelActivated = true;
      if (gotListOk) {
         showNextPanel();
      } else {
         // This failure is written to the ordinary log rather than through logError.
         CustomUpdater.log("Error in "+GetFileListPanelName);
         getPropertyList().setProperty(ErrorInPanel, GetFileListPanelName);
         showPanel(FinalPanelName);
      }
   }

   public GetFileListPanel(PropertyList properties, Log log) {
      super(properties, log);

      CustomUpdater.log("   for "+GetFileListPanelName);
   }

}

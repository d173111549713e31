/*
 * Last wizard step, reached after a successful run and after any step that fails. Its background
 * thread points the updater's progress widgets at this panel. It enables Next unless ProgramClass
 * is non-empty and FullUpdateOk is true, and then calls finishUpdate.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

//
// FinalPanel
//
public class FinalPanel extends StatusPanel implements UpdatePropertyNames, Runnable {
   boolean filesUpdatedOk = false;
   String programClass = null;

   public String getName() {
      return FinalPanelName;
   }

   /**
    * This panel has no panelActivated guard, so each activation starts a new thread and calls
    * finishUpdate again.
    */
   public void setActive(boolean active) {
      if (active) {
         new Thread(this).start();
      }
   }

   public void run() {

      CustomUpdater.log(FinalPanelName+" active ");

      JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
      JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
      JExpressUpdater.getUpdater().setActionPanel(action);
      filesUpdatedOk =
         getPropertyList().getBooleanProperty(FullUpdateOk, false);

      // Enable the next button if we're not relaunching the program.
      programClass =
         getPropertyList().getProperty(ProgramClass);
      // An empty ProgramClass is treated like a missing one.
      if (programClass!=null && programClass.length()<=0) {
         programClass = null;
      }
      // Example: ProgramClass "app.Main" with FullUpdateOk false still enables Next. Only a
      // non-empty class together with full success leaves the button untouched.
      if (programClass==null || !filesUpdatedOk) {
         getNextButton().setEnabled(true);
      }

      // Tell the main updater that we're done.
      JExpressUpdater.getUpdater().finishUpdate();
   }

   public FinalPanel(PropertyList properties, Log log) {
      super(properties, log);

      CustomUpdater.log("  for "+FinalPanelName);
   }

}

/*
 * Copies each platform's platform.properties.bak back over platform.properties when the panel
 * becomes active, reversing BackupProperties, then advances. The platforms folder is looked up
 * under the working directory. Nothing is restored when that folder is missing or can't be listed.
 * A failed copy shows a note and the loop moves on to the next platform. Backups are not deleted
 * here.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.UiUtilities;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;

//
// RestoreProperties
//
public class RestoreProperties extends StatusPanel implements JExpressConstants, UpdatePropertyNames {

   /**
    * The restore runs on the calling thread, and the wizard advances even after a failed copy.
    */
   public void setActive(boolean active) {
      if (active) {
         String programDir =
            System.getProperty("user.dir", ".");
         if (programDir!=null && programDir.length()>0) {
            File platformsDir =
                  new File(programDir, "platforms");
            if (platformsDir.exists() && platformsDir.isDirectory()) {
               restoreAllPlatforms(platformsDir);
            }
         }

         showNextPanel();
      }
   }

   void restoreAllPlatforms(File platformsDir) {
      boolean backupsOk = true;
      String[] allPlatformDirs =
            platformsDir.list();
      if (allPlatformDirs!=null && allPlatformDirs.length>0) {
         for (int i=0; i<allPlatformDirs.length; i++) {
            String platformDirName =
                  allPlatformDirs[i];
            File platformDir =
                  new File(platformsDir, platformDirName);
            File platformProperties =
                  new File(platformDir, "platform.properties");
            File platformBackup =
                  new File(platformDir, "platform.properties"+".bak");
            try {
               // A missing or empty backup is skipped and leaves the current platform.properties
               // as it is, so an empty backup never blanks a file.
               if (platformBackup.exists() && platformBackup.length()>0) {
                  FileSystem.copyFile(platformBackup, platformProperties);
               }
            } catch (Exception ex) {
               backupsOk = false;
               // The note appears once for each platform that fails, so several failures produce
               // several dialogs.
               UiUtilities.note("Unable to restore all of the platform files. Check files manually.");
            }
         }
      }
   }

   public boolean isPreviousButtonEnabled() {
      return false;
   }

   public boolean isNextButtonEnabled() {
      return false;
   }

   private String getLocalizedString(String message) {
      return JExpressUpdater.getUpdater().getLocalizedString(message);
   }

   public String getName() {
      return "RestoreProperties";
   }

   public RestoreProperties(PropertyList properties, Log log) {
      super(properties, log);

      setLayout(new BorderLayout());

      JLabel text = new JLabel(getLocalizedString("CopyingFiles"),
            JLabel.CENTER);
      text.setFont(new Font("BoldFont", Font.BOLD, 14));
      add(text, BorderLayout.CENTER);
   }

}

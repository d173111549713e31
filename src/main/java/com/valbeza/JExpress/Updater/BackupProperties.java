/*
 * Backs up each platform's platform.properties to a .bak file in the same folder when the panel
 * becomes active; RestoreProperties copies these files back. setActive looks for a platforms
 * folder under the working directory and calls backupAllPlatforms, which walks the folder's
 * subfolders. If any copy fails, backupAllPlatforms asks whether to stop the update and erases
 * every backup through eraseBackups. The panel then advances with showNextPanel whether or not a
 * platforms folder exists.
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
// BackupProperties
//
public class BackupProperties extends StatusPanel implements JExpressConstants, UpdatePropertyNames {

   /**
    * The backup runs on the calling thread before the wizard advances. user.dir falls back to "."
    * only when the property is unset.
    */
   public void setActive(boolean active) {
      if (active) {
         String programDir =
            System.getProperty("user.dir", ".");
         if (programDir!=null && programDir.length()>0) {
            File platformsDir =
                  new File(programDir, "platforms");
            if (platformsDir.exists() && platformsDir.isDirectory()) {
               backupAllPlatforms(platformsDir);
            }
         }

         showNextPanel();
      }
   }

   /**
    * Each entry under platformsDir is treated as a platform folder. A plain file among the entries
    * gives a platform.properties path that doesn't exist, so it takes the no-file branch.
    */
   void backupAllPlatforms(File platformsDir) {
      boolean backupsOk = true;
      String[] allPlatformDirs =
            platformsDir.list();
      // list() returns null when the folder can't be listed, which skips the loop and leaves
      // backupsOk true.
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
               // An empty properties file counts as missing: it is not copied, and any earlier
               // backup is deleted instead.
               if (platformProperties.exists() &&
                     platformProperties.length()>0) {
                  FileSystem.copyFile(platformProperties, platformBackup);
               } else {
                  // No current file, so remove any stale backup.
                  if (platformBackup.exists()) {
                     platformBackup.delete();
                  }
               }
            } catch (Exception ex) {
               // One failure marks the whole set as bad. The loop still goes on with the remaining
               // platforms, and every backup is erased after the loop.
               backupsOk = false;
               boolean stopUpdate =
                  UiUtilities.ask("Unable to backup all of the platform files. Stop update?");
               if (stopUpdate) {
                  // If the user declines, the loop continues with the next platform.
                  JExpressUpdater.getUpdater().exit();
               }
            }
         }
      }

      if (!backupsOk) {
         eraseBackups(platformsDir);
      }
   }

   /**
    * Deletes platform.properties.bak in every platform subfolder and ignores the result of each
    * delete.
    */
   void eraseBackups(File platformsDir) {
      boolean backupsErased = true;
      String[] allPlatformDirs =
            platformsDir.list();
      if (allPlatformDirs!=null && allPlatformDirs.length>0) {
         for (int i=0; i<allPlatformDirs.length; i++) {
            String platformDirName =
                  allPlatformDirs[i];
            File platformDir =
                  new File(platformsDir, platformDirName);

            File platformBackup =
                  new File(platformDir, "platform.properties"+".bak");
            if (platformBackup.exists()) {
               platformBackup.delete();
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
      return "BackupProperties";
   }

   public BackupProperties(PropertyList properties, Log log) {
      super(properties, log);

      setLayout(new BorderLayout());

      JLabel text = new JLabel(getLocalizedString("CopyingFiles"),
            JLabel.CENTER);
      text.setFont(new Font("BoldFont", Font.BOLD, 14));
      add(text, BorderLayout.CENTER);
   }

}

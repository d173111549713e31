/*
 * Static entry points for custom update panels. Each method forwards to the updater instance
 * returned by JExpressUpdater.getUpdater(), so every call depends on that instance being in place.
 * Logging, localized strings, resource extraction and the list of files to update all go through
 * this one object, and a custom panel needs no reference of its own to it.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.io.InputStream;
import java.util.Vector;

import javax.swing.JPanel;

//
// CustomUpdater
//
public class CustomUpdater {
   /**
    * These static fields are package-visible; none of the methods below read them.
    */
   static Log updateLog;
   static Log errorLog;
   static PropertyList properties;
   static LocaleTranslator locale;

   //
   // CustomUpdater UpdatePanel methods that can be called by custom panels.
   //
   public static Vector getFilesToUpdateList() {
      return JExpressUpdater.getUpdater().getFilesToUpdateList();
   }

   public static JPanel getLogoPanel() {
      return JExpressUpdater.getUpdater().getLogoPanel();
   }

   public static boolean extractFile(String filename) {
      return JExpressUpdater.getUpdater().extractFile(filename);
   }

   /**
    * The two overloads differ only in passing a suggested output file name through. The boolean
    * result comes straight from the updater.
    */
   public static boolean getResourceAsFile(String resourceName) {
      return JExpressUpdater.getUpdater().getResourceAsFile(resourceName);
   }

   public static boolean getResourceAsFile(String resourceName, String suggestedOutputFilename) {
      return JExpressUpdater.getUpdater().getResourceAsFile(resourceName, suggestedOutputFilename);
   }

   public static InputStream getResourceAsStream(String resourceName) {
      return JExpressUpdater.getUpdater().getResourceAsStream(resourceName);
   }

   /**
    * log and logError go to separate updater methods. The Throwable overloads pass the exception
    * object itself rather than a message.
    */
   public static void log(String logMessage) {
      JExpressUpdater.getUpdater().log(logMessage);
   }

   public static void log(Throwable exception) {
      JExpressUpdater.getUpdater().log(exception);
   }

   public static void logError(String logMessage) {
      JExpressUpdater.getUpdater().logError(logMessage);
   }

   public static void logError(Throwable exception) {
      JExpressUpdater.getUpdater().logError(exception);
   }

   public static void logError(String logMessage, Throwable t) {
      JExpressUpdater.getUpdater().logError(logMessage, t);
   }

   public static LocaleTranslator getCurrentLocale() {
      return JExpressUpdater.getUpdater().getCurrentLocale();
   }

   public static String getLanguage() {
      return JExpressUpdater.getUpdater().getLanguage();
   }

   public static String getLocalizedString(String message) {
      return JExpressUpdater.getUpdater().getLocalizedString(message);
   }

}

/*
 * Defines the string keys that the updater reads from its property file: general settings, JVM
 * launch settings, console and Swing flags, custom-class hooks for each update stage, and the
 * names of the built-in wizard panels. Classes that implement this interface, such as the update
 * wizard, can use these constants without qualifying them.
 */
package com.valbeza.JExpress.Updater;

public interface UpdatePropertyNames {

    /*
     * These keys can be used in the updater property file.
     */

    String UpdateUserName          	= "userName";
    String UpdatePassword          	= "password";
    String HostName                	= "hostName";
    String UpdateUrl               	= "updateUrl";
    String UpdateDir               	= "updateDir";
    String ProgramDir              	= "programDir";
    String ProgramClass            	= "programClass";
    String TotalNewFiles           	= "totalNewFiles";
    String OldManifestFilename     	= "oldManifestFilename";
    String NewManifestFilename     	= "newManifestFilename";
    String FullUpdateOk            	= "fullUpdateOk";
    String MaxMinsToDownloadFile   	= "maxMinsToDownloadFile";
    String UpdateImageFilename 	    = "updateImageFilename";
    String UpdateImagePosition 	    = "updateImagePosition";
    String UpdateButtonsPosition    = "updateButtonsPosition";
    String JavaMenus                = "javaMenus";
    String ErrorInPanel             = "errorInPanel";

    /**
     * JVM options and an added classpath for launching the program.
     */
    String JvmParameters           	= "jvmParameters";
    String UserClasspath           	= "userClasspath";

    String UseJavaConsole          	= "useJavaConsole";
    String UseSwing                	= "useSwing";

    /**
     * Each Custom* key holds whitespace-separated class names. The wizard loads them as extra
     * panels before the update starts or right after the built-in stage the key names.
     */
    String CustomBeforeUpdate	   	= "customBeforeUpdate";
    String CustomAfterGetFileList  	= "customAfterGetFileList";
    String CustomAfterFilesCompared = "customAfterFilesCompared";
    String CustomAfterFilesDownloaded = "customAfterFilesDownloaded";
    String CustomAfterUpdate	   	= "customAfterUpdate";

    /**
     * These values are panel names, not property keys, and are spelled with a leading capital.
     */
    String GetFileListPanelName    	= "GetFileListPanel";
    String CompareFilesPanelName   	= "CompareFilesPanel";
    String DownloadFilesPanelName  	= "DownloadFilesPanel";
    String UpdateFilesPanelName	   	= "UpdateFilesPanel";
    String FinalPanelName          	= "FinalPanel";

}

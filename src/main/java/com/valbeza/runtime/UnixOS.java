package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.lang.LangUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Unix helpers for launch scripts, KDE menu entries and file permissions.
 */
public class UnixOS {

	// static data
	public static final String UnixOsLogFilename = "unixcmds";

	// debugging
	static final boolean debugging = false;

	static public final String StringType = "String";
	static public final String DWordType = "DWord";

	// shared data
	static Log log = null; // generic logging (info, warning, error)
	final String Quote = "\"";

	/**
	 * Creates a script in the working directory that runs an executable
	 * and adds a KDE menu item for it.
	 * @param linuxMenuCategory  the subdirectory of the KDE menu directory.
	 * @param linuxDir  working directory, where the script is written.
	 * @param linuxMenuItem  the name of the KDE menu item.
	 * @param linuxMenuName  the name of the script; also the menu item name
	 * if linuxMenuItem is empty.
	 */
	public void addLaunchScript(String linuxMenuCategory, String linuxDir, String linuxMenuItem, 
						String linuxMenuName, String linuxCmd, String linuxClargs, 
						String linuxMenuComment) {
		addLaunchScript(linuxMenuCategory, linuxDir, linuxMenuItem, linuxMenuName, false, false, false, "", linuxCmd, linuxClargs, linuxMenuComment);
	}
	/**
	 * Creates a script in the working directory that runs an executable
	 * and adds a KDE menu item for it.
	 * @param linuxMenuCategory  the subdirectory of the KDE menu directory.
	 * @param linuxDir  working directory, where the script is written.
	 * @param linuxMenuItem  the name of the KDE menu item.
	 * @param linuxMenuName  the name of the script; also the menu item name
	 * if linuxMenuItem is empty.
	 * @param isJava  if true, prefix the command with cmdPrefix and adjust its classpath.
	 */
	public void addLaunchScript(String linuxMenuCategory, String linuxDir, String linuxMenuItem, String linuxMenuName, 
						boolean isJava, boolean console, boolean addSwing, String cmdPrefix, String linuxCmd, 
						String linuxClargs, String linuxMenuComment) {

		if (isJava) {
			linuxCmd = cmdPrefix + linuxCmd;
		} else {
			chmod("0744", linuxCmd);
		}

		// Only commands that are not already quoted get wrapped, so a command is never quoted
		// twice.
		if ((linuxCmd.indexOf(' ') != -1)
		  && !linuxCmd.startsWith(Quote)) {
			linuxCmd = Quote + linuxCmd + Quote;
		}
		String commandLine = linuxCmd + " " + linuxClargs;

		if (isJava) {
			// The classpath is adjusted without replacing dots, because the script first changes
			// into linuxDir. The added " $*" passes the script's own arguments on to the command.
			commandLine = JRE.adjustJreClasspath(commandLine, linuxDir, false, addSwing) + " $*";
		}

		log.write("adding launch script");
		log.write("    menu name " + linuxMenuName);
		log.write("    start dir " + linuxDir);
		log.write("     use Java " + String.valueOf(isJava));
		log.write("  use console " + String.valueOf(console));
		log.write("    use Swing " + String.valueOf(addSwing));
		log.write("   cmd prefix " + cmdPrefix);
		log.write("   executable " + linuxCmd);
		log.write("     cmd args " + linuxClargs);
		log.write("      command " + commandLine);

		// Find a script name that is not a directory.
		File userLaunchScript = null;
		// The script name must not be an existing directory. After 100 tries the last candidate is
		// used even if it is still a directory, and the write then fails in the catch below.
		final int Max = 100;
		int version = 0;
		userLaunchScript = new File(linuxDir, linuxMenuName); 
		while (userLaunchScript.exists() && userLaunchScript.isDirectory()
				&& (version < Max)) {
			userLaunchScript = new File(linuxDir, linuxMenuName + String.valueOf(version)); 
			++version;
		}

		try {
			// WRITE A FILE WITH THE PROGRAM TO RUN
			FileOutputStream fos = new FileOutputStream(userLaunchScript);
			PrintWriter pw = new PrintWriter(fos);
			pw.println("cd " + Quote + linuxDir + Quote);
			pw.println(commandLine);
			pw.close();
			fos.close();

			// The script is made executable before its menu entry is created, because the entry
			// points to it.
			chmod("0744", userLaunchScript.getPath());
			createKdeMenu(linuxMenuCategory, linuxMenuItem, linuxMenuName, userLaunchScript.getPath(), "");

		} catch (Exception e) {

			log.write("Unable to create script");
			rememberError("Unable to create script", e);
		}
	}
	public void deleteLaunchScript(String launchScript) {
		deleteLaunchScript(launchScript, null, null);
	}
	public void deleteLaunchScript(String launchScript, String linuxMenuCategory, String linuxMenuItem) {
		File scriptFile = new File(launchScript);
		if (scriptFile.exists()) {
			scriptFile.delete();
		}

		if ((linuxMenuCategory != null)
		  && (linuxMenuCategory.length() > 0)
		  && (linuxMenuItem != null)
		  && (linuxMenuItem.length() > 0)) {
			deleteKdeMenu(linuxMenuCategory, linuxMenuItem);
		}
	}

	/**
	 * Adds a KDE launch menu item.
	 * @param category     the subdirectory of the KDE menu directory
	 *                     that holds the menu item (for example "Development")
	 * @param menuItem     the name of the menu item
	 * @param menuName     the name of the menu item if menuItem is empty
	 * @param exeFilename  the executable or script for the menu command
	 * @param exeIcon      the icon  (with path) for the menu item
	 */
	public void createKdeMenu(String category, String menuItem, String menuName, 
									 String exeFilename, String exeIcon) {

		final String KdeMenuPath = "/usr/share/applnk";

		File kdeMenuDir = new File(KdeMenuPath);

		if (kdeMenuDir.exists()
	 	  && kdeMenuDir.isDirectory()) {

			// The category subdirectory shows up as a submenu in KDE.
			File exeDir = new File(KdeMenuPath, category);
			// The mkdir result is ignored. A directory that already exists is fine, and exists()
			// then decides whether to go on.
			exeDir.mkdir();

			if (exeDir.exists()) {
				String kdeShortcutName = menuItem;
				if ((kdeShortcutName == null)
				  || (kdeShortcutName.length() <= 0)) {
					kdeShortcutName = menuName;
				}
				File kdeShortcutFile = new File(exeDir, kdeShortcutName + ".kdelnk");
				log.write("creating kde menu in " + kdeShortcutFile.getPath());
				try {
					FileOutputStream fos = new FileOutputStream(kdeShortcutFile);
					PrintWriter pw = new PrintWriter(fos);

					pw.println("# KDE Config File");
					pw.println("[KDE Desktop Entry]");
					pw.println("SwallowExec=");
					pw.println("BinaryPattern=");
					pw.println("Name=" + kdeShortcutName);
					pw.println("MiniIcon=");
					pw.println("Protocols=");
					pw.println("Comment[]=");
					pw.println("MimeType=");
					pw.println("Comment=");
					pw.println("Exec=" + Quote + exeFilename + Quote);
					pw.println("Icon=" + exeIcon);
					pw.println("TerminalOptions=");
					pw.println("Path=");
					pw.println("DocPath=");
					pw.println("Type=Application");
					pw.println("Terminal=0");
					pw.println("Name[]=" + kdeShortcutName);

					pw.close();
					fos.close();

				} catch (Exception e) {
					log.write("Unable to create kde menu");
					rememberError("Unable to create kde menu", e);
				}
			} else {
				log.write("Unable to create subdirectory" + exeDir.getPath());
			}

		} else {
			log.write("no kde menu directory (" + kdeMenuDir.getPath() + ")");
		}
	}

	/**
	 * Deletes a KDE launch menu item and its category directory.
	 * 
	 * @param category   the subdirectory of the KDE menu directory
	 *                   that holds the menu item (for example "Development")
	 * @param menuItem   the name of the menu item
	 */
	public void deleteKdeMenu(String category, String menuItem) {

		final String KdeMenuPath = "/usr/share/applnk";
		File kdeMenuDir = new File(KdeMenuPath, category);
		if (kdeMenuDir.exists()
		  && kdeMenuDir.isDirectory()) {

			File kdeMenuLnk = new File(kdeMenuDir, menuItem + ".kdelnk");
			if (kdeMenuLnk.exists()) {
				kdeMenuLnk.delete();
			}

			// The category directory is removed only if it is empty, since File.delete does not
			// delete a non-empty directory. A category shared with other items therefore stays.
			kdeMenuDir.delete();

		} else {
			log.write("no kde menu directory (" + kdeMenuDir.getPath() + ")");
		}
	}
	public void chmod(String permissions, String path) {
		// Pass the arguments separately so a path with spaces stays one argument.
		String[] commandArray = new String[3];
		commandArray[0] = "chmod";
		commandArray[1] = permissions;
		commandArray[2] = path;
		try {

			runCommand(commandArray);

		} catch (Exception e) {

			String msg = "Unable to change the permissions on " + path;
			log.write(msg);
			rememberError(msg, e);
		}
	}

	/**
	 * Runs a command and waits for it to finish.
	 */
	private void runCommand(String[] commandArray) throws Exception {
		Exec.runCommand(commandArray);
	}
	public static boolean isError() {
		return LangUtilities.isError();
	}
	public static Exception getLastException() {
		return LangUtilities.getLastException();
	}
	public static String getLastError() {
		return LangUtilities.getLastError();
	}
	public static void clearError() {
		LangUtilities.clearError();
	}
	void rememberError(Exception exception) {
		LangUtilities.rememberError(exception);
	}
	void rememberError(String msg) {
		LangUtilities.rememberError(msg);
	}
	void rememberError(String msg, Exception exception) {
		LangUtilities.rememberError(msg, exception);
	}
	void debug(String s) {
	}
	public UnixOS() {
		// log is static, so each new instance replaces the log used by every UnixOS instance.
		log = new Log(UnixOsLogFilename);

	}
}

package com.valbeza.runtime;

import java.io.File;

/**
 * Provides the JRE location and facilities for accessing
 * JRE executables and running commands with a JRE.
 */
public class JRE {

	static final String Quote = "\"";
	static final String Dot = ".";
	
	// jre static variables
	public static final String SwingJarFilename = "swingall.jar";

	static final boolean debugging = false;
	static String swingPath = null;
	static String javaHome = null;
	static String javaVersion = null;

	/**
	 * Gets the absolute path to the active JAVA_HOME,
	 * regardless of whether the JAVA_HOME and java.home
	 * have been redefined.
	 */
	public static String getActiveJavaHome() {
		String result = "";
		String path = System.getProperty("java.home");
		File file = new File(path);
		try {
			path = file.getCanonicalPath();
		} catch (Exception err) {
			path = file.getAbsolutePath();
		}
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		result = path;
		return result;
	}

	/**
	 * Gets the path to JAVA_HOME.  If JAVA_HOME was
	 * set explicitly, then that location is returned.
	 * Otherwise, the path to the active JVM is returned.
	 */
	public static String getJavaHome() {
		// The lookup is lazy. An unset or empty home falls back to the running JVM, and its
		// version is recorded at the same time.
		if ((javaHome == null)
			|| (javaHome.length() <= 0)) {
			javaHome = getActiveJavaHome();
			javaVersion = System.getProperty("java.version");
		}

		return javaHome;
	}

	public static String getJavaVersion() {
		return javaVersion;
	}

	public static void setJavaHome(String javaPath) {
		File javaDir = new File(javaPath);
		// A path that is missing or not a directory is ignored, and the earlier home stays in
		// place.
		if (javaDir.exists()
			&& javaDir.isDirectory()) {
			javaHome = javaPath;
			if (!javaHome.endsWith(File.separator)) {
				javaHome += File.separator;
			}
			// The version of an explicitly set home is not known, so it is cleared instead of
			// being left stale.
			javaVersion = "";
			swingPath = null;
		}
	}

	public static void setJavaHome(String javaPath, String version) {

		File javaDir = new File(javaPath);
		if (javaDir.exists()
			&& javaDir.isDirectory()) {

			javaHome = javaPath;
			javaVersion = version;
			swingPath = null;

			if (!javaHome.endsWith(File.separator)) {
				javaHome += File.separator;
			}
		}
	}

	/**
	 * Gets the path to a native JAVA_HOME executable (without any arguments).
	 */
	public static String getNativeExecutable(String cmd) {
		return getNativeExecutable(cmd, false);
	}

	/**
	 * Gets the path to a native JAVA_HOME executable (without any arguments).
	 * @param cmd  the base name of the command to execute
	 * @param console  if true and running on Windows, use the java command,
	 *					even if javaw is available.
	 */
	public static String getNativeExecutable(String cmd, boolean console) {

		if ((cmd == null) || (cmd.length() <= 0)) {
			cmd = "jre";
		}

		String result = getNativeExecBaseName(cmd);
		if ((result == null)
		  || (result.length() <= 0)) {

			// "jre" is the default name; when there is no jre binary, "java" is tried, and as a
			// last resort the bare name "jre" is used.
			if (cmd.equalsIgnoreCase("jre")) {
				result = getNativeExecBaseName("java");
				if ((result == null)
				  || (result.length() <= 0)) {
					result = cmd;
				}
			}
		}

		// For java, use javaw, if it exists
		if (OS.isWindows()) {

			if (!console) {
				// result has no .exe here, so appending "w.exe" tests for the windowed variant,
				// for example bin\\javaw.exe.
				String execPathW = result + "w.exe";
				if (new File(execPathW).exists()) {
					result += 'w';
				}
			}

			if (!result.endsWith(".exe")) {
				result += ".exe";
			}
		}

		return result;
	}

	/**
	 * Gets the path to a native executable in the bin directory of JAVA_HOME
	 * (without any arguments).  The returned path has no .exe or .bin ending,
	 * even if only such a file exists.  Returns an empty string if no
	 * matching file is found.
	 */
	public static String getNativeExecBaseName(String execName) {

		String result = "";
		if ((execName == null)
			|| (execName.length() <= 0)) {
			execName = "jre";
		}

		String execPath = getJavaHome();
		execPath += "bin";
		execPath += File.separator;
		execPath += execName;

		// The first name that exists is chosen, but the base path without any suffix is what gets
		// returned.
		if (!(new File(execPath).exists())) {
			String execPathExe = execPath + ".exe";
			if (!(new File(execPathExe).exists())) {
				String execPathBin = execPath + ".bin";
				if (!(new File(execPathBin).exists())) {
					execPath = "";
				}
			}
		}
		result = execPath;

		return result;
	}

	/**
	 * Gets the quoted path to a Java virtual machine followed by a space.
	 */
	public static String getCommandPrefix(String cmd) {
		return getCommandPrefix(cmd, null);
	}

	/**
	 * Gets the quoted path to a Java virtual machine followed by any
	 * startup flags which are needed to run a local class.
	 * @param  localClasspath  jar file or path with local classes.
	 *						   If null or empty, no classpath switch is added.
	 */
	public static String getCommandPrefix(String cmd, String localClasspath) {
		return getCommandPrefix(cmd, localClasspath, false);
	}

	/**
	 * Gets the quoted path to a Java virtual machine followed by any
	 * startup flags which are needed to run a local class.
	 */
	public static String getCommandPrefix(String cmd, String localClasspath, boolean console) {
		return getCommandPrefix(cmd, localClasspath, null, console, false);
	}

	public static String getCommandPrefix(String cmd, String localClasspath, String jvmArgs, boolean console, boolean addSwing) {

		boolean surroundedByQuotes = false;
		String result = null;
		String swingPath = getSwingPath();

		// Any JVM start up arguments follow the executable.
		if ((jvmArgs != null)
		  && (jvmArgs.length() > 0)) {
			jvmArgs = jvmArgs.trim();

			result = JRE.Quote + getNativeExecutable(cmd, console) + Quote;
			result += ' ';
			result += jvmArgs;
		} else {
			result = JRE.Quote + getNativeExecutable(cmd, console) + Quote;
		}

		// Add the Swing jar to the classpath if requested and present.
		File swingFile = new File(swingPath);
		if (addSwing
		  && swingFile.exists()) {
			result += " -cp ";
			result += Quote;
			result += swingPath;
			surroundedByQuotes = true;
		}

		if ((localClasspath != null)
			&& (localClasspath.length() > 0)) {
			// The Swing branch leaves its opening quote open, so the local classpath joins the
			// same quoted -cp value, and the closing quote is added once.
			if (!surroundedByQuotes) {
				result += " -cp ";
				result += Quote;
				surroundedByQuotes = true;
			} else {
				// The separator follows the Swing jar only.
				result += File.pathSeparator;
			}

			result += localClasspath;
			result += Quote;
		} else if (surroundedByQuotes) {
			result += Quote;
		}
		// The trailing space lets the caller append the class name or command directly.
		result += ' ';

		return result;
	}

	// RUN COMMAND AND LAUNCH COMMAND

	/**
	 * Runs a command with the JRE and waits for it to finish.  
	 * @throws Exception  if the command fails.
	 */
	public static void runCommand(String cmd) throws Exception {
		runCommand(cmd, (String) null);
	}

	/**
	 * Runs a command with the JRE and waits for it to finish.  
	 * Optionally, lets a local class be part of the classpath.
	 * @param localClasspath  jar file or path with local classes
	 * @throws Exception  if the command fails.
	 */
	public static void runCommand(String cmd, String localClasspath) throws Exception {
		runCommand(cmd, null, localClasspath);
	}

	/**
	 * Runs a command with the JRE and waits for it to finish.  
	 * @param directory  the working directory
	 * @throws Exception  if the command fails.
	 */
	public static void runCommand(String cmd, File directory) throws Exception {
		runCommand(cmd, null, directory);
	}

	/**
	 * Runs a command with the JRE and waits for it to finish.  
	 * Optionally, lets a local class be part of the classpath.
	 * @param directory  if directory is not null or empty, change to that directory 
	 *                   to run the command
	 * @param localClasspath  jar file or path with local classes
	 * @throws Exception  if the command fails.
	 */
	public static void runCommand(String cmd, String localClasspath, String directory) throws Exception {
		if ((directory != null)
		  && (directory.length() > 0)) {

			runCommand(cmd, localClasspath, new File(directory));

		} else {

			runCommand(cmd, localClasspath, (File) null);
		}
	}

	/**
	 * Runs a command with the JRE and waits for it to finish.  
	 * Optionally, lets a local class be part of the classpath.
	 * @param directory  if directory is not null, change to that directory 
	 *                   to run the command
	 * @param localClasspath  jar file or path with local classes
	 * @throws Exception  if the command fails.
	 */
	public static void runCommand(String cmd, String localClasspath, File directory) throws Exception {
		debug("Command: " + cmd);
		if (localClasspath != null)
			debug("Local classpath: " + localClasspath);
		String command = getCommandPrefix("jre", localClasspath);
		command += cmd;

		if (directory == null) {

			Exec.runCommand(command);

		} else {
			debug("Directory: " + directory.getPath());
			Exec.runCommand(command, directory);
		}
	}
	/**
	 * Starts a Java class and does not wait for it to finish.  
	 * @param classname the class to run with the JVM.
	 * @param dir the working directory.
	 */
	public static void launchCommand(String classname, String classpath, File dir) throws Exception {
		launchCommand(classname, classpath, dir, false);
	}
	/**
	 * Starts a Java class and does not wait for it to finish.  
	 * @param classname the class to run with the JVM.
	 * @param dir the working directory.
	 * @param console if true and running on Windows, use the java command, even if javaw is available.
	 */
	public static void launchCommand(String classname, String classpath, File dir, boolean console) throws Exception {
		launchCommand(classname, classpath, null, dir, console, false);
	}
	/**
	 * Starts a Java class and does not wait for it to finish.  
	 * @param classname the class to run with the JVM.
	 * @param dir the working directory.
	 * @param console if true and running on Windows, use the java command, even if javaw is available.
	 */
	public static void launchCommand(String classname, String classpath, String jvmArgs, File dir, boolean console, boolean addSwing) throws Exception {
		debug("Classname: " + classname);
		if (classpath != null)
			debug("Local classpath: " + classpath);
		String command = getCommandPrefix("jre", classpath, jvmArgs, console, addSwing);
		command += classname;
		debug("Command: " + command);

		if (dir == null) {

			Exec.launchCommand(command);

		} else {
			debug("Directory: " + dir.getPath());
			// Resolve dots in the classpath against the working directory.
			command = adjustJreClasspath(command, dir.getPath(), true, addSwing);
			debug("Command after classpath adjustment: " + command);
			Exec.launchCommand(command);
		}
	}
	/**
	 * Finds the classpath in an existing JRE command or
	 * JVM command.  If there is no classpath then we return a blank string
	 * and not a null.
	 */
	public static String getClasspath(String command) {
		String result = "";

		final String Space = " ";
		final String CPSwitch = "-cp ";

		int index = command.indexOf(CPSwitch);
		if (index != -1) {
			index += CPSwitch.length();
			if (index < command.length()) {
				String remainder = command.substring(index);
				int firstQuote = remainder.indexOf(Quote);
				int firstSpace = remainder.indexOf(Space);
				if (firstQuote != -1) {
					if (firstSpace != -1) {
						// A quote at or before the first space means the classpath begins with a
						// quoted segment, so a space inside the quotes must not end it.
						if (firstQuote <= firstSpace) {
							// try to find closing quote
							boolean done = false;
							debug("found quotes in classpath " + remainder);
							while (!done) {
								index = remainder.indexOf(Quote, firstQuote + 1);
								if (index != -1) {
									// found quoted classpath
									result += remainder.substring(0, index + 1);
									debug("classpath " + result);
									if (index + 1 < remainder.length()) {
										remainder = remainder.substring(index + 1);
										debug("remainder " + remainder);
										firstQuote = remainder.indexOf(Quote);
										firstSpace = remainder.indexOf(Space);
										if ((firstQuote != -1)
										  && (firstSpace != -1)
										  && (firstQuote <= firstSpace)) {
											// class path still has more quotes before space
											continue;
										} else {
											// The classpath ends at the first space after the last
											// quoted segment; if no space follows, the unquoted
											// tail is dropped.
											done = true;
											if (firstSpace != -1) {
												result += remainder.substring(0, firstSpace);
											}
											debug("end of classpath found " + result);
										}
									} else {
										done = true;
										debug("No class found");
									}
								} else {
									done = true;
									debug("Mismatched quotes " + remainder);
								}
							}
						} else {
							result = remainder.substring(0, firstSpace);
							debug("no quotes in classpath " + result);
						}
					} else { // No other arguments, just take the rest
						// There is a quote but no space, so the whole remainder is taken as the
						// classpath.
						result = remainder;
						debug("No other arguments " + result);
					}
				} else {
					if (firstSpace != -1) { // must be more arguments to the right
						result = remainder.substring(0, firstSpace);
					} else { // No other arguments, just take the rest
						result = remainder;
					}
					debug("No quotes in classpath " + result);
				}
			} else {
				debug("No arguments beyond classpath switch " + command);
			}
		} else {
			debug("No classpath switch");
		}
		result = result.trim();
		debug("classpath = " + result);

		return result;
	}

	/**
	 * Adjusts the classpath in a JRE command line.  Optionally changes leading
	 * periods (.) to the user directory, optionally adds the Swing jar,
	 * converts the entries to Windows short names on Windows (or quotes the
	 * classpath elsewhere if it has spaces), and normalizes slashes in the
	 * whole command.
	 * 
	 * @param command  the command parameters when running the executable
	 * @param userDirectory  the absolute location of the user's current directory.
	 * @param adjustPaths  if true, change leading periods to the user directory.
	 */
	public static String adjustJreClasspath(String command, String userDirectory, boolean adjustPaths) {
		return adjustJreClasspath(command, userDirectory, adjustPaths, true);
	}
	/**
	 * Adjusts the classpath in a JRE command line.  Optionally changes leading
	 * periods (.) to the user directory, optionally adds the Swing jar,
	 * converts the entries to Windows short names on Windows (or quotes the
	 * classpath elsewhere if it has spaces), and normalizes slashes in the
	 * whole command.
	 * 
	 * @param command  the command parameters when running the executable
	 * @param userDirectory  the absolute location of the user's current directory.
	 * @param adjustPaths  if true, change leading periods to the user directory.
	 * @param addSwing  if true and swingall.jar exists, add it to the classpath.
	 */
	public static String adjustJreClasspath(String command, String userDirectory, boolean adjustPaths, boolean addSwing) {

		final String JRE = "jre";
		final String Java = "java";
		final String CpSwitch = " -cp ";

		debug("command before adjustment: \"" + command + Quote);
		String lowerCommand = command.toLowerCase();
		// The search is on the lowercased copy so a "-CP" switch is found too, while substrings
		// are cut from the original to keep its case.
		int index = lowerCommand.indexOf(CpSwitch);
		int jreIndex = lowerCommand.indexOf(JRE);
		if (jreIndex < 0) {
			jreIndex = lowerCommand.indexOf(Java);
		}

		// The classpath is rewritten only when a "jre" or "java" word comes before the switch. A
		// command without " -cp " gives index -1, so it only has its slashes normalized.
		if ((jreIndex >= 0)
		  && (jreIndex < index)) {

			String result = command.substring(0, index + CpSwitch.length());
			command = command.substring(index + CpSwitch.length());
			String classpath = "";
			if (command.startsWith(Quote)) {

				// Finds the closing quote. The surrounding quotes are removed here and are added
				// again below only when an entry still needs them.
				index = command.indexOf(Quote, 1);
				if (index > 0) {
					classpath = command.substring(1, index);
					command = command.substring(index + 1);
				} else {
					debug("adjustJreClasspath: Mismatched quotes: " + command);
				}
			} else {
				index = command.indexOf(' ');
				if (index > 0) {
					classpath = command.substring(0, index);
					// The space before the class name stays in command, so the rebuilt line keeps
					// its separation.
					command = command.substring(index);
				} else {
					debug("adjustJreClasspath: No class to run: " + command);
				}
			}

			if (adjustPaths) {
				classpath = changeDotsToCurrentDirectory(classpath, userDirectory);
			}
			
			// Add the Swing jar to the classpath if requested and present.
			if (addSwing) {
				String swing = getSwingPath().trim();
				if (!(new File(swing).exists())) {
					swing = "";
				}
				if (swing.length() > 0) {
					// A classpath that already holds the Swing path is left as it is, so a second
					// adjustment does not add a duplicate.
					if (classpath.indexOf(swing) == -1) {
						debug("classpath before swing: \"" + classpath + Quote);
						classpath = classpath.trim() + File.pathSeparator + swing;
						debug("classpath after swing: \"" + classpath + Quote);
					} else {
						debug("classpath already contains swing");
					}
				} else {
					debug("no swing path found");
				}
			}

			if (OS.isWindows()) {
				// Rebuild the classpath with the short name of each entry.
				String newClasspath = "";

				// lastIndex stays 0 when no separator is found, so a single entry is the last one.
				int lastIndex = 0;
				index = classpath.indexOf(File.pathSeparatorChar);
				while (index != -1) {

					String path = classpath.substring(lastIndex, index);
					path = getWinShortName(path);

					if (newClasspath.length() > 0) {
						newClasspath += File.pathSeparator + path;
					} else {
						newClasspath = path;
					}
				
					// A trailing separator ends the loop, and the empty tail then passes through
					// getWinShortName unchanged.
					lastIndex = index + 1; // move beyond the path separator
					if (lastIndex < classpath.length()) {
						index = classpath.indexOf(File.pathSeparatorChar, lastIndex);
					} else {
						index = -1;
					}
				}

				if (classpath.length() > 0) {
					String path = classpath.substring(lastIndex);
					path = getWinShortName(path);

					if (newClasspath.length() > 0) {
						newClasspath += File.pathSeparator + path;
					} else {
						newClasspath = path;
					}
				}

				if (newClasspath.length() > 0) {
					classpath = newClasspath;
				}

			} else {
				if (classpath.indexOf(' ') != -1) {
					classpath = Quote + classpath + Quote;
				}
			}

			command = result + classpath + command;
		}

		// Every '/' and lone '\\' becomes the platform separator. Example on Unix: "a\\b/c"
		// becomes "a/b/c", and "\\/" keeps only the "/". This runs over the whole command,
		// arguments included.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < command.length(); ++i) {
			if (command.charAt(i) == '\\') {
				// A backslash followed by a slash keeps only the slash.
				// Any other backslash becomes the file separator.
				if ((i+1 < command.length()) 
				  && (command.charAt(i+1) == '/')) {
					++i;
					sb.append(command.charAt(i));
				} else {
					sb.append(File.separatorChar);
				}
			} else {
				if (command.charAt(i) == '/') {

					sb.append(File.separatorChar);

				} else {
					sb.append(command.charAt(i));
				}
			}
		}
		// An empty command gives an empty buffer, so the original empty string is returned.
		if (sb.length() > 0) {
			command = sb.toString();
		}
		debug("command after adjustment: \"" + command + Quote);

		return command;
	}
	/**
	 * Changes leading periods of classpath entries to the user directory.
	 */
	static String changeDotsToCurrentDirectory(String classpath, String userDirectory) {

		String useThisDir = userDirectory;

		if (OS.isWindows()) {

			// Use the short form of the directory on Windows.
			final WindowsOS winOS = new WindowsOS();
			String shortPath = winOS.getAncientShortPath(useThisDir);
			if ((shortPath != null)
			  && (shortPath.length() > 0)) {
				useThisDir = shortPath;
			}
		}

		// Simple case
		if (classpath.startsWith(Dot)) {
			classpath = useThisDir + (classpath.startsWith(Dot + Dot) ? File.separator + classpath : classpath.substring(Dot.length()));
		}

		int startIndex = classpath.indexOf(File.pathSeparator);
		while (startIndex >= 0) {
			String before = classpath.substring(startIndex + File.pathSeparator.length());
			if (before.startsWith(Dot)) {
				classpath = classpath.substring(0, startIndex) + File.pathSeparator + useThisDir + (before.startsWith(Dot + Dot) ? File.separator + before : before.substring(Dot.length()));
				// Skips past the inserted directory so that dots inside it are not replaced again.
				startIndex += useThisDir.length();
			}
			startIndex += File.pathSeparator.length();
			startIndex = classpath.indexOf(File.pathSeparator, startIndex);
		}

		return classpath;
	}

	public static void setSwingPath(String path) {
		swingPath = path;
	}

	public static String getSwingPath() {
		// The path is computed once and cached. After that, the cached value is returned even if
		// the file does not exist.
		if (swingPath == null) {
			swingPath = JRE.getJavaHome();
			swingPath += "lib";
			swingPath += File.separator;
			swingPath += JRE.SwingJarFilename;
			if (new File(swingPath).exists()) {
				if (OS.isWindows()
				  && (swingPath.length() > 0)) {
					// standardize on the short file name on Windows
					final WindowsOS winOS = new WindowsOS();
					String shortPath = winOS.getAncientShortPath(swingPath);
					if ((shortPath != null) 
					  && (shortPath.length() > 0)) {
						swingPath = shortPath;
					}
				}
			}
		}

		return swingPath;
	}

	private static String getWinShortName(String path) {

		if ((path.length() > 0)
		  && !path.startsWith(Dot)) {
			// Convert the path to its Windows short name.
			final WindowsOS winOS = new WindowsOS();
			String shortPath = winOS.getAncientShortPath(path);
			if ((shortPath != null) 
			  && (shortPath.length() > 0)) {
				path = shortPath;
			}
		}

		// Any path that still has a space is quoted as a single entry.
		if (path.indexOf(" ") != -1) {
			path = Quote + path + Quote;
		}

		return path;
	}

	static void debug(String s) {
	}

	public static void main(String[] args) {

		try {
			runCommand("dir >test.zos");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

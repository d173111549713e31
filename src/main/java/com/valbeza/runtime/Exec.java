package com.valbeza.runtime;

import java.io.File;
import java.io.IOException;

/**
 * Runs command lines. A command line goes through the shell (/bin/sh -c) so its double quotes
 * and redirections work; on Windows the line is handed to the system as it is. The command
 * shares this program's standard input and output.
 */
public class Exec {

	/**
	 * Runs the command and waits for it.
	 * @throws Exception  if it cannot start or ends with a non-zero exit code.
	 */
	public static void runCommand(String command) throws Exception {
		runCommand(command, (File) null);
	}

	/**
	 * Runs the command in the directory and waits for it.
	 */
	public static void runCommand(String command, File dir) throws Exception {
		waitFor(start(command, dir), command);
	}

	/**
	 * Runs the program with the arguments as they are, without a shell, and waits for it.
	 */
	public static void runCommand(String[] commandArray) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(commandArray);
		// The child shares this program's stdin, stdout and stderr, so no pipe has to be drained.
		pb.inheritIO();
		// pb.start runs before commandArray[0] is read, so an empty array fails in ProcessBuilder
		// with IndexOutOfBoundsException.
		waitFor(pb.start(), commandArray[0]);
	}

	/**
	 * Starts the command and does not wait for it.
	 */
	public static void launchCommand(String command) throws Exception {
		// The process is not waited for, and its exit code is never checked.
		start(command, null);
	}

	static Process start(String command, File dir) throws IOException {
		if (OS.isWindows())
			return Runtime.getRuntime().exec(command, null, dir);
		String[] commandArray = { "/bin/sh", "-c", command };
		ProcessBuilder pb = new ProcessBuilder(commandArray);
		// A null dir keeps this program's working directory.
		pb.directory(dir);
		pb.inheritIO();
		return pb.start();
	}

	static void waitFor(Process process, String command) throws Exception {
		// Blocks until the process exits. An interrupt ends the wait with InterruptedException.
		int exitCode = process.waitFor();
		if (exitCode != 0)
			throw new Exception("Exit code " + exitCode + " from " + command);
	}
}

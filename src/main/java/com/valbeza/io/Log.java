package com.valbeza.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Appends lines to <name>.log. A log writes nothing until logging is turned on. The file is found
 * when a line is written, so a later change of the TempFiles directory is followed.
 */
public class Log {

	/**
	 * Shared by every log. When true, files go in the TempFiles default directory.
	 */
	static boolean useTempDirectory = false;

	String name;
	boolean logging = false;

	public static void setUseTempDirectory(boolean value) {
		useTempDirectory = value;
	}

	public void setLogging(boolean value) {
		logging = value;
	}

	public void write(String s) {
		if (logging) {
			// The file is opened in append mode and closed for every line, so nothing stays open
			// between writes.
			PrintWriter pw = open();
			if (pw != null) {
				pw.println(s);
				pw.close();
			}
		}
	}

	public void write(Throwable t) {
		if (logging && t != null) {
			PrintWriter pw = open();
			if (pw != null) {
				t.printStackTrace(pw);
				pw.close();
			}
		}
	}

	PrintWriter open() {
		String filename = name + ".log";
		File file;
		if (useTempDirectory)
			file = TempFiles.getFile(filename);
		else
			file = new File(filename);
		try {
			return new PrintWriter(new FileWriter(file.getPath(), true));
		} catch (IOException e) {
			// A file that cannot be opened makes the write do nothing.
			return null;
		}
	}

	public Log(String name) {
		this.name = name;
	}
}

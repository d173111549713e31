package com.valbeza.runtime;

import java.io.File;

/**
 * Tells which kind of operating system this is.
 */
public class OS {

	public static boolean isWindows() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isUnix() {
		// Any system that uses '/' as its file separator counts as Unix here.
		return File.separatorChar == '/';
	}
}

package com.valbeza.io;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps the list of temporary files and the directory that work files go in.
 */
public class TempFiles {

	/**
	 * While null, getFile resolves names against the working directory, as new File(null, name)
	 * does.
	 */
	static File defaultDirectory = null;
	static Vector files = new Vector();

	public static void setDefaultDirectory(File dir) {
		defaultDirectory = dir;
	}

	public static File getFile(String name) {
		return new File(defaultDirectory, name);
	}

	public static void add(String path) {
		files.addElement(path);
	}

	/**
	 * Deletes the files added so far. The default directory itself stays.
	 */
	public static void delete() {
		Enumeration e = files.elements();
		while (e.hasMoreElements()) {
			// A failed delete is ignored, and the path is dropped from the list anyway.
			new File((String) e.nextElement()).delete();
		}
		files.removeAllElements();
	}
}

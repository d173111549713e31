package com.valbeza.util;

import java.io.InputStream;

/**
 * Finds a data file shipped on the class path.
 */
public class DataFinder {

	/**
	 * Returns null if there is no such file.
	 */
	public static InputStream getStream(String name) {
		// The leading slash makes name relative to the class path root, not this package.
		return DataFinder.class.getResourceAsStream("/" + name);
	}
}

package com.valbeza.lang;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Loads resources and remembers the last error for callers that do not throw.
 */
public class LangUtilities {

	/**
	 * Static, so all callers share one slot. Each rememberError replaces both fields, and only the
	 * latest error is kept.
	 */
	static String lastError = null;
	static Exception lastException = null;

	/**
	 * Returns null and remembers the error if the resource is not on the class path.
	 */
	public static InputStream getResourceAsStream(String name) {
		// The class loader takes names relative to the class path root, without a leading slash.
		InputStream is = LangUtilities.class.getClassLoader().getResourceAsStream(name);
		if (is == null)
			rememberError(new FileNotFoundException("Resource not found: " + name));
		return is;
	}

	public static boolean isError() {
		return lastError != null || lastException != null;
	}

	public static Exception getLastException() {
		return lastException;
	}

	public static String getLastError() {
		return lastError;
	}

	public static void clearError() {
		lastError = null;
		lastException = null;
	}

	public static void rememberError(Exception exception) {
		// The exception's toString text becomes the error message.
		rememberError(exception.toString(), exception);
	}

	public static void rememberError(String msg) {
		rememberError(msg, null);
	}

	public static void rememberError(String msg, Exception exception) {
		lastError = msg;
		lastException = exception;
	}
}

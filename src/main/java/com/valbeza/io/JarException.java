package com.valbeza.io;

/**
 * A jar or manifest that cannot be read.
 */
public class JarException extends Exception {

	/**
	 * The message carries all the detail, such as the line number or the cause text.
	 */
	public JarException(String message) {
		super(message);
	}
}

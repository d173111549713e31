/*
 * Stores int and boolean values as their string forms and reads them back, trimming spaces and
 * falling back to a default.
 */
package com.valbeza.util;

import java.util.Properties;

/**
 * Properties with int and boolean values.
 */
public class PropertyList extends Properties {

	public void setProperty(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	public void setBooleanProperty(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}

	public boolean getBooleanProperty(String key) {
		return getBooleanProperty(key, false);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		// A missing or blank value gives the default.
		if (value == null || value.trim().length() <= 0)
			return defaultValue;
		// Any other text, such as "yes", gives false.
		return value.trim().equalsIgnoreCase("true");
	}

	/**
	 * A missing or unreadable value gives 0.
	 */
	public int getIntProperty(String key) {
		try {
			// For example, " 42 " gives 42. A missing key parses "" and gives 0.
			return Integer.parseInt(getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

package com.valbeza.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Texts in the user's language, read from <language><suffix> (a properties file beside this
 * class), English when there is none for the language. A key without a text is its own text.
 */
public class LocaleTranslator {

	static final String DefaultLanguage = "en";

	Properties texts = new Properties();
	String language;

	public String getString(String key) {
		return texts.getProperty(key, key);
	}

	public String getLanguage() {
		return language;
	}

	public LocaleTranslator(String suffix) {
		// Taken once, at construction. getLanguage returns it even when the English texts were
		// loaded.
		language = Locale.getDefault().getLanguage();
		// The name has no leading slash, so it is looked up in this class's package.
		InputStream is = LocaleTranslator.class.getResourceAsStream(language + suffix);
		if (is == null)
			is = LocaleTranslator.class.getResourceAsStream(DefaultLanguage + suffix);
		// A read error is ignored, and keys without a text then show as themselves.
		if (is != null) {
			try {
				texts.load(is);
				is.close();
			} catch (IOException e) {
			}
		}
	}
}

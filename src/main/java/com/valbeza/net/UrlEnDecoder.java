package com.valbeza.net;

import java.net.URLDecoder;

/**
 * Decodes %XX escapes in URL text.
 */
public class UrlEnDecoder {

	/**
	 * A '+' stays a '+', as in a directory name. Text that is not validly escaped is returned as
	 * it is.
	 */
	public static String decode(String s) {
		try {
			// Escaping '+' first keeps URLDecoder from turning it into a space. "a+b%20c" becomes
			// "a+b c".
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}

/* Stand-in for the Eldanex platform class com.eldanex.common.util.WebUtil, written from this project's calls. */
package com.eldanex.common.util;

/**
 * Web address helpers.
 */
public final class WebUtil {
	private WebUtil() {
	}

	/** The domain of an e-mail address (the part after the last '@'); IllegalArgumentException if none. */
	public static String extractDomainName(String email) {
		if (email == null) {
			throw new IllegalArgumentException("no e-mail address");
		}
		String e = email.trim();
		int at = e.lastIndexOf('@');
		if (at < 0 || at == e.length() - 1) {
			throw new IllegalArgumentException("no domain in '" + email + "'");
		}
		return e.substring(at + 1);
	}
}

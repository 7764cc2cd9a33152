/* Stand-in for the Eldanex platform class com.eldanex.base.util.Base64, written from this project's calls. */
package com.eldanex.base.util;

/**
 * Base64 decoder for the standard alphabet; whitespace (line breaks) is ignored, padding is optional.
 */
public class Base64 {
	public Base64() {
	}

	/** Decodes Base64 text; throws IllegalArgumentException for characters outside the alphabet. */
	public byte[] decode(char[] data) {
		StringBuilder buf = new StringBuilder(data.length);
		for (char c : data) {
			if (!Character.isWhitespace(c)) {
				buf.append(c);
			}
		}
		return java.util.Base64.getDecoder().decode(buf.toString());
	}
}

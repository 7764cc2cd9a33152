/* Stand-in for the Eldanex platform class com.eldanex.common.util.Unique, written from this project's calls. */
package com.eldanex.common.util;

import java.security.SecureRandom;

/**
 * Short random codes.
 */
public final class Unique {
	private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
	private static final int LENGTH = 8;
	private static final SecureRandom RANDOM = new SecureRandom();

	private Unique() {
	}

	/** A random 8-character code of [a-z0-9]; callers check it against codes in use. */
	public static String getUnique() {
		char[] code = new char[LENGTH];
		for (int i = 0; i < LENGTH; i++) {
			code[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
		}
		return new String(code);
	}
}

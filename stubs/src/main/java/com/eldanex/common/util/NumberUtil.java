/* Stand-in for the Eldanex platform class com.eldanex.common.util.NumberUtil, written from this project's calls. */
package com.eldanex.common.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Number helpers.
 */
public final class NumberUtil {
	private NumberUtil() {
	}

	/** A random number from min to max, both included; IllegalArgumentException if max is below min. */
	public static int getRandomNumber(int min, int max) {
		if (max < min) {
			throw new IllegalArgumentException("max " + max + " is below min " + min);
		}
		return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1);
	}
}

/* Stand-in for the Eldanex platform class com.eldanex.base.util.TimeUtil, written from this project's calls. */
package com.eldanex.base.util;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting for people.
 */
public final class TimeUtil {
	private static final DateTimeFormatter SIMPLE = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH);

	private TimeUtil() {
	}

	/** E.g. "5 Mar 2024, 14:07" in the local time zone; "" for null. */
	public static String getSimpleTime(Date date) {
		if (date == null) {
			return "";
		}
		return SIMPLE.format(date.toInstant().atZone(ZoneId.systemDefault()));
	}
}

/* Stand-in for the Eldanex platform class com.eldanex.base.util.Collections, written from this project's calls. */
package com.eldanex.base.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Small collection helpers.
 */
public final class Collections {
	private Collections() {
	}

	/**
	 * Parses text such as "k=v,k=v" into a map (in order): pairs are split on pairSep, each pair on the
	 * first kvSep. Keys are trimmed, empty pairs skipped, a pair without kvSep maps to "".
	 */
	public static Map<String, String> paramsToMap(String text, String pairSep, String kvSep) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return map;
		}
		for (String pair : text.split(Pattern.quote(pairSep))) {
			if (pair.trim().isEmpty()) {
				continue;
			}
			int at = pair.indexOf(kvSep);
			if (at < 0) {
				map.put(pair.trim(), "");
			} else {
				map.put(pair.substring(0, at).trim(), pair.substring(at + kvSep.length()));
			}
		}
		return map;
	}

	/** True when the collection holds the value. */
	public static boolean isPresent(String value, Collection<String> list) {
		return list != null && list.contains(value);
	}
}

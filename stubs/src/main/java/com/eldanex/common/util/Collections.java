/* Stand-in for the Eldanex platform class com.eldanex.common.util.Collections, written from this project's calls. */
package com.eldanex.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection helpers.
 */
public final class Collections {
	private Collections() {
	}

	/** The comma-separated values as a new mutable List, trimmed, empty values dropped; empty for null. */
	public static List<String> CSVToCollection(String csv) {
		List<String> list = new ArrayList<String>();
		if (csv == null) {
			return list;
		}
		for (String s : csv.split(",")) {
			String t = s.trim();
			if (!t.isEmpty()) {
				list.add(t);
			}
		}
		return list;
	}
}

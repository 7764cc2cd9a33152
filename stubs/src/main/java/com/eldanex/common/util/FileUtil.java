/* Stand-in for the Eldanex platform class com.eldanex.common.util.FileUtil, written from this project's calls. */
package com.eldanex.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtil {
	private FileUtil() {
	}

	/** The whole file as UTF-8 text. */
	public static String readFileIntoString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}

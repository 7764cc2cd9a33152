/* Stand-in for the Eldanex platform class com.eldanex.common.util.LogUtil, written from this project's calls. */
package com.eldanex.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Named file loggers.
 */
public final class LogUtil {
	private static final ConcurrentHashMap<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

	private LogUtil() {
	}

	/**
	 * The logger of the given name, writing (appending) to dir/name.log. One logger per name: a later call
	 * with the same name returns the first one, whatever the directory.
	 */
	public static Logger getLoggerAtPath(String dir, String name) {
		return LOGGERS.computeIfAbsent(name, n -> {
			File d = new File(dir);
			if (!d.isDirectory() && !d.mkdirs() && !d.isDirectory()) {
				throw new UncheckedIOException(new IOException("cannot create directory " + d));
			}
			String pattern = new File(d, n + ".log").getAbsolutePath().replace("%", "%%");
			try {
				FileHandler handler = new FileHandler(pattern, true);
				handler.setFormatter(new SimpleFormatter());
				Logger logger = Logger.getLogger("eldanex.file." + n);
				logger.addHandler(handler);
				return logger;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}
}

/* Stand-in for the Eldanex platform class com.eldanex.base.service.EldanexProperties, written from this project's calls. */
package com.eldanex.base.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * The global settings, kept in a java.util.Properties file. The file is the one named by the
 * system property {@code eldanex.properties}, else conf/eldanex.properties under the working
 * directory. It is read lazily on first use; {@link #load(File)} re-reads another file and makes it
 * the one {@link #save()} writes. All methods are synchronized on the class.
 */
public final class EldanexProperties {
	private static final String FILE_PROPERTY = "eldanex.properties";

	private static final Properties PROPS = new Properties();
	private static File file;
	private static boolean loaded;

	private EldanexProperties() {
	}

	private static File defaultFile() {
		String path = System.getProperty(FILE_PROPERTY);
		if (path != null && !path.trim().isEmpty()) {
			return new File(path.trim());
		}
		return new File(new File(System.getProperty("user.dir"), "conf"), "eldanex.properties");
	}

	private static void ensureLoaded() {
		if (!loaded) {
			readFile(defaultFile());
		}
	}

	private static void readFile(File f) {
		PROPS.clear();
		file = f;
		loaded = true;
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				PROPS.load(in);
			} catch (IOException e) {
				LogService.log("EldanexProperties: cannot read " + f + ": " + e.getMessage(), Level.SEVERE);
			}
		} else {
			LogService.log("EldanexProperties: no settings file at " + f.getAbsolutePath() + ", starting empty", Level.WARNING);
		}
	}

	/** (Re)reads the given file and makes it the file that save() writes. */
	public static synchronized void load(File f) {
		if (f == null) {
			throw new IllegalArgumentException("no properties file given");
		}
		readFile(f);
	}

	/** @return the value, or null when the key is absent */
	public static synchronized String getProperty(String key) {
		ensureLoaded();
		return key == null ? null : PROPS.getProperty(key);
	}

	/** Sets the value; a null value removes the key. */
	public static synchronized void setProperty(String key, String value) {
		ensureLoaded();
		if (key == null) {
			throw new IllegalArgumentException("null property key");
		}
		if (value == null) {
			PROPS.remove(key);
		} else {
			PROPS.setProperty(key, value);
		}
	}

	public static synchronized boolean hasProperty(String key) {
		ensureLoaded();
		return key != null && PROPS.containsKey(key);
	}

	/** @return the value parsed as a long, or the default when absent or not a number */
	public static synchronized long getLongProperty(String key, long defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @return the value parsed as an int, or the default when absent or not a number */
	public static synchronized int getIntegerProperty(String key, int defaultValue) {
		String value = getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @return a copy of all settings, sorted by key */
	public static synchronized Map<String, String> propertiesToMap() {
		ensureLoaded();
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String key : new TreeSet<String>(PROPS.stringPropertyNames())) {
			map.put(key, PROPS.getProperty(key));
		}
		return map;
	}

	/** Writes the settings back to the current file (creating its folder). */
	public static synchronized void save() {
		ensureLoaded();
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new UncheckedIOException(new IOException("cannot create folder " + parent));
		}
		File tmp = new File(parent, file.getName() + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(tmp)) {
				PROPS.store(out, "Eldanex settings");
			}
			Files.move(tmp.toPath(), file.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			tmp.delete();
			throw new UncheckedIOException("cannot save " + file, e);
		}
	}
}

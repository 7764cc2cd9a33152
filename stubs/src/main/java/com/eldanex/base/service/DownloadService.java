/* Stand-in for the Eldanex platform class com.eldanex.base.service.DownloadService, written from this project's calls. */
package com.eldanex.base.service;

import java.io.File;
import java.util.logging.Level;

/** Folders under the system path (the SYSTEMPATH setting). */
public final class DownloadService {

	private DownloadService() {
	}

	/**
	 * @return the folder of the SYSTEMPATH setting (created if missing); without that setting,
	 *         "system" under the working directory
	 */
	public static File getSystemDirectory() {
		String path = EldanexProperties.getProperty(IPreferences.SYSTEMPATH);
		File dir;
		if (path == null || path.trim().isEmpty()) {
			dir = new File(System.getProperty("user.dir"), "system");
			LogService.log("SYSTEMPATH is not set; using " + dir.getAbsolutePath(), Level.WARNING);
		} else {
			dir = new File(path.trim());
		}
		return mkdirs(dir);
	}

	/** @return &lt;system&gt;/conf, created if missing */
	public static File getConfDir() {
		return mkdirs(new File(getSystemDirectory(), "conf"));
	}

	/**
	 * @return &lt;system&gt;/profiles/&lt;userId&gt;.png (the folder is created). Characters other than
	 *         letters, digits and @._+- in the user id become '_', so the file stays in that folder.
	 */
	public static File getProfilePicFile(String userId) {
		if (userId == null || userId.isEmpty()) {
			throw new IllegalArgumentException("no user id");
		}
		File dir = mkdirs(new File(getSystemDirectory(), "profiles"));
		String name = userId.replaceAll("[^A-Za-z0-9@._+-]", "_");
		return new File(dir, name + ".png");
	}

	private static File mkdirs(File dir) {
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			LogService.log("cannot create folder " + dir.getAbsolutePath(), Level.SEVERE);
		}
		return dir;
	}
}

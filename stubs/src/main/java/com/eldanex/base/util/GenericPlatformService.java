/* Stand-in for the Eldanex platform class com.eldanex.base.util.GenericPlatformService, written from this project's calls. */
package com.eldanex.base.util;

import com.eldanex.base.service.IPlatformService;

import java.io.File;

/**
 * Platform service of a plain host: a system directory and a download directory, both created here.
 */
public class GenericPlatformService implements IPlatformService {
	private final File systemDir;

	public GenericPlatformService(File systemDir, File downloadDir) {
		this.systemDir = makeDir(systemDir);
		makeDir(downloadDir);
	}

	private static File makeDir(File dir) {
		if (dir == null) {
			throw new IllegalArgumentException("directory is null");
		}
		File abs = dir.getAbsoluteFile();
		if (!abs.isDirectory() && !abs.mkdirs() && !abs.isDirectory()) {
			throw new IllegalStateException("cannot create directory " + abs);
		}
		return abs;
	}

	@Override
	public File getSystemDir() {
		return systemDir;
	}
}

/*
 * Thread that runs an optional startup script from the conf directory once, passing startup.log in
 * the same directory as its log file.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.LogService;
import com.eldanex.common.util.RunProcessFile;

import java.io.File;
import java.util.logging.Level;

final class StartupScriptThread extends Thread {
	@Override
	public final void run() {
		try {
			// Windows hosts run startup.bat and all others run startup.sh; if that file is
			// missing, nothing runs.
			String osName = System.getProperty("os.name").toLowerCase();
			String extension = "";
			if (osName.contains("windows")) {
				extension = ".bat";
			} else {
				extension = ".sh";
			}
			File startupFile = new File(DownloadService.getConfDir(), "startup"
					+ extension);
			File startupLog = new File(DownloadService.getConfDir(),
					"startup.log");
			// Failures are logged at SEVERE or WARNING and never rethrown, and the thread was
			// started by login(), which does not wait for it.
			if (startupFile.exists()) {
				try {
					int exitValue = RunProcessFile.runFile(startupFile,
							startupLog);
					LogService.log(
							"Finished running startup script, exitValue: "
									+ exitValue + ", log: "
									+ startupLog.getAbsolutePath(),
							Level.WARNING);
				} catch (Exception ex) {
					LogService.log(
							"Failed to run startup script, with error: "
									+ ex.getMessage(), Level.SEVERE);
				}
			}
		} catch (Exception ex) {
			LogService.log(
					"Failed to running startup script, because: "
							+ ex.getMessage(), Level.WARNING);
		}
	}
}

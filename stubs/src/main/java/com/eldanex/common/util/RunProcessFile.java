/* Stand-in for the Eldanex platform class com.eldanex.common.util.RunProcessFile, written from this project's calls. */
package com.eldanex.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs script files.
 */
public final class RunProcessFile {
	private RunProcessFile() {
	}

	/**
	 * Runs the script in its own directory (.bat/.cmd through cmd, other files directly when executable,
	 * else through sh), appends its output and errors to log, waits for it and returns its exit code.
	 */
	public static int runFile(File script, File log) throws IOException, InterruptedException {
		File abs = script.getAbsoluteFile();
		if (!abs.isFile()) {
			throw new IOException("no such script: " + abs);
		}
		String lower = abs.getName().toLowerCase(Locale.ROOT);
		List<String> cmd = new ArrayList<String>();
		if (lower.endsWith(".bat") || lower.endsWith(".cmd")) {
			cmd.add("cmd");
			cmd.add("/c");
		} else if (!abs.canExecute()) {
			cmd.add("sh");
		}
		cmd.add(abs.getPath());
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(abs.getParentFile());
		pb.redirectErrorStream(true);
		File logFile = log.getAbsoluteFile();
		if (logFile.getParentFile() != null) {
			logFile.getParentFile().mkdirs();
		}
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
		Process p = pb.start();
		return p.waitFor();
	}
}

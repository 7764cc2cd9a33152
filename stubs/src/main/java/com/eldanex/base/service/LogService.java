/* Stand-in for the Eldanex platform class com.eldanex.base.service.LogService, written from this project's calls. */
package com.eldanex.base.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logging through the java.util.logging logger "eldanex", plus stack-trace helpers. */
public final class LogService {
	private static final Logger LOGGER = Logger.getLogger("eldanex");

	private LogService() {
	}

	public static void log(String message, Level level) {
		LOGGER.log(level == null ? Level.INFO : level, message);
	}

	/** @return the exception and up to depth frames of its stack trace, one per line */
	public static String getStackTrace(Exception e, int depth) {
		if (e == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(e.toString());
		appendFrames(sb, e.getStackTrace(), 0, depth);
		return sb.toString();
	}

	/** @return up to depth frames of the caller's stack (the caller first), one per line */
	public static String getCallTrace(int depth) {
		StackTraceElement[] frames = Thread.currentThread().getStackTrace();
		// frames[0] is Thread.getStackTrace, frames[1] this method
		StringBuilder sb = new StringBuilder("call trace:");
		appendFrames(sb, frames, 2, depth);
		return sb.toString();
	}

	/** @return the messages of the exception and of all its causes, joined by " <- " */
	public static String getAllMessages(Exception e) {
		StringBuilder sb = new StringBuilder();
		Throwable t = e;
		int guard = 0;
		while (t != null && guard++ < 50) {
			if (sb.length() > 0) {
				sb.append(" <- ");
			}
			sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
			if (t.getCause() == t) {
				break;
			}
			t = t.getCause();
		}
		return sb.toString();
	}

	private static void appendFrames(StringBuilder sb, StackTraceElement[] frames, int from, int depth) {
		int end = Math.min(frames.length, from + Math.max(depth, 0));
		for (int i = from; i < end; i++) {
			sb.append("\n\tat ").append(frames[i]);
		}
	}
}

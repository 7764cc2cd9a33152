/* Stand-in for the Eldanex platform class com.eldanex.base.service.IOService, written from this project's calls. */
package com.eldanex.base.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Size conversions and stream copying. */
public final class IOService {
	private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};

	private IOService() {
	}

	/** @return mb megabytes (1024 * 1024 bytes each) in bytes */
	public static long MBtoBYTES(long mb) {
		return Math.multiplyExact(mb, 1024L * 1024L);
	}

	/** @return e.g. "512 bytes", "1.5 KB", "2.25 GB" (1024-based; negative sizes keep their sign) */
	public static String bytesToFriendlyString(long bytes) {
		boolean negative = bytes < 0;
		double value = Math.abs((double) bytes);
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		String number;
		if (unit == 0) {
			number = Long.toString((long) value);
		} else {
			number = String.format(Locale.ROOT, "%.2f", value);
			number = number.replaceAll("0+$", "").replaceAll("\\.$", "");
		}
		return (negative ? "-" : "") + number + " " + UNITS[unit];
	}

	/** Copies the input to the output and flushes the output; neither stream is closed. */
	public static void writeStreamToStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		out.flush();
	}
}

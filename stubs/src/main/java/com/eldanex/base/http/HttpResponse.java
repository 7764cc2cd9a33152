/* Stand-in for the Eldanex platform class com.eldanex.base.http.HttpResponse, written from this project's calls. */
package com.eldanex.base.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An HTTP response written to an output stream. Headers are collected in order (a servlet
 * subclass copies them to its response); print and write go to the stream.
 */
public class HttpResponse {
	protected OutputStream os;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private int status = 200;

	public HttpResponse(OutputStream os) {
		this.os = Objects.requireNonNull(os, "output stream");
	}

	/** @return the headers collected so far (the live map) */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void flush() {
		try {
			os.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the text as UTF-8. */
	public void print(String text) throws Exception {
		write(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	public void write(byte[] data) throws Exception {
		os.write(data);
	}

	/** Records the status code (a number as text, e.g. "404"). */
	public void setStatus(String code) {
		int value = Integer.parseInt(code.trim());
		if (value < 100 || value > 999) {
			throw new IllegalArgumentException("bad HTTP status " + code);
		}
		status = value;
	}

	/** Buffers further output in a buffer of that size (what was written so far is flushed first). */
	public void setBufferSize(int size) {
		if (size <= 0) {
			throw new IllegalArgumentException("buffer size must be positive");
		}
		flush();
		os = new BufferedOutputStream(os, size);
	}

	/** Records the Content-Length header. */
	public void setContentLength(int length) {
		headers.put("Content-Length", Integer.toString(length));
	}

	/** Records the Content-Type header. */
	public void setContentType(String type) {
		if (type == null) {
			headers.remove("Content-Type");
		} else {
			headers.put("Content-Type", type);
		}
	}
}

/* Stand-in for the Eldanex platform class com.eldanex.base.http.HttpRequest, written from this project's calls. */
package com.eldanex.base.http;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** An HTTP request handed from a servlet to the platform: method, URL with query, headers and body. */
public class HttpRequest {
	private final String method;
	private final String url;
	private final Map<String, String> headers;
	private final Map<String, String> parameters;
	private final InputStream body;

	/**
	 * @param url     the request URL, with "?" and the query when there is one
	 * @param version the HTTP version (not used by any caller)
	 * @param host    the remote address (not used by any caller)
	 */
	public HttpRequest(String method, String url, String version, String host, Map<String, String> headers, InputStream body) {
		this.method = method;
		this.url = url == null ? "" : url;
		// header names are case-insensitive in HTTP, and hosts may send known ones in another case
		this.headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (headers != null) {
			this.headers.putAll(headers);
		}
		this.parameters = parseQuery(this.url);
		this.body = body;
	}

	private static Map<String, String> parseQuery(String url) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		int q = url.indexOf('?');
		if (q < 0) {
			return params;
		}
		String query = url.substring(q + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			// the first value of a repeated name wins, as with servlets
			params.putIfAbsent(name, value);
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** @return the URL-decoded value of the query parameter, or null */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** @return the header's value, the name matched case-insensitively; null when absent */
	public String getHeader(String name) {
		if (name == null) {
			return null;
		}
		return headers.get(name);
	}

	/** @return the headers; names are matched case-insensitively */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public InputStream getInputStream() {
		return body;
	}

	public String getMethod() {
		return method;
	}

	/** @return the path of the URL, without scheme, host and query */
	public String getPath() {
		String noQuery = url;
		int q = noQuery.indexOf('?');
		if (q >= 0) {
			noQuery = noQuery.substring(0, q);
		}
		try {
			String path = new URI(noQuery).getPath();
			if (path != null) {
				return path;
			}
		} catch (URISyntaxException e) {
			// fall through to the plain text
		}
		int scheme = noQuery.indexOf("://");
		if (scheme >= 0) {
			int slash = noQuery.indexOf('/', scheme + 3);
			return slash < 0 ? "/" : noQuery.substring(slash);
		}
		return noQuery;
	}
}

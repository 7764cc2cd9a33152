/* Stand-in for the Eldanex platform class com.eldanex.jcr.Queries, written from this project's calls. */
package com.eldanex.jcr;

import org.apache.jackrabbit.util.Text;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds JCR-SQL2 queries over nt:unstructured items with the selector alias "gsl".
 * Values never enter the statement: each becomes a bind variable ($v0, $v1, ...).
 * The returned text is a header line carrying the values, then the statement:
 * <pre>#bind v0=S:DEVICE v1=S:abc%40x.com
 * SELECT * FROM [nt:unstructured] AS gsl WHERE ISDESCENDANTNODE(gsl, [/be/gbe/accounts]) AND gsl.[TYPE] = $v0 AND gsl.[DEVICEID] = $v1</pre>
 * Each value is "type:text" (S string, L long, B boolean, D date as epoch millis, F double),
 * the text URL-encoded (UTF-8). A caller may append text (e.g. " ORDER BY gsl.LASTMODIFIED DESC");
 * the store strips the header, prepares the statement and binds the values.
 */
public final class Queries {
	static final String BIND_HEADER = "#bind";
	static final String SELECTOR = "gsl";

	private Queries() {
	}

	/**
	 * Items of the given type under rootPath whose property key equals value (nothing equals
	 * null); type null or "*" means any type; orderSuffix is
	 * appended as it is (the statement has no ORDER BY of its own).
	 */
	public static String getByTypeKeyValue(String rootPath, String type, String key, String value, String orderSuffix) {
		Builder b = new Builder(rootPath);
		b.type(type);
		if (key != null) {
			b.equal(key, value);
		}
		String q = b.build();
		return orderSuffix == null ? q : q + orderSuffix;
	}

	/**
	 * Items of the given type under rootPath matching every filter (property = value) and,
	 * unless keyword is null, blank or "*", containing keyword in their text (full-text search).
	 * order: null, an "ORDER BY ..." clause, or "PROPERTY [ASC|DESC], ...".
	 */
	public static String getByKeywords(String rootPath, String type, Map<String, String> filters, String keyword, String order) {
		Builder b = new Builder(rootPath);
		b.type(type);
		if (filters != null) {
			for (Map.Entry<String, String> e : filters.entrySet()) {
				b.equal(e.getKey(), e.getValue());
			}
		}
		if (keyword != null && !keyword.isBlank() && !keyword.trim().equals("*")) {
			b.contains(keyword.trim());
		}
		return b.build() + orderClause(order);
	}

	/**
	 * Items under rootPath whose properties equal every attribute (nothing equals a null value).
	 * Long/Integer, Boolean, Date and Double values keep their type; others compare as text.
	 */
	public static String getByAttributes(String rootPath, Map<?, ?> attrs, String order) {
		Builder b = new Builder(rootPath);
		if (attrs != null) {
			for (Map.Entry<?, ?> e : attrs.entrySet()) {
				if (e.getKey() != null) {
					b.equal(e.getKey().toString(), e.getValue());
				}
			}
		}
		return b.build() + orderClause(order);
	}

	private static String orderClause(String order) {
		if (order == null || order.isBlank()) {
			return "";
		}
		String o = order.trim();
		if (o.toUpperCase().startsWith("ORDER BY")) {
			return " " + o;
		}
		StringBuilder sb = new StringBuilder(" ORDER BY ");
		String[] parts = o.split(",");
		for (int i = 0; i < parts.length; i++) {
			String[] words = parts[i].trim().split("\\s+");
			String dir = "";
			if (words.length > 1) {
				if (words[1].equalsIgnoreCase("DESC")) {
					dir = " DESC";
				}
				else if (!words[1].equalsIgnoreCase("ASC")) {
					throw new IllegalArgumentException("bad sort direction: " + words[1]);
				}
			}
			String prop = words[0].startsWith(SELECTOR + ".") ? words[0].substring(SELECTOR.length() + 1) : words[0];
			if (prop.startsWith("[") && prop.endsWith("]")) {
				prop = prop.substring(1, prop.length() - 1);
			}
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(property(prop)).append(dir);
		}
		return sb.toString();
	}

	/** gsl.[NAME] with the name escaped as the store escapes property names. */
	private static String property(String name) {
		return SELECTOR + ".[" + Text.escapeIllegalJcrChars(name) + "]";
	}

	/** [/a/b] with each segment escaped as the store escapes node names. */
	private static String pathLiteral(String path) {
		return "[" + JCRService.toJcrPath(path) + "]";
	}

	/** A query split into its statement and its bind values (name without "$" -> value). */
	static final class Parsed {
		final String statement;
		final Map<String, Object> values;

		Parsed(String statement, Map<String, Object> values) {
			this.statement = statement;
			this.values = values;
		}
	}

	/** Reads back a query text built here; text without a header is taken as a plain statement. */
	static Parsed parse(String query) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if (query == null) {
			throw new IllegalArgumentException("no query");
		}
		if (!query.startsWith(BIND_HEADER)) {
			return new Parsed(query, values);
		}
		int nl = query.indexOf('\n');
		if (nl < 0) {
			throw new IllegalArgumentException("query header without statement");
		}
		String header = query.substring(BIND_HEADER.length(), nl).trim();
		for (String item : header.isEmpty() ? new String[0] : header.split(" +")) {
			int eq = item.indexOf('=');
			if (eq <= 0 || item.length() < eq + 3 || item.charAt(eq + 2) != ':') {
				throw new IllegalArgumentException("bad bind value: " + item);
			}
			String name = item.substring(0, eq);
			char kind = item.charAt(eq + 1);
			String text = URLDecoder.decode(item.substring(eq + 3), StandardCharsets.UTF_8);
			Object v;
			switch (kind) {
				case 'L': v = Long.valueOf(text); break;
				case 'B': v = Boolean.valueOf(text); break;
				case 'D': v = new Date(Long.parseLong(text)); break;
				case 'F': v = Double.valueOf(text); break;
				case 'S': v = text; break;
				default: throw new IllegalArgumentException("bad bind type: " + item);
			}
			values.put(name, v);
		}
		return new Parsed(query.substring(nl + 1), values);
	}

	/** Collects the conditions and their bind values. */
	private static final class Builder {
		private final StringBuilder where = new StringBuilder();
		private final List<String> binds = new ArrayList<String>();

		Builder(String rootPath) {
			where.append("ISDESCENDANTNODE(").append(SELECTOR).append(", ").append(pathLiteral(rootPath)).append(")");
		}

		void type(String type) {
			if (type != null && !type.equals("*")) {
				equal("TYPE", type);
			}
		}

		void equal(String key, Object value) {
			if (value == null) {
				// as in SQL, nothing equals null: the condition matches no item
				where.append(" AND ").append(property(key)).append(" IS NOT NULL AND NOT ").append(property(key)).append(" IS NOT NULL");
				return;
			}
			where.append(" AND ").append(property(key)).append(" = $").append(bind(value));
		}

		void contains(String keyword) {
			where.append(" AND CONTAINS(").append(SELECTOR).append(".*, $").append(bind(keyword)).append(")");
		}

		private String bind(Object value) {
			String name = "v" + binds.size();
			String kind;
			String text;
			if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
				kind = "L";
				text = value.toString();
			}
			else if (value instanceof Boolean) {
				kind = "B";
				text = value.toString();
			}
			else if (value instanceof Date) {
				kind = "D";
				text = Long.toString(((Date) value).getTime());
			}
			else if (value instanceof Double || value instanceof Float) {
				kind = "F";
				text = value.toString();
			}
			else {
				kind = "S";
				text = value.toString();
			}
			binds.add(name + "=" + kind + ":" + URLEncoder.encode(text, StandardCharsets.UTF_8));
			return name;
		}

		String build() {
			StringBuilder sb = new StringBuilder(BIND_HEADER);
			for (String b : binds) {
				sb.append(' ').append(b);
			}
			sb.append('\n');
			sb.append("SELECT * FROM [nt:unstructured] AS ").append(SELECTOR).append(" WHERE ").append(where);
			return sb.toString();
		}
	}
}

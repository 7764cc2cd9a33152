/* Stand-in for the Eldanex platform class com.eldanex.base.xml.XMLUtil, written from this project's calls. */
package com.eldanex.base.xml;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Builds XML text fragments.
 */
public class XMLUtil {
	/** {@code <name>value</name>} with the value escaped; a null value gives an empty element. */
	public static String xmlTag(String name, String value) {
		StringBuilder buf = new StringBuilder();
		buf.append(xmlStartTag(name));
		if (value != null) {
			buf.append(escape(value));
		}
		buf.append(xmlEndTag(name));
		return buf.toString();
	}

	public static String xmlStartTag(String name) {
		return "<" + name + ">";
	}

	public static String xmlEndTag(String name) {
		return "</" + name + ">";
	}

	/**
	 * One tag per entry, in the map's order. Null keys and values are skipped, a Date or Calendar
	 * is written as epoch millis, any other value with toString().
	 */
	public static String mapToXML(Map<String, ?> map) {
		StringBuilder buf = new StringBuilder();
		if (map == null) {
			return "";
		}
		for (Map.Entry<String, ?> e : map.entrySet()) {
			Object v = e.getValue();
			if (e.getKey() == null || v == null) {
				continue;
			}
			String text;
			if (v instanceof Date) {
				text = Long.toString(((Date) v).getTime());
			} else if (v instanceof Calendar) {
				text = Long.toString(((Calendar) v).getTimeInMillis());
			} else {
				text = v.toString();
			}
			buf.append(xmlTag(e.getKey(), text));
		}
		return buf.toString();
	}

	/** Escapes markup characters and drops characters XML 1.0 does not allow. */
	static String escape(String text) {
		StringBuilder buf = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					buf.append("&amp;");
					break;
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				default:
					if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == '\uFFFE' || c == '\uFFFF') {
						break;
					}
					buf.append(c);
			}
		}
		return buf.toString();
	}
}

/* Stand-in for the Eldanex platform class com.eldanex.common.util.ItemBean, written from this project's calls. */
package com.eldanex.common.util;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A repository item as a property map. The name is the NAME property, the type the TYPE property and
 * the path the PATH property (set by the repository). A null value is never stored: setting null removes.
 */
public class ItemBean {
	public enum PROPS {
		BASETYPE, CHILDCOUNT, CHILDFOLDERCOUNT, CHILDITEMCOUNT, CREATED, DESCRIPTION, LASTMODIFIED, LASTMODIFIEDBY,
		NAME, OWNER, PATH, TYPE, UID, URI
	}

	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public ItemBean(String name, String type) {
		setProperty(PROPS.NAME.name(), name);
		setProperty(PROPS.TYPE.name(), type);
	}

	/** A bean holding a copy of the given entries (null keys or values are left out). */
	public ItemBean(Map<String, ?> props) {
		if (props != null) {
			for (Map.Entry<String, ?> e : props.entrySet()) {
				setProperty(e.getKey(), e.getValue());
			}
		}
	}

	/** The NAME property as text, or null. */
	public String getName() {
		Object v = properties.get(PROPS.NAME.name());
		return v == null ? null : v.toString();
	}

	/** The PATH property (the item's repository path), or null. */
	public String getPath() {
		Object v = properties.get(PROPS.PATH.name());
		return v == null ? null : v.toString();
	}

	/** The stored value itself (not a copy), or null. */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		if (key == null) {
			return;
		}
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}

	public void removeProperty(String key) {
		properties.remove(key);
	}

	/** The live property map: changes to it change the bean. */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * A new map of every property as text: Date/Calendar as epoch millis, a Collection as its elements
	 * separated by commas, anything else with toString(); null values left out.
	 */
	public Map<String, String> getPropertiesAsString() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			Object v = e.getValue();
			if (v == null) {
				continue;
			}
			map.put(e.getKey(), asString(v));
		}
		return map;
	}

	private static String asString(Object v) {
		if (v instanceof Date) {
			return Long.toString(((Date) v).getTime());
		}
		if (v instanceof Calendar) {
			return Long.toString(((Calendar) v).getTimeInMillis());
		}
		if (v instanceof Collection) {
			StringBuilder buf = new StringBuilder();
			for (Object o : (Collection<?>) v) {
				if (buf.length() > 0) {
					buf.append(',');
				}
				buf.append(o == null ? "" : asString(o));
			}
			return buf.toString();
		}
		return v.toString();
	}

	/**
	 * The property as a Date: a stored Date itself, a Calendar's time, a Number or numeric text as epoch
	 * millis, or ISO-8601 instant text; null if absent. Other text throws IllegalArgumentException.
	 */
	public Date getPropertyAsDate(String key) {
		Object v = properties.get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Calendar) {
			return ((Calendar) v).getTime();
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String text = v.toString().trim();
		try {
			return new Date(Long.parseLong(text));
		} catch (NumberFormatException e) {
			try {
				return Date.from(Instant.parse(text));
			} catch (DateTimeParseException e2) {
				throw new IllegalArgumentException("property " + key + " is not a date: " + text);
			}
		}
	}

	/** The beans' live property maps, in list order. */
	@SuppressWarnings("rawtypes")
	public static List<Map> collectionBeansToListMap(List<ItemBean> beans) {
		List<Map> list = new ArrayList<Map>();
		if (beans != null) {
			for (ItemBean bean : beans) {
				if (bean != null) {
					list.add(bean.getProperties());
				}
			}
		}
		return list;
	}

	@Override
	public String toString() {
		return "ItemBean" + properties;
	}
}

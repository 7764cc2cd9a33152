/* Stand-in for the Eldanex platform class com.eldanex.base.service.LicenseService, written from this project's calls. */
package com.eldanex.base.service;

import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Rules over licence lists. A licence is a Map holding NAME and feature keys; values may be
 * String, Date, Number or Boolean. Static methods work on lists handed in; an instance also holds
 * the licence list of the core engine (getLicenses / updateLicenses).
 * Data licences are those whose NAME contains Flexi, Monthly, Data_ or Data-; their
 * CONSUMEDBANDWIDTH is a byte count, ALLOWEDBANDWIDTH one in MB (as the plans have it).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LicenseService {
	private static final String ACTIVE = "ACTIVE";

	/** Replaced as a whole, never changed in place. */
	private volatile List<Map> heldLicenses = Collections.emptyList();

	public LicenseService() {
	}

	// ---------------------------------------------------------------- static rules

	/**
	 * @return the maps of the list with a non-empty NAME that are not ACTIVE=false (expired ones
	 *         are kept); an empty list for null
	 */
	public static List<Map> getValidLicenses(List licenses) {
		List<Map> valid = new ArrayList<Map>();
		if (licenses == null) {
			return valid;
		}
		for (Object o : licenses) {
			if (o instanceof Map) {
				Map license = (Map) o;
				if (!isEmpty(license.get(ILicense.PROPS.NAME.name())) && !isFalse(license.get(ACTIVE))) {
					valid.add(license);
				}
			}
		}
		return valid;
	}

	/**
	 * @return true when the licence has no EXPIRESON or it lies after now (EXPIRESON may be a Date,
	 *         Calendar, Number or text of epoch millis / ISO instant / Date.toString()); false for an
	 *         unreadable date
	 */
	public static boolean isLicenseValid(Map license) {
		if (license == null) {
			return false;
		}
		Object expires = license.get(ILicense.PROPS.EXPIRESON.name());
		if (isEmpty(expires)) {
			return true;
		}
		Date date = toDate(expires);
		if (date == null) {
			LogService.log("unreadable EXPIRESON " + expires + " in licence " + license.get(ILicense.PROPS.NAME.name()), Level.WARNING);
			return false;
		}
		return date.getTime() > System.currentTimeMillis();
	}

	/** Sets the feature to value in every licence of the list that holds the feature. */
	public static void setFeatureValue(List<Map> licenses, String feature, String value) {
		if (licenses == null || feature == null) {
			return;
		}
		for (Map license : licenses) {
			if (license != null && license.containsKey(feature)) {
				license.put(feature, value);
			}
		}
	}

	/** @return the bytes consumed over the valid (not expired) data licences */
	public static long getLicenseConsumed(List<Map> licenses) {
		long sum = 0;
		for (Map license : usableDataLicenses(licenses)) {
			sum += toLong(license.get(ILicense.PROPS.CONSUMEDBANDWIDTH.name()), 0);
		}
		return sum;
	}

	/** @return the bytes allowed over the valid (not expired) data licences */
	public static long getLicenseAllowed(List<Map> licenses) {
		long sum = 0;
		for (Map license : usableDataLicenses(licenses)) {
			sum += allowedBytes(license);
		}
		return sum;
	}

	/** @return allowed minus consumed bytes, not below 0 */
	public static long getLicenseRemainingData(List<Map> licenses) {
		return Math.max(0, getLicenseAllowed(licenses) - getLicenseConsumed(licenses));
	}

	/**
	 * Adds used bytes to CONSUMEDBANDWIDTH (stored as a Long) of the first valid licence named
	 * Flexi, Monthly or Data_ that has room (consumed below allowed), else of the last such valid
	 * licence (of the last such licence when none is valid); Data- licences take no bookings. The
	 * maps are changed in place.
	 */
	public static void updateConsumedData(List<Map> licenses, long used) {
		List<Map> candidates = new ArrayList<Map>();
		for (Map license : usable(licenses)) {
			if (isBookable(license)) {
				candidates.add(license);
			}
		}
		if (candidates.isEmpty() && licenses != null) {
			for (Map license : licenses) {
				if (isBookable(license)) {
					candidates.add(license);
				}
			}
		}
		if (candidates.isEmpty()) {
			LogService.log("no data licence to book " + used + " bytes on", Level.WARNING);
			return;
		}
		Map target = null;
		for (Map license : candidates) {
			long consumed = toLong(license.get(ILicense.PROPS.CONSUMEDBANDWIDTH.name()), 0);
			long allowed = allowedBytes(license);
			if (consumed < allowed) {
				target = license;
				break;
			}
		}
		if (target == null) {
			target = candidates.get(candidates.size() - 1);
		}
		long consumed = toLong(target.get(ILicense.PROPS.CONSUMEDBANDWIDTH.name()), 0);
		target.put(ILicense.PROPS.CONSUMEDBANDWIDTH.name(), Long.valueOf(consumed + used));
	}

	/** @return true when any licence of the list has ISPAID true */
	public static boolean isAnyLicensePaid(List<Map> licenses) {
		if (licenses == null) {
			return false;
		}
		for (Map license : licenses) {
			if (license != null && isTrue(license.get(ILicense.PROPS.ISPAID.name()))) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- instance queries (valid licences only)

	/** @return true when a valid Applications licence holds the key app set to true */
	public boolean hasAppLicense(List<Map> licenses, String app) {
		if (app == null) {
			return false;
		}
		for (Map license : usable(licenses)) {
			if (nameOf(license).contains(ILicense.APPS_LICENSE.Applications.name()) && isTrue(license.get(app))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true when a valid licence is named so (case-insensitive), or holds that key as an
	 *         enabled feature (true, or a number above 0)
	 */
	public boolean hasLicense(List<Map> licenses, String name) {
		if (name == null) {
			return false;
		}
		for (Map license : usable(licenses)) {
			if (nameOf(license).equalsIgnoreCase(name) || isEnabled(license.get(name))) {
				return true;
			}
		}
		return false;
	}

	/** @return true when a valid licence holds the feature with a non-empty value */
	public boolean hasFeature(List<Map> licenses, String feature) {
		return getFeatureAllowedValue(licenses, feature) != null;
	}

	/**
	 * @return the feature's value over the valid licences: the largest when all values are numbers,
	 *         else the first in list order; null when no valid licence holds it
	 */
	public String getFeatureAllowedValue(List<Map> licenses, String feature) {
		if (feature == null) {
			return null;
		}
		String first = null;
		Long max = null;
		boolean allNumbers = true;
		for (Map license : usable(licenses)) {
			Object value = license.get(feature);
			if (isEmpty(value)) {
				continue;
			}
			String text = value.toString().trim();
			if (first == null) {
				first = text;
			}
			Long number = parseLong(value);
			if (number == null) {
				allNumbers = false;
			} else if (max == null || number > max) {
				max = number;
			}
		}
		if (first == null) {
			return null;
		}
		return allNumbers && max != null ? Long.toString(max) : first;
	}

	/** @return the largest integer value of the feature over the valid licences; 0 when absent */
	public int getFeatureAllowedInteger(List<Map> licenses, String feature) {
		if (feature == null) {
			return 0;
		}
		long max = Long.MIN_VALUE;
		for (Map license : usable(licenses)) {
			Long number = parseLong(license.get(feature));
			if (number != null && number > max) {
				max = number;
			}
		}
		if (max == Long.MIN_VALUE) {
			return 0;
		}
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, max));
	}

	/** @return true when a valid licence holds the feature set to true */
	public boolean getFeatureAllowedBoolean(List<Map> licenses, String feature) {
		if (feature == null) {
			return false;
		}
		for (Map license : usable(licenses)) {
			if (isTrue(license.get(feature))) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- the licences this object holds

	/** @return the licences this object holds (a new list of the held maps) */
	public List getLicenses() {
		return new ArrayList<Map>(heldLicenses);
	}

	/**
	 * Replaces the held licences by the {@code /licenses/license} nodes of the reply (each node's
	 * child elements as a map). A reply without a licenses element leaves them unchanged.
	 */
	public void updateLicenses(XMLObject reply) {
		if (reply == null || reply.getNode("/licenses") == null) {
			LogService.log("licence reply holds no licenses; licences unchanged", Level.WARNING);
			return;
		}
		List<Map> fresh = new ArrayList<Map>();
		for (Node node : reply.getNodes("/licenses/license")) {
			fresh.add(node.getProperties());
		}
		heldLicenses = Collections.unmodifiableList(fresh);
		LogService.log("licences updated: " + fresh.size(), Level.INFO);
	}

	// ---------------------------------------------------------------- helpers

	private static List<Map> usable(List<Map> licenses) {
		if (licenses == null) {
			return Collections.emptyList();
		}
		List<Map> result = new ArrayList<Map>();
		for (Map license : getValidLicenses(licenses)) {
			if (isLicenseValid(license)) {
				result.add(license);
			}
		}
		return result;
	}

	private static List<Map> usableDataLicenses(List<Map> licenses) {
		List<Map> result = new ArrayList<Map>();
		for (Map license : usable(licenses)) {
			if (isDataLicense(license)) {
				result.add(license);
			}
		}
		return result;
	}

	private static boolean isDataLicense(Map license) {
		if (license == null) {
			return false;
		}
		String name = nameOf(license);
		return name.contains("Flexi") || name.contains("Monthly") || name.contains("Data_") || name.contains("Data-");
	}

	/** A licence consumption is booked on: NAME contains Flexi, Monthly or Data_. */
	private static boolean isBookable(Map license) {
		if (license == null) {
			return false;
		}
		String name = nameOf(license);
		return name.contains("Flexi") || name.contains("Monthly") || name.contains("Data_");
	}

	private static String nameOf(Map license) {
		Object name = license.get(ILicense.PROPS.NAME.name());
		return name == null ? "" : name.toString();
	}

	private static boolean isEmpty(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	private static boolean isTrue(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	private static boolean isFalse(Object value) {
		if (value instanceof Boolean) {
			return !(Boolean) value;
		}
		return value != null && value.toString().trim().equalsIgnoreCase("false");
	}

	private static boolean isEnabled(Object value) {
		if (isTrue(value)) {
			return true;
		}
		Long number = parseLong(value);
		return number != null && number > 0;
	}

	/** @return the value as a whole number (Number, Date millis, or text of an integer or decimal), or null */
	private static Long parseLong(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			try {
				double d = Double.parseDouble(text);
				return Double.isNaN(d) || Double.isInfinite(d) ? null : (long) d;
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}

	/** @return the licence's ALLOWEDBANDWIDTH (MB) in bytes */
	private static long allowedBytes(Map license) {
		return IOService.MBtoBYTES(toLong(license.get(ILicense.PROPS.ALLOWEDBANDWIDTH.name()), 0));
	}

	private static long toLong(Object value, long defaultValue) {
		Long number = parseLong(value);
		return number == null ? defaultValue : number;
	}

	private static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Calendar) {
			return ((Calendar) value).getTime();
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value.toString().trim();
		if (text.matches("-?\\d+")) {
			try {
				return new Date(Long.parseLong(text));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		try {
			return Date.from(Instant.parse(text));
		} catch (DateTimeParseException e) {
			// try the other forms
		}
		for (String pattern : new String[] {"EEE MMM dd HH:mm:ss zzz yyyy", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setLenient(false);
				return format.parse(text);
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}
}

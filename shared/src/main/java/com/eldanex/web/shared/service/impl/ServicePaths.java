/*
 * Builds repository path strings by joining fixed segments with "/" under basePath "/be/gbe". Each
 * getter extends the next shallower one, so changing a segment or getter moves every path below
 * it. For example, getPaymentPath(42, "S1", "T9") gives "/be/gbe/accounts/42/subscriptions/S1/T9".
 * Ids and subjects are inserted as given, with no escaping.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.IStrings;

import java.util.Calendar;

public final class ServicePaths implements IStrings {
	private static String rootPath = "/be";
	/**
	 * basePath is computed once, from rootPath's value when the class is initialised.
	 */
	private static String basePath = rootPath + "/gbe";
	private static String accountsSegment = "accounts";
	private static String deactivatedAccountsSegment = "deactivatedAccounts";
	private static String usersSegment = "users";
	private static String devicesSegment = "devices";
	/**
	 * This segment covers two levels, so license paths end in ".../licenses/Eldanex/<licenseId>".
	 */
	private static String licensesSegment = "licenses/Eldanex";
	private static String codesSegment = "codes";
	private static String permissionsSegment = "permissions";
	private static String peopleSegment = "people";
	private static String xfersSegment = "xfers";
	private static String connectedSegment = "connected";
	private static String notificationsSegment = "notifications";
	private static String preferencesSegment = "preferences";
	private static String signupsPath = basePath + "/signups";
	private static String subscriptionsSegment = "subscriptions";

	public static String getAccountsPath() {
		return (basePath + "/" + accountsSegment);
	}

	public static String getDeactivatedAccountsPath() {
		return (basePath + "/" + deactivatedAccountsSegment);
	}

	public static String getAccountPath(long accountId) {
		// The id is written in decimal, so account 42 gives "/be/gbe/accounts/42".
		return (getAccountsPath() + "/" + accountId);
	}

	public static String getUsersPath(long accountId) {
		return (getAccountPath(accountId) + "/" + usersSegment);
	}

	public static String getUserPath(long accountId, String userId) {
		return (getUsersPath(accountId) + "/" + userId);
	}

	public static String getDevicesPath(long accountId) {
		return (getAccountPath(accountId) + "/" + devicesSegment);
	}

	public static String getDevicePath(long accountId, String deviceId) {
		return (getDevicesPath(accountId) + "/" + deviceId);
	}

	public static String getDeviceConnectedPath(long accountId, String deviceId) {
		return (getDevicePath(accountId, deviceId) + "/" + connectedSegment);
	}

	public static String getConnectedItemPath(long accountId, String deviceId, String itemId) {
		// For example, (7, "d1", "x") gives "/be/gbe/accounts/7/devices/d1/connected/x".
		return (getDeviceConnectedPath(accountId, deviceId) + "/" + itemId);
	}

	public static String getLicensesPath(long accountId) {
		return (getAccountPath(accountId) + "/" + licensesSegment);
	}

	public static String getLicensePath(long accountId, String licenseId) {
		return (getLicensesPath(accountId) + "/" + licenseId);
	}

	public static String getCodesPath() {
		return (basePath + "/" + codesSegment);
	}

	public static String getDailyCodesPath() {
		// Uses the default time zone's calendar at call time. The day of year starts at 1 and is
		// not zero-padded, so the 32nd day gives "/be/gbe/codes/<year>/32".
		Calendar cal = Calendar.getInstance();
		return (getCodesPath() + "/" + cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.DAY_OF_YEAR));
	}

	public static String getPermissionsPath(long accountId, String userId) {
		return (getUserPath(accountId, userId) + "/" + permissionsSegment);
	}

	public static String getPeoplePath() {
		return (basePath + "/" + peopleSegment);
	}

	public static String getPersonPath(String subject) {
		// A subject containing "/" would add extra path levels.
		return (getPeoplePath() + "/" + subject);
	}

	public static String getXfersPath(String subject) {
		return (getPersonPath(subject) + "/" + xfersSegment);
	}

	public static String getXferPath(String subject, String sentId) {
		return (getXfersPath(subject) + "/" + sentId);
	}

	public static String getNotificationsPath(long accountId) {
		return (getAccountPath(accountId) + "/" + notificationsSegment);
	}

	public static String getPreferencesPath(long accountId, String userId) {
		return (getUserPath(accountId, userId) + "/" + preferencesSegment);
	}

	public static String getSubscriptionsPath(long accountId) {
		return (getAccountPath(accountId) + "/" + subscriptionsSegment);
	}

	public static String getPaymentsPath(long accountId, String subscriptionId) {
		// No separate segment is added, so this is the node for the subscription itself.
		// SubscriptionPaymentHandler reads and updates the subscription item through this path.
		return (getSubscriptionsPath(accountId) + "/" + subscriptionId);
	}
	
	public static String getPaymentPath(long accountId, String subscriptionId, String paymentId) {
		return (getPaymentsPath(accountId, subscriptionId) + "/" + paymentId);
	}
}

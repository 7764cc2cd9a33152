/*
 * Declares licence and feature queries for each account. It covers expiry, data quota, per-app
 * licences, feature flags and values, usage updates sent as XMLObject, and promo codes. refresh
 * and close take no account and act on the service as a whole.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.common.util.ItemBean;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ILicenseService {
	
	void refresh();

	/**
	 * Takes the number of licensed units and a length in months as plain ints.
	 */
	public void assignLicense(long accountId,  String name, String key, int numLicensed, int lengthMonths);
	
	public List<Map> getLicenses(long accountId);

	public Map<String, String> getApplicationsLicense(long accountId);

	public String getLicensesAsXML(long accountId, IEldanex.INSTALL_TYPE installType) throws Exception;

	public ItemBean getLicense(long accountId, String name);

	public List<String> getLicenseNames();

	public List<String> getDataLicenses();

	public Date getExpiryDate(long accountId, String name);
	
	/**
	 * Data amounts for the account are reported as long values.
	 */
	public long getDataConsumed(long accountId);
	public long getDataAllowed(long accountId);
	public long getDataRemaining(long accountId);
	
	/**
	 * May throw, unlike the other boolean queries here.
	 */
	public boolean isLicenseRenewal(long accountId) throws Exception;
	
	public boolean hasAppLicense(long accountId, String name);
	public boolean hasLicense(long accountId, String feature);
	
	public boolean hasFeature(long accountId, String feature);
	
	public void setFeatureEnabled(long accountId, String name, String feature, boolean enabled);
	public void setFeatureValue(long accountId, String feature, String value);
	/**
	 * The allowed value of a feature is available as a String, an int or a boolean.
	 */
	public String getFeatureAllowedValue(long accountId, String feature);
	public int getFeatureAllowedInteger(long accountId, String feature);
	public boolean getFeatureAllowedBoolean(long accountId, String feature);
	
	public void setExpiryDate(long accountId, Calendar expiryDate);
	/**
	 * This overload sets expiry from a count of days and minutes instead of a Calendar.
	 */
	public void setExpiryDate(long accountId, int days, int minutes);
	
	public void setDataConsumed(long accountId, long dateConsumed);
	
	public void deleteLicenses(long accountId);
	
	/**
	 * Both checks return an int rather than a boolean.
	 */
	public int checkDevicesCountAgainstLicense(long accountId);
	public int checkUsersCountAgainstLicense(long accountId);

	/**
	 * Takes an XMLObject request and returns a String reply.
	 */
	public String updateUsage(XMLObject xmlObject) throws Exception;

	public String getLicenseDisplayHTML(long accountId);
	
	public void applyPromoCode(long accountId, String promoCode) throws Exception;
	
	public boolean isAnyLicensePaid(long accountId);

	public void close();

}

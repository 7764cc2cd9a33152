/*
 * Processes one payment-provider notification, given as a parameter map, entirely inside its
 * constructor. It reads the transaction type, the subscription id, the item number and the account
 * id taken from option_selection1. Signups and payments create the subscription node and grant a
 * license. Payments are also recorded once per txn_id and extend the license expiry. Every type
 * then writes a STATUS derived from the type onto the subscription node. Repository and license
 * changes go through EldanexServerService, and progress goes to a "payments" logger under the
 * system directory.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.ILicense;
import com.eldanex.common.util.ItemBean;
import com.eldanex.common.util.LogUtil;
import com.eldanex.jcr.IJCRService;
import com.eldanex.web.shared.service.EldanexServerService;

import java.util.Map;
import java.util.logging.Logger;

public final class SubscriptionPaymentHandler {

	private IJCRService jcrService;
	private Logger log;
	private Map<String, String> params;
	private long accountId;
	private String payerEmail;
	private String subscrId;
	private String txnType;
	private String itemNumber;

	public SubscriptionPaymentHandler(Map<String, String> params) {
		this.jcrService = EldanexServerService
				.getInstance()
				.getJCRService();
		this.params = params;
		log = LogUtil.getLoggerAtPath(
				DownloadService.getSystemDirectory().getAbsolutePath(),
				"payments");
		this.payerEmail = this.params.get("payer_email");
		this.txnType = this.params.get("txn_type");
		this.subscrId = this.params.get("subscr_id");
		this.itemNumber = this.params.get("item_number");
		// A missing or non-numeric option_selection1 throws NumberFormatException before anything
		// is written, and the exception leaves the constructor.
		accountId = Long.parseLong(this.params.get("option_selection1"));
		log.info("PaypalSubscr.account:" + accountId
				+ ", txnType:" + txnType
				+ ", payer:" + payerEmail
				+ ", subscr:" + subscrId
				+ ", licenseName:" + itemNumber);
		// Types are compared case-insensitively. A missing txn_type fails here with a
		// NullPointerException.
		if (txnType.equalsIgnoreCase("recurring_payment_profile_created")
				|| txnType.equalsIgnoreCase("subscr_signup")) {
			createSubscription();
		} else if (txnType.equalsIgnoreCase("recurring_payment_profile_cancel")
				|| txnType.equalsIgnoreCase("subscr_cancel")) {
			
		} else if (txnType.equalsIgnoreCase("recurring_payment")
				|| txnType.equalsIgnoreCase("subscr_payment")) {
			// The subscription is created first, so a payment that arrives without a recorded
			// signup still gets its subscription node and license.
			createSubscription();
			String txnId = (String) params.get("txn_id");
			// A payment already stored under this txn_id is only logged. A resent notification
			// therefore does not extend the expiry a second time.
			if (this.jcrService.getItemByPath(ServicePaths.getPaymentPath(accountId, this.subscrId, txnId)) == null) {
				ItemBean payment = new ItemBean(txnId,"PAYMENT");
				// Every notification parameter is copied onto the payment item.
				payment.getProperties().putAll(this.params);
				this.jcrService.add(ServicePaths.getPaymentsPath(accountId,this.subscrId), payment);
				EldanexServerService
					.getInstance()
					.getLicenseService()
					.setExpiryDate(accountId,getPeriodUnit(accountId),1);
				log.info("payment.applied.accountid:" + accountId + ", userid:" + params.get("payer_email") + ", subscr:" + subscrId + ", txnId:" + txnId);
			} else {
				log.info("exists.payment.buyer:" + params.get("payer_email") + ", subscr:" + subscrId + ", txnId:" + txnId);
			}
		} else if (txnType.equalsIgnoreCase("recurring_payment_expired")
				|| txnType.equalsIgnoreCase("recurring_payment_failed")
				|| txnType.equalsIgnoreCase("recurring_payment_suspended")
				|| txnType.equalsIgnoreCase("recurring_payment_suspended_due_to_max_failed_payment")
				|| txnType.equalsIgnoreCase("subscr_eot")
				|| txnType.equalsIgnoreCase("subscr_failed")
				|| txnType.equalsIgnoreCase("subscr-recurring_payment")
				|| txnType.equalsIgnoreCase("subscr_modify")) {
			
		}
		// The status step runs for every type, signups included. Checks are made in order, so
		// "recurring_payment_suspended_due_to_max_failed_payment" matches "failed" first and
		// becomes FAILED. "subscr_payment" matches none of them and stays ACTIVE.
		try {
			ItemBean subscr = this.jcrService.getItemByPath(ServicePaths.getPaymentsPath(accountId, this.subscrId));
			String status = "ACTIVE";
			String lowerType = txnType.toLowerCase();
			if (lowerType.contains("expire")) {
				status = "EXPIRED";
			} else if (lowerType.contains("failed")) {
				status = "FAILED";				
			} else if (lowerType.contains("cancel")) {
				status = "CANCELLED";				
			} else if (lowerType.contains("eot")) {
				status = "ENDED";				
			} else if (lowerType.contains("suspend")) {
				status = "SUSPENDED";				
			} else if (lowerType.contains("skip")) {
				status = "SKIPPED";				
			} 
			subscr.setProperty("STATUS",status);
			// Any failure is ignored, for example when no subscription node exists because the
			// type never created one.
			this.jcrService.update(subscr);
		} catch (Exception ex) {}
	}

	private void createSubscription() {
		// getPaymentsPath(accountId, subscrId) is the subscriptions path plus subscrId, the
		// location checked for an existing node. Finding one skips the license grant, so a
		// repeated signup grants nothing new.
		if (this.jcrService.getItemByPath(ServicePaths.getPaymentsPath(accountId, subscrId)) == null) {
			ItemBean subscription = new ItemBean(subscrId,"SUBSCRIPTION");
			// All notification parameters, including period3 read by getPeriodUnit, are stored on
			// the subscription item.
			subscription.getProperties().putAll(this.params);
			this.jcrService.add(ServicePaths.getSubscriptionsPath(accountId), subscription);
			assignFeatureLicense();
		} else {
			log.info("signup:subscr exists.buyer.accountid:" + accountId + ", userid:" + params.get("payer_email") + ", subscr:" + subscrId);
		}
	}

	private void assignFeatureLicense() {
		// Count-type item numbers raise the stored feature count by one, e.g. 3 becomes 4. If
		// reading the count fails, it stays 0 and 1 is written. Any other item number is assigned
		// as a license bound to this subscription.
		if (itemNumber.equalsIgnoreCase(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name())
				|| itemNumber.equalsIgnoreCase(ILicense.FEATURES_LICENSE_USERS.Users_Count.name())) {
			int currentVal = 0;
			try {
				currentVal = EldanexServerService
						.getInstance()
						.getLicenseService()
						.getFeatureAllowedInteger(accountId, itemNumber);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			log.info("device|user. accountId:" + accountId
					+ ", licenseName:" + itemNumber
					+ ", currentValue:" + currentVal);
			currentVal++;
			EldanexServerService
				.getInstance()
				.getLicenseService()
				.setFeatureValue(accountId, itemNumber,Integer.toString(currentVal));
		} else {
			log.info("feature.accountId:" + accountId + ", licenseName:" + itemNumber);
			EldanexServerService
				.getInstance()
				.getLicenseService()
				.assignLicense(accountId,itemNumber,subscrId,getPeriodUnit(accountId),1);
		}
	}

	// 2 for a one-month billing period ("1 m"), 1 for any other period
	private int getPeriodUnit(long accountId) {
		// A missing subscription node or missing period3 throws inside the try. The method then
		// logs and returns this initial 2, as for a monthly period.
		int period_unit = 2;
		try {
			if (jcrService
					.getItemByPath(ServicePaths.getPaymentsPath(accountId, subscrId))
					.getProperty("period3").toString().toLowerCase().equalsIgnoreCase("1 m")) {
				period_unit = 2;
			} else {
				period_unit = 1;
			}
		} catch (Exception ex) {
			log.severe("EXPN.getPeriodUnit.buyer:" + params.get("payer_email") + ", subscr:" + subscrId + ", error:" + ex.getMessage());
		}
		return (period_unit);
	}
}

/*
 * Holds the field names and status values used in processing payments, together with lookups of
 * subscriptions and payments for each account.
 */
package com.eldanex.web.shared.service;

import com.eldanex.common.util.ItemBean;

import java.util.List;
import java.util.Map;

public interface IPaymentService {

	/**
	 * The values are lower-case field names of the kind an incoming payment map carries.
	 */
	public static final String QUANTITY = "quantity";
	public static final String LICENSE_ID = "item_number";
	public static final String LICENSE_NAME = "item_name";
	public static final String PAYMENT_STATUS = "payment_status";
	public static final String PAYER_EMAIL = "payer_email";
	public static final String TXN_ID = "txn_id";
	public static final String TXN_TYPE = "txn_type";
	public static final String CURRENCY = "currency";
	public static final String AMOUNT = "payment_gross";
	public static final String PURCHASE_DATE = "payment_date";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String SUBSCRIPTION_ID = "subscr_id";
	public static final String SUBSCRIPTION_DATE = "subscr_date";
	public static final String SUBSCRIPTION_PERIOD = "period3";
	/**
	 * The account id and the email arrive in generic option_selection fields.
	 */
	public static final String ACCOUNTID = "option_selection1";
	public static final String EMAIL = "option_selection2";
	public static final String PROCESSOR = "processor";
	
	/**
	 * Distinguishes pending from completed outcomes, each with a processed or failed variant.
	 */
	public enum PAYMENTSTATUS {
		PAYMENT_UPDATED,
		UPDATE_FAILED,
		PENDING_PROCESSED,
		COMPLETED_PROCESSED,
		PROCESS_FAILED,
		PENDING_FAILED,
		COMPLETED_FAILED,
		ALREADY_COMPLETED,
		UNKNOWN_PAYMENT_STATUS
	}

	/**
	 * Takes the whole payment as one String-to-String map and returns nothing.
	 */
	public void process(Map<String, String> payment);

	public List<ItemBean> getSubscriptions(long accountId);

	public List<ItemBean> getPayments(long accountId, String subscriptionId);

	/**
	 * A payment is identified by account, subscription and payment id together.
	 */
	public ItemBean getPayment(long accountId, String subscriptionId, String paymentId);
}

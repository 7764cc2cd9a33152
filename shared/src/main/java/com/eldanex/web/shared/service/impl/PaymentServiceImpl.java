/*
 * Hands payment notifications to SubscriptionPaymentHandler, whose constructor does all of the
 * processing. It also reads subscription and payment items from the repository locations built by
 * ServicePaths. Because process is synchronized, one instance handles notifications one at a time.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IPaymentService;

import java.util.List;
import java.util.Map;

public final class PaymentServiceImpl implements IPaymentService {

	public PaymentServiceImpl() {
	}

	@Override
	public final synchronized void process(Map<String, String> params) {
		// The handler object is not kept, since constructing it applies the notification.
		// Exceptions it throws reach the caller.
		new SubscriptionPaymentHandler(params);
	}

	@Override
	public final List<ItemBean> getSubscriptions(long userId) {
		List<ItemBean> subscriptions = EldanexServerService
				.getInstance()
				.getJCRService()
				.getItemsByPath(ServicePaths.getSubscriptionsPath(userId));
		return (subscriptions);
	}

	@Override
	public final List<ItemBean> getPayments(long accountId, String subscriptionId) {
		List<ItemBean> payments = EldanexServerService
				.getInstance()
				.getJCRService()
				.getItemsByPath(ServicePaths.getPaymentsPath(accountId, subscriptionId));
		return (payments);
	}

	@Override
	public final ItemBean getPayment(long accountId, String subscriptionId, String paymentId) {
		ItemBean payment = EldanexServerService
				.getInstance()
				.getJCRService()
				.getItemByPath(ServicePaths.getPaymentPath(accountId, subscriptionId, paymentId));
		return (payment);
	}

}

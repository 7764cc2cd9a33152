/*
 * Drives licences, promotions and payment notifications against one server started in
 * SERVER_MANAGED mode and shared by the whole class. Each test builds its own account through
 * account(), named with a nanosecond suffix, so no test sees another's licences. device() adds a
 * device whose message queue drain() empties and decrypts, so a test can check what the server
 * pushed after a licence change. Payment tests feed ipn() maps to the payment service and read the
 * outcome back through the licences and subscription().
 */
package com.eldanex.web.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEldanex.INSTALL_TYPE;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.MessageQ;
import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.IEldanexServerService;
import com.eldanex.web.shared.service.ILicenseService;
import com.eldanex.web.shared.service.IPaymentService;
import com.eldanex.web.shared.service.PromotionService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Licences, promotions and payments on a SERVER_MANAGED install. The licence
 * server's refusal on a SERVER install is in ServerInstallTest.
 */
public class LicensesTest {

	/**
	 * Turns plan sizes into the byte amounts the service returns, for example 1024 * MB for a 1 GB
	 * plan.
	 */
	private static final long MB = 1024 * 1024;
	private static IEldanexServerService server;
	private static ILicenseService lic;
	private static IPaymentService pay;

	/**
	 * A Runnable that may throw checked exceptions, so refused() can take lambdas over service
	 * calls that declare them.
	 */
	interface Call {
		void run() throws Exception;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start("SERVER_MANAGED");
		lic = server.getLicenseService();
		pay = server.getPaymentService();
	}

	private static String unique(String n) {
		// The nanoTime suffix keeps accounts, users and promotion codes from colliding across
		// tests that share the server.
		return n + System.nanoTime();
	}

	/** A new account; the product assigns it Package_Managed. */
	private static long account(String n) throws Exception {
		// The short pause keeps two accounts made one right after the other from getting the same
		// name suffix.
		Thread.sleep(2);
		return server.getAccountService().addAccount(unique(n) + "@lic.example", "pw", new HashMap<>(), new HashMap<>());
	}

	/** Adds a device to the account and returns its message queue id. */
	private static String device(long a, String n) throws Exception {
		String user = unique(n) + "@dev.example";
		Map<String, String> info = new HashMap<>();
		info.put("DEVICEID", user + "-d");
		// The device id is the user plus -d, and the returned queue id is derived from that pair;
		// drain() later reads that queue.
		server.getAccountService().addDevice(a, user, user, info);
		return MessageService.getContactQ(user, user + "-d");
	}

	/** The messages queued for a device, decrypted; the queue is emptied. */
	private static String drain(String q) {
		StringBuilder s = new StringBuilder();
		// Polls until the queue returns null, so each call empties it, and decrypts every message
		// with the key of this queue.
		for (byte[] m; (m = MessageQ.getInstance().getQ(q).poll()) != null;) {
			s.append(EncryptionService.deCrypt(m, MessageService.getMessageKey(q)));
		}
		return s.toString();
	}

	private static Set<String> names(long a) {
		Set<String> n = new HashSet<>();
		for (Map l : lic.getLicenses(a)) {
			n.add(l.get("NAME").toString());
		}
		return n;
	}

	private static Set<String> set(String... s) {
		return new HashSet<>(Arrays.asList(s));
	}

	/** Now plus n of the calendar field. */
	private static long in(int field, int n) {
		Calendar c = Calendar.getInstance();
		c.add(field, n);
		return c.getTimeInMillis();
	}

	private static void near(long expected, Date actual) {
		// Allows two minutes either way, since the server computes expiries from its own clock a
		// little before or after the test's in().
		assertTrue(actual + " vs " + new Date(expected), Math.abs(expected - actual.getTime()) < 120000);
	}

	private static void refused(String message, Call call) throws Exception {
		try {
			call.run();
			// fail throws AssertionError, which is not an Exception, so a call that goes through
			// is not caught below and fails the test. A refused call must carry exactly the
			// expected message.
			fail("not refused: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/** A payment notification of the processor for the account. */
	private static Map<String, String> ipn(long a, String type, String subscr, String item) {
		// option_selection1 carries the account id. period3 of 1 Y is the period that the payment
		// test expects to push Features_Users a year out.
		Map<String, String> p = new HashMap<>();
		p.put("option_selection1", Long.toString(a));
		p.put("txn_type", type);
		p.put("subscr_id", subscr);
		p.put("item_number", item);
		p.put("period3", "1 Y");
		p.put("payer_email", "payer@lic.example");
		return p;
	}

	private static ItemBean subscription(long a, String s) {
		// Returns null when the account has no subscription with that id, and callers read
		// properties from the result directly.
		for (ItemBean b : pay.getSubscriptions(a)) {
			if (b.getName().equals(s)) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void assignPackageReplacesLicencesWithItsPlansAndTellsTheDevices() throws Exception {
		long a = account("pkg");
		String q = device(a, "pkg");
		// The monthly plan and a raised user count go in first so the package can be seen
		// replacing them: the names fall back to the four base plans and Users_Count reads 5, not
		// 3. The first drain clears earlier messages, so only the package's DOAUTH is checked.
		lic.assignLicense(a, "Data_Monthly_5GB", "m1", Calendar.MONTH, 1);
		lic.setFeatureValue(a, "Users_Count", "3");
		drain(q);
		lic.assignLicense(a, "Package_Managed", "p1", Calendar.DATE, 15);
		assertEquals(set("Applications", "Features_PrivateCloud_Clients", "Features_Users", "Data_Free"), names(a));
		assertEquals(5, lic.getFeatureAllowedInteger(a, "Users_Count"));
		assertEquals(5, lic.getFeatureAllowedInteger(a, "PrivateCloud_Clients"));
		near(in(Calendar.DATE, 15), lic.getExpiryDate(a, "Features_Users"));
		assertEquals("Package_Managed", server.getAccountService().getAccount(a).getProperty("LICENSE_NAME"));
		assertTrue(drain(q).contains("<TYPE>DOAUTH</TYPE>"));
	}

	@Test
	public void singlePlansAreAddedAndAHeldPlainPlanIsReplaced() throws Exception {
		long a = account("plan");
		assertFalse(lic.isAnyLicensePaid(a));
		lic.setDataConsumed(a, 100);
		lic.assignLicense(a, "Data_Monthly_5GB", "m1", Calendar.YEAR, 1);
		lic.assignLicense(a, "Data_Flexi_1GB", "f1", 0, 0);
		lic.assignLicense(a, "Data_Bundle_10GB", "b1", 0, 0);
		lic.assignLicense(a, "Features_Users", "u1", Calendar.DATE, 30);
		// Data_Free assigned again and an unknown plan name are expected to change nothing. The
		// allowed data sums the data plans, (1024 + 5120 + 1024 + 10240) MB = 16384 MB, and the
		// 100 bytes booked earlier are expected to read 0 afterwards.
		lic.assignLicense(a, "Data_Free", "free", 0, 0);
		lic.assignLicense(a, "No_Such_Plan", "x", 0, 0);
		assertEquals(set("Applications", "Features_PrivateCloud_Clients", "Features_Users", "Data_Free", "Data_Monthly_5GB", "Flexi"), names(a));
		assertTrue(lic.isAnyLicensePaid(a));
		near(in(Calendar.YEAR, 1), lic.getExpiryDate(a, "Data_Monthly_5GB"));
		near(in(Calendar.DATE, 30), lic.getExpiryDate(a, "Features_Users"));
		assertEquals(1, lic.getFeatureAllowedInteger(a, "Users_Count"));
		assertEquals(5, lic.getFeatureAllowedInteger(a, "PrivateCloud_Clients"));
		assertEquals((1024 + 5120 + 1024 + 10240) * MB, lic.getDataAllowed(a));
		assertEquals(0, lic.getDataConsumed(a));
	}

	@Test
	public void dataIsBookedOnTheFirstLicenceWithRoomThenTheNext() throws Exception {
		long a = account("data");
		lic.setDataConsumed(a, 307200);
		// plans hold MB, consumption bytes
		assertEquals(1024 * MB, lic.getDataAllowed(a));
		assertEquals(1024 * MB - 307200, lic.getDataRemaining(a));
		lic.assignLicense(a, "Data_Flexi_1GB", "f", 0, 0);
		// setDataConsumed adds to what is booked. 307200 bytes plus 1024 MB - 307200 fills
		// Data_Free to exactly 1024 MB, so the next 100 bytes land on Flexi. That gives 2048 MB
		// allowed, 1024 MB + 100 consumed and 2048 MB - (1024 MB + 100) = 1024 MB - 100 remaining.
		lic.setDataConsumed(a, 1024 * MB - 307200);
		assertEquals(1024 * MB, lic.getLicense(a, "Data_Free").getProperty("CONSUMEDBANDWIDTH"));
		lic.setDataConsumed(a, 100);
		assertEquals(100L, lic.getLicense(a, "Flexi").getProperty("CONSUMEDBANDWIDTH"));
		assertEquals(2048 * MB, lic.getDataAllowed(a));
		assertEquals(1024 * MB + 100, lic.getDataConsumed(a));
		assertEquals(1024 * MB - 100, lic.getDataRemaining(a));
	}

	@Test
	public void licencesAsXmlCountUsageHtmlShowsInactiveAndDeleteEmpties() throws Exception {
		long a = account("xml");
		device(a, "x1");
		device(a, "x2");
		String xml = lic.getLicensesAsXML(a, INSTALL_TYPE.SERVER_MANAGED);
		// The two devices added above show as 2 private-cloud clients used, and the CLIENT form of
		// the XML leaves the private-cloud entries out.
		assertTrue(xml, xml.contains("<PrivateCloud_Clients_Used>2</PrivateCloud_Clients_Used>"));
		assertTrue(xml, xml.contains("<Users_Count_Used>1</Users_Count_Used>"));
		assertFalse(xml, lic.getLicensesAsXML(a, INSTALL_TYPE.CLIENT).contains("PrivateCloud"));
		// An expiry one day back lapses Features_Users, so the HTML lists it under Inactive
		// Licenses.
		lic.assignLicense(a, "Features_Users", "lapsed", Calendar.DATE, -1);
		String html = lic.getLicenseDisplayHTML(a);
		assertTrue(html, html.startsWith("<b>Active Licenses</b><br>- Name: Private cloud devices - allowed 5 - used 2."));
		assertTrue(html, html.contains("<br><b>Inactive Licenses</b><br>- Name: Users - allowed 1 - used 1. Resets/expires on "));
		lic.deleteLicenses(a);
		assertTrue(lic.getLicenses(a).isEmpty());
		// With every licence deleted, the XML call throws instead of returning an empty document.
		refused("No licenses found for account " + a, () -> lic.getLicensesAsXML(a, INSTALL_TYPE.SERVER_MANAGED));
	}

	@Test
	public void expiryIsSetByCalendarOrFieldAndRenewalIsDueWithinAMonth() throws Exception {
		long a = account("exp");
		// A fresh account is due for renewal. Moving every expiry 90 days out makes it not due,
		// since renewal only looks a month ahead.
		assertTrue(lic.isLicenseRenewal(a));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 90);
		lic.setExpiryDate(a, c);
		assertEquals(c.getTime(), lic.getExpiryDate(a, "Data_Free"));
		assertFalse(lic.isLicenseRenewal(a));
		// a licence made in the other half of the day, expiry set by field and amount
		ItemBean l = lic.getLicense(a, "Applications");
		c = Calendar.getInstance();
		// Adding 12 hours before noon and taking 12 away after noon keeps the date but puts
		// CREATED in the other half of the day. The check below then shows that the field-based
		// expiry counts from CREATED, not from now.
		c.add(Calendar.HOUR_OF_DAY, c.get(Calendar.AM_PM) == Calendar.AM ? 12 : -12);
		l.setProperty("CREATED", c.getTime());
		// Persists the changed CREATED so the licence service reads it back.
		server.getJCRService().update(l);
		lic.setExpiryDate(a, Calendar.DATE, 20);
		c.add(Calendar.DATE, 20);
		near(c.getTimeInMillis(), lic.getExpiryDate(a, "Applications"));
		assertTrue(lic.isLicenseRenewal(a));
		// Although a year is asked, a FREE_TRIAL reference is expected to give only 7 days.
		lic.assignLicense(a, "Features_Users", "FREE_TRIAL", Calendar.YEAR, 1);
		near(in(Calendar.DATE, 7), lic.getExpiryDate(a, "Features_Users"));
		// Expiring everything yesterday switches the licences off: no renewal due, no
		// Features_Users and a device allowance of 0.
		lic.setExpiryDate(a, Calendar.DATE, -1);
		assertFalse(lic.isLicenseRenewal(a));
		assertFalse(lic.hasLicense(a, "Features_Users"));
		assertEquals(0, lic.getFeatureAllowedInteger(a, "PrivateCloud_Clients"));
	}

	@Test
	public void featuresAreReadAndWrittenAndDevicesAndUsersCountedAgainstThem() throws Exception {
		long a = account("cnt");
		assertEquals(-5, lic.checkDevicesCountAgainstLicense(a));
		assertEquals(-4, lic.checkUsersCountAgainstLicense(a));
		lic.setFeatureValue(a, "PrivateCloud_Clients", "1");
		lic.setFeatureValue(a, "Users_Count", "1");
		lic.setFeatureEnabled(a, "Applications", "Sharing", true);
		assertTrue(lic.hasAppLicense(a, "Sharing") && lic.getFeatureAllowedBoolean(a, "Sharing"));
		assertEquals("1", lic.getFeatureAllowedValue(a, "Users_Count"));
		assertTrue(lic.hasFeature(a, "PrivateCloud_Clients"));
		assertFalse(lic.hasFeature(a, "Nothing"));
		device(a, "c1");
		// With both allowances lowered to 1, one device and the account's one user fill them
		// exactly. Both checks read 0, and the next device or user is refused.
		assertEquals(0, lic.checkDevicesCountAgainstLicense(a));
		assertEquals(0, lic.checkUsersCountAgainstLicense(a));
		refused("No more device licenses are available", () -> device(a, "c2"));
		refused("No more user licenses are available", () -> server.getAccountService().addUserToAccount(a, unique("u") + "@lic.example"));
	}

	@Test(timeout = 100000)
	public void verificationJobLowersTheCountOfALapsedSubscriptionOnce() throws Exception {
		long a = account("lapse");
		String s = unique("L-"), done = unique("M-");
		// Each signup raises PrivateCloud_Clients by one, 5 + 2 = 7; the second one carries
		// LIC_REDUCTED from the start.
		pay.process(ipn(a, "subscr_signup", s, "PrivateCloud_Clients"));
		Map<String, String> p = ipn(a, "subscr_signup", done, "PrivateCloud_Clients");
		p.put("LIC_REDUCTED", "true"); // as if lowered by an earlier run
		pay.process(p);
		assertEquals(7, lic.getFeatureAllowedInteger(a, "PrivateCloud_Clients"));
		pay.process(ipn(a, "subscr_cancel", s, "PrivateCloud_Clients"));
		pay.process(ipn(a, "subscr_cancel", done, "PrivateCloud_Clients"));
		// Cancelling both and lapsing Features_Users leaves the background job to flag s and lower
		// the count once, 7 to 6. done already carries the flag and must not lower it again.
		lic.assignLicense(a, "Features_Users", "lapsed", Calendar.DATE, -1);
		// Polls for up to 75 s, then waits one more second so that a second lowering, if any,
		// would show in the count.
		long end = System.currentTimeMillis() + 75000;
		while (!subscription(a, s).hasProperty("LIC_REDUCTED") && System.currentTimeMillis() < end) {
			Thread.sleep(500);
		}
		Thread.sleep(1000);
		assertEquals("true", subscription(a, s).getProperty("LIC_REDUCTED"));
		assertEquals(6, lic.getFeatureAllowedInteger(a, "PrivateCloud_Clients"));
	}

	@Test
	public void promoCodeGivesADataLicenceUntilUsedUp() throws Exception {
		String code = unique("days");
		// A 2 MB promotion lasting 10 days with a single use, as the checks below read it.
		PromotionService.createPromotion(code, "two MB", 2, 10, 1);
		long a = account("promo");
		String q = device(a, "promo");
		lic.applyPromoCode(a, code);
		// The promotion adds its 2 MB to Data_Free's 1024 MB and uses up its only unit, so the
		// second account is refused.
		assertEquals((1024 + 2) * MB, lic.getDataAllowed(a));
		near(in(Calendar.DATE, 10), lic.getExpiryDate(a, "Data-Promo-" + code));
		assertEquals(1L, PromotionService.getPromotion(code).getProperty("USEDUNITS"));
		assertTrue(drain(q).contains("<TYPE>DOAUTH</TYPE>"));
		// Booked amounts add up: 2000 + 100 = 2100 bytes.
		lic.setDataConsumed(a, 2000);
		lic.setDataConsumed(a, 100);
		assertEquals(2100, lic.getDataConsumed(a));
		long b = account("promo");
		refused("Promotion has been completely used up", () -> lic.applyPromoCode(b, code));
		assertNull(lic.getLicense(b, "Data-Promo-" + code));
		// a promotion with an end date instead of a number of days
		String dated = unique("date");
		Date until = new Date(in(Calendar.DATE, 5));
		// Here the fourth argument is an end date, which becomes the expiry unchanged.
		PromotionService.createPromotion(dated, "250 MB", 250, until, 1);
		lic.applyPromoCode(b, dated);
		assertEquals(until, lic.getExpiryDate(b, "Data-Promo-" + dated));
		assertEquals(1L, PromotionService.getPromotion(dated).getProperty("USEDUNITS"));
		String html = lic.getLicenseDisplayHTML(b);
		assertTrue(html, html.contains("- Name: Data-Promo-" + dated + " - allowed 250 MB, used 0 bytes, remaining 250 MB"));
	}

	@Test
	public void promotionsAreValidatedListedArchivedAndDeleted() throws Exception {
		String old = unique("old"), full = unique("full"), ok = unique("ok");
		// old ended a second ago and full is used up by the one consume below; ok runs 3 days with
		// two uses.
		PromotionService.createPromotion(old, "expired", 1, new Date(System.currentTimeMillis() - 1000), 5);
		PromotionService.createPromotion(full, "used up", 1, new Date(in(Calendar.DATE, 1)), 1);
		PromotionService.createPromotion(ok, "fine", 1, 3, 2);
		PromotionService.consumePromotion(full);
		refused("Promotion has expired", () -> PromotionService.isPromotionValid(old));
		refused("Promotion has been completely used up", () -> PromotionService.isPromotionValid(full));
		refused("Promotion code is no longer valid", () -> PromotionService.isPromotionValid(unique("none")));
		assertTrue(PromotionService.isPromotionValid(ok));
		assertTrue(codes().containsAll(set(old, full, ok)));
		// Archiving drops the expired and used-up codes from the list and keeps old under the
		// archive path.
		PromotionService.archiveExpiredPromos();
		assertTrue(codes().contains(ok));
		assertFalse(codes().contains(old) || codes().contains(full));
		assertNotNull(server.getJCRService().getItemByPath(PromotionService.PATH_PROMOTION_CODES_ARCHIVE + "/" + old));
		PromotionService.deletePromotion(ok);
		assertNull(PromotionService.getPromotion(ok));
		// A code of .. is expected to be refused with the invalid-code message.
		refused("Invalid promotion code", () -> PromotionService.deletePromotion(".."));
	}

	private static Set<String> codes() {
		Set<String> c = new HashSet<>();
		for (ItemBean b : PromotionService.getPromotions()) {
			c.add(b.getName());
		}
		return c;
	}

	@Test
	public void paymentNotificationsCreateTheSubscriptionRecordPaymentsOnceAndSetStatus() throws Exception {
		long a = account("pay");
		String s = unique("S-");
		// Signup adds the plan and is expected to set Features_Users 15 days out.
		pay.process(ipn(a, "subscr_signup", s, "Data_Monthly_5GB"));
		assertTrue(names(a).contains("Data_Monthly_5GB"));
		near(in(Calendar.DATE, 15), lic.getExpiryDate(a, "Features_Users"));
		Map<String, String> p = ipn(a, "subscr_payment", s, "Data_Monthly_5GB");
		p.put("txn_id", "T1");
		p.put("payment_gross", "9.99");
		// Sending the same txn_id again with another amount records nothing new, so one payment
		// remains at 9.99. The payment moves Features_Users a year out.
		pay.process(p);
		p.put("payment_gross", "1.00");
		pay.process(p);
		assertEquals(1, pay.getPayments(a, s).size());
		assertEquals("9.99", pay.getPayment(a, s, "T1").getProperty("payment_gross"));
		near(in(Calendar.YEAR, 1), lic.getExpiryDate(a, "Features_Users"));
		assertEquals("ACTIVE", subscription(a, s).getProperty("STATUS"));
		// Cancelling changes the status of the existing record rather than adding a subscription.
		pay.process(ipn(a, "subscr_cancel", s, "Data_Monthly_5GB"));
		assertEquals("CANCELLED", subscription(a, s).getProperty("STATUS"));
		assertEquals(1, pay.getSubscriptions(a).size());
	}

	@Test
	public void featureSignupRaisesItsCountOnceAndEndingsSetTheirStatus() throws Exception {
		long a = account("feat");
		String s = unique("F-");
		pay.process(ipn(a, "subscr_signup", s, "Users_Count"));
		// A repeated signup with the same subscr_id raises Users_Count only once, from the
		// package's 5 to 6.
		pay.process(ipn(a, "subscr_signup", s, "Users_Count"));
		assertEquals(6, lic.getFeatureAllowedInteger(a, "Users_Count"));
		String[][] ends = {{"recurring_payment_expired", "EXPIRED"}, {"subscr_failed", "FAILED"},
			{"subscr_eot", "ENDED"}, {"recurring_payment_suspended", "SUSPENDED"}};
		// Each ending notification is expected to set the status named beside it.
		for (String[] e : ends) {
			pay.process(ipn(a, e[0], s, "Users_Count"));
			assertEquals(e[0], e[1], subscription(a, s).getProperty("STATUS"));
		}
	}
}

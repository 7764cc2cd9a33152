/*
 * Exercises the account service of one SERVER_MANAGED test server, started once before all tests
 * in the class and shared by them. Each test makes its own account from random ids built by uid,
 * so tests on the shared server use distinct users, then checks accounts, users, invitation mail,
 * licence limits, devices, web sessions and the encrypted message queue. Mail is checked by
 * scanning the server's system/outbox folder for a file addressed to a user. Messages are checked
 * by fetching them over HTTP and decrypting each line with the key for that device.
 */
package com.eldanex.web.shared;

import static org.junit.Assert.*;

import com.eldanex.base.service.DeviceNetworkInfo;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.common.util.ItemBean;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.IAccountService;
import com.eldanex.web.shared.service.IEldanexServerService;
import com.eldanex.web.shared.service.impl.EldanexServerServiceImpl;
import com.eldanex.web.shared.service.impl.ServicePaths;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Accounts, users, devices, sessions and messages on a SERVER_MANAGED server. */
public class AccountsTest {

	private static IEldanexServerService server;
	private static IAccountService as;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start("SERVER_MANAGED");
		as = server.getAccountService();
	}

	private static String uid(String what) {
		// Puts the first eight characters of a random UUID between the prefix and the domain, so
		// uid("own") gives "own", eight hex characters, then "@acct.example".
		return what + UUID.randomUUID().toString().substring(0, 8) + "@acct.example";
	}

	private static long account(String owner) throws Exception {
		return as.addAccount(owner, "pw-1", new HashMap<>(), new HashMap<>());
	}

	/**
	 * Takes the arguments as key, value pairs and needs an even count: map("COLOR", "red",
	 * "HTTPPORT", "80") gives {COLOR=red, HTTPPORT=80}.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Gives one name per bean: an ItemBean gives its name, and anything else is cast to a map and
	 * gives its USERID, so account, device and user lists can all be compared as sets.
	 */
	private static Set<String> names(List<?> beans) {
		Set<String> s = new HashSet<>();
		for (Object b : beans) {
			s.add(b instanceof ItemBean ? ((ItemBean) b).getName() : ((Map<?, ?>) b).get("USERID").toString());
		}
		return s;
	}

	@Test
	public void accountsAddUpdateListDeactivate() throws Exception {
		String u1 = uid("own"), u2 = uid("own");
		long a1 = account(u1), a2 = account(u2);
		ItemBean acc = as.getAccount(a1);
		assertEquals(u1, acc.getProperty("OWNER"));
		// A new account on a SERVER_MANAGED server gets the Package_Managed licence, and the
		// Features_Users licence is asserted too.
		assertEquals("Package_Managed", acc.getProperty("LICENSE_NAME"));
		assertTrue(server.getLicenseService().hasLicense(a1, "Features_Users"));
		assertEquals(a1, as.getAccountIdForUser(u1));
		try {
			account(u1);
			fail("second account for one user");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exists"));
		}
		Map<String, Object> props = new HashMap<>();
		props.put("ACCOUNTNAME", "acme" + a1);
		props.put("PASSWORD", "secret");
		as.updateAccount(a1, props);
		assertEquals("acme" + a1, as.getAccount(a1).getProperty("ACCOUNTNAME"));
		assertFalse(as.getAccount(a1).hasProperty("PASSWORD"));
		try {
			// Adding seven billion to a real id gives an id far beyond those the tests create,
			// used here and below as an unknown account.
			as.updateAccount(a1 + 7_000_000_000L, props);
			fail("unknown account updated");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
		}
		// A null filter lists all accounts; each next() answers one page until it throws
		// NoSuchElementException, which ends the loop below.
		IPagedResult pages = as.getAccounts(null);
		List<Object> all = new ArrayList<>(pages.next());
		int first = all.size();
		try {
			for (;;) {
				all.addAll(pages.next());
			}
		} catch (NoSuchElementException end) {
		}
		// The first page holds at most 100 entries: with 150 accounts it has 100, and with 30 it
		// has all 30.
		assertEquals(Math.min(100, all.size()), first);
		assertTrue(names(all).containsAll(Arrays.asList("" + a1, "" + a2, "" + TestServer.ROOT_ACCOUNT)));
		assertEquals(Collections.singleton("" + a1), names(as.getAccounts("acme" + a1).next()));

		// Deactivation keeps the account under the deactivated-accounts path, while getAccount
		// answers null, the listing drops it and its owner can no longer authenticate; other
		// owners are unaffected.
		as.deactivateAccount(a2);
		assertNull(as.getAccount(a2));
		assertNotNull(server.getJCRService().getItemByPath(ServicePaths.getDeactivatedAccountsPath() + "/" + a2));
		assertFalse(names(as.getAccounts(null).next()).contains("" + a2));
		assertFalse(as.authenticateUser(u2, "pw-1"));
		assertTrue(as.authenticateUser(u1, "pw-1"));
		try {
			as.addDevice(a2, u2, uid("dev"), map());
			fail("device added to a deactivated account");
		} catch (Exception e) {
		}
		long a3 = account(uid("own"));
		String dev = uid("dev");
		// An account that still exists but has ACTIVATED set to false refuses devices with
		// "Account is deactivated", and no device is left behind.
		as.updateAccount(a3, Collections.singletonMap("ACTIVATED", (Object) Boolean.FALSE));
		try {
			as.addDevice(a3, null, dev, map());
			fail("device added to an account marked not activated");
		} catch (Exception e) {
			assertEquals("Account is deactivated", e.getMessage());
		}
		assertNull(as.getDevice(a3, dev));
	}

	/**
	 * Answers the first outbox file whose text starts with a To: header for this user, or null
	 * when the folder is missing or holds none; the tests use null to show that no mail was sent.
	 */
	private static String mailTo(String user) throws Exception {
		File[] mails = new File(new File(TestServer.home, "system"), "outbox").listFiles();
		for (File f : mails == null ? new File[0] : mails) {
			String text = Files.readString(f.toPath());
			if (text.startsWith("To: " + user + "\n")) {
				return text;
			}
		}
		return null;
	}

	@Test
	public void usersAddInviteListRemoveAndChangePassword() throws Exception {
		String owner = uid("own"), nu = uid("new"), inv = uid("inv");
		long a = account(owner);
		as.addNewUser(a, nu, "old-pw", map("FNAME", "Nia"));
		assertEquals("Nia", as.getUser(nu).getProperty("FNAME"));
		assertNotNull(as.getUser(a, nu));
		assertTrue(as.authenticateUser(nu, "old-pw"));
		// Unlike addNewUser, addUserToAccount mails an invitation with a newaccount link, and the
		// invited user is listed on the account at once.
		as.addUserToAccount(a, inv);
		String mail = mailTo(inv);
		assertNotNull("no invitation mail", mail);
		assertTrue(mail, mail.contains("newaccount?data="));
		assertNull(mailTo(nu));
		assertEquals(new HashSet<>(Arrays.asList(owner, nu, inv)), names(as.getUsers(a)));
		assertEquals(a, as.getAccountIdForUser(owner));

		as.removeUser(a, inv);
		assertNull(as.getUser(a, inv));
		assertEquals(new HashSet<>(Arrays.asList(owner, nu)), names(as.getUsers(a)));

		assertTrue(as.changePassword(nu, "new-pw"));
		assertTrue(as.authenticateUser(nu, "new-pw"));
		assertFalse(as.authenticateUser(nu, "old-pw"));
		try {
			as.addUserToAccount(a + 7_000_000_000L, uid("x"));
			fail("user added to an unknown account");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Account does not exist"));
		}
	}

	@Test
	public void sharedFilesMailLinksToNewAccountOrManageInTheWebapp() throws Exception {
		String owner = uid("own"), known = uid("known"), fresh = uid("fresh");
		long a = account(owner);
		as.addNewUser(a, known, "pw-2", map());
		// The same call mails a newaccount link to an address with no account, and a manage link
		// to a user who already has one.
		as.sendNewSendEmail(a, fresh, "space-" + a, server.getLocalService(a));
		as.sendNewSendEmail(a, known, "space-" + a, server.getLocalService(a));
		assertTrue(mailTo(fresh), mailTo(fresh).contains(TestServer.url("/newaccount?data=")));
		assertTrue(mailTo(known), mailTo(known).contains(TestServer.url("/manage")));
	}

	@Test
	public void licenceCountsLimitUsersAndDevices() throws Exception {
		long a = account(uid("own"));
		// The owner already counts as one user, so the loop adds users - 1 more and the next add
		// must fail without mailing the refused user. Devices start at zero, so exactly `devices`
		// adds succeed before the next one is refused.
		int users = server.getLicenseService().getFeatureAllowedInteger(a, "Users_Count");
		int devices = server.getLicenseService().getFeatureAllowedInteger(a, "PrivateCloud_Clients");
		assertTrue(users > 1 && devices > 1);
		for (int i = 1; i < users; i++) {
			as.addUserToAccount(a, uid("u"));
		}
		String extra = uid("x");
		try {
			as.addUserToAccount(a, extra);
			fail("user beyond the licence");
		} catch (Exception e) {
			assertEquals("No more user licenses are available", e.getMessage());
		}
		assertEquals(users, as.getUsers(a).size());
		assertNull(mailTo(extra));
		for (int i = 0; i < devices; i++) {
			as.addDevice(a, null, uid("d"), map());
		}
		try {
			as.addDevice(a, null, uid("d"), map());
			fail("device beyond the licence");
		} catch (Exception e) {
			assertEquals("No more device licenses are available", e.getMessage());
		}
		assertEquals(devices, as.getDevices(a, "*", "*", "*").size());
	}

	@Test
	public void devicesAddFindFilterUpdateAndDelete() throws Exception {
		String owner = uid("own"), other = uid("oth"), n1 = uid("d"), n2 = uid("d"), n3 = uid("d");
		long a = account(owner);
		ItemBean d1 = as.addDevice(a, owner, n1,
				map("COLOR", "red", "INTERNALIP", "127.0.0.1", "HTTPPORT", "" + TestServer.port));
		// A DEVICEID given in the properties is kept as is; n1 has none, and its id is read back
		// from the returned bean.
		as.addDevice(a, owner, n2, map("COLOR", "blue", "DEVICEID", "fixed-" + n2));
		as.addDevice(a, other, n3, map("COLOR", "Red"));
		String id1 = d1.getProperty("DEVICEID").toString();
		assertEquals(id1, as.getDeviceId(a, n1));
		assertEquals("fixed-" + n2, as.getDeviceId(a, n2));
		assertEquals(owner, as.getDevice(a, n1).getProperty("OWNER"));
		assertNull(as.getDevice(a, uid("nobody")));

		// getDevices filters by owner, property name and value, with "*" as a wildcard. The red
		// filter matches both "red" and "Red".
		assertEquals(new HashSet<>(Arrays.asList(n1, n2)), names(as.getDevices(a, owner, "*", "*")));
		assertEquals(new HashSet<>(Arrays.asList(n1, n3)), names(as.getDevices(a, "*", "COLOR", "red")));
		assertEquals(Collections.singleton(n1), names(as.getDevices(a, owner, "COLOR", "red")));
		as.setDeviceProperty(a, n2, "COLOR", "red");
		assertEquals(new HashSet<>(Arrays.asList(n1, n2)), names(as.getDevices(a, owner, "COLOR", "red")));

		as.setOnlineStatus(a, n1, true);
		assertTrue(as.isOnline(a, n1));
		as.setOnlineStatus(a, n1, false);
		assertFalse(as.isOnline(a, n1));
		assertFalse(as.isOnline(a, uid("nobody")));

		String xml = as.getDevicesAsXML(a, n1);
		assertTrue(xml, xml.startsWith("<mydevices><device>") && xml.contains("<DEVICEID>" + id1 + "</DEVICEID>"));
		DeviceNetworkInfo net = as.getDeviceNetworkInfo(a, n1);
		assertTrue(net.isReachableIIP);
		assertFalse(net.isReachableEIP);
		Map<String, String> relay = as.getRelayInfo(a, n1);
		// The relay and server-domain values asserted here match the test server's setup.
		assertEquals("localhost:1212", relay.get("RELAYDN") + ":" + relay.get("RELAYPORT"));
		assertEquals("localhost", relay.get("SERVER_DOMAIN"));
		assertEquals("" + TestServer.port, relay.get("SERVER_DOMAINPORT"));

		as.deleteDevice(a, n3);
		assertNull(as.getDevice(a, n3));
		assertEquals(new HashSet<>(Arrays.asList(n1, n2)), names(as.getDevices(a, "*", "*", "*")));
	}

	/** A session as the web UI keeps it. */
	static final class WebApp implements IWebApp {
		final Map<String, Object> attrs = new HashMap<>();
		/**
		 * Stays null until logout is called.
		 */
		String loggedOutTo;

		public void setSessionAttribute(String name, Object value) {
			attrs.put(name, value);
		}

		public Object getSessionAttribute(String name) {
			return attrs.get(name);
		}

		public void logout(String redirectPath) {
			loggedOutTo = redirectPath;
		}
	}

	@Test
	public void sessionsKeepLoginDeviceAdminAndOwner() throws Exception {
		String owner = uid("own"), member = uid("mem");
		long a = account(owner);
		as.addUserToAccount(a, member);
		EldanexServerServiceImpl impl = (EldanexServerServiceImpl) server;
		WebApp app = new WebApp();
		// After saveLoginSession the session answers the account, user and password, and the
		// current device defaults to the user id until setCurrentDevice changes it.
		server.saveLoginSession(app, owner, "pw-1", a);
		assertEquals(a, server.getSessionAccountId(app));
		assertEquals(owner, server.getSessionUserId(app));
		assertEquals("pw-1", impl.getPassword(app));
		assertEquals(owner, server.getCurrentDevice(app));
		server.setCurrentDevice(app, "dev-x");
		assertEquals("dev-x", server.getCurrentDevice(app));
		assertTrue(server.isAccountOwner(app));
		assertFalse(server.isServerAdmin(app));
		assertFalse(server.isCurrentDeviceServer(app));

		WebApp mem = new WebApp();
		server.saveLoginSession(mem, member, "pw-2", a);
		assertFalse(server.isAccountOwner(mem));
		WebApp root = new WebApp();
		// The root user of the root account is server admin and owner, and its current device
		// counts as the server.
		server.saveLoginSession(root, TestServer.ROOT_USER, "root-pass", TestServer.ROOT_ACCOUNT);
		assertTrue(server.isServerAdmin(root));
		assertTrue(server.isAccountOwner(root));
		assertTrue(server.isCurrentDeviceServer(root));

		WebApp none = new WebApp();
		// With no login, getPassword answers an empty string and logs the session out to
		// /b6/manage.
		assertEquals("", impl.getPassword(none));
		assertEquals("/b6/manage", none.loggedOutTo);
		assertEquals("", server.getSessionUserId(none));
		assertFalse(server.isAccountOwner(none));
	}

	/**
	 * Reads the message servlet as one device, named by the FROM and DEVICEIDFROM headers. Each
	 * non-blank line is a Base64 message, decrypted with the key derived from that device's
	 * contact queue.
	 */
	private static List<String> fetch(String user, String device) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url("/x/m")).openConnection();
		c.setRequestProperty("FROM", user);
		c.setRequestProperty("DEVICEIDFROM", device);
		String key = MessageService.getMessageKey(MessageService.getContactQ(user, device));
		List<String> out = new ArrayList<>();
		for (String line : new String(c.getInputStream().readAllBytes(), "UTF-8").split("\n")) {
			if (!line.isBlank()) {
				out.add(EncryptionService.deCrypt(Base64.getDecoder().decode(line.trim()), key));
			}
		}
		return out;
	}

	@Test
	public void messagesQueueEncryptedForEachDevice() throws Exception {
		String owner = uid("own"), n1 = uid("d"), n2 = uid("d");
		long a = account(owner);
		String id1 = as.addDevice(a, owner, n1, map()).getProperty("DEVICEID").toString();
		String id2 = as.addDevice(a, owner, n2, map()).getProperty("DEVICEID").toString();
		server.sendMesg(owner, "web", n1, id1, "NOTE", "<text>to one</text>");
		server.sendMesgAllDevices(a, "NOTICE", "<text>to all</text>");
		// Broadcasting to an unknown account raises nothing and reaches neither device.
		server.sendMesgAllDevices(a + 7_000_000_000L, "NOTICE", "<text>nobody</text>");
		List<String> m1 = fetch(n1, id1), m2 = fetch(n2, id2);
		// n1 gets the direct message, then the broadcast, in send order; n2 gets only the
		// broadcast.
		assertEquals(m1.toString(), 2, m1.size());
		assertTrue(m1.get(0), m1.get(0).contains("<TYPE>NOTE</TYPE>") && m1.get(0).contains("<text>to one</text>")
				&& m1.get(0).contains("<FROM>" + owner + "</FROM>"));
		assertTrue(m1.get(1), m1.get(1).contains("<TYPE>NOTICE</TYPE>") && m1.get(1).contains("<text>to all</text>"));
		assertEquals(m2.toString(), 1, m2.size());
		assertTrue(m2.get(0), m2.get(0).contains("<DEVICEIDTO>" + id2 + "</DEVICEIDTO>"));
		// The earlier fetch emptied n1's queue.
		assertTrue(fetch(n1, id1).isEmpty());
	}
}

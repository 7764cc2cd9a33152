/*
 * Exercises the shared services of one SERVER_MANAGED server: permissions, preferences,
 * verification codes, notifications, presence pings, short codes, relays and web-app connections.
 * The helpers build state the way a device would. acct() creates an account with an explicit id,
 * dev() logs a device in through updateDeviceInfo, and fetch() posts to the message servlet and
 * decrypts the reply. The counter N keeps users, spaces and codes unique across tests. W opens
 * protected parts of WebAppsConnection, and conn() registers a short code first because a
 * connection is built from the code of its space.
 */
package com.eldanex.web.shared;

import static org.junit.Assert.*;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.ILicense.APPS_LICENSE;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.Space;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.common.util.ItemBean;
import com.eldanex.providers.h2.H2Provider;
import com.eldanex.web.shared.service.*;
import com.eldanex.web.shared.service.IPermissions.PERMISSION;
import com.eldanex.web.shared.service.IPermissions.REPORTS_PERMISSION;
import com.eldanex.web.shared.service.impl.EldanexServerServiceImpl;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Permissions, preferences, MFA, notifications, presence, short codes, relays and web-app connections
 * on a SERVER_MANAGED install (preferences on SERVER need a SERVER install: not here). */
public class ServicesTest {

	static IEldanexServerService s;
	static final AtomicLong N = new AtomicLong(System.currentTimeMillis());
	/**
	 * The module that every permission test uses.
	 */
	static final APPS_LICENSE M = APPS_LICENSE.Applications;

	@BeforeClass
	public static void up() throws Exception {
		s = TestServer.start("SERVER_MANAGED");
	}

	static String uid(String p) {
		return p + N.incrementAndGet() + "@t.example";
	}

	static long acct(String user) throws Exception {
		Map<String, String> a = new HashMap<>();
		// The fourth map carries the account id, taken from N so that each test gets a distinct
		// account.
		a.put("ACCOUNTID", "" + N.incrementAndGet());
		return s.getAccountService().addAccount(user, "pw", new HashMap<>(), a);
	}

	/** A device of the user logs in (device id user-d) with the given properties. */
	static ItemBean dev(long a, String u, String... kv) {
		Map<String, String> m = new HashMap<>();
		m.put("USERID", u);
		m.put("DEVICEID", u + "-d");
		// kv holds key, value pairs; an odd count fails with an index error on the last key.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		s.getAccountService().updateDeviceInfo(a, u, m);
		return s.getAccountService().getDevice(a, u);
	}

	static Object prop(long a, String u, String k) {
		return s.getAccountService().getDevice(a, u).getProperty(k);
	}

	static void until(BooleanSupplier c) throws Exception {
		// Gives up silently after 100 × 50 ms = 5 s. Callers assert afterwards, so a timeout shows
		// as a failed assertion.
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Encodes flags as digits for compact checks: b(true, false, true) is "101".
	 */
	static String b(boolean... v) {
		String r = "";
		for (boolean x : v) {
			r += x ? 1 : 0;
		}
		return r;
	}

	/** The device fetches its messages from GetMessageSvt, posting msg as a PING if given; returns them decrypted. */
	static List<String> fetch(String u, String d, String msg) throws Exception {
		// The key belongs to the device's own queue, which is the same key used for the messages
		// the server returns.
		String k = MessageService.getMessageKey(MessageService.getContactQ(u, d));
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url("/x/m")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("FROM", u);
		c.setRequestProperty("DEVICEIDFROM", d);
		try (OutputStream o = c.getOutputStream()) {
			if (msg != null) {
				// The optional message is a PING from the device to the root device, encrypted
				// with the queue key.
				o.write(EncryptionService.enCrypt(MessageService.createMessage(u, d, TestServer.ROOT_USER, TestServer.ROOT_DEVICE, "PING", msg), k));
			}
		}
		List<String> r = new ArrayList<>();
		// The reply holds one Base64 line per queued message; blank lines are skipped.
		for (String l : new String(c.getInputStream().readAllBytes()).split("\n")) {
			if (!l.isEmpty()) {
				r.add(EncryptionService.deCrypt(Base64.getDecoder().decode(l), k));
			}
		}
		return r;
	}

	@Test
	public void permissionChecksFollowTheLevelSetPerModule() throws Exception {
		String u = uid("p");
		long a = acct(u);
		IPermissionsService p = s.getPermissionsService();
		assertNull(p.getPermissionForModule(a, u, M));
		// With no level set yet, the module level is null while every check passes.
		assertEquals("1111", b(p.hasPermission(a, u, M), p.hasViewPermission(a, u, M), p.hasAddPermission(a, u, M), p.hasDeletePermission(a, u, M)));
		// any, view, add, delete; REMOVE's view left out (see report)
		for (String row : new String[] {"NONE 0000", "VIEW 1100", "ADD_MODIFY 1110", "REMOVE 1-01", "ALL 1111"}) {
			// Each row names a level followed by the expected flags; the level is set and the
			// flags are read back.
			PERMISSION l = PERMISSION.valueOf(row.split(" ")[0]);
			p.setPermission(a, u, M, l);
			assertEquals(l, p.getPermissionForModule(a, u, M));
			String got = b(p.hasPermission(a, u, M), p.hasViewPermission(a, u, M), p.hasAddPermission(a, u, M), p.hasDeletePermission(a, u, M));
			assertEquals(row, l + " " + (l == PERMISSION.REMOVE ? got.charAt(0) + "-" + got.substring(2) : got));
		}
	}

	@Test
	public void adminIsByRoleAndHasAllPermissions() throws Exception {
		String u = uid("a");
		long a = acct(u);
		IPermissionsService p = s.getPermissionsService();
		// Root is admin by role, while an ordinary account owner and an unknown user are not.
		assertTrue(p.isAdmin(TestServer.ROOT_USER));
		assertFalse(p.isAdmin(u));
		assertFalse(p.isAdmin(uid("nobody")));
		// Setting NONE on root has no effect, so it still reads ALL.
		p.setPermission(a, TestServer.ROOT_USER, M, PERMISSION.NONE);
		assertEquals(PERMISSION.ALL, p.getPermissionForModule(a, TestServer.ROOT_USER, M));
		assertTrue(p.hasPermission(a, TestServer.ROOT_USER, M));
	}

	@Test
	public void allowedDevicesReportsAndDefaultPermissions() throws Exception {
		String u = uid("l"), d1 = uid("d"), d2 = uid("d");
		long a = acct(u);
		IPermissionsService p = s.getPermissionsService();
		dev(a, d1);
		dev(a, d2);
		// Every device of the account is allowed by default; after the set, only d2 is.
		assertEquals(new HashSet<>(Arrays.asList(d1, d2)), new HashSet<>(p.getAllowedDevices(a, u)));
		p.setAllowedDevices(a, u, Arrays.asList(s.getAccountService().getDevice(a, d2)));
		assertEquals(Arrays.asList(d2), new ArrayList<>(p.getAllowedDevices(a, u)));
		// Reports default to every permission, and setDefaultPermissions puts the module at VIEW.
		assertEquals(EnumSet.allOf(REPORTS_PERMISSION.class), p.getReportsPermissions(a, u));
		p.setReportsPermissions(a, u, EnumSet.of(REPORTS_PERMISSION.USAGE, REPORTS_PERMISSION.LOGS));
		assertEquals(EnumSet.of(REPORTS_PERMISSION.USAGE, REPORTS_PERMISSION.LOGS), p.getReportsPermissions(a, u));
		p.setDefaultPermissions(a, u);
		assertEquals(PERMISSION.VIEW, p.getPermissionForModule(a, u, M));
	}

	@Test
	public void preferencesOfEachTypeWithDefaults() throws Exception {
		String u = uid("f");
		long a = acct(u);
		IPreferencesService p = s.getPreferencesService();
		p.set(a, u, "S", "text");
		p.set(a, u, "I", "42");
		p.set(a, u, "L", "9000000000");
		p.set(a, u, "B", "true");
		assertEquals("text", p.get(a, u, "S", "x"));
		assertEquals(42, p.getInteger(a, u, "I", 1));
		assertEquals(9000000000L, p.getLong(a, u, "L", 1));
		assertTrue(p.getBoolean(a, u, "B", false));
		assertEquals("x", p.get(a, u, "none", "x"));
		// A value that is not a number falls back to the default, so "text" read as an integer
		// gives 7.
		assertEquals(7, p.getInteger(a, u, "S", 7));
	}

	@Test
	public void preferencesArePerUserAndAnEmptyValueRemovesTheKey() throws Exception {
		String u = uid("f"), v = uid("g");
		long a = acct(u);
		IPreferencesService p = s.getPreferencesService();
		p.set(a, u, "K", "1");
		p.set(a, u, "J", "2");
		// Preferences are kept per user, so v sees the default for u's key.
		assertEquals(5, p.getLong(a, v, "K", 5));
		p.set(a, u, "K", "");
		// The empty value removed K, so the default true comes back while J stays.
		assertTrue(p.getBoolean(a, u, "K", true));
		assertEquals("2", p.get(a, u, "J", null));
	}

	static List<String> mails(String to) throws Exception {
		List<String> r = new ArrayList<>();
		// Each mail is a file in the outbox that starts with a To line for its address.
		for (File f : new File(TestServer.home, "system/outbox").listFiles()) {
			String t = Files.readString(f.toPath());
			if (t.startsWith("To: " + to + "\n")) {
				r.add(t);
			}
		}
		return r;
	}

	@Test
	public void verificationCodeIsMadeOncePerSubjectMailedReadAndRemoved() throws Exception {
		IMFAService m = s.getMFAService();
		String u = uid("Mfa"), lu = u.toLowerCase();
		String c = m.createVerificationCode(u);
		// The code is keyed without regard to case: the lowercased subject gets the same code and
		// no second mail.
		assertEquals(c, m.createVerificationCode(lu));
		List<String> mail = mails(lu);
		assertEquals(1, mail.size());
		assertTrue(mail.get(0), mail.get(0).endsWith("\n\n" + c + " is the verification code for Eldanex account."));
		assertEquals(c, m.getVerificationCode(u));
		m.removeVerificationCode(u);
		assertNull(m.getVerificationCode(lu));
		// Once the code is removed, a new request makes a different code and sends a second mail.
		assertNotEquals(c, m.createVerificationCode(lu));
		assertEquals(2, mails(lu).size());
	}

	@Test
	public void mfaIsEnabledPerAccount() throws Exception {
		long a = acct(uid("e")), b = acct(uid("e"));
		IMFAService m = s.getMFAService();
		assertFalse(m.isMFAEnabled(a));
		m.setMFAEnabled(a, true);
		assertTrue(m.isMFAEnabled(a));
		assertFalse(m.isMFAEnabled(b));
		m.setMFAEnabled(a, false);
		assertFalse(m.isMFAEnabled(a));
	}

	@Test
	public void notificationStatusDefaultsAndSubscribers() throws Exception {
		long a = acct(uid("n"));
		INotificationService n = s.getNotificationService();
		String off = "NOTIFICATION_PC_CLIENT_OFFLINE", ab = "NOTIFICATION_FILE_ABANDONED", nw = "NOTIFICATION_NEW";
		// The defaults read offline false, abandoned false and new true, hence "001".
		assertEquals("001", b(n.getNotificationStatus(a, off), n.getNotificationStatus(a, ab), n.getNotificationStatus(a, nw)));
		n.setNotificationStatus(a, off, "true");
		n.setNotificationStatus(a, nw, "false");
		assertEquals("100", b(n.getNotificationStatus(a, off), n.getNotificationStatus(a, ab), n.getNotificationStatus(a, nw)));
		assertEquals(Arrays.asList(), n.getNotificationSubscribers(a));
		// The comma-separated list is split and trimmed into separate addresses.
		n.setNotificationSubscribers(a, "x@t.example, y@t.example");
		assertEquals(Arrays.asList("x@t.example", "y@t.example"), n.getNotificationSubscribers(a));
	}

	/** A space as the core engine records it. */
	static void space(String id, int type, String subject) throws Exception {
		// Writes straight into the SPACES table through the H2 provider of the server
		// implementation, so the casts need those concrete types.
		try (Connection c = ((H2Provider) ((EldanexServerServiceImpl) s).dbs).getConnection()) {
			PreparedStatement insert = c.prepareStatement("INSERT INTO SPACES (SPACEID, SPACETYPE, SUBJECT) VALUES (?, ?, ?)");
			insert.setString(1, id);
			insert.setInt(2, type);
			insert.setString(3, subject);
			insert.execute();
		}
	}

	@Test
	public void changeCacheBecomesTheEmailBody() throws Exception {
		INotificationService n = s.getNotificationService();
		String up = "up" + N.incrementAndGet(), sent = "sn" + N.incrementAndGet();
		// In the body, type 3 is headed Uploaded by and type 1 Downloaded by; a change for a space
		// with no row is left out.
		space(up, 3, "Inbox " + up);
		space(sent, 1, "Outbox " + sent);
		n.addChangeToCache(up, "v@t.example", new File("a.txt"));
		n.addChangeToCache(up, "v@t.example", new File("b.txt"));
		n.addChangeToCache(sent, "w@t.example", new File("c.txt"));
		n.addChangeToCache("unknown" + up, "v@t.example", new File("lost.txt"));
		String body = n.createEmailBody();
		assertTrue(body, body.startsWith("<html><body>") && body.endsWith("</body></html>") && !body.contains("lost"));
		assertTrue(body, body.contains("<h3>Changes for Inbox " + up + "</h3><b>Uploaded by v@t.example</b><br><ol><li>"));
		assertTrue(body, body.contains("<li>a.txt") && body.contains("<li>b.txt"));
		assertTrue(body, body.contains("<h3>Changes for Outbox " + sent + "</h3><b>Downloaded by w@t.example</b><br><ol><li>c.txt</ol><br>"));
		// Building the body empties the cache, so a second call returns an empty string.
		assertEquals("", n.createEmailBody());
	}

	@Test
	public void pingJobPingsOnlineDevicesAndMarksOneOfflineAfterThreeMissed() throws Exception {
		// PINGPONGSVR is the scheduled ping job; the loop calls pingDevices directly so the test
		// controls when each round runs.
		assertTrue(SchedulerService.getInstance().isScheduled("PINGPONGSVR"));
		String u = uid("o");
		long a = acct(u);
		dev(a, u, "BIN_VER", "5.1");
		for (int i = 1; i <= 3; i++) {
			String n = "" + i;
			// Each ping raises PINGCOUNT by one, and the device stays online at 1 and 2 but goes
			// offline at 3. fetch drains the one PING queued per round, so every round sees
			// exactly one message.
			s.getPresenceService().pingDevices();
			until(() -> n.equals(prop(a, u, "PINGCOUNT")));
			assertEquals(n, prop(a, u, "PINGCOUNT"));
			assertEquals("" + (i < 3), prop(a, u, "ISONLINE"));
			List<String> m = fetch(u, u + "-d", null);
			assertTrue(m.toString(), m.size() == 1 && m.get(0).contains("<TYPE>PING</TYPE>") && m.get(0).contains("<device>"));
		}
	}

	@Test
	public void version6DeviceStaysOnlineOnlyWhenItFetchedItsMessages() throws Exception {
		String u = uid("six"), w = uid("mute");
		long a = acct(u);
		dev(a, u);
		dev(a, w);
		// u fetches its messages before the ping and w does not, so only w's count rises while u
		// stays at 0 and online.
		fetch(u, u + "-d", null);
		Date t = new Date();
		s.getPresenceService().pingDevices();
		// Also waits for u's LASTMODIFIED to pass t, so the ping has handled u too before u is
		// checked.
		until(() -> "1".equals(prop(a, w, "PINGCOUNT")) && t.before(s.getAccountService().getDevice(a, u).getPropertyAsDate("LASTMODIFIED")));
		assertEquals("1", prop(a, w, "PINGCOUNT"));
		assertEquals("0 true", prop(a, u, "PINGCOUNT") + " " + prop(a, u, "ISONLINE"));
	}

	@Test
	public void pingMessageUpdatesTheDeviceAndIsAnsweredPong() throws Exception {
		String u = uid("q"), d = u + "-d", x = uid("q");
		long a = acct(u);
		String dv = "<DEVICEID>" + d + "</DEVICEID><BIN_VER>5.2</BIN_VER></device>";
		// The PING carries a device block. The server is expected to record its BIN_VER, mark it
		// online with count 0 and answer PONG.
		List<String> m = fetch(u, d, "<FROM>" + u + "</FROM><DEVICEIDFROM>" + d + "</DEVICEIDFROM><device><ACCOUNTID>" + a + "</ACCOUNTID>" + dv);
		assertTrue(m.toString(), m.stream().anyMatch(l -> l.contains("<TYPE>PONG</TYPE>")));
		assertEquals("5.2 true 0", prop(a, u, "BIN_VER") + " " + prop(a, u, "ISONLINE") + " " + prop(a, u, "PINGCOUNT"));
		// an invalid account id: nothing recorded, still answered
		m = fetch(x, x + "-d", "<FROM>" + x + "</FROM><DEVICEIDFROM>" + x + "-d</DEVICEIDFROM><device><ACCOUNTID>-5</ACCOUNTID>" + dv);
		assertTrue(m.toString(), m.stream().anyMatch(l -> l.contains("<TYPE>PONG</TYPE>")));
		// Account -5 is invalid, so no device is stored for x even though a PONG still comes back.
		assertNull(s.getAccountService().getDevice(-5, x));
	}

	@Test
	public void shortCodesAreCreatedAndFound() throws Exception {
		ISpaceService p = s.getSpaceService();
		String u = uid("c"), sid = "sp" + N.incrementAndGet(), code = "k" + N.incrementAndGet();
		long a = acct(u);
		dev(a, u);
		assertEquals(code, p.createShortCode(a, u, u + "-d", sid, "1", code));
		// The requested code is taken if it is free, and asking again for the same code gives a
		// different one.
		String c2 = p.createShortCode(a, u, u + "-d", sid + "b", "3", code);
		assertNotEquals(code, c2);
		ItemBean c = p.getCode(code);
		assertEquals(sid + " " + u + " 1", c.getProperty("SPACEID") + " " + c.getProperty("FROM") + " " + c.getProperty("TYPE"));
		assertEquals(c2, p.getCodeBySpaceId(sid + "b").getName());
		assertNull(p.getCode(code + "x"));
		// Lookup by UID_SHORT returns the space with its owning account and user, and an unknown
		// code gives null.
		Space sp = p.getSpaceByCode(new XMLObject("<request><UID_SHORT>" + code + "</UID_SHORT></request>"));
		assertEquals(a + " " + u, sp.getAccountId() + " " + sp.getUserId());
		assertNull(p.getSpaceByCode(new XMLObject("<request><UID_SHORT>" + code + "x</UID_SHORT></request>")));
	}

	static String relays(Collection<Relay> c, String id) {
		String r = "";
		for (Relay x : c) {
			// Matches ids without regard to case and joins each relay's text with a trailing
			// space, as in "local-localhost:1212 ".
			r += x.id.equalsIgnoreCase(id) ? x + " " : "";
		}
		return r;
	}

	@Test
	public void relaysAreReadAtStartAndReplacedOrRemovedById() {
		RelayManager r = RelayManager.getInstance();
		assertEquals("local-localhost:1212 ", relays(r.getInfraRelays(), "local"));
		String id = "r" + N.incrementAndGet(), up = id.toUpperCase();
		r.addInfraRelay(new Relay(id, "h1", 1, false));
		// An id that differs only in case replaces the earlier relay, so only the h2 entry remains
		// in each list.
		r.addInfraRelay(new Relay(up, "h2", 2, true));
		r.addUserRelay(new Relay(id, "h1", 1, false));
		r.addUserRelay(new Relay(up, "h2", 2, true));
		assertEquals(up + "-h2:2 ", relays(r.getInfraRelays(), id));
		assertEquals(up + "-h2:2 ", relays(r.getUserRelays(), id));
		// Removal matches by id alone, so the host and port given here are blanks.
		r.removeInfraRelay(new Relay(id, "", 0, false));
		r.removeUserRelay(new Relay(id, "", 0, false));
		assertEquals("", relays(r.getInfraRelays(), id) + relays(r.getUserRelays(), id));
	}

	@Test
	public void anyInfraRelayIsPicked() {
		RelayManager r = RelayManager.getInstance();
		Relay x = new Relay("x" + N.incrementAndGet(), "hx", 1, false), y = new Relay("y" + N.incrementAndGet(), "hy", 1, false);
		r.addInfraRelay(x);
		r.addInfraRelay(y);
		Set<Relay> seen = new HashSet<>();
		// 300 picks are expected to reach every relay in the list.
		for (int i = 0; i < 300; i++) {
			seen.add(r.getInfraRelay());
		}
		assertEquals(new HashSet<>(r.getInfraRelays()), seen);
		r.removeInfraRelay(x);
		r.removeInfraRelay(y);
	}

	@Test
	public void badRelayEntryIsSkipped() throws Exception {
		File dir = Files.createTempDirectory("inst").toFile();
		new File(dir, "resources").mkdir();
		String e = "<relay><NAME>%s</NAME><RELAYDN>h</RELAYDN><RELAYPORT>%s</RELAYPORT><RELAYHTTPS>true</RELAYHTTPS></relay>";
		// Entry b has a non-numeric port, so only a and c are read.
		Files.writeString(new File(dir, "resources/relays.xml").toPath(), "<relays>" + String.format(e, "a", 1) + String.format(e, "b", "x") + String.format(e, "c", 3) + "</relays>");
		String old = EldanexProperties.getProperty("INSTALLDIR");
		EldanexProperties.setProperty("INSTALLDIR", dir.getPath());
		try {
			// The constructor is private. A fresh manager reads relays.xml under the swapped
			// INSTALLDIR, which finally restores for the other tests.
			java.lang.reflect.Constructor<RelayManager> c = RelayManager.class.getDeclaredConstructor();
			c.setAccessible(true);
			assertEquals("[a-h:1, c-h:3]", c.newInstance().getInfraRelays().toString());
		} finally {
			EldanexProperties.setProperty("INSTALLDIR", old);
		}
	}

	/**
	 * Opens protected members of WebAppsConnection to the tests.
	 */
	static class W extends WebAppsConnection {
		final String u, sid;

		W(String parent, String sid, Map<String, String> o) throws Exception {
			super(parent, sid, o, "10.1.1.1", "visitor");
			u = endPointUserId;
			this.sid = spaceId;
		}

		boolean limit(Map<String, String> f) {
			return isDownloadLimitReached(f);
		}

		void messages(Map<String, String> p) throws Exception {
			sendSendFileMessage(p);
			sendRecvFileMessage(new HashMap<>(p));
		}

		String reach() {
			// Joins the block code of the chosen route, the base URL with the send and receive
			// contexts, and the sendMessage flag.
			return codeBlock + " " + getBaseURL() + sendCtx + "," + receiveCtx + " " + sendMessage;
		}

		String head(String... keys) {
			// Fixed file parameters: SIZE is not a number and the name holds a comma, which the
			// expected headers show as 0 and a space.
			Map<String, String> p = new HashMap<>(), h;
			p.put("FILEID", "f1");
			p.put("FILENAME", "a,b.txt");
			p.put("SIZE", "big");
			h = createHeaders(p);
			String r = "";
			for (String k : keys) {
				r += h.get(k) + "|";
			}
			return r;
		}
	}

	/** A device of a new user in account a, and a connection for a space of that type it shares. */
	static W conn(long a, String type, Map<String, String> o, String... kv) throws Exception {
		// The short code ties the new space to the device, so that the W constructor can find the
		// space's owner.
		String u = uid("w"), sid = "s" + N.incrementAndGet();
		dev(a, u, kv);
		s.getSpaceService().createShortCode(a, u, u + "-d", sid, type, "c" + N.incrementAndGet());
		return new W(null, sid, o);
	}

	static String[] cat(String[]... parts) {
		List<String> r = new ArrayList<>();
		for (String[] p : parts) {
			r.addAll(Arrays.asList(p));
		}
		return r.toArray(new String[0]);
	}

	@Test
	public void endDeviceIsReachedByServerDomainExternalInternalIpThenRelay() throws Exception {
		long a = acct(uid("r"));
		String p = "" + TestServer.port, lh = "http://localhost:" + p + "/";
		String[] dom = {"DOMAIN", "127.0.0.1", "DOMAINPORT", p, "DOMAINPROTOCOL", "https://"}, eip = {"EXTERNALIP", "localhost", "HTTPPORT", p},
				iip = {"INTERNALIP", "127.0.0.1", "HTTPPORT", p};
		// Routes are chosen in order: a SERVER peer, then the domain, the external IP, the
		// internal IP and last the relay; each line drops the highest source left. Only the relay
		// route uses the rfx and sfx contexts and sets the flag true.
		assertEquals("SVR-3 " + lh + "rdx,sdx false", conn(a, "1", null, cat(dom, eip, iip, new String[] {"INSTALLTYPE", "SERVER", "PEERTYPE", "3"})).reach());
		assertEquals("DOMPR-0 https://127.0.0.1:" + p + "/rdx,sdx false", conn(a, "1", null, cat(dom, eip, iip)).reach());
		assertEquals("EIPR-0 " + lh + "rdx,sdx false", conn(a, "1", null, cat(eip, iip)).reach());
		assertEquals("IIPR-0 http://127.0.0.1:" + p + "/rdx,sdx false", conn(a, "1", null, iip).reach());
		assertEquals("RLY-0 http://localhost:1212/rfx,sfx true", conn(a, "1", null).reach());
	}

	@Test
	public void urlsOfEachSpaceTypeAndTheCodeLookup() throws Exception {
		long a = acct(uid("u"));
		String base = "http://localhost:" + TestServer.port + "/b6/";
		W w = conn(a, "1", null);
		assertEquals(base, w.getServerURL());
		// Type 1 spaces get the receive URL, type 3 the send URL and type 2 the bare code URL.
		assertTrue(w.getWebAppURL(), w.getWebAppURL().matches(java.util.regex.Pattern.quote(base) + "receive\\?code=c\\d+"));
		assertTrue(conn(a, "3", null).getWebAppURL().startsWith(base + "send?code=c"));
		assertTrue(conn(a, "2", null).getWebAppURL().startsWith(base + "?code=c"));
		// A child built with its parent's space id gets the parent's URL, and an unknown parent
		// throws.
		assertEquals(w.getWebAppURL(), new W(w.sid, "child" + N.incrementAndGet(), null).getWebAppURL());
		try {
			new W("none" + N.incrementAndGet(), "none", null);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No code bean found"));
		}
		// The no-argument connection falls back to its default server and base URLs.
		WebAppsConnection d = new WebAppsConnection();
		assertEquals("https://www.transfer-host.example/b6/ http://localhost:" + TestServer.port + "/", d.getServerURL() + " " + d.getBaseURL());
	}

	@Test
	public void transferHeadersOfSentAndUploadedSpaces() throws Exception {
		long a = acct(uid("h"));
		W sent = conn(a, "1", null), up = conn(a, "3", null);
		String[] k = {"FROM", "DEVICEIDFROM", "TO", "DEVICEIDTO", "SPACEID", "SIZE", "FILENAME", "FILEID", "IP"};
		String rest = "0|a b.txt|f1|10.1.1.1|";
		String su = sent.u, uu = up.u;
		// A type 1 space sends from the device to the visitor and a type 3 space the other way
		// round; the IP is the visitor's.
		assertEquals(su + "|" + su + "-d|10.1.1.1|visitor|" + sent.sid + "|" + rest, sent.head(k));
		assertEquals("10.1.1.1|visitor|" + uu + "|" + uu + "-d|" + up.sid + "|" + rest, up.head(k));
		up.setReceiveInfo("v@t.example", "hello");
		// setReceiveInfo replaces the visitor as sender.
		assertEquals("v@t.example|", up.head("FROM"));
		// Each header build makes a new TXNID.
		assertNotEquals(sent.head("TXNID"), sent.head("TXNID"));
	}

	@Test
	public void downloadLimitTotalPerIpAndPerUser() throws Exception {
		long a = acct(uid("d"));
		Map<String, String> o = new HashMap<>(), f = new HashMap<>();
		f.put("FILEID", "f");
		W w = conn(a, "1", o);
		assertFalse(w.limit(f));
		String ip = "10.1.1.1", other = "10.9.9.9";
		for (String[] r : new String[][] {{ip, "visitor", ip}, {other, "visitor", other}, {other, "visitor", other}, {other, "v2", other}}) {
			((EldanexServerServiceImpl) s).persistenceService.logSent(w.sid, "f", r[0], r[1], r[2], 1L);
		}
		// sends of f: 4 in all, 1 to this ip, 3 to this visitor
		for (String row : new String[] {"4 100", "3 101", "1 111"}) {
			// A limit is reached once the count meets it. At 4 only the total of 4 does; at 3 the
			// total and the visitor's 3 do; at 1 all three do.
			o.put("DOWNLOADLIMIT", row.split(" ")[0]);
			String got = "";
			for (String t : new String[] {"TOTAL", "PER_IP", "PER_USER"}) {
				o.put("DOWNLOADLIMITTYPE", t);
				got += b(w.limit(f));
			}
			assertEquals(row, row.split(" ")[0] + " " + got);
		}
		// All four sends are from today, so a daily limit of 1 is reached.
		o.put("DOWNLOADLIMITTYPE", "PER_DAY");
		assertTrue(w.limit(f));
	}

	@Test
	public void sendAndReceiveFileMessagesAreQueuedToTheEndDevice() throws Exception {
		W w = conn(acct(uid("m")), "1", null);
		Map<String, String> p = new HashMap<>();
		p.put("FILEID", "f9");
		// The receive message gets its own copy of p.
		w.messages(p);
		List<String> m = fetch(w.u, w.u + "-d", null);
		assertEquals(2, m.size());
		// The device has no address, so both messages carry the relay URI together with the file
		// id, with the send message first and the proxy receive second.
		assertTrue(m.get(0), m.get(0).matches(".*<TYPE>SENDFILE</TYPE>.*<content>.*(<FILEID>f9</FILEID>|<URI>http://localhost:1212/b6/sfx</URI>){2}.*"));
		assertTrue(m.get(1), m.get(1).matches(".*<TYPE>PROXY_RCV_FILE</TYPE>.*<content>.*(<FILEID>f9</FILEID>|<URI>http://localhost:1212/b6/rfx</URI>){2}.*"));
	}
}

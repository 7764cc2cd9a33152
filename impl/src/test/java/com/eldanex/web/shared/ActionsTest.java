/*
 * Drives the server's servlets as a client would, through NetworkService.serverAction and plain
 * HTTP against the action (/x/a), file (/x/f) and message (/x/m) endpoints of one SERVER_MANAGED
 * server, started once for the class. Each test sets up its own account with a distinct owner
 * through the facade. It then sends actions by their short codes (l, lo, ad, u, en, sc, ct, ciu,
 * ci, rdvc) and checks the XML replies together with the state left in the account, JCR, contacts
 * and licence services.
 */
package com.eldanex.web.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.base.service.AuthenticationInfo;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.IEldanexServerService;
import com.eldanex.web.shared.service.impl.ServicePaths;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/** The actions, file and message servlets over HTTP, and the facade's client calls. */
public class ActionsTest {

	private static IEldanexServerService server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestServer.start("SERVER_MANAGED");
	}

	/**
	 * The password is "pw-" plus the user id, which the login actions below repeat.
	 */
	private static long newAccount(String user) throws Exception {
		return server.addAccount(user, "pw-" + user, new HashMap<String, String>(), new HashMap<String, String>()).getAccountId();
	}

	private static Map<String, String> params(String... keyValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/**
	 * Sends the action with form parameters to /x/a and parses the reply as XML.
	 */
	private static XMLObject act(String action, Map<String, String> params) throws Exception {
		return new XMLObject(NetworkService.serverAction(TestServer.url("/x/a"), action, params));
	}

	/** Adds a device through action ad and answers its access URL. */
	private static String addDevice(long account, String owner, String name) throws Exception {
		// The reply is a URL from which the new device's access file is downloaded.
		return NetworkService.serverAction(TestServer.url("/x/a"), "ad",
				params("ACCOUNTID", Long.toString(account), "OWNER", owner, "DEVICENAME", name));
	}

	@Test
	public void createAccountAndAuthenticateThroughTheClientCalls() throws Exception {
		AuthenticationInfo info = server.addAccount("ca@tests.example", "secret", params("FNAME", "Ca"), params("ACCOUNTNAME", "Ca Ltd"));
		ItemBean account = server.getAccountService().getAccount(info.getAccountId());
		assertEquals("ca@tests.example", account.getProperty("OWNER"));
		assertEquals("Ca Ltd", account.getProperty("ACCOUNTNAME"));
		try {
			server.addAccount("ca@tests.example", "secret", new HashMap<String, String>(), new HashMap<String, String>());
			fail("a second account for the same user");
		} catch (Exception exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("already exists"));
		}
		// authenticateUser answers the account on success and throws "Invalid userid or password"
		// on a wrong password.
		assertEquals(info.getAccountId(), server.authenticateUser("ca@tests.example", "secret").getAccountId());
		try {
			server.authenticateUser("ca@tests.example", "wrong");
			fail("a wrong password");
		} catch (Exception exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("Invalid userid or password"));
		}
	}

	@Test
	public void addDeviceThenDownloadItsAccessFileThenLoginAndLogout() throws Exception {
		long account = newAccount("ad@tests.example");
		String url = addDevice(account, "ad@tests.example", "laptop-ad");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		String file = new String(conn.getInputStream().readAllBytes(), "UTF-8");
		assertTrue(file, file.contains("ACCOUNTID=" + account) && file.contains("DEVICEID=laptop-ad"));
		// Called with no query the file servlet answers status 500.
		assertEquals(500, ((HttpURLConnection) new URL(TestServer.url("/x/f")).openConnection()).getResponseCode());

		XMLObject user = act("l", params("USERID", "ad@tests.example", "PASSWORD", "pw-ad@tests.example", "ACCOUNTID", Long.toString(account)));
		assertEquals("success", user.getNodeText("/status"));
		assertNotNull(user.getNode("/licenses/license"));
		List<Object> published = new CopyOnWriteArrayList<Object>();
		// Subscribing before the SERVER login lets the test catch the contact-status events that
		// login publishes and check that none contains the password.
		EventService.subscribe(IEvent.EVENT.CONTACTSTATUSCHANGED, (type, data) -> published.add(data));
		act("l", params("USERID", "ad@tests.example", "PASSWORD", "pw-ad@tests.example", "ACCOUNTID", Long.toString(account), "INSTALLTYPE", "SERVER"));
		assertTrue(published.toString(), !published.isEmpty() && !published.toString().contains("pw-ad@tests.example"));
		// A device logs in by name without a password and gets itself back in the device list,
		// marked online; lo marks it offline, and an unknown name gets status failed.
		XMLObject device = act("l", params("USERID", "laptop-ad", "ACCOUNTID", Long.toString(account)));
		assertEquals("laptop-ad", device.getNodeText("/mydevices/device/USERID"));
		assertTrue(server.getAccountService().isOnline(account, "laptop-ad"));
		act("lo", params("USERID", "laptop-ad", "ACCOUNTID", Long.toString(account)));
		assertFalse(server.getAccountService().isOnline(account, "laptop-ad"));
		assertEquals("failed", act("l", params("USERID", "nobody", "ACCOUNTID", Long.toString(account))).getNodeText("/status"));
	}

	@Test
	public void usageRaisesDataConsumedAndCountsTheTransfer() throws Exception {
		long account = newAccount("u@tests.example");
		String usage = "<request><ACCOUNTID>" + account + "</ACCOUNTID>"
				+ "<file><SIZE>1000</SIZE><SPACEID>space-u</SPACEID><TYPE>1</TYPE></file>"
				+ "<file><SIZE>500</SIZE><SPACEID>space-u</SPACEID></file></request>";
		// The usage body reports two files of 1000 and 500 bytes in space space-u.
		XMLObject reply = new XMLObject(NetworkService.serverAction(TestServer.url("/x/a"), "u", usage));
		assertEquals(Long.toString(account), reply.getNodeText("/ACCOUNTID"));
		ItemBean xfer = null;
		// The transfer record may lag the reply, so it is polled up to 50 times at 100 ms, about
		// five seconds, until it counts both files.
		for (int i = 0; i < 50 && (xfer == null || !"2".equals(String.valueOf(xfer.getProperty("TOTALFILESCOUNT")))); i++) {
			Thread.sleep(100);
			xfer = server.getJCRService().getItemByPath(ServicePaths.getXferPath(Long.toString(account), "space-u"));
		}
		// 1000 + 500 = 1500, both as the space's transfer total and as the account's data
		// consumed.
		assertEquals("1500", xfer.getProperty("TOTALFILESSIZE").toString());
		assertEquals(1500L, server.getLicenseService().getDataConsumed(account));
	}

	@Test
	public void newSpaceGetsAShortCodeThatAnswersTheSpace() throws Exception {
		long account = newAccount("en@tests.example");
		addDevice(account, "en@tests.example", "desk-en");
		String fragment = "<ACCOUNTID>" + account + "</ACCOUNTID><FROMDEVICEID>desk-en-id</FROMDEVICEID><SPACEID>space-en</SPACEID><TYPE>1</TYPE>";
		XMLObject created = new XMLObject(NetworkService.serverAction("desk-en", "desk-en-id", "en", fragment));
		// The en reply carries a short code for the new space, and a transfer record for the space
		// exists right after.
		String code = created.getNodeText("/space/UID_SHORT");
		assertNotNull(code);
		assertNotNull(server.getJCRService().getItemByPath(ServicePaths.getXferPath(Long.toString(account), "space-en")));

		// sc resolves the short code back to the space with its creator, the device list, licences
		// and relay info.
		XMLObject space = new XMLObject(NetworkService.serverAction("desk-en", "desk-en-id", "sc", "<UID_SHORT>" + code + "</UID_SHORT>"));
		assertEquals("success", space.getNodeText("/status"));
		assertEquals("space-en", space.getNodeText("/space/SPACEID"));
		assertEquals("desk-en", space.getNodeText("/space/FROM"));
		assertEquals("desk-en", space.getNodeText("/mydevices/device/USERID"));
		assertNotNull(space.getNode("/licenses/license"));
		assertEquals("local", space.getNodeText("/relayinfo/RELAYID"));

		// A sender that is not a device of the account is refused with a details text, and an
		// unknown action code gets an Unsupported action reply.
		String stranger = NetworkService.serverAction("stranger", "x", "en", fragment);
		assertEquals("Device not allowed to connect.", new XMLObject(stranger).getNodeText("/details"));
		String other = NetworkService.serverAction("desk-en", "desk-en-id", "zz", "<ACCOUNTID>" + account + "</ACCOUNTID>");
		assertTrue(other, other.contains("Unsupported action"));
	}

	@Test
	public void connectDisconnectAndRemoveDevicesAndUpdateContactInfo() throws Exception {
		long account = newAccount("ct@tests.example");
		String id = Long.toString(account);
		addDevice(account, "ct@tests.example", "pc-a");
		addDevice(account, "ct@tests.example", "pc-b");
		// ct with OPTION true lists pc-b as a contact device of pc-a, false removes it again, and
		// linking a device to itself fails.
		XMLObject linked = act("ct", params("ACCOUNTID", id, "FROM", "pc-a", "USERID", "pc-a", "TO", "pc-b", "OPTION", "true"));
		assertEquals("pc-b", linked.getNodeText("/contactdevices/device/USERID"));
		XMLObject unlinked = act("ct", params("ACCOUNTID", id, "FROM", "pc-a", "USERID", "pc-a", "TO", "pc-b", "OPTION", "false"));
		assertNull(unlinked.getNode("/contactdevices/device"));
		assertEquals("failed", act("ct", params("ACCOUNTID", id, "FROM", "pc-a", "USERID", "pc-a", "TO", "pc-a", "OPTION", "true")).getNodeText("/status"));

		String ciu = "<request><ACCOUNTID>" + id + "</ACCOUNTID><FROM>pc-a</FROM><USERID>pc-a</USERID>"
				+ "<contactinfo><USERID>pc-a</USERID><DEVICEID>pc-a-id</DEVICEID><NICK>alpha</NICK></contactinfo></request>";
		// ciu answers an empty body and stores the nick in the contacts service under the device's
		// user and id; ci with an empty request also answers empty.
		assertEquals("", NetworkService.serverAction(TestServer.url("/x/a"), "ciu", ciu));
		assertEquals("alpha", ((Map) server.getCoreService().getContactsService().getDevice("pc-a", "pc-a-id")).get("NICK"));
		assertEquals("", NetworkService.serverAction(TestServer.url("/x/a"), "ci", "<request/>"));

		// rdvc removes device pc-b from the account.
		NetworkService.serverAction(TestServer.url("/x/a"), "rdvc", params("ACCOUNTID", id, "FROM", "pc-a", "USERID", "pc-b"));
		assertNull(server.getAccountService().getDevice(account, "pc-b"));
	}

	@Test
	public void deviceFetchesItsQueuedMessagesAndIsMarkedOnline() throws Exception {
		long account = newAccount("msg@tests.example");
		addDevice(account, "msg@tests.example", "phone-m");
		String deviceId = server.getAccountService().getDeviceId(account, "phone-m");
		// The device starts offline so that the fetch can be seen marking it online.
		server.getAccountService().setOnlineStatus(account, "phone-m", false);
		server.getLicenseService().assignLicense(account, "Data_Monthly_5GB", "test", 2, 1);

		HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.url("/x/m")).openConnection();
		conn.setRequestProperty("FROM", "phone-m");
		conn.setRequestProperty("DEVICEIDFROM", deviceId);
		conn.setRequestProperty("ACCOUNTID", Long.toString(account));
		String[] lines = new String(conn.getInputStream().readAllBytes(), "UTF-8").trim().split("\n");
		String key = MessageService.getMessageKey(MessageService.getContactQ("phone-m", deviceId));
		// Only the last line is decrypted, because the DOAUTH message is expected at the end of
		// the queue.
		String message = EncryptionService.deCrypt(Base64.getDecoder().decode(lines[lines.length - 1]), key);
		assertEquals("DOAUTH", new XMLObject(message).getNodeText("/TYPE"));
		assertTrue(server.getAccountService().isOnline(account, "phone-m"));
	}
}

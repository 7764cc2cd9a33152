/*
 * Starts one server in SERVER mode over a new temp home, seeded before start with a member import
 * file and a startup script. The tests check what the start and its background work did with those
 * files. Export, script and usage reporting run off the test thread, so several tests poll or
 * sleep before checking. The class teardown stops the server and checks that the export job is no
 * longer scheduled.
 */
package com.eldanex.web.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.web.shared.service.IEldanexServerService;
import com.eldanex.web.shared.service.IPreferencesService;
import com.eldanex.web.shared.service.Relay;
import com.eldanex.web.shared.service.RelayManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A SERVER install: its start, upkeep (legacy spaces, member import and export, startup script,
 * resources), and the SERVER halves of preferences and licences. */
public class ServerInstallTest {

	/**
	 * Scheduler name of the periodic member export, checked both while the server runs and after
	 * it stops.
	 */
	private static final String EXPORT_WORK = "BINFERSERVERSERVICEWORK6H";
	private static IEldanexServerService server;
	private static File conf;

	@BeforeClass
	public static void startServer() throws Exception {
		// The home must be set before start so that the server picks up the files seeded under
		// system/conf.
		TestServer.home = Files.createTempDirectory("eldanex-server").toFile();
		conf = new File(TestServer.home, "system/conf");
		conf.mkdirs();
		// One legacy member to import; a later test expects it never to become a device.
		Files.writeString(new File(conf, "pc-impex.xml").toPath(),
				"<members><member><USERID>legacy-pc</USERID><DEVICEID>legacy-id</DEVICEID></member></members>");
		Files.writeString(new File(conf, "startup.sh").toPath(), "echo started-by-script\n");
		server = TestServer.start("SERVER");
	}

	@AfterClass
	public static void exportIsCancelledOnLogout() throws Exception {
		TestServer.stop();
		assertFalse(SchedulerService.getInstance().isScheduled(EXPORT_WORK));
	}

	@Test
	public void serverStartsAndRegistersItselfAsRelay() throws Exception {
		// The ping reply ends with the id of the root device that the start created.
		assertTrue(TestServer.get("/x/g?ping=1").endsWith(". " + TestServer.ROOT_DEVICE));
		assertNotNull(server.getAccountService().getAccount(TestServer.ROOT_ACCOUNT));
		assertNotNull(server.getAccountService().getDevice(TestServer.ROOT_ACCOUNT, TestServer.ROOT_USER));
		boolean listed = false;
		for (Relay relay : RelayManager.getInstance().getInfraRelays()) {
			// |= keeps listed true once any relay matches both the root account id and this
			// server's port.
			listed |= relay.id.equals(Long.toString(TestServer.ROOT_ACCOUNT)) && relay.port == TestServer.port;
		}
		assertTrue(RelayManager.getInstance().getInfraRelays().toString(), listed);
	}

	@Test
	public void legacyUpgradeIsMarkedDoneInTheSavedSettings() throws Exception {
		assertTrue(server.getPreferencesService().getBoolean(TestServer.ROOT_ACCOUNT, TestServer.ROOT_USER, "upgradeFrom606", false));
		String saved = Files.readString(new File(TestServer.home, "eldanex.properties").toPath());
		assertTrue(saved, saved.contains("upgradeFrom606=true"));
	}

	@Test
	public void membersWaitBehindTheDeviceLicenceWhichTheLicenceServerNeverGrants() throws Exception {
		assertTrue(server.getCoreService().getLicenseService().getLicenses().isEmpty());
		// Only the root device exists, so the device check passes even though the licence server
		// holds no licences.
		assertTrue(server.getLicenseService().checkDevicesCountAgainstLicense(TestServer.ROOT_ACCOUNT) >= 0);
		assertNull(server.getAccountService().getDevice(TestServer.ROOT_ACCOUNT, "legacy-pc"));
		assertEquals(1, server.getAccountService().getDevices(TestServer.ROOT_ACCOUNT, "*", "*", "*").size());

		String reply = server.getLicenseService().updateUsage(new XMLObject("<request><ACCOUNTID>" + TestServer.ROOT_ACCOUNT + "</ACCOUNTID></request>"));
		assertEquals("success", new XMLObject(reply).getNodeText("/status"));
		// The pause gives work started by updateUsage time to finish; the licence list must still
		// be empty afterwards.
		Thread.sleep(1500);
		assertTrue(server.getCoreService().getLicenseService().getLicenses().isEmpty());
	}

	@Test
	public void exportWritesTheRootDevicesInTheFormTheImportReads() throws Exception {
		assertTrue(SchedulerService.getInstance().isScheduled(EXPORT_WORK));
		File exported = new File(conf, "pc-impex.xml");
		List<Node> members = null;
		// Rereads the file up to 50 times, 100 ms apart, until it holds one member; that member's
		// USERID must be the root user.
		for (int i = 0; i < 50 && (members == null || members.size() != 1); i++) {
			Thread.sleep(100);
			members = new XMLObject(exported).getNodes("/members/member");
		}
		assertEquals(TestServer.ROOT_USER, members.get(0).getProperties().get("USERID"));
	}

	@Test
	public void startupScriptRunsOnceWithItsOutputLogged() throws Exception {
		File log = new File(conf, "startup.log");
		// Waits up to 5 s for the log to appear, then 200 ms more so the script's output is fully
		// written.
		for (int i = 0; i < 50 && !log.exists(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		assertEquals("started-by-script", Files.readString(log.toPath()).trim());
	}

	@Test
	public void resourcesAreFoundUnderTheInstallDirThenOnTheClassPath() {
		// A file under the install dir's resources is found first, and one that exists only on the
		// class path is still found.
		assertEquals(new File("resources/relays.xml").getAbsoluteFile(), server.getResourceFile("relays.xml"));
		assertTrue(server.getResourceFile("classpath-only.xml").isFile());
	}

	@Test
	public void preferencesAreTheCorePreferences() {
		IPreferencesService prefs = server.getPreferencesService();
		prefs.set(TestServer.ROOT_ACCOUNT, TestServer.ROOT_USER, "COLOR", "blue");
		assertEquals("blue", EldanexProperties.getProperty("COLOR"));
		assertEquals(7, prefs.getInteger(TestServer.ROOT_ACCOUNT, "someone", "MISSING", 7));
		// An empty value removes the key from the core settings.
		prefs.set(TestServer.ROOT_ACCOUNT, TestServer.ROOT_USER, "COLOR", "");
		assertNull(EldanexProperties.getProperty("COLOR"));
	}
}

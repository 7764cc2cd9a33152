/*
 * Checks client setup end to end. The test starts a SERVER_MANAGED server, creates an account for
 * OWNER and runs main in a child JVM with a temp folder, the server's port and the account id.
 * main writes a settings file whose relay points at the local server, then calls completeSetup as
 * a CLIENT with device name kiosk-1. The test waits up to 90 seconds for the child, then reads the
 * saved settings and checks the install type, init flag, access-file URL, device and account, and
 * that the server now holds kiosk-1 owned by OWNER.
 */
package com.eldanex.web.shared;

import static org.junit.Assert.*;

import com.eldanex.base.service.IEldanex;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IEldanexServerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A CLIENT's completeSetup with a device name adds the device on the server and logs in as it. */
public class ClientSetupTest {

	private static final String OWNER = "owner@client.example";

	/** The client, in a JVM of its own: args are its folder, the server's port and the account. */
	public static void main(String[] args) throws Exception {
		File dir = new File(args[0]);
		Properties initial = new Properties();
		// Relay host and port name the test server, so the client's calls reach it.
		initial.setProperty("RELAYDN", "http://localhost");
		initial.setProperty("RELAYPORT", args[1]);
		initial.setProperty("INSTALLDIR", new File("").getAbsolutePath());
		File settings = new File(dir, "eldanex.properties");
		try (FileOutputStream out = new FileOutputStream(settings)) {
			initial.store(out, null);
		}
		// The property is set before completeSetup, which runs in this process; the test later
		// loads this same file to check what setup saved.
		System.setProperty("eldanex.properties", settings.getAbsolutePath());
		EldanexServerService.getInstance().completeSetup(Long.parseLong(args[2]), OWNER, OWNER, "pw",
				new File(dir, "downloads").getAbsolutePath(), new File(dir, "system").getAbsolutePath(), "kiosk-1", IEldanex.INSTALL_TYPE.CLIENT);
		System.exit(0);
	}

	@Test
	public void clientSetupWithADeviceNameLogsInAsThatDevice() throws Exception {
		IEldanexServerService server = TestServer.start("SERVER_MANAGED");
		long account = server.addAccount(OWNER, "pw", new HashMap<String, String>(), new HashMap<String, String>()).getAccountId();
		File dir = Files.createTempDirectory("eldanex-client").toFile();
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), getClass().getName(), dir.getPath(), "" + TestServer.port, "" + account)
				.redirectErrorStream(true).redirectOutput(new File(dir, "client.log")).start();
		boolean ended = child.waitFor(90, TimeUnit.SECONDS);
		// Kills the child in case it did not end within the wait; its output went to client.log,
		// which serves as the assertion message.
		child.destroyForcibly();
		String log = Files.readString(new File(dir, "client.log").toPath());
		assertTrue(log, ended && child.exitValue() == 0);

		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dir, "eldanex.properties"))) {
			saved.load(in);
		}
		assertEquals("CLIENT", saved.getProperty("INSTALLTYPE"));
		assertEquals("true", saved.getProperty("ISINITED"));
		assertTrue(saved.getProperty("PCFILE"), saved.getProperty("PCFILE").startsWith(TestServer.url("/x/f?")));
		assertEquals("kiosk-1", saved.getProperty("DEVICEID"));
		assertEquals(Long.toString(account), saved.getProperty("ACCOUNTID"));
		assertEquals(OWNER, server.getAccountService().getDevice(account, "kiosk-1").getProperty("OWNER"));
		TestServer.stop();
	}
}

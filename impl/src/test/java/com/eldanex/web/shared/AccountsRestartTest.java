/*
 * Checks that data written by one server life is read back by the next. The test starts a child
 * JVM that runs main, which logs a server in with settings in a temp folder, adds an account with
 * a second user and a device, logs out and prints the account id. The test then logs a server into
 * the same folder and port in its own JVM and checks the account, both passwords, the user count
 * and the device owner. Both lives go through start, which sets the eldanex.properties system
 * property to the written settings file before login.
 */
package com.eldanex.web.shared;

import static org.junit.Assert.*;

import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IAccountService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Accounts, users and devices survive a restart; the first server life runs in a child JVM. */
public class AccountsRestartTest {

	private static final String OWNER = "owner@restart.example", DEVICE = "box@restart.example";

	/**
	 * The property is set before login in this order, and both lives pass the same folder and
	 * port, so the second life reads the settings and data the first one left.
	 */
	private static IAccountService start(File dir, int port) throws Exception {
		System.setProperty("eldanex.properties", TestServer.writeSettings(dir, "SERVER_MANAGED", port).getAbsolutePath());
		EldanexServerService.login();
		return EldanexServerService.getInstance().getAccountService();
	}

	/** The first life: adds an account with a user and a device, then logs out. */
	public static void main(String[] args) throws Exception {
		IAccountService as = start(new File(args[0]), Integer.parseInt(args[1]));
		long a = as.addAccount(OWNER, "pw-1", new HashMap<>(), new HashMap<>());
		as.addNewUser(a, "second@restart.example", "pw-2", new HashMap<>());
		as.addDevice(a, OWNER, DEVICE, new HashMap<>());
		EldanexServerService.getInstance().logout();
		// The parent finds this line with the pattern ACCOUNT=(\d+); exit code 0 is what the
		// parent asserts.
		System.out.println("ACCOUNT=" + a);
		System.exit(0);
	}

	@Test
	public void accountUsersAndDeviceSurviveARestart() throws Exception {
		File dir = Files.createTempDirectory("eldanex-restart").toFile();
		int port;
		// Binding port 0 gets a free port from the system; the socket closes at once so the server
		// lives can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), getClass().getName(), dir.getPath(), "" + port)
				.redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot stall on a full pipe, and the text
		// doubles as the assertion message.
		String out = new String(child.getInputStream().readAllBytes());
		assertEquals(out, 0, child.waitFor());
		Matcher m = Pattern.compile("ACCOUNT=(\\d+)").matcher(out);
		assertTrue(out, m.find());
		long a = Long.parseLong(m.group(1));

		IAccountService as = start(dir, port);
		assertEquals(OWNER, as.getAccount(a).getProperty("OWNER"));
		assertEquals(a, as.getAccountIdForUser(OWNER));
		assertTrue(as.authenticateUser(OWNER, "pw-1"));
		assertTrue(as.authenticateUser("second@restart.example", "pw-2"));
		// Two users: the owner and the one added by addNewUser.
		assertEquals(2, as.getUsers(a).size());
		assertEquals(OWNER, as.getDevice(a, DEVICE).getProperty("OWNER"));
		EldanexServerService.getInstance().logout();
	}
}

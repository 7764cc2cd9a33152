/*
 * Tests that starting the webapp as a SERVER_MANAGED install sets up the root account, user,
 * device and managed license, and that the ping URL answers with the root device id. The server is
 * started once before all tests, and TestServer.start runs the webapp only once per JVM, so both
 * tests share its state.
 */
package com.eldanex.web.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.common.util.ItemBean;
import com.eldanex.jcr.JCRUserManager;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IEldanexServerService;

import org.junit.BeforeClass;
import org.junit.Test;

/** A SERVER_MANAGED install: the start and the ping. */
public class StartTest {

	private static IEldanexServerService server;

	@BeforeClass
	public static void startServer() throws Exception {
		// A later test class asking for another install type in the same JVM gets this running
		// server unchanged.
		server = TestServer.start("SERVER_MANAGED");
	}

	@Test
	public void startCreatesRootAccountUserDeviceAndManagedPackage() throws Exception {
		ItemBean account = server.getAccountService().getAccount(TestServer.ROOT_ACCOUNT);
		assertNotNull(account);
		assertEquals(TestServer.ROOT_USER, account.getProperty("OWNER"));
		// Login assigns "Package_Managed" only when the root account has no licenses yet.
		assertEquals("Package_Managed", account.getProperty("LICENSE_NAME"));
		assertNotNull(server.getAccountService().getUser(TestServer.ROOT_USER));
		// Checks against the "default" workspace, the JCR_WORKSPACE value that TestServer writes.
		assertTrue(JCRUserManager.authenticate(TestServer.ROOT_USER, "root-pass", "default"));
		ItemBean device = server.getAccountService().getDevice(TestServer.ROOT_ACCOUNT, TestServer.ROOT_USER);
		assertEquals(TestServer.ROOT_DEVICE, device.getProperty("DEVICEID"));
		assertTrue(server.getLicenseService().hasLicense(TestServer.ROOT_ACCOUNT, "Features_PrivateCloud_Clients"));
		assertEquals("root-pass", new EldanexServerService().getRootPassword());
	}

	@Test
	public void pingAnswersWithTheDeviceId() throws Exception {
		String answer = TestServer.get("/x/g?ping=1");
		assertTrue(answer, answer.startsWith("Eldanex is On. "));
		assertTrue(answer, answer.endsWith(". " + TestServer.ROOT_DEVICE));
	}
}

/*
 * Runs the one-time setup of a server install against a settings file written to a temp directory.
 * It then reads that file back to check the install type, admin id, repository path and inited
 * flag that setup saved, and looks up the account setup created. The system property points the
 * service singleton at the temp file, so it is set before completeSetup. The closing logout leaves
 * the shared singleton logged out for later tests.
 */
package com.eldanex.web.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.eldanex.base.service.IEldanex;
import com.eldanex.web.shared.service.EldanexServerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/** completeSetup writes the settings of a new server install and logs it in. */
public class CompleteSetupTest {

	@Test
	public void completeSetupWritesSettingsAndLogsIn() throws Exception {
		File dir = Files.createTempDirectory("eldanex-setup").toFile();
		File settings = new File(dir, "eldanex.properties");
		Properties initial = new Properties();
		initial.setProperty("DEVICEID", "setup-device");
		initial.setProperty("INSTALLDIR", new File("").getAbsolutePath());
		try (FileOutputStream out = new FileOutputStream(settings)) {
			initial.store(out, null);
		}
		// Set before the first call on the service, which is expected to read and rewrite the file
		// this names.
		System.setProperty("eldanex.properties", settings.getAbsolutePath());

		EldanexServerService.getInstance().completeSetup(777L, "owner@setup.example", "owner@setup.example", "setup-pass",
				new File(dir, "downloads").getAbsolutePath(), new File(dir, "system").getAbsolutePath(), "", IEldanex.INSTALL_TYPE.SERVER);

		Properties saved = new Properties();
		try (FileInputStream in = new FileInputStream(settings)) {
			saved.load(in);
		}
		assertEquals("SERVER", saved.getProperty("INSTALLTYPE"));
		assertEquals("owner@setup.example", saved.getProperty("JCR_ADMINID"));
		assertEquals("jcr/eldanex", saved.getProperty("JCR_JNDIPATH"));
		assertEquals("true", saved.getProperty("ISINITED"));
		assertNotNull(EldanexServerService.getInstance().getAccountService().getAccount(777L));
		EldanexServerService.getInstance().logout();
	}
}

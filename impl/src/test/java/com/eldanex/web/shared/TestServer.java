package com.eldanex.web.shared;

import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IEldanexServerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the webapp, as web.xml joins it, once per test JVM (the server is a singleton), on
 * temporary settings and folders.
 */
public final class TestServer {

	public static final String ROOT_USER = "root@tests.example";
	public static final String ROOT_DEVICE = "root-device";
	public static final long ROOT_ACCOUNT = 4242L;
	public static final String ACTIONS_KEY = UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString();

	/** The folder of the settings and data; a test may set it before start(). */
	public static File home;
	public static int port;
	private static Server jetty;

	private TestServer() {
	}

	/** Writes the settings for a server whose folders are under dir. */
	public static File writeSettings(File dir, String installType, int httpPort) throws Exception {
		Properties p = new Properties();
		p.setProperty("INSTALLTYPE", installType);
		p.setProperty("USERID", ROOT_USER);
		p.setProperty("PASSWORD", "root-pass");
		p.setProperty("DEVICEID", ROOT_DEVICE);
		p.setProperty("ACCOUNTID", Long.toString(ROOT_ACCOUNT));
		p.setProperty("SYSTEMPATH", new File(dir, "system").getAbsolutePath());
		p.setProperty("DOWNLOADPATH", new File(dir, "downloads").getAbsolutePath());
		p.setProperty("DOMAIN", "localhost");
		p.setProperty("DOMAINPORT", Integer.toString(httpPort));
		p.setProperty("DOMAINHTTPS", "false");
		p.setProperty("HTTPPORT", Integer.toString(httpPort));
		p.setProperty("RELAYDN", "localhost");
		p.setProperty("RELAYPORT", Integer.toString(httpPort));
		p.setProperty("JCR_WORKSPACE", "default");
		p.setProperty("JCR_ADMINID", "admin");
		p.setProperty("JCR_ADMINPASSWORD", "admin");
		p.setProperty("INSTALLDIR", new File("").getAbsolutePath());
		File file = new File(dir, "eldanex.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "test settings");
		}
		return file;
	}

	/** Starts the webapp once in this JVM; later calls return the running server's facade. */
	public static synchronized IEldanexServerService start(String installType) throws Exception {
		if (jetty == null) {
			if (home == null) {
				home = Files.createTempDirectory("eldanex-test").toFile();
			}
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty("eldanex.properties", writeSettings(home, installType, port).getAbsolutePath());
			System.setProperty("eldanex.testMode", "true");
			jetty = new Server(port);
			WebAppContext context = new WebAppContext();
			context.setContextPath("/b6");
			context.setResourceBase("src/main/webapp");
			context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
			context.setParentLoaderPriority(true);
			context.setThrowUnavailableOnStartupException(true);
			jetty.setHandler(context);
			jetty.start();
		}
		return EldanexServerService.getInstance();
	}

	/** Stops the webapp (its listener logs the server out). */
	public static synchronized void stop() throws Exception {
		if (jetty != null) {
			jetty.stop();
		}
	}

	public static String url(String path) {
		return "http://localhost:" + port + "/b6" + path;
	}

	/** A plain GET, returning the body as text. */
	public static String get(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Decrypts a body answered by ActionsSvt. */
	public static String decrypt(byte[] body) {
		return EncryptionService.deCrypt(body, ACTIONS_KEY);
	}
}

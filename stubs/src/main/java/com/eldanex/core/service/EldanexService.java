/* Stand-in for the Eldanex platform class com.eldanex.core.service.EldanexService, written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.core.persistence.IPersistenceService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Starts and stops the core engine. Its settings are the EldanexProperties; its storage is the
 * given persistence service, opened by login() and closed by logout().
 */
public class EldanexService {
	private final IPersistenceService persistence;
	private final CoreService service;

	public EldanexService(IPersistenceService persistence, IPlatformService platform) {
		if (persistence == null || platform == null) {
			throw new IllegalArgumentException("the core needs a persistence and a platform service");
		}
		this.persistence = persistence;
		this.service = new CoreService(persistence, platform);
	}

	/**
	 * Starts the core with these settings: USERID and DEVICEID are required. A client without them
	 * takes them and its account from the access file that PCFILE names (a link or a local file) and
	 * saves them. A missing ACCOUNTID is assigned and saved.
	 */
	public synchronized void login(Map<?, ?> props) throws Exception {
		String userId = value(props, IUser.USERID);
		String deviceId = value(props, IUser.DEVICEID);
		String pcFile = value(props, "PCFILE");
		if ((userId == null || deviceId == null) && pcFile != null) {
			Properties access = new Properties();
			try (InputStream in = pcFile.startsWith("http") ? new URL(pcFile).openStream() : new FileInputStream(pcFile)) {
				access.load(in);
			}
			deviceId = value(access, IUser.DEVICEID);
			if (deviceId == null) {
				throw new Exception("the access file " + pcFile + " names no " + IUser.DEVICEID);
			}
			// a device joins its account as a user of its own name
			userId = userId == null ? deviceId : userId;
			EldanexProperties.setProperty(IUser.USERID, userId);
			EldanexProperties.setProperty(IUser.DEVICEID, deviceId);
			String accountId = value(access, IUser.ACCOUNTID);
			if (accountId != null) {
				EldanexProperties.setProperty(IUser.ACCOUNTID, accountId);
			}
			EldanexProperties.save();
		}
		if (userId == null || deviceId == null) {
			throw new Exception("the core needs the settings " + IUser.USERID + " and " + IUser.DEVICEID);
		}
		persistence.open();
		if (value(props, IUser.ACCOUNTID) == null && EldanexProperties.getLongProperty(IUser.ACCOUNTID, -1) < 0) {
			EldanexProperties.setProperty(IUser.ACCOUNTID, Long.toString(System.currentTimeMillis()));
			EldanexProperties.save();
		}
		LogService.log("core started for " + userId + "#" + deviceId + ", account " + EldanexProperties.getProperty(IUser.ACCOUNTID), Level.INFO);
	}

	public IService getService() {
		return service;
	}

	/** Stops the core: closes its database. */
	public synchronized void logout() throws Exception {
		persistence.close();
		LogService.log("core stopped", Level.INFO);
	}

	private static String value(Map<?, ?> props, String key) {
		Object v = props == null ? null : props.get(key);
		return v == null || v.toString().trim().isEmpty() ? null : v.toString().trim();
	}
}

/* Stand-in for the user service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/** This device's identity and its licences from the licence server. */
public class UserService {
	/** The licence server; no stand-in answers there, so a refresh fails and is logged. */
	static final String LICENSE_SERVER_URL = "https://licensing.example/b6/x/a";
	/** Message topic of this device's info pushed to its contacts. */
	static final String MSG_CONTACT_UPDATE = "CONTACTUPDATE";
	private static final String[] SELF_KEYS = {IUser.USERID, IUser.DEVICEID, IUser.ACCOUNTID, IUser.ACCOUNTNAME, IPreferences.INSTALLTYPE,
		INetwork.DOMAIN, INetwork.DOMAINPORT, INetwork.DOMAINHTTPS, INetwork.HTTPPORT, INetwork.INTERNALIP, INetwork.EXTERNALIP,
		INetwork.RELAYDN, INetwork.RELAYPORT, INetwork.RELAYHTTPS};

	private final CoreService core;
	/** Self info last pushed to each contact queue. */
	private final Map<String, Map<String, String>> pushed = new ConcurrentHashMap<String, Map<String, String>>();

	UserService(CoreService core) {
		this.core = core;
	}

	/** @return a new map of this device's info from the settings */
	public Map<String, String> getSelfInfo() {
		Map<String, String> info = new HashMap<String, String>();
		for (String key : SELF_KEYS) {
			String v = CoreService.prop(key);
			if (v != null) {
				info.put(key, v);
			}
		}
		return info;
	}

	/** @return this install's (root) account id, -1 when none */
	public long getAccountId() {
		return EldanexProperties.getLongProperty(IUser.ACCOUNTID, -1);
	}

	public String getSelfID() {
		return CoreService.prop(IUser.USERID);
	}

	/** Refreshes the licences from the licence server; on failure the licences held are kept. */
	public void login() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(IUser.USERID, getSelfID());
		params.put(IUser.DEVICEID, CoreService.prop(IUser.DEVICEID));
		params.put(IUser.ACCOUNTID, Long.toString(getAccountId()));
		params.put(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.SERVER.name());
		try {
			XMLObject reply = new XMLObject(NetworkService.serverAction(LICENSE_SERVER_URL, "l", params));
			if ("failed".equalsIgnoreCase(reply.getNodeText("/status")) || reply.getNode("/licenses") == null) {
				throw new Exception("refused: " + reply.getNodeText("/details"));
			}
			core.getLicenseService().updateLicenses(reply);
			LogService.log("licences refreshed from " + LICENSE_SERVER_URL, Level.INFO);
		} catch (Exception e) {
			LogService.log("licence refresh from " + LICENSE_SERVER_URL + " failed, keeping the licences held: " + e.getMessage(), Level.WARNING);
		}
	}

	/** Queues this device's info, as a message, to each contact that has not had this version yet. */
	public void pushUpdates() throws Exception {
		Map<String, String> self = getSelfInfo();
		String body = XMLUtil.xmlStartTag("device") + XMLUtil.mapToXML(self) + XMLUtil.xmlEndTag("device");
		for (Map<String, String> contact : core.getContactsService().getDevices(false)) {
			String userId = contact.get(IUser.USERID);
			String deviceId = contact.get(IUser.DEVICEID);
			String queue = MessageService.getContactQ(userId, deviceId);
			if (!self.equals(pushed.get(queue))) {
				core.getMessageService().sendMessage(userId, deviceId, MSG_CONTACT_UPDATE, body);
				pushed.put(queue, self);
			}
		}
	}
}

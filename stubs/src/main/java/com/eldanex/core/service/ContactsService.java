/* Stand-in for the contacts service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The devices this core knows (its contacts, in the core database) and this device's relay. */
public class ContactsService {
	private final CoreService core;

	ContactsService(CoreService core) {
		this.core = core;
	}

	/**
	 * Stores a device's info.
	 *
	 * @param merge true: the given properties are added to those stored; false: they replace them
	 */
	public synchronized void updateContactInfo(String userId, String deviceId, Map<String, String> props, boolean merge) throws Exception {
		if (userId == null || userId.isEmpty() || deviceId == null || deviceId.isEmpty()) {
			throw new IllegalArgumentException("a contact needs a user id and a device id");
		}
		Map<String, String> info = new HashMap<String, String>();
		if (merge) {
			Map<String, String> stored = core.persistence.getContact(userId, deviceId);
			if (stored != null) {
				info.putAll(stored);
			}
		}
		if (props != null) {
			for (Map.Entry<String, String> e : props.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					info.put(e.getKey(), e.getValue());
				}
			}
		}
		info.put(IUser.USERID, userId);
		info.put(IUser.DEVICEID, deviceId);
		core.persistence.saveContact(userId, deviceId, info);
	}

	/** @param includeSelf whether this device itself is listed */
	public List<Map<String, String>> getDevices(boolean includeSelf) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String selfUser = CoreService.prop(IUser.USERID);
		String selfDevice = CoreService.prop(IUser.DEVICEID);
		for (Map<String, String> contact : core.persistence.getContacts()) {
			boolean self = contact.get(IUser.USERID).equalsIgnoreCase(selfUser) && contact.get(IUser.DEVICEID).equalsIgnoreCase(selfDevice);
			if (includeSelf || !self) {
				list.add(contact);
			}
		}
		return list;
	}

	/** @return the device's stored info, or null when unknown */
	public Map<String, String> getDevice(String userId, String deviceId) throws Exception {
		return core.persistence.getContact(userId, deviceId);
	}

	/** @return RELAYPROTOCOL, else the scheme RELAYHTTPS asks for */
	public String getSelfRELAYProtocol() {
		String protocol = CoreService.prop(INetwork.RELAYPROTOCOL);
		if (protocol != null) {
			return protocol;
		}
		return Boolean.parseBoolean(CoreService.prop(INetwork.RELAYHTTPS)) ? "https://" : "http://";
	}

	/** @return RELAYDN, "" when not set */
	public String getSelfRELAYDN() {
		String dn = CoreService.prop(INetwork.RELAYDN);
		return dn == null ? "" : dn;
	}

	/** @return RELAYPORT, "" when not set */
	public String getSelfRELAYPORT() {
		String port = CoreService.prop(INetwork.RELAYPORT);
		return port == null ? "" : port;
	}
}

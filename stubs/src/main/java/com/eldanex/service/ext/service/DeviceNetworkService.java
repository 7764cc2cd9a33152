/* Stand-in for the network service of com.eldanex.service.ext.service, written from this project's calls. */
package com.eldanex.service.ext.service;

import com.eldanex.base.service.IUser;
import com.eldanex.core.service.HttpService;

import java.util.HashMap;
import java.util.Map;

/** A device's network details. */
public class DeviceNetworkService {
	/** A remote device not seen for this long counts as unreachable. */
	static final long PING_INTERVAL_MILLIS = 10 * 60 * 1000L;
	private final EldanexService owner;

	DeviceNetworkService(EldanexService owner) {
		this.owner = owner;
	}

	/**
	 * @return this server's info; for a remote device its last known details when it fetched its
	 *         messages within the ping interval, else an empty map (unreachable)
	 */
	public Map<String, String> getNetworkDetails() throws Exception {
		if (!owner.remote) {
			return owner.core.getUserService().getSelfInfo();
		}
		Map<String, String> known = owner.core.getContactsService().getDevice(owner.userId, owner.deviceId);
		Map<String, String> details = new HashMap<String, String>();
		if (known != null) {
			try {
				if (System.currentTimeMillis() - Long.parseLong(known.get(HttpService.LASTSEEN)) <= PING_INTERVAL_MILLIS) {
					details.putAll(known);
					details.put(IUser.USERID, owner.userId);
					details.put(IUser.DEVICEID, owner.deviceId);
				}
			} catch (NumberFormatException e) {
				// never seen
			}
		}
		return details;
	}
}

/* Stand-in for the contact service of com.eldanex.service.ext.service, written from this project's calls. */
package com.eldanex.service.ext.service;

import java.util.HashMap;
import java.util.Map;

/** Stores device info in the core's contacts. */
public class ContactService {
	private final EldanexService owner;

	ContactService(EldanexService owner) {
		this.owner = owner;
	}

	/** @param merge true: added to the stored info; false: replaces it */
	public void updateContactInfo(String userId, String deviceId, Map<?, ?> info, boolean merge) throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		if (info != null) {
			for (Map.Entry<?, ?> e : info.entrySet()) {
				if (e.getKey() != null && e.getValue() != null) {
					props.put(e.getKey().toString(), e.getValue().toString());
				}
			}
		}
		owner.core.getContactsService().updateContactInfo(userId, deviceId, props, merge);
	}
}

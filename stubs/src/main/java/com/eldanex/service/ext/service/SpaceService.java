/* Stand-in for the space service of com.eldanex.service.ext.service, written from this project's calls. */
package com.eldanex.service.ext.service;

import com.eldanex.base.util.Space;

import java.util.HashMap;
import java.util.Map;

/** A device's spaces, as far as the core's space table knows them. */
public class SpaceService {
	private final EldanexService owner;

	SpaceService(EldanexService owner) {
		this.owner = owner;
	}

	/** @param refresh ignored: the space is always read from the core's table */
	public Space getSpace(String spaceId, boolean refresh) throws Exception {
		if (spaceId == null || spaceId.isEmpty()) {
			throw new IllegalArgumentException("no space id");
		}
		return new Space(owner.accountId, owner.userId, owner.deviceId, spaceId, owner.core.getSpaceService().getSpaceOptions(spaceId));
	}

	public Map<String, Object> getSpaceOptions(String spaceId) throws Exception {
		return new HashMap<String, Object>(owner.core.getSpaceService().getSpaceOptions(spaceId));
	}

	public void updateSpaceOption(String spaceId, String key, String value) throws Exception {
		owner.core.getSpaceService().updateSpaceOption(spaceId, key, value);
	}
}

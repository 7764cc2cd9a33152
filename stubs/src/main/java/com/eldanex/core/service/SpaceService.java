/* Stand-in for the space service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import java.util.List;
import java.util.Map;

/** The spaces (shared folders) the core knows, their options and the files sent from them, in the core database. */
public class SpaceService {
	private final CoreService core;

	SpaceService(CoreService core) {
		this.core = core;
	}

	/** @return SPACEID, TYPE and SUBJECT of each space of that type */
	public List<Map<String, String>> getSpaces(byte type) throws Exception {
		return core.persistence.getSpaces(type);
	}

	/** @return the space's options (empty when the space is unknown) */
	public Map<String, String> getSpaceOptions(String spaceId) throws Exception {
		return core.persistence.getSpaceOptions(spaceId);
	}

	/** @return SPACEID, TYPE and SUBJECT of the space */
	public Map<String, String> getSpaceById(String spaceId) throws Exception {
		Map<String, String> space = core.persistence.getSpace(spaceId);
		if (space == null) {
			throw new Exception("unknown space " + spaceId);
		}
		return space;
	}

	/** Sets one option of the space; a null value removes it. */
	public void updateSpaceOption(String spaceId, String key, String value) throws Exception {
		if (spaceId == null || key == null) {
			throw new IllegalArgumentException("a space option needs a space id and a key");
		}
		core.persistence.setSpaceOption(spaceId, key, value);
	}

	/** @return how many sends from the space match; null arguments (other than spaceId) match any */
	public long countSent(String spaceId, String fileId, String userId, String deviceId, String ip) throws Exception {
		return core.persistence.countSent(spaceId, fileId, userId, deviceId, ip);
	}
}

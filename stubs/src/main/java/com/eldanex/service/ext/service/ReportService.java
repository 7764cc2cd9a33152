/* Stand-in for the report service of com.eldanex.service.ext.service, written from this project's calls. */
package com.eldanex.service.ext.service;

import com.eldanex.base.service.IReport;

import java.util.HashMap;
import java.util.Map;

/** Counts from the core's log of sent files. */
public class ReportService {
	private final EldanexService owner;

	ReportService(EldanexService owner) {
		this.owner = owner;
	}

	/** @return COUNT_TOTAL (sends of the file), COUNT_IP (to that ip) and COUNT_VISITORID (to that user and/or device), as decimal Strings */
	public Map<String, String> getSentCounts(String spaceId, String fileId, String userId, String deviceId, String ip) throws Exception {
		com.eldanex.core.service.SpaceService spaces = owner.core.getSpaceService();
		Map<String, String> counts = new HashMap<String, String>();
		counts.put(IReport.COUNT_PROPS.COUNT_TOTAL.name(), Long.toString(spaces.countSent(spaceId, fileId, null, null, null)));
		counts.put(IReport.COUNT_PROPS.COUNT_IP.name(), Long.toString(ip == null ? 0 : spaces.countSent(spaceId, fileId, null, null, ip)));
		counts.put(IReport.COUNT_PROPS.COUNT_VISITORID.name(),
				Long.toString(userId == null && deviceId == null ? 0 : spaces.countSent(spaceId, fileId, userId, deviceId, null)));
		return counts;
	}
}

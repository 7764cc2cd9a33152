/* Stand-in for the Eldanex platform class com.eldanex.base.util.Space, written from this project's calls. */
package com.eldanex.base.util;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A shared space: its id, owning account, creating user and device, and its options.
 */
public class Space {
	private final long accountId;
	private final String userId;
	private final String deviceId;
	private final String spaceId;
	private final Map<String, String> options = new LinkedHashMap<String, String>();

	public Space(long accountId, String userId, String deviceId, String spaceId, Map<String, String> options) {
		this.accountId = accountId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.spaceId = spaceId;
		if (options != null) {
			this.options.putAll(options);
		}
	}

	public long getAccountId() {
		return accountId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * {@code <space>} with SPACEID, ACCOUNTID, FROM (user), DEVICEIDFROM (device), then one tag per option
	 * (options named like those four are not repeated).
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append(XMLUtil.xmlStartTag("space"));
		buf.append(XMLUtil.xmlTag(ISpace.SPACEID, spaceId));
		buf.append(XMLUtil.xmlTag(IUser.ACCOUNTID, Long.toString(accountId)));
		buf.append(XMLUtil.xmlTag(IUser.FROM, userId));
		buf.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, deviceId));
		for (Map.Entry<String, String> e : options.entrySet()) {
			String key = e.getKey();
			if (key == null || key.equals(ISpace.SPACEID) || key.equals(IUser.ACCOUNTID) || key.equals(IUser.FROM)
					|| key.equals(IUser.DEVICEIDFROM)) {
				continue;
			}
			buf.append(XMLUtil.xmlTag(key, e.getValue()));
		}
		buf.append(XMLUtil.xmlEndTag("space"));
		return buf.toString();
	}
}

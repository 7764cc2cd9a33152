/* Stand-in for the Eldanex platform class com.eldanex.base.service.AuthenticationInfo, written from this project's calls. */
package com.eldanex.base.service;

import com.eldanex.base.xml.XMLObject;

/** The outcome of a successful account creation or login at the server: the user and the server's reply. */
public class AuthenticationInfo {
	private final String userId;
	private final XMLObject reply;

	public AuthenticationInfo(String userId, XMLObject reply) {
		this.userId = userId;
		this.reply = reply;
	}

	public String getUserId() {
		return userId;
	}

	/** @return the ACCOUNTID of the reply, -1 when it has none */
	public long getAccountId() {
		if (reply == null) {
			return -1;
		}
		String text = reply.getNodeText("/" + IUser.ACCOUNTID);
		if (text == null) {
			return -1;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public XMLObject getReply() {
		return reply;
	}
}

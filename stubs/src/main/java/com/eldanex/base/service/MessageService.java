/* Stand-in for the Eldanex platform class com.eldanex.base.service.MessageService, written from this project's calls. */
package com.eldanex.base.service;

import com.eldanex.base.xml.XMLUtil;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/** Queue ids, envelopes and keys of the messages queued for devices. */
public final class MessageService {

	private MessageService() {
	}

	/** @return the id of the message queue of a user's device: lower-case "user#device" */
	public static String getContactQ(String user, String device) {
		return (user + "#" + device).toLowerCase(Locale.ROOT);
	}

	/**
	 * @return {@code <message><TYPE/><FROM/><DEVICEIDFROM/><TO/><DEVICEIDTO/><content>body</content></message>};
	 *         the body is inserted as XML, the other values as escaped text
	 */
	public static String createMessage(String from, String fromDevice, String to, String toDevice, String type, String body) {
		StringBuilder sb = new StringBuilder();
		sb.append("<message>");
		sb.append(XMLUtil.xmlTag("TYPE", type));
		sb.append(XMLUtil.xmlTag(IUser.FROM, from));
		sb.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, fromDevice));
		sb.append(XMLUtil.xmlTag(IUser.TO, to));
		sb.append(XMLUtil.xmlTag(IUser.DEVICEIDTO, toDevice));
		sb.append("<content>").append(body == null ? "" : body).append("</content>");
		sb.append("</message>");
		return sb.toString();
	}

	/** @return the encryption key of a queue: UUID.nameUUIDFromBytes(IEnc.SK2 + queueId) */
	public static String getMessageKey(String queueId) {
		return UUID.nameUUIDFromBytes((IEnc.SK2 + queueId).getBytes(StandardCharsets.UTF_8)).toString();
	}
}

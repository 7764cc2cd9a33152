/* Stand-in for the Eldanex platform class com.eldanex.base.service.NetworkService, written from this project's calls. */
package com.eldanex.base.service;

import com.eldanex.base.xml.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * HTTP client of the actions servlet (/b6/x/a) and the install's own network facts.
 * A request is a POST whose header "a" names the action and whose body is the request text
 * encrypted (EncryptionService) with the action key; the reply body is decrypted with the same key.
 */
public final class NetworkService {
	private static final int CONNECT_TIMEOUT_MILLIS = 15000;
	private static final int READ_TIMEOUT_MILLIS = 60000;

	private NetworkService() {
	}

	/** What this install knows about itself on the network. */
	public static final class SelfNetworkInfo {
		/** The device id of this install. */
		public final String deviceID;

		SelfNetworkInfo(String deviceID) {
			this.deviceID = deviceID;
		}

		@Override
		public String toString() {
			return "SelfNetworkInfo[deviceID=" + deviceID + "]";
		}
	}

	/** The key of the action protocol, the one the actions servlet reads and answers with. */
	private static String actionKey() {
		return UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString();
	}

	/**
	 * Posts {@code <request><FROM/><DEVICEIDFROM/>xmlFragment</request>} as the given action to the
	 * server of getServerURL().
	 *
	 * @return the decrypted reply
	 */
	public static String serverAction(String fromUser, String fromDevice, String action, String xmlFragment) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<request>");
		sb.append(XMLUtil.xmlTag(IUser.FROM, fromUser));
		sb.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, fromDevice));
		if (xmlFragment != null) {
			sb.append(xmlFragment);
		}
		sb.append("</request>");
		return serverAction(getServerURL(), action, sb.toString());
	}

	/**
	 * Posts a whole XML document as the given action to the server URL.
	 *
	 * @return the decrypted reply
	 */
	public static String serverAction(String url, String action, String xmlDocument) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("a", action);
		return post(url, headers, xmlDocument, actionKey());
	}

	/**
	 * Posts {@code <request>} + the map as XML tags + {@code </request>} as the given action.
	 *
	 * @return the decrypted reply
	 */
	public static String serverAction(String url, String action, Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<request>");
		if (params != null) {
			sb.append(XMLUtil.mapToXML(params));
		}
		sb.append("</request>");
		return serverAction(url, action, sb.toString());
	}

	/**
	 * POSTs the body, encrypted with key, to url with the given headers (Content-Length set,
	 * Content-Type application/octet-stream).
	 *
	 * @return the reply body decrypted with key ("" for an empty reply)
	 * @throws IOException when the host cannot be reached or answers with a non-2xx status
	 */
	public static String post(String url, Map<String, String> headers, String body, String key) throws IOException {
		URL target = new URL(url);
		String protocol = target.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new IOException("not an http(s) URL: " + url);
		}
		byte[] payload = EncryptionService.enCrypt(body == null ? "" : body, key);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
			conn.setReadTimeout(READ_TIMEOUT_MILLIS);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					if (h.getKey() != null && h.getValue() != null) {
						conn.setRequestProperty(h.getKey(), h.getValue());
					}
				}
			}
			// fixed-length mode sends the Content-Length header
			conn.setFixedLengthStreamingMode(payload.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(payload);
			}
			int status = conn.getResponseCode();
			if (status < 200 || status > 299) {
				InputStream err = conn.getErrorStream();
				if (err != null) {
					err.close();
				}
				throw new IOException("HTTP " + status + " from " + url);
			}
			byte[] reply;
			try (InputStream in = conn.getInputStream()) {
				reply = in.readAllBytes();
			}
			return reply.length == 0 ? "" : EncryptionService.deCrypt(reply, key);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Decodes an encrypted header value: Base64 of enCrypt("k=v,k=v", action key).
	 *
	 * @return the pairs (an empty map for null or empty text)
	 * @throws IllegalArgumentException when the text is not such a value
	 */
	public static Map<String, String> decryptHeader(String value) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (value == null || value.trim().isEmpty()) {
			return map;
		}
		String text = value.trim();
		byte[] data;
		try {
			data = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			data = Base64.getUrlDecoder().decode(text);
		}
		String plain = EncryptionService.deCrypt(data, actionKey());
		for (String pair : plain.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return map;
	}

	/** @return the id of a user's device derived from the account and user: UUID of "accountId#userId" */
	public static String getDeviceIdFromUserId(String accountId, String userId) {
		return UUID.nameUUIDFromBytes((accountId + "#" + userId).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** @return the INSTALLTYPE setting; CLIENT when it is missing or unknown */
	public static IEldanex.INSTALL_TYPE getInstallType() {
		String value = EldanexProperties.getProperty(IPreferences.INSTALLTYPE);
		if (value != null) {
			try {
				return IEldanex.INSTALL_TYPE.valueOf(value.trim());
			} catch (IllegalArgumentException e) {
				LogService.log("unknown install type " + value + ", taking CLIENT", Level.FINE);
			}
		}
		return IEldanex.INSTALL_TYPE.CLIENT;
	}

	/**
	 * @return this install's network facts. The device id is the DEVICEID setting; without it, it is
	 *         derived from the ACCOUNTID and USERID settings (as getDeviceIdFromUserId), or else from
	 *         the host name.
	 */
	public static SelfNetworkInfo getSelfNetworkInfo() {
		String deviceId = EldanexProperties.getProperty(IUser.DEVICEID);
		if (deviceId == null || deviceId.trim().isEmpty()) {
			String accountId = EldanexProperties.getProperty(IUser.ACCOUNTID);
			String userId = EldanexProperties.getProperty(IUser.USERID);
			if (accountId != null && userId != null) {
				deviceId = getDeviceIdFromUserId(accountId, userId);
			} else {
				String host;
				try {
					host = InetAddress.getLocalHost().getHostName();
				} catch (IOException e) {
					host = "localhost";
				}
				deviceId = UUID.nameUUIDFromBytes(("host#" + host).getBytes(StandardCharsets.UTF_8)).toString();
			}
		}
		return new SelfNetworkInfo(deviceId.trim());
	}

	/**
	 * @return the URL of the actions servlet this install talks to: the relay (RELAYDN:RELAYPORT, or
	 *         the default relay) unless the install is a SERVER or the system property
	 *         eldanex.testMode is set; then http://RELAYDN-or-127.0.0.1:RELAYPORT-or-HTTPPORT(1212)
	 */
	public static String getServerURL() {
		StringBuilder sb = new StringBuilder();
		if (System.getProperty("eldanex.testMode") == null && getInstallType() != IEldanex.INSTALL_TYPE.SERVER) {
			if (EldanexProperties.hasProperty(INetwork.RELAYDN)) {
				sb.append(EldanexProperties.getProperty(INetwork.RELAYDN));
				sb.append(":");
				sb.append(EldanexProperties.getProperty(INetwork.RELAYPORT));
			} else {
				sb.append("https://www.relay.example");// default server
			}
		} else {
			// use local
			sb.append("http://");
			if (EldanexProperties.hasProperty(INetwork.RELAYDN)) {
				sb.append(EldanexProperties.getProperty(INetwork.RELAYDN));
			} else {
				sb.append("127.0.0.1");
			}
			sb.append(":");

			if (EldanexProperties.hasProperty(INetwork.RELAYPORT)) {
				sb.append(EldanexProperties.getProperty(INetwork.RELAYPORT));
			} else {
				sb.append(EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212));
			}
		}
		sb.append("/b6/x/a");
		return sb.toString();
	}
}

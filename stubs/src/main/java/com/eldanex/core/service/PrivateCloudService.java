/* Stand-in for the private-cloud service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** This server's domain, the private-cloud members (in the core database) and the devices' access files. */
public class PrivateCloudService {
	private final CoreService core;

	PrivateCloudService(CoreService core) {
		this.core = core;
	}

	public String getDomain() {
		String domain = CoreService.prop(INetwork.DOMAIN);
		return domain == null ? "localhost" : domain;
	}

	/** @return DOMAINPORT, else HTTPPORT, else 1212 */
	public int getDomainPort() {
		for (String key : new String[] {INetwork.DOMAINPORT, INetwork.HTTPPORT}) {
			try {
				return Integer.parseInt(CoreService.prop(key));
			} catch (NumberFormatException e) {
				// absent or not a number: try the next
			}
		}
		return 1212;
	}

	public String getDomainHttps() {
		String https = CoreService.prop(INetwork.DOMAINHTTPS);
		return https == null ? "false" : https;
	}

	public String getDomainProtocol() {
		return Boolean.parseBoolean(getDomainHttps()) ? "https://" : "http://";
	}

	/** @return all members of all accounts */
	public List<Map<String, String>> getMembers() {
		return core.persistence.getMembers(null);
	}

	/** @return the members of that account; "" gives the members without account */
	public List<Map<String, String>> getMembers(String accountId) {
		return core.persistence.getMembers(accountId == null ? "" : accountId);
	}

	public void addMember(String accountId, String userId) throws Exception {
		if (userId == null || userId.isEmpty()) {
			throw new IllegalArgumentException("a member needs a user id");
		}
		Map<String, String> props = new HashMap<String, String>();
		for (Map<String, String> contact : core.persistence.getContacts()) {
			if (userId.equalsIgnoreCase(contact.get(IUser.USERID))) {
				props.put(IUser.DEVICEID, contact.get(IUser.DEVICEID));
				break;
			}
		}
		core.persistence.addMember(accountId, userId, props);
	}

	public void removeMember(String accountId, String userId) {
		core.persistence.removeMember(accountId, userId);
	}

	/** @return the URL at which the device downloads its access file (the file parameter is what FileSvt decrypts) */
	public String createAccessURL(long accountId, String deviceName) throws Exception {
		if (deviceName == null || deviceName.isEmpty() || deviceName.contains(",") || deviceName.contains("=")) {
			throw new IllegalArgumentException("invalid device name: " + deviceName);
		}
		byte[] enc = EncryptionService.enCrypt(IUser.ACCOUNTID + "=" + accountId + "," + IUser.DEVICEID + "=" + deviceName,
				IEnc.SK2 + IEnc.SK4 + IEnc.SK3);
		return getDomainProtocol() + getDomain() + ":" + getDomainPort() + "/b6/x/f?fileType=PCFILE&file="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(enc), StandardCharsets.UTF_8);
	}

	/** Writes the device's access file (account, device and the server to use) under SYSTEMPATH/access. */
	public File createAccessFile(String accountId, String deviceId) throws Exception {
		if (accountId == null || accountId.isEmpty() || deviceId == null || deviceId.isEmpty()) {
			throw new IllegalArgumentException("an access file needs an account and a device");
		}
		Properties p = new Properties();
		p.setProperty(IUser.ACCOUNTID, accountId);
		p.setProperty(IUser.DEVICEID, deviceId);
		p.setProperty("SERVERURL", NetworkService.getServerURL());
		p.setProperty(INetwork.DOMAIN, getDomain());
		p.setProperty(INetwork.DOMAINPORT, Integer.toString(getDomainPort()));
		p.setProperty(INetwork.DOMAINHTTPS, getDomainHttps());
		File file = new File(core.systemFolder("access"), (accountId + "_" + deviceId).replaceAll("[^A-Za-z0-9._@-]", "_") + ".access");
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, "access of device " + deviceId + " to account " + accountId);
		}
		return file;
	}

	/** Answers the private-cloud actions the servlets do not handle themselves: "members". */
	public String handleRequest(String action, XMLObject request) throws Exception {
		if ("members".equalsIgnoreCase(action)) {
			String accountId = request == null ? null : request.getNodeText("/" + IUser.ACCOUNTID);
			if (accountId == null || accountId.isEmpty()) {
				accountId = Long.toString(core.getUserService().getAccountId());
			}
			StringBuilder sb = new StringBuilder("<response>");
			sb.append(XMLUtil.xmlTag("status", "success")).append(XMLUtil.xmlTag(IUser.ACCOUNTID, accountId));
			sb.append(XMLUtil.xmlStartTag("members"));
			for (Map<String, String> member : getMembers(accountId)) {
				sb.append(XMLUtil.xmlStartTag("member")).append(XMLUtil.mapToXML(member)).append(XMLUtil.xmlEndTag("member"));
			}
			sb.append(XMLUtil.xmlEndTag("members")).append("</response>");
			return sb.toString();
		}
		return "<response>" + XMLUtil.xmlTag("status", "failed") + XMLUtil.xmlTag("details", "Unsupported action: " + action) + "</response>";
	}
}

/* Stand-in for the HTTP service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.http.HttpRequest;
import com.eldanex.base.http.HttpResponse;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.protocol.AProtocol;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;

/** The device-facing HTTP endpoints of the core: transfers (not rebuilt) and the message exchange. */
public class HttpService {
	/** Contact property: when the device last fetched its messages (epoch millis). */
	public static final String LASTSEEN = "LASTSEEN";
	private final CoreService core;

	HttpService(CoreService core) {
		this.core = core;
	}

	private static String value(HttpRequest request, String key) {
		String v = request.getParameter(key);
		if (v == null || v.isEmpty()) {
			v = request.getHeader(key);
		}
		return v == null || v.isEmpty() ? null : v;
	}

	/** The transfer endpoint is not rebuilt: a request for a space is logged as a send to its TO and DEVICEIDTO, then answered 404. */
	public void get(HttpRequest request, HttpResponse response) throws Exception {
		String spaceId = value(request, ISpace.SPACEID);
		if (spaceId != null) {
			String ip = value(request, INetwork.IP);
			core.persistence.logSent(spaceId, value(request, IFile.FILEID), value(request, IUser.TO), value(request, IUser.DEVICEIDTO),
					ip != null ? ip : value(request, "RIP"), System.currentTimeMillis());
		}
		response.setStatus("404");
		response.setContentType("text/plain");
		response.print("No file transfer endpoint on this server" + (spaceId == null ? "." : " for space " + spaceId + "."));
		response.flush();
	}

	/**
	 * A device (headers FROM, DEVICEIDFROM) fetches its messages. A request body is one message from
	 * the device, encrypted with the key of its queue; it goes to the handler of its TYPE. The device
	 * is recorded as seen, then its queued messages are written, one Base64 line each.
	 */
	public void getMessage(HttpRequest request, HttpResponse response) throws Exception {
		String from = request.getHeader(IUser.FROM);
		String deviceFrom = request.getHeader(IUser.DEVICEIDFROM);
		if (from == null || from.isEmpty() || deviceFrom == null || deviceFrom.isEmpty()) {
			response.setStatus("400");
			response.print("Headers " + IUser.FROM + " and " + IUser.DEVICEIDFROM + " are required.");
			response.flush();
			return;
		}
		String queue = MessageService.getContactQ(from, deviceFrom);
		String text = EncryptionService.readEnc(request.getInputStream(), MessageService.getMessageKey(queue));
		if (!text.isEmpty()) {
			handle(from, new XMLObject(text));
		}
		Map<String, String> seen = new HashMap<String, String>();
		seen.put(LASTSEEN, Long.toString(System.currentTimeMillis()));
		core.getContactsService().updateContactInfo(from, deviceFrom, seen, true);

		response.setContentType("text/plain");
		Queue<byte[]> messages = MessageQ.getInstance().getQ(queue);
		StringBuilder out = new StringBuilder();
		for (byte[] m = messages.poll(); m != null; m = messages.poll()) {
			out.append(Base64.getEncoder().encodeToString(m)).append("\n");
		}
		response.print(out.toString());
		response.flush();
	}

	private void handle(String from, XMLObject message) {
		String type = message.getNodeText("/TYPE");
		if (!from.equalsIgnoreCase(message.getNodeText("/" + IUser.FROM))) {
			LogService.log("message of " + from + " claims another sender, dropped: " + type, Level.WARNING);
			return;
		}
		AProtocol handler = core.getMessageService().getProtocolHandler(type);
		if (handler == null) {
			LogService.log("no handler for message " + type + " from " + from, Level.FINE);
			return;
		}
		try {
			handler.process(message);
		} catch (Exception e) {
			LogService.log("handler of " + type + " failed on a message from " + from + ": " + e.getMessage(), Level.WARNING);
		}
	}
}

/* Stand-in for the message service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.util.MessageQ;
import com.eldanex.core.protocol.AProtocol;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Mail (written to SYSTEMPATH/outbox: there is no mail server here), messages queued for devices
 * (encrypted, in MessageQ, fetched by the devices) and the handlers of incoming message topics.
 */
public class CoreMessageService {
	private static final AtomicLong MAIL_COUNT = new AtomicLong();
	private final CoreService core;
	private final Map<String, AProtocol> handlers = new ConcurrentHashMap<String, AProtocol>();

	CoreMessageService(CoreService core) {
		this.core = core;
	}

	/** Writes the mail as one file (To, Subject, blank line, body) in the outbox folder. */
	public void sendEmail(Set<String> to, String subject, String body) {
		if (to == null || to.isEmpty()) {
			throw new IllegalArgumentException("a mail needs a recipient");
		}
		String text = "To: " + oneLine(String.join(", ", to)) + "\n" + "Subject: " + oneLine(subject) + "\n\n" + (body == null ? "" : body);
		File file = new File(core.systemFolder("outbox"), "mail-" + System.currentTimeMillis() + "-" + MAIL_COUNT.incrementAndGet() + ".txt");
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException("cannot write mail " + file, e);
		}
		LogService.log("mail to " + to + " written to " + file, Level.INFO);
	}

	private static String oneLine(String s) {
		return s == null ? "" : s.replaceAll("[\\r\\n]+", " ");
	}

	/** Queues a message from this device for the given device, encrypted with the key of its queue. */
	public void sendMessage(String toUser, String toDevice, String type, String body) throws Exception {
		String queue = MessageService.getContactQ(toUser, toDevice);
		String message = MessageService.createMessage(CoreService.prop(IUser.USERID), CoreService.prop(IUser.DEVICEID), toUser, toDevice, type, body);
		MessageQ.getInstance().getQ(queue).add(EncryptionService.enCrypt(message, MessageService.getMessageKey(queue)));
	}

	/** Sets the handler of incoming messages of that topic; a null handler removes it. */
	public void setProtocolHandler(String topic, AProtocol handler) {
		if (handler == null) {
			handlers.remove(topic);
		} else {
			handlers.put(topic, handler);
		}
	}

	AProtocol getProtocolHandler(String topic) {
		return topic == null ? null : handlers.get(topic);
	}
}

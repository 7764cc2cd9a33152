/* Stand-in for the Eldanex platform class com.eldanex.service.ext.service.ProtocolService, written from this project's calls. */
package com.eldanex.service.ext.service;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.core.protocol.AProtocol;
import com.eldanex.providers.h2.H2Provider;

import java.sql.Connection;
import java.util.Map;
import java.util.logging.Level;

/**
 * Serves the devices' answers to this server's pings: between init() and close() it handles the
 * PONG topic, storing the device info a PONG carries in the core's contacts.
 */
public class ProtocolService {
	private final com.eldanex.core.service.IService core;
	private String rootUserId;
	private IDatabaseService database;

	public ProtocolService(com.eldanex.core.service.IService core) {
		this.core = core;
	}

	/** Checks the database, remembers the root user and starts serving PONG messages addressed to it. */
	public synchronized void init(String rootUserId, IDatabaseService database) throws Exception {
		if (rootUserId == null || rootUserId.isEmpty()) {
			throw new IllegalArgumentException("no root user");
		}
		if (database instanceof H2Provider) {
			try (Connection c = ((H2Provider) database).getConnection()) {
				if (!c.isValid(5)) {
					throw new Exception("the core database does not answer");
				}
			}
		}
		this.rootUserId = rootUserId;
		this.database = database;
		core.getMessageService().setProtocolHandler(IMessage.MSG_PONG, new PongProtocol(core));
		LogService.log("protocol service started for " + rootUserId, Level.INFO);
	}

	/** Stops serving and forgets the root user and database. */
	public synchronized void close() {
		if (database != null) {
			core.getMessageService().setProtocolHandler(IMessage.MSG_PONG, null);
			LogService.log("protocol service stopped for " + rootUserId, Level.INFO);
		}
		rootUserId = null;
		database = null;
	}

	private synchronized String getRootUserId() {
		return rootUserId;
	}

	/** Stores the device info of a PONG addressed to the root user. */
	private final class PongProtocol extends AProtocol {
		PongProtocol(com.eldanex.core.service.IService core) {
			super(core);
		}

		@Override
		protected void handleRequest() {
			handleResponse();
		}

		@Override
		protected void handleResponse() {
			String to = request.getNodeText("/" + IUser.TO);
			String deviceFrom = request.getNodeText("/" + IUser.DEVICEIDFROM);
			if (to == null || !to.equalsIgnoreCase(getRootUserId()) || deviceFrom == null) {
				LogService.log("PONG from " + userId + " not for " + getRootUserId() + ", ignored", Level.FINE);
				return;
			}
			Map<String, String> device = request.getProperties("/content/device");
			if (!device.isEmpty()) {
				try {
					service.getContactsService().updateContactInfo(userId, deviceFrom, device, true);
				} catch (Exception e) {
					LogService.log("PONG from " + userId + "#" + deviceFrom + " not stored: " + e.getMessage(), Level.WARNING);
				}
			}
		}

		@Override
		protected String getRequestTopic() {
			return IMessage.MSG_PING;
		}

		@Override
		protected String getResponseTopic() {
			return IMessage.MSG_PONG;
		}
	}
}

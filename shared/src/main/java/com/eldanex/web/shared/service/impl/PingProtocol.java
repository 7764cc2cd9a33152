/*
 * Handles an incoming PING from a device. It can save the sender's Base64 profile picture, and it
 * records the device properties under the resolved account. It then receives pending file
 * transfers from that sender and pushes user updates. The reply uses the PONG topic and is sent
 * from the finally block, so the sender gets a response even when processing fails.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.Base64;
import com.eldanex.core.protocol.AProtocol;
import com.eldanex.core.service.IService;
import com.eldanex.web.shared.service.EldanexServerService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.logging.Level;

/**
 * PING/PONG protocol implementation
 */
public final class PingProtocol extends AProtocol {

	public PingProtocol(IService service) {
		super(service);
	}
	
	@Override
	protected void handleRequest() {
		try {
			try {
				String from = request.getNodeText("/" + IUser.FROM);
				String deviceIdFrom = request.getNodeText("/" + IUser.DEVICEIDFROM);
				
				try {
					// The picture step has its own catch, so a bad image only prints a trace and
					// the ping is still processed.
					if (request.getNode("/content/" + IUser.CONTAINSPROFILEPIC) != null) {
						String data = request.getNodeText("/content/" + IUser.PROFILEPIC);
						File pf = DownloadService.getProfilePicFile(request.getNodeText("/" + IUser.FROM));
						
						byte [] bytes = new Base64().decode(data.toCharArray());
						
						try (FileOutputStream fos = new FileOutputStream(pf)) {
							fos.write(bytes);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Map deviceProps = request.getProperties("/content/device");
				
				long accountId = -1;
				
				// The account id comes from the device properties first, then from the configured
				// property; if both are absent it stays -1 and the check below aborts the rest of
				// the ping with a warning log.
				if (deviceProps.containsKey(IUser.ACCOUNTID)) {
					accountId = Long.parseLong(deviceProps.get(IUser.ACCOUNTID).toString());
				} else {
					accountId = EldanexProperties.getLongProperty(IUser.ACCOUNTID, -1);
				}
				
				if (accountId < 0) {
					throw new Exception("Invalid account id");
				}
				
				// userId is the inherited protocol field, separate from the from value read above.
				EldanexServerService.getInstance().getAccountService().updateDeviceInfo(accountId, userId, deviceProps);
				
				LogService.log("ping from:" + from 
						+ "#" + deviceIdFrom + ", deviceprops:" + deviceProps + "\n" + ">device:" + service.getContactsService().getDevice(from, deviceIdFrom), Level.FINE);
				
				LogService.log("ping from:" + from 
						+ "#" + deviceIdFrom, Level.INFO);
				
				// Pending transfers are received before user updates are pushed, and both run only
				// after the device info was stored.
				service.getFileTransferService().receive(from, deviceIdFrom);
				
				service.getUserService().pushUpdates();
				
				LogService.log("ping processed:" + from 
						+ "#" + deviceIdFrom, Level.INFO);
			} catch (Exception e) {
				LogService.log("EXPN.ping.2.err:" + e.getMessage(), Level.WARNING);
			}
		} catch (Exception e) {
			LogService.log("!EXPN. REQT:" + getRequestTopic() + ", REST:" + getResponseTopic()
					+ ", err:" + e.getMessage(), Level.SEVERE);
		} finally {
			try {
				// Any failure while sending the reply is ignored.
				sendResponse();
			} catch (Exception e) { } //ignore
		}
	}

	/**
	 * Replies to this protocol need no handling.
	 */
	@Override
	protected void handleResponse() {}

	@Override
	protected String getRequestTopic() {
		return IMessage.MSG_PING;
	}

	@Override
	protected String getResponseTopic() {
		return IMessage.MSG_PONG;
	}
}

/* Stand-in for the file-transfer service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLUtil;

/** Asks devices, by message, for the files they hold for this device. */
public class FileTransferService {
	/** Message topic of a receive request. */
	static final String MSG_RECEIVE = "RECEIVE";
	private final CoreService core;

	FileTransferService(CoreService core) {
		this.core = core;
	}

	/** Queues a receive request (naming this device) to that device. */
	public void receive(String fromUser, String fromDevice) throws Exception {
		if (fromUser == null || fromDevice == null) {
			throw new IllegalArgumentException("a receive request needs a user id and a device id");
		}
		String body = XMLUtil.xmlTag(IUser.USERID, CoreService.prop(IUser.USERID)) + XMLUtil.xmlTag(IUser.DEVICEID, CoreService.prop(IUser.DEVICEID));
		core.getMessageService().sendMessage(fromUser, fromDevice, MSG_RECEIVE, body);
	}
}

/* Stand-in for the Eldanex platform class com.eldanex.core.protocol.AProtocol, written from this project's calls. */
package com.eldanex.core.protocol;

import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

/**
 * A handler of one message topic, registered with the core's message service. The core hands it
 * each incoming message of its topic through {@link #process(XMLObject)}.
 */
public abstract class AProtocol {
	/** The message being handled: {@code <message><TYPE/><FROM/><DEVICEIDFROM/><TO/><DEVICEIDTO/><content/></message>}. */
	protected XMLObject request;
	/** The sender's user id (FROM of the message). */
	protected String userId;
	protected IService service;

	public AProtocol(IService service) {
		this.service = service;
	}

	protected abstract void handleRequest();

	protected abstract void handleResponse();

	protected abstract String getRequestTopic();

	protected abstract String getResponseTopic();

	/** Runs one incoming message: a message of the response topic goes to handleResponse(), any other to handleRequest(). */
	public final synchronized void process(XMLObject message) {
		this.request = message;
		this.userId = message.getNodeText("/" + IUser.FROM);
		String type = message.getNodeText("/TYPE");
		if (type != null && type.equals(getResponseTopic()) && !type.equals(getRequestTopic())) {
			handleResponse();
		} else {
			handleRequest();
		}
	}

	/** Answers the current request's sender on the response topic with this device's info. */
	protected void sendResponse() throws Exception {
		if (request == null) {
			throw new IllegalStateException("no request to answer");
		}
		String selfId = service.getUserService().getSelfID();
		String selfDevice = service.getNetworkService().getSelfDeviceID();
		String body = XMLUtil.xmlTag(IUser.FROM, selfId) + XMLUtil.xmlTag(IUser.DEVICEIDFROM, selfDevice)
				+ XMLUtil.xmlStartTag("device") + XMLUtil.mapToXML(service.getUserService().getSelfInfo()) + XMLUtil.xmlEndTag("device");
		service.getMessageService().sendMessage(request.getNodeText("/" + IUser.FROM), request.getNodeText("/" + IUser.DEVICEIDFROM),
				getResponseTopic(), body);
	}
}

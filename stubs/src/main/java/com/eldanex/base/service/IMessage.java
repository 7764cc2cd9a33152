/* Stand-in for the Eldanex platform class com.eldanex.base.service.IMessage, written from this project's calls. */
package com.eldanex.base.service;

/** Message types (topics) of the messages queued for the devices. */
public interface IMessage {
	String MSG_PING = "PING";
	String MSG_PONG = "PONG";
	String MSG_DOAUTH = "DOAUTH";
	String MSG_SENDFILE = "SENDFILE";
	String MSG_PROXY_RCV_FILE = "PROXY_RCV_FILE";
}

/* Stand-in for the Eldanex platform class com.eldanex.base.service.INetwork, written from this project's calls. */
package com.eldanex.base.service;

public interface INetwork {
	String DOMAIN = "DOMAIN";
	String DOMAINHTTPS = "DOMAINHTTPS";
	String DOMAINPORT = "DOMAINPORT";
	String DOMAINPROTOCOL = "DOMAINPROTOCOL";
	String ENCRYPTED = "ENCRYPTED";
	String EXTERNALIP = "EXTERNALIP";
	String EXTERNALIP_PREV = "EXTERNALIP_PREV";
	String HTTPPORT = "HTTPPORT";
	String INTERNALIP = "INTERNALIP";
	String INTERNALIP_PREV = "INTERNALIP_PREV";
	String IP = "IP";
	String ISONLINE = "ISONLINE";
	String ISPRIVATECLOUD = "ISPRIVATECLOUD";
	String IS_IIP_REACHABLE = "IS_IIP_REACHABLE";
	String IS_EIP_REACHABLE = "IS_EIP_REACHABLE";
	String IS_DOMAIN_REACHABLE = "IS_DOMAIN_REACHABLE";
	String LASTLOGINDATE = "LASTLOGINDATE";
	String PEERTYPE = "PEERTYPE";
	String PINGCOUNT = "PINGCOUNT";
	String RELAYDN = "RELAYDN";
	String RELAYHTTPS = "RELAYHTTPS";
	String RELAYID = "RELAYID";
	String RELAYIP = "RELAYIP";
	String RELAYPORT = "RELAYPORT";
	String RELAYPROTOCOL = "RELAYPROTOCOL";
	String SERVER_DOMAIN = "SERVER_DOMAIN";
	String SERVER_DOMAINPORT = "SERVER_DOMAINPORT";
	String SERVER_DOMAINPROTOCOL = "SERVER_DOMAINPROTOCOL";

	/** Peer types, stored as Byte.toString(..) in the PEERTYPE property. */
	byte PEER_BASIC = (byte) 0;
	byte PEER_HTTP_EXT = (byte) 3;
}

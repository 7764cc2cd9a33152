/* Stand-in for the network service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.logging.Level;

/** This host's network identity. */
public class CoreNetworkService {
	CoreNetworkService() {
	}

	/** Finds this host's internal IP and HTTP port and records them (INTERNALIP, HTTPPORT) in the settings. */
	public void detectHTTP() throws Exception {
		String ip = internalIP();
		int port = EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212);
		EldanexProperties.setProperty(INetwork.INTERNALIP, ip);
		EldanexProperties.setProperty(INetwork.HTTPPORT, Integer.toString(port));
		EldanexProperties.save();
		LogService.log("HTTP at " + ip + ":" + port, Level.INFO);
	}

	/** @return the first site-local IPv4 address of an active interface, else any non-loopback IPv4, else loopback */
	private static String internalIP() throws Exception {
		String other = null;
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!nif.isUp() || nif.isLoopback()) {
				continue;
			}
			for (InetAddress a : Collections.list(nif.getInetAddresses())) {
				if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
					if (a.isSiteLocalAddress()) {
						return a.getHostAddress();
					}
					if (other == null) {
						other = a.getHostAddress();
					}
				}
			}
		}
		return other != null ? other : InetAddress.getLoopbackAddress().getHostAddress();
	}

	public String getSelfDeviceID() {
		return CoreService.prop(IUser.DEVICEID);
	}
}

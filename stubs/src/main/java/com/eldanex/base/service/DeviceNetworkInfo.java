/* Stand-in for the Eldanex platform class com.eldanex.base.service.DeviceNetworkInfo, written from this project's calls. */
package com.eldanex.base.service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/**
 * Whether a device answers on its internal IP, external IP and domain, each found by a TCP connect
 * (with the given timeout) to INTERNALIP:HTTPPORT, EXTERNALIP:HTTPPORT and DOMAIN:DOMAINPORT of the
 * device's properties. A flag is false when the properties lack the address or port.
 */
public class DeviceNetworkInfo {
	public final boolean isReachableIIP;
	public final boolean isReachableEIP;
	public final boolean isReachableDomain;

	public DeviceNetworkInfo(Map<String, ?> deviceProps, int timeoutMillis) {
		Object httpPort = deviceProps == null ? null : deviceProps.get(INetwork.HTTPPORT);
		isReachableIIP = deviceProps != null && isReachable(deviceProps.get(INetwork.INTERNALIP), httpPort, timeoutMillis);
		isReachableEIP = deviceProps != null && isReachable(deviceProps.get(INetwork.EXTERNALIP), httpPort, timeoutMillis);
		isReachableDomain = deviceProps != null
				&& isReachable(deviceProps.get(INetwork.DOMAIN), deviceProps.get(INetwork.DOMAINPORT), timeoutMillis);
	}

	private static boolean isReachable(Object hostValue, Object portValue, int timeoutMillis) {
		if (hostValue == null || portValue == null) {
			return false;
		}
		String host = hostValue.toString().trim();
		// a domain may be given as a URL: keep the host part only
		int scheme = host.indexOf("://");
		if (scheme >= 0) {
			host = host.substring(scheme + 3);
		}
		int slash = host.indexOf('/');
		if (slash >= 0) {
			host = host.substring(0, slash);
		}
		if (host.isEmpty()) {
			return false;
		}
		int port;
		try {
			port = Integer.parseInt(portValue.toString().trim());
		} catch (NumberFormatException e) {
			return false;
		}
		if (port < 1 || port > 65535) {
			return false;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), Math.max(1, timeoutMillis));
			return true;
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			return false;
		}
	}
}

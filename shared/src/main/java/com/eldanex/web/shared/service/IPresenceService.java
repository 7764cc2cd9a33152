/*
 * Exposes device pinging and shutdown.
 */
package com.eldanex.web.shared.service;

public interface IPresenceService {

	public void close();

	public void pingDevices();

}

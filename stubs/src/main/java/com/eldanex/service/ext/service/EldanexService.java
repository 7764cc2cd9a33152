/* Stand-in for the Eldanex platform class com.eldanex.service.ext.service.EldanexService, written from this project's calls. */
package com.eldanex.service.ext.service;

/**
 * The services of one device of an account. The local form is this server itself and delegates
 * to the core; the remote form is another device, which this stand-in cannot command: it answers
 * from what the core knows of that device.
 */
public class EldanexService implements IService {
	final com.eldanex.core.service.IService core;
	final long accountId;
	final String userId;
	final String deviceId;
	final boolean remote;

	/** This server itself. */
	public EldanexService(com.eldanex.core.service.IService core, long accountId) {
		this(core, accountId, core.getUserService().getSelfID(), core.getNetworkService().getSelfDeviceID(), false);
	}

	/** A remote device of the account. */
	public EldanexService(com.eldanex.core.service.IService core, long accountId, String userId, String deviceId) throws Exception {
		this(core, accountId, userId, deviceId, true);
		if (userId == null || userId.isEmpty() || deviceId == null || deviceId.isEmpty()) {
			throw new IllegalArgumentException("a remote device needs a user id and a device id");
		}
	}

	private EldanexService(com.eldanex.core.service.IService core, long accountId, String userId, String deviceId, boolean remote) {
		if (core == null) {
			throw new IllegalArgumentException("no core service");
		}
		this.core = core;
		this.accountId = accountId;
		this.userId = userId;
		this.deviceId = deviceId;
		this.remote = remote;
	}

	@Override
	public ReportService getReportService() {
		return new ReportService(this);
	}

	@Override
	public ContactService getContactService() {
		return new ContactService(this);
	}

	@Override
	public SpaceService getSpaceService() {
		return new SpaceService(this);
	}

	@Override
	public DeviceNetworkService getNetworkService() {
		return new DeviceNetworkService(this);
	}
}

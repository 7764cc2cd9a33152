/*
 * Runnable that login() schedules every six hours to export the root account's devices through
 * exportPCMembers.
 */
package com.eldanex.web.shared.service.impl;

final class ScheduledWorkTask implements Runnable {
	private EldanexServerServiceImpl	serverService;

	ScheduledWorkTask(EldanexServerServiceImpl serverService) {
		this.serverService = serverService;
	}

	@Override
	public final void run() {
		EldanexServerServiceImpl.exportPCMembers(serverService);
	}
}

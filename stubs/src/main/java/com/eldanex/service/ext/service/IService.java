/* Stand-in for the Eldanex platform interface com.eldanex.service.ext.service.IService, written from this project's calls. */
package com.eldanex.service.ext.service;

/** The services of one device: this server itself, or a remote device reached through the core. */
public interface IService {
	ReportService getReportService();

	ContactService getContactService();

	SpaceService getSpaceService();

	DeviceNetworkService getNetworkService();
}

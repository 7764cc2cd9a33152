/* Stand-in for the Eldanex platform interface com.eldanex.core.service.IService, written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.LicenseService;

/** The running core engine, as handed out by {@link EldanexService#getService()}. */
public interface IService {
	UserService getUserService();

	PrivateCloudService getPrivateCloudService();

	ContactsService getContactsService();

	CoreMessageService getMessageService();

	CoreNetworkService getNetworkService();

	SpaceService getSpaceService();

	PreferencesService getPreferencesService();

	LicenseService getLicenseService();

	HttpService getHttpService();

	FileTransferService getFileTransferService();
}

/* Stand-in for the core engine behind com.eldanex.core.service.IService, written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.LicenseService;
import com.eldanex.core.persistence.IPersistenceService;

import java.io.File;

/** The core's state shared by its sub-services. */
final class CoreService implements IService {
	final IPersistenceService persistence;
	final IPlatformService platform;
	private final LicenseService licenses = new LicenseService();
	private final UserService users = new UserService(this);
	private final PrivateCloudService privateCloud = new PrivateCloudService(this);
	private final ContactsService contacts = new ContactsService(this);
	private final CoreMessageService messages = new CoreMessageService(this);
	private final CoreNetworkService network = new CoreNetworkService();
	private final SpaceService spaces = new SpaceService(this);
	private final PreferencesService preferences = new PreferencesService();
	private final HttpService http = new HttpService(this);
	private final FileTransferService transfers = new FileTransferService(this);

	CoreService(IPersistenceService persistence, IPlatformService platform) {
		this.persistence = persistence;
		this.platform = platform;
	}

	/** @return a property, null when absent or blank */
	static String prop(String key) {
		String v = EldanexProperties.getProperty(key);
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}

	/** @return the folder of that name under the system folder, created if missing */
	File systemFolder(String name) {
		File dir = new File(platform.getSystemDir(), name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IllegalStateException("cannot create " + dir);
		}
		return dir;
	}

	@Override
	public UserService getUserService() {
		return users;
	}

	@Override
	public PrivateCloudService getPrivateCloudService() {
		return privateCloud;
	}

	@Override
	public ContactsService getContactsService() {
		return contacts;
	}

	@Override
	public CoreMessageService getMessageService() {
		return messages;
	}

	@Override
	public CoreNetworkService getNetworkService() {
		return network;
	}

	@Override
	public SpaceService getSpaceService() {
		return spaces;
	}

	@Override
	public PreferencesService getPreferencesService() {
		return preferences;
	}

	@Override
	public LicenseService getLicenseService() {
		return licenses;
	}

	@Override
	public HttpService getHttpService() {
		return http;
	}

	@Override
	public FileTransferService getFileTransferService() {
		return transfers;
	}
}

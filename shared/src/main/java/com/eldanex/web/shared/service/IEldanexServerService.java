/*
 * Declares the server facade: getters for the core, JCR and domain services, session state kept
 * per IWebApp, details of the root account, install type, and messaging between devices.
 * EldanexServerService exposes these operations by delegating to its superclass.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.AuthenticationInfo;
import com.eldanex.base.service.IEldanex;
import com.eldanex.core.service.IService;
import com.eldanex.jcr.IJCRService;
import com.eldanex.vaadin.IWebApp;

import java.io.File;
import java.util.Map;

public interface IEldanexServerService {

    /**
     * This is the core IService. The three service getters further down return the ext-package
     * IService, which has the same simple name.
     */
    IService getCoreService();

    IJCRService getJCRService();

	ILicenseService getLicenseService();
	IAccountService getAccountService();

	void logout() throws Exception;

	ISpaceService getSpaceService();

	IPermissionsService getPermissionsService();
	IMFAService getMFAService();
	
	INotificationService getNotificationService();
	String getJCRWorkspace();

	/**
	 * The second parameter is named email here and userId in EldanexServerService.
	 */
	void saveLoginSession(IWebApp app, String email, String password, long accountId);

	/**
	 * Session values are read per IWebApp, from what saveLoginSession stored.
	 */
	long getSessionAccountId(IWebApp app);
	String getSessionUserId(IWebApp app);

	/**
	 * The root account is reached through these four getters, with no IWebApp needed.
	 */
	long getRootAccountId();	
	String getRootUserId();	
	String getRootDeviceId();	
	String getRootPassword();	

	boolean authenticate(long accountId, String userId, String password) throws Exception;

	boolean isServerAdmin(IWebApp app);

	IPresenceService getPresenceService();

	com.eldanex.service.ext.service.IService getLocalService(long accountId);
	/**
	 * Unlike getLocalService, this and getService declare that they may throw.
	 */
	com.eldanex.service.ext.service.IService getRemoteService(long accountId, String userId, String deviceId) throws Exception;
	com.eldanex.service.ext.service.IService getService(long accountId, String deviceId) throws Exception ;

	IEldanex.INSTALL_TYPE getInstallType();

	IPreferencesService getPreferencesService();

	void setCurrentDevice(IWebApp app, String deviceId);
	String getCurrentDevice(IWebApp app);

	/**
	 * Takes the current device set by setCurrentDevice for this app.
	 */
	boolean isCurrentDeviceServer(IWebApp app);

	void sendMesg(String fromId, String fromDeviceId, String toId, String toDeviceId, String mesgType, String message);

	boolean isRemoteConnected();

	boolean isAccountOwner(IWebApp app);

	IPaymentService getPaymentService();

	void sendMesgAllDevices(long accountId, String mesgType, String message);

	/**
	 * Takes the paths, the install type and the owner credentials together in one call.
	 */
	void completeSetup(long accountId, String owner, String userId, String password, String downloadPath, String systemPath, String pcFileOrLink, IEldanex.INSTALL_TYPE installType) throws Exception;

	AuthenticationInfo authenticateUser(String userId, String password) throws Exception;

	/**
	 * Returns AuthenticationInfo rather than the long account id that IAccountService returns.
	 */
	AuthenticationInfo addAccount(String userId, String password, Map<String, String> userInfo, Map<String, String> accountInfo) throws Exception;

	File getResourceFile(String relativePath);

}

/*
 * Re-exposes EldanexServerServiceImpl as the public server facade. Every override here just calls
 * the same method on the superclass, so the behaviour lives there and callers reach accounts,
 * licences, spaces, permissions, MFA, notifications and presence through these getters. The class
 * also builds two shared sets of property names once, at class load: ignoreProps, and
 * readonlyProps, which starts as a copy of ignoreProps and then grows. The static login and
 * getInstance forward to the implementation's statics, and isServer reads the install type from
 * that shared instance.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.AuthenticationInfo;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.common.user.IUserInfo;
import com.eldanex.common.util.ItemBean;
import com.eldanex.core.service.IService;
import com.eldanex.jcr.IJCRService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.impl.EldanexServerServiceImpl;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

/**
 * This service acts as a facade to multiple services.
 */
public class EldanexServerService extends EldanexServerServiceImpl {

	/**
	 * Property names collected in the static block below. It is a HashSet, so each name is held
	 * once, and the final field fixes only the reference: any caller can still add or remove
	 * names.
	 */
	public static final Collection<String> ignoreProps = new HashSet<String>();
	/**
	 * Superset of ignoreProps. It holds every ignored name plus further item, user and licence
	 * property names.
	 */
	public static final Collection<String> readonlyProps  = new HashSet<String>();
   	static {
   		// Hard-coded literal names come first, followed by names taken from ItemBean, IUserInfo,
   		// IUser and ISpace constants.
   		ignoreProps.add("RMPATH");
   		ignoreProps.add("PEERAD");
   		ignoreProps.add("BIDIID");
   		ignoreProps.add("SOCKID");
   		ignoreProps.add("PEERID");
   		ignoreProps.add("MEDIATYPE");
   		ignoreProps.add("BASETYPE");
   		
   		ignoreProps.add("jcr:primaryType");
   		// These entries use toString() of ItemBean.PROPS constants, while the NAME through UID
   		// entries further down use name(). For an enum the two give the same text only when
   		// toString is not overridden.
   		ignoreProps.add(ItemBean.PROPS.PATH.toString());
   		ignoreProps.add(ItemBean.PROPS.LASTMODIFIEDBY.toString());
   		ignoreProps.add(ItemBean.PROPS.CHILDCOUNT.toString());
   		ignoreProps.add(ItemBean.PROPS.CHILDFOLDERCOUNT.toString());
   		ignoreProps.add(ItemBean.PROPS.CHILDITEMCOUNT.toString());

   		ignoreProps.add(IUserInfo.USERPROPS.REGISTEREDDATE.toString());
   		ignoreProps.add(IUserInfo.USERPROPS.PAYPAL.toString());
   		
   		ignoreProps.add(IUser.USAGE_CHATMSGCOUNT);
   		ignoreProps.add(ISpace.OWNER);
   		ignoreProps.add("WELCOME_MSG_SENT");
   		ignoreProps.add("usage");
   		ignoreProps.add("SENDDEVICEOFFLINEEMAIL");
   		ignoreProps.add("DO_AUTO_UPDATES");
   		ignoreProps.add("DO_AUTO_UPDATES");
   		ignoreProps.add("U_PIC");
   		ignoreProps.add("WORKFLOW_EMAIL_LAST_SENT");
   		
   		// Copies ignoreProps at this point, so the read-only set covers every ignored name. A name
   		// added to ignoreProps after this line would not reach readonlyProps.
   		readonlyProps.addAll(ignoreProps);
   		// Several of these names, such as CHILDCOUNT and PATH, are already present from the copy
   		// above. The set keeps one entry for each, so adding them again does no harm.
   		readonlyProps.add(ItemBean.PROPS.BASETYPE.toString());
   		readonlyProps.add(ItemBean.PROPS.CHILDCOUNT.toString());
   		readonlyProps.add(ItemBean.PROPS.CHILDFOLDERCOUNT.toString());
   		readonlyProps.add(ItemBean.PROPS.CHILDITEMCOUNT.toString());
   		readonlyProps.add(ItemBean.PROPS.LASTMODIFIEDBY.toString());
   		readonlyProps.add(ItemBean.PROPS.OWNER.toString());
   		readonlyProps.add(ItemBean.PROPS.PATH.toString());
   		readonlyProps.add(ItemBean.PROPS.URI.toString());
   		readonlyProps.add(ItemBean.PROPS.UID.toString());
   		readonlyProps.add("jcr:primaryType");
   		
   		readonlyProps.add(ItemBean.PROPS.NAME.name());
   		readonlyProps.add(ItemBean.PROPS.CREATED.name());
   		readonlyProps.add(ItemBean.PROPS.LASTMODIFIED.name());
   		readonlyProps.add(ItemBean.PROPS.TYPE.name());
   		readonlyProps.add(ItemBean.PROPS.UID.name());
   		
   		readonlyProps.add(IUser.ACTIVATED);
   		readonlyProps.add(IUser.EMAIL);
   		readonlyProps.add(IUser.USERID);
   		
   		readonlyProps.add(ILicense.PROPS.LICTYPE.name());
   	}

	public EldanexServerService() {
		super();
	}
	
	/**
	 * Static methods are hidden, not overridden, so this forwards explicitly to make login
	 * callable under this class name.
	 */
	public static void login() throws Exception {
		EldanexServerServiceImpl.login();
	}

	/**
	 * Returns the implementation's instance, typed as the interface. This class never creates that
	 * instance itself.
	 */
	public static final IEldanexServerService getInstance() {
		return EldanexServerServiceImpl.getInstance();
	}

	@Override
	public IJCRService getJCRService() {
		return super.getJCRService();
	}
	
	@Override
	public IService getCoreService() {
		return super.getCoreService();
	}

	@Override
	public void logout() throws Exception {
		super.logout();
	}

	@Override
	public IAccountService getAccountService() {
		return super.getAccountService();
	}
	
	@Override
	public ILicenseService getLicenseService() {
		return super.getLicenseService();
	}
	
	@Override
	public ISpaceService getSpaceService() {
		return super.getSpaceService();
	}
	
	@Override
	public IPermissionsService getPermissionsService() {
		return super.getPermissionsService();
	}

	@Override
	public IMFAService getMFAService() {
		return super.getMFAService();
	}
	
	@Override
	public INotificationService getNotificationService() {
		return super.getNotificationService();
	}
	
	@Override
	public String getJCRWorkspace() {
		return super.getJCRWorkspace();
	}
	
	/**
	 * Passes the password on unchanged. How the session stores it is decided in the superclass.
	 */
	@Override
	public void saveLoginSession(IWebApp app, String userId, String password, long accountId) {
		super.saveLoginSession(app, userId, password, accountId);
	}

	@Override
	public long getSessionAccountId(IWebApp app) {
		return super.getSessionAccountId(app);
	}
	
	@Override
	public String getSessionUserId(IWebApp app) {
		return super.getSessionUserId(app);
	}

	@Override
	public long getRootAccountId() {
		return super.getRootAccountId();
	}
	
	@Override
	public String getRootUserId() {
		return super.getRootUserId();
	}

	@Override
	public String getRootDeviceId() {
		return super.getRootDeviceId();
	}
	
	@Override
	public String getRootPassword() {
		return super.getRootPassword();
	}
	
	@Override
	public String getPassword(IWebApp app) {
		return super.getPassword(app);
	}
	
	@Override
	public boolean isServerAdmin(IWebApp app) {
		return super.isServerAdmin(app);
	}

	@Override
	public boolean authenticate(long accountId, String userId, String password) throws Exception {
		return super.authenticate(accountId, userId, password);
	}

	@Override
	public IPresenceService getPresenceService() {
		return super.getPresenceService();
	}
	
	/**
	 * Uses the fully qualified name because the ext-package IService differs from the core
	 * IService that getCoreService returns.
	 */
	@Override
	public com.eldanex.service.ext.service.IService getLocalService(long accountId) {
		return super.getLocalService(accountId);
	}
	
	@Override
	public com.eldanex.service.ext.service.IService getRemoteService(long accountId, String userId, String deviceId) throws Exception {
		return super.getRemoteService(accountId, userId, deviceId);
	}
	
	@Override
	public com.eldanex.service.ext.service.IService getService(long accountId, String deviceId) throws Exception {
		return super.getService(accountId, deviceId);
	}
	
	@Override
	public IEldanex.INSTALL_TYPE getInstallType() {
		return super.getInstallType();
	}
	
	@Override
	public void sendMesg(String fromId, String fromDeviceId, String toId, String toDeviceId, String mesgType, String message) {
		super.sendMesg(fromId, fromDeviceId, toId, toDeviceId, mesgType, message);
	}

	@Override
	public void setCurrentDevice(IWebApp app, String deviceId) {
		super.setCurrentDevice(app, deviceId);
	}
	
	@Override
	public String getCurrentDevice(IWebApp app) {
		return super.getCurrentDevice(app);
	}

	/**
	 * Returns true only for the SERVER or SERVER_MANAGED install types, and false for any other
	 * value, including null. getInstance() is called afresh for each comparison.
	 */
	public static boolean isServer() {
		if(EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER ||
				EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isAccountOwner(IWebApp app) {
		return super.isAccountOwner(app);
	}

	@Override
	public void sendMesgAllDevices(long accountId, String mesgType, String message) {
		super.sendMesgAllDevices(accountId, mesgType, message);
	}

	/**
	 * Forwards all eight arguments to the superclass in the same order.
	 */
	@Override
	public void completeSetup(long accountId, String owner, String userId, String password, String downloadPath, String systemPath, String pcFileOrLink, IEldanex.INSTALL_TYPE installType) throws Exception {
		super.completeSetup(accountId, owner, userId, password, downloadPath, systemPath, pcFileOrLink, installType);
	}

	@Override
	public AuthenticationInfo authenticateUser(String userId, String password) throws Exception {
		return super.authenticateUser(userId, password);
	}
	
	/**
	 * Returns AuthenticationInfo, whereas IAccountService.addAccount with the same parameters
	 * returns a long account id.
	 */
	@Override
	public AuthenticationInfo addAccount(String userId, String password,
			Map<String, String> userInfo, Map<String, String> accountInfo)
			throws Exception {
		return super.addAccount(userId, password, userInfo, accountInfo);
	}

	@Override
	public File getResourceFile(String relativePath) {
		return super.getResourceFile(relativePath);
	}

}

/*
 * Manages accounts, users and devices as items in the repository reached through
 * EldanexServerService's JCR service, at locations built by ServicePaths, and turns XML requests
 * into XML responses. A login goes through authenticate, then updateDeviceInfo to write the
 * device's properties, then buildLoginResponse, which uses getDevicesAsXML and the linked devices
 * that linkDevicePair creates. Account creation runs in a fixed order: addAccount stores the
 * account and assigns a license, then addNewUser, registerUserInAccount and addAccountToUser tie
 * the user to the account. Membership is kept twice: as a per-account user item, and as the
 * ACCOUNTS collection on the global person item. The only state held in memory is deviceInfoCache,
 * a cache of network info per device.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.DeviceNetworkInfo;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.Collections;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.LRUAgeCache;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.common.user.AccountBean;
import com.eldanex.common.user.IUserInfo;
import com.eldanex.common.util.ItemBean;
import com.eldanex.jcr.JCRUserManager;
import com.eldanex.jcr.Queries;
import com.eldanex.service.ext.service.IService;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IAccountService;
import com.eldanex.web.shared.service.Relay;
import com.eldanex.web.shared.service.RelayManager;
import com.eldanex.web.shared.service.WebAppsConnection;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Most public methods log failures or answer with failure XML instead of throwing; the exceptions
 * are the creation and update methods, which throw on missing accounts or exhausted licenses.
 */
public final class AccountServiceImpl implements IAccountService{

	/**
	 * Keyed by the account id and user id joined into one string, for example 42 and "bob" give
	 * "42bob". The second argument works out to 600000, which is ten minutes in milliseconds. Both
	 * reads and writes lock on the cache itself.
	 */
	private final LRUAgeCache<String, DeviceNetworkInfo> deviceInfoCache = new LRUAgeCache<String, DeviceNetworkInfo>(
			20000, 1000L * 60 * 10);

	/**
	 * Only subscribes a listener; the service does nothing else at construction.
	 */
	public AccountServiceImpl() {
		EventService.subscribe(IEvent.EVENT.PROTOCOLERROR, (etype, edata) -> {
			try {
				// The event data is expected to be a map carrying DEVICEID and USERID; any other
				// shape throws here and the catch below only prints it.
				Map<String, Object> map = (Map<String, Object>) edata;
				String deviceId = (String) map
						.get(IUser.DEVICEID);
				// log when the latest device entry with this device id belongs to the reporting user
				ItemBean latestDevice = EldanexServerService
						.getInstance()
						.getJCRService()
						.getItemsByQuery(
								Queries.getByTypeKeyValue(
										ServicePaths.getAccountsPath(),
										"DEVICE", IUser.DEVICEID,
										deviceId, " ORDER BY gsl.LASTMODIFIED DESC")).get(0);
				// Only the newest device entry counts: if the query returns no devices, get(0)
				// throws and nothing is logged. The user ids are compared ignoring case.
				if (latestDevice
						.getProperty(IUser.USERID)
						.toString()
						.equalsIgnoreCase(
								(String) map.get(IUser.USERID))) {
					LogService.log(
							"EXPN. protocol error:" + map,
							Level.SEVERE);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		});
	}

	/**
	 * Used to check a request's sender; it never throws for unknown ids and logs each reason it
	 * rejects.
	 */
	@Override
	public final boolean isValidAccount(XMLObject xmlob) throws Exception {
		long actid = ModuleLoader.getAccountId(xmlob);
		String userid = xmlob.getNodeText("/request/" + IUser.FROM);
		String deviceid = xmlob.getNodeText("/request/" + IUser.DEVICEIDFROM);
		// ModuleLoader.getAccountId returns -1 when the request carries no usable account id, so
		// such requests are rejected before any lookup.
		if (actid == -1 || userid == null || userid.isEmpty()) {
			LogService.log("invalid params provided:" + actid
					+ ", userid:" + userid + "#" + deviceid,
					Level.SEVERE);
			return false;
		}
		// account exists?
		boolean v = true;
		try {
			ItemBean bean = getAccount(actid);
			if (bean == null) {
				LogService.log("no such account." + "accountId:"
						+ actid + ", userid:" + userid
						+ "#" + deviceid, Level.SEVERE);
				v = false;
			} else {
				v = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Either record is enough. A user who has a global person item but no device in this
		// account still passes, and so does a device whose user has no person item.
		if (v) {
			ItemBean user = getUser(userid);
			ItemBean device = getDevice(actid, userid);
			if (user != null || device != null) {
				v = true;
			} else {
				v = false;
				LogService.log(
						"no such userid or deviceid:" + actid + ", userid:"
								+ userid + "#" + deviceid, Level.SEVERE);
			}
		}
		return v;
	}

	/**
	 * Picks the login mode from the request: with no user id or no password, the device must
	 * already exist in the account; otherwise the user id and password are checked against the
	 * user manager. Every failure, including an exception, returns failure XML instead of
	 * throwing.
	 */
	@Override
	public final String authenticate(XMLObject xml) throws Exception {
		String userid = xml.getNodeText("/" + IUser.USERID);
		String deviceid = xml.getNodeText("/" + IUser.DEVICEID);
		String password = xml.getNodeText("/" + IUser.PASSWORD);
		long actid = ModuleLoader.getAccountId(xml);
		try {
			if (userid == null || userid.isEmpty() || password == null
					|| password.isEmpty()) {
				// check authentication of the device
				ItemBean device = getDevice(actid, userid);
				if (device == null) {
					LogService.log("invalid login from device(is null).accountId:"
							+ actid + ", user:" + userid + "#" + deviceid,
							Level.SEVERE);
					return ModuleLoader
							.buildFailedRequestXml("invalid login from device(is null).accountId:"
									+ actid + userid + "#" + deviceid);
				}
				linkDevicesFromContacts(actid, userid, xml);
				// Every request property is copied into the device. The reachability flags are
				// removed because the client reports them and they are not stored on login.
				// updateDeviceInfo also sets ISONLINE and LASTLOGINDATE again, so the puts here
				// only duplicate those values.
				Map<String, String> propsmap = xml.getProperties("");
				propsmap.remove(INetwork.IS_IIP_REACHABLE);
				propsmap.remove(INetwork.IS_EIP_REACHABLE);
				propsmap.remove(INetwork.IS_DOMAIN_REACHABLE);
				propsmap.put(INetwork.ISONLINE, IStrings.STR_TRUE);
				propsmap.put(INetwork.LASTLOGINDATE, Long.toString(System.currentTimeMillis()));
				updateDeviceInfo(actid, userid, propsmap);
				return buildLoginResponse(actid, userid,
						IEldanex.INSTALL_TYPE.CLIENT);
			}
			// authenticate by email
			if (authenticateUser(userid, password)) {
				linkDevicesFromContacts(actid, userid, xml);
				Map<String, String> propsmap = xml.getProperties("");
				// Device properties are written only when the request says the install type is
				// SERVER, compared ignoring case. Other clients log in by password without their
				// device item being created or changed.
				if (propsmap.containsKey(IPreferences.INSTALLTYPE)
						&& propsmap.get(IPreferences.INSTALLTYPE)
								.equalsIgnoreCase(
										IEldanex.INSTALL_TYPE.SERVER
												.name())) {
					propsmap.put(INetwork.ISONLINE, IStrings.STR_TRUE);
					propsmap.put(INetwork.LASTLOGINDATE, Long.toString(System.currentTimeMillis()));
					updateDeviceInfo(actid, userid, propsmap);
				}
				return buildLoginResponse(actid, userid,
						IEldanex.INSTALL_TYPE.SERVER);
			} else
				return ModuleLoader
						.buildFailedRequestXml("Invalid userid or password");
		} catch (Exception e) {
			LogService.log("EXPN.failed to authenticate.accountId:" + actid
					+ ", user:" + userid + "#" + deviceid + ", err:" + e,
					Level.SEVERE);
		}
		return ModuleLoader.buildFailedRequestXml("Invalid userid or password");
	}

	/**
	 * Changes the caller's map in place, so after the call it also holds the relay fields, the
	 * status flags and the previous addresses. The same map is then sent to the contacts service
	 * and published with the CONTACTSTATUSCHANGED event.
	 */
	@Override
	public final void updateDeviceInfo(final long actid, final String uid,
			final Map<String, String> info) {
		try {
			// the password goes to no device, contact, event or log
			info.remove(IUser.PASSWORD);
			Map<String, String> relayinfo = getRelayInfo(actid, uid);
			// relay & relay_id & is_valid
			info.putAll(relayinfo);
			info.put(INetwork.ISPRIVATECLOUD, IStrings.STR_TRUE);
			info.put(IPreferences.AUTOLOGIN, IStrings.STR_TRUE);
			info.put(IPreferences.REMEMBER, IStrings.STR_TRUE);
			info.put(IUserInfo.USERPROPS.ISINSTALLED.toString(), IStrings.STR_TRUE);
			info.put(INetwork.ISONLINE, IStrings.STR_TRUE);
			info.put(INetwork.LASTLOGINDATE, Long.toString(System.currentTimeMillis()));
			info.put(INetwork.PINGCOUNT, "0");
			info.put("MODIFIED",
					Long.toString((System.currentTimeMillis())));

			// update device info
			ItemBean device = EldanexServerService.getInstance()
					.getJCRService()
					.getItemByPath(ServicePaths.getDevicePath(actid, uid));
			// Creates the device on first login. It is named after the user id, the same name
			// getDevicePath resolves, so later calls find it.
			if (device == null) {
				ItemBean newDevice = new ItemBean(uid,
						"DEVICE");
				device = EldanexServerService.getInstance().getJCRService()
						.add(ServicePaths.getDevicesPath(actid), newDevice);
			}
			// add previous addresses to current addresses and set device
			// props
			try {
				device.getProperty(INetwork.EXTERNALIP_PREV);
			} catch (Exception e) {
			}
			String extip = "";
			try {
				Object o = device.getProperty(INetwork.EXTERNALIP);
				extip = o.toString();
			} catch (Exception e) {
			}
			String intip = "";
			try {
				Object o = device.getProperty(INetwork.INTERNALIP);
				intip = o.toString();
			} catch (Exception e) {
			}
			info.put(INetwork.EXTERNALIP_PREV, extip);
			info.put(INetwork.INTERNALIP_PREV, intip);

			device.getProperties().putAll(info);
			// peer type not present - set as basic peer
			if (ModuleLoader.isPeerTypeMissing(device)) {
				byte type = INetwork.PEER_BASIC;
				info.put(INetwork.PEERTYPE, Byte.toString(type));
				device.setProperty(INetwork.PEERTYPE, Byte.toString(type));
			}
			// never store the password on the device
			device.removeProperty(IUser.PASSWORD);
			EldanexServerService.getInstance().getJCRService().update(device);

			// Only a SERVER install forwards the info to the contacts service. The device id comes
			// from the request properties, so it is null if the request had none.
			if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
				EldanexServerService
						.getInstance()
						.getCoreService()
						.getContactsService()
						.updateContactInfo(uid, info.get(IUser.DEVICEID),
								info, true);
			}
			// notify listeners of the device status change
			EventService.publish(
					IEvent.EVENT.CONTACTSTATUSCHANGED, info);
		} catch (Exception e) {
			LogService.log(
					"EXPN.AS.updateUserInfo.accountId:" + actid + ", userId:"
							+ uid + ", props:" + info + ", err:" + e + ", st:"
							+ LogService.getStackTrace(e, 5), Level.WARNING);
			e.printStackTrace();
		}

	}

	/**
	 * Changes only the user id's case; the password is passed on unchanged.
	 */
	@Override
	public final boolean authenticateUser(String userid, String password)
			throws Exception {
		userid = userid.toLowerCase();
		return JCRUserManager.authenticate(userid, password,
				EldanexServerService.getInstance().getJCRWorkspace());
	}

	/**
	 * Synchronized, so two concurrent calls cannot both pass the "account exists" check for the
	 * same id. Returns the new account id. Both maps are changed in place: info ends up holding
	 * the user fields and loses PASSWORD.
	 */
	@Override
	public final synchronized long addAccount(final String userid, String password,
			final Map<String, String> userInfo, final Map<String, String> info)
			throws Exception {
		// The current time is the fallback id. getAccountIdForUser also returns a fresh time when
		// the user owns no account.
		long actid = System.currentTimeMillis();
		if (info.containsKey(IUser.ACCOUNTID)) {
			actid = Long.parseLong(info.get(IUser.ACCOUNTID));
		} else {
			// if not creating local test account, actid is the root accid
			if (System.getProperty("eldanex.testMode") == null) {
				if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
					actid = EldanexServerService.getInstance()
							.getRootAccountId();
				} else {
					actid = getAccountIdForUser(userid);
				}
			} else {
				actid = getAccountIdForUser(userid);
			}
		}
		ItemBean jcrAccount = getAccount(actid);
		if (jcrAccount != null) {
			LogService.log(
					"EXPN.add account called but account already exists for user:"
							+ userid + ", account:" + jcrAccount,
					Level.SEVERE);
			throw new Exception("An account already exists for the user:"
					+ userid);
		}
		// set type as managed if not specified
		if (!info.containsKey(IPreferences.INSTALLTYPE)) {
			info.put(IPreferences.INSTALLTYPE,
					IEldanex.INSTALL_TYPE.SERVER_MANAGED.name());
		}
		// The user id doubles as the email address, so callers must pass an address as the user
		// id.
		userInfo.put(IUser.EMAIL, userid);
		userInfo.put(IUser.USERID, userid);
		info.putAll(userInfo);
		jcrAccount = new ItemBean(Long.toString(actid), "ACCOUNT");
		if (info != null && !info.isEmpty()) {
			info.remove(IUser.PASSWORD);
			jcrAccount.getProperties().putAll(info);
		}
		jcrAccount.setProperty(ISpace.OWNER, userid);
		EldanexServerService.getInstance().getJCRService()
				.add(ServicePaths.getAccountsPath(), jcrAccount);
		if (IEldanex.INSTALL_TYPE.valueOf(info.get(IPreferences.INSTALLTYPE)) == IEldanex.INSTALL_TYPE.SERVER) {
			// assign 5GB license
			EldanexServerService
					.getInstance()
					.getLicenseService()
					.assignLicense(actid,
							"Package_Server",
							"Upon account creation", 5, 15);
		} else {
			// assign 5GB license
			EldanexServerService
					.getInstance()
					.getLicenseService()
					.assignLicense(actid,
							"Package_Managed",
							"Upon account creation", 5, 15);

		}
		// The user is created only after the account item and license exist, because
		// registerUserInAccount checks the user count against that license.
		ItemBean user = addNewUser(actid, userid, password, userInfo);
		addAccountToUser(actid, user);
		LogService.log("Account created for: " + userid + ", actid:" + actid
				+ ", userInfo:" + userInfo + ",accountInfo:" + info,
				Level.WARNING);
		return actid;
	}

	/**
	 * Returns the id of the first listed account whose OWNER matches the person's name ignoring
	 * case; otherwise it returns the current time, which callers use as a new id. Example:
	 * ACCOUNTS {"100","200"} with only 200 owned by the user gives 200. An id whose account is
	 * missing or has no OWNER is skipped.
	 */
	@Override
	public final long getAccountIdForUser(String userid) {
		long actid = System.currentTimeMillis();
		ItemBean user = getUser(userid);
		if (user == null || !user.hasProperty("ACCOUNTS"))
			return actid;
		Collection<String> acts = (Collection<String>) user
				.getProperty("ACCOUNTS");
		// ACCOUNTS is filled as a HashSet by addAccountToUser, so if the user owns several
		// accounts it is not defined which one is returned.
		for (String val : acts) {
			try {
				ItemBean act = getAccount(Long.parseLong(val));
				if (act
						.getProperty(ItemBean.PROPS.OWNER.name())
						.toString().equalsIgnoreCase(user.getName())) {
					actid = Long.parseLong(val);
					break;
				}
			} catch (Exception e) {
			}
		}
		return actid;
	}

	/**
	 * Ensures the user exists in the user manager with this password and as a global person item,
	 * then registers the user in the account without sending an email. The info map is changed in
	 * place: PASSWORD is removed, and USERID and ACTIVATED are set.
	 */
	@Override
	public final ItemBean addNewUser(long actid, final String userid,
			final String pwd, final Map<String, String> info) throws Exception {
		// add entry in userManager
		AccountBean jcrUser = JCRUserManager.getUser(userid, "default");
		ItemBean putuser = getUser(userid);
		boolean pwd_set = false;
		// A new user-manager entry gets the password at creation. An existing one has its password
		// replaced, and pwd_set keeps the person branch below from changing it a second time.
		if (jcrUser == null) {
			Map extrauseraccess = new HashMap();
			JCRUserManager.createUser(userid, pwd, "default", extrauseraccess);
			info.remove(IUser.PASSWORD);
			info.put(IUser.USERID, userid);
			info.put(IUser.ACTIVATED, "true");
		} else {
			info.remove(IUser.PASSWORD);
			info.put(IUser.USERID, userid);
			info.put(IUser.ACTIVATED, "true");
			changePassword(userid, pwd);
			pwd_set = true;
			LogService.log("previous jcr user exists:" + userid + ", "
					+ "jcrUser:" + jcrUser + ". password changed to new one:"
					+ actid, Level.WARNING);
		}
		if (putuser == null) {
			ItemBean newUser = new ItemBean(userid, IUserInfo.USERPROPS.USER.toString());
			putuser = EldanexServerService.getInstance().getJCRService()
					.add(ServicePaths.getPeoplePath(), newUser);
		} else {
			if (!pwd_set) {
				changePassword(userid, pwd);
				LogService
						.log("previous userbean existed. password changed to new one:"
								+ actid, Level.WARNING);
			}
		}
		// The info is merged into the person item whether it was just created or already existed,
		// so existing properties with the same keys are overwritten.
		putuser.getProperties().putAll(info);
		EldanexServerService.getInstance().getJCRService().update(putuser);
		registerUserInAccount(actid, userid, false);
		return putuser;
	}

	/**
	 * Throws if the account is missing or has no user license left. Unlike addNewUser, it sends
	 * the invitation email for a new member and then sets the default permissions.
	 */
	@Override
	public final void addUserToAccount(long actid, final String user)
			throws Exception {
		if (getAccount(actid) == null) {
			throw new Exception("Account does not exist:" + actid);
		}
		registerUserInAccount(actid, user, true);
		EldanexServerService.getInstance().getPermissionsService()
				.setDefaultPermissions(actid, user);
	}

	/**
	 * The user id is trimmed and lowercased, so " Bob@X " and "bob@x" name the same per-account
	 * item. An existing member skips the license check and the email, but is still linked through
	 * ACCOUNTS.
	 */
	private void registerUserInAccount(long actid, final String userid,
			boolean emailRequired) throws Exception {
		String uuid = userid.trim().toLowerCase();
		ItemBean user = getUser(actid, uuid);
		if (user == null) {
			int status = EldanexServerService
					.getInstance()
					.getLicenseService()
					.checkUsersCountAgainstLicense(actid);
			// A result of zero or more means no user license is left; only a negative status lets
			// the user be added.
			if (status >= 0) {
				throw new Exception("No more user licenses are available");
			}
			ItemBean ibnew = new ItemBean(uuid, "USER");
			ibnew.setProperty(IUser.EMAIL, uuid);
			ibnew.setProperty(IUser.USERID, uuid);
			user = EldanexServerService
					.getInstance()
					.getJCRService()
					.add(ServicePaths.getUsersPath(actid), ibnew);
			if (emailRequired)
				sendNewAccountEmail(actid, uuid);

		}
		// get global user
		ItemBean gl_user = getUser(uuid);
		// With no global person yet, the account-level bean just stored is copied under the people
		// path, so both items start with the same EMAIL and USERID.
		if (gl_user == null) {
			gl_user = EldanexServerService
					.getInstance()
					.getJCRService()
					.add(ServicePaths.getPeoplePath(), user);
		}
		addAccountToUser(actid, gl_user);
	}


	/**
	 * Returns one property map per account member. The global person's properties are used because
	 * they carry the profile data; the account-level item is the fallback.
	 */
	@Override
	public final List<Map<String, String>> getUsers(long actid) {
		List<ItemBean> result = EldanexServerService.getInstance().getJCRService().getItemsByPath(ServicePaths.getUsersPath(actid));
		List<Map<String, String>> mapsList = new LinkedList<Map<String, String>>();
		for (ItemBean item : result) {
			try {
				// The entry named ALL is not a member, so it is left out, whatever its case.
				if(item.getName().equalsIgnoreCase("ALL")){
					continue;
				}
				Map<String, String> props = EldanexServerService
						.getInstance()
						.getJCRService()
						.getItemByPath(ServicePaths
								.getPersonPath(item.getName()))
						.getPropertiesAsString();
				mapsList.add(props);
			} catch (Exception e) {
				// Reached when the person lookup throws, which includes a missing person making
				// getPropertiesAsString fail on null.
				mapsList.add(item.getPropertiesAsString());
			}
		}
		return mapsList;
	}

	/**
	 * Looks up the global person item, shared by all accounts; returns null when the user has
	 * none.
	 */
	@Override
	public final ItemBean getUser(String uid) {
		return EldanexServerService.getInstance().getJCRService()
				.getItemByPath(ServicePaths.getPersonPath(uid));
	}

	/**
	 * Looks up the membership item under one account, unlike the single-argument overload, which
	 * reads the global person.
	 */
	@Override
	public final ItemBean getUser(long actid, final String uid) {
		return EldanexServerService.getInstance().getJCRService()
				.getItemByPath(ServicePaths.getUserPath(actid, uid));
	}

	/**
	 * The membership item is deleted first, ignoring failures. A SERVER install then removes the
	 * user-manager entry; other installs only drop the account id from the person's ACCOUNTS.
	 */
	@Override
	public final void removeUser(long actid, String uid) {
		try {
			EldanexServerService
					.getInstance()
					.getJCRService()
					.delete(ServicePaths.getUserPath(actid, uid));
		} catch (Exception e) {
		}
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			JCRUserManager.removeUser(uid,
					EldanexServerService.getInstance().getJCRWorkspace());
		} else {
			try {
				removeAccountFromUser(actid, uid);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Keeps ACCOUNTS as a set of account ids stored as strings. The item is written only when the
	 * id was not already present, so linking twice does not write again.
	 */
	private static void addAccountToUser(long actid, ItemBean putuser)
			throws Exception {
		Collection<String> list;
		if (putuser
				.hasProperty("ACCOUNTS")) {
			list = (Collection<String>) putuser
					.getProperty("ACCOUNTS");
		} else {
			list = new HashSet<String>();
			putuser.setProperty("ACCOUNTS", list);
		}
		String sid = Long.toString(actid);
		if (Collections.isPresent(sid, list) == false) {
			list.add(sid);
			EldanexServerService.getInstance().getJCRService()
					.update(putuser);
		}

	}

	/**
	 * Does nothing if the person or its ACCOUNTS property is missing. Otherwise it removes the id
	 * from the collection and saves the item.
	 */
	private static void removeAccountFromUser(long actid, String uid)
			throws Exception {
		ItemBean putuser = EldanexServerService
				.getInstance()
				.getJCRService()
				.getItemByPath(ServicePaths.getPersonPath(uid));
		if (putuser != null) {
			if (putuser
					.hasProperty("ACCOUNTS")) {
				Collection<String> list = (Collection<String>) putuser
						.getProperty("ACCOUNTS");
				list.remove(Long.toString(actid));
				EldanexServerService.getInstance().getJCRService()
						.update(putuser);
			}
		}
	}

	/**
	 * Searches ACCOUNT items by keyword only, using an empty map for the property filters. Results
	 * come back paged, with 100 passed as the page argument.
	 */
	@Override
	public final IPagedResult getAccounts(final String filter) {
		Map<String, String> filtermap = new HashMap<String, String>();
		String query = Queries.getByKeywords(ServicePaths.getAccountsPath(),"ACCOUNT", filtermap, filter, null);
		IPagedResult page = EldanexServerService.getInstance().getJCRService().getPagedResult(query, 100);
		return page;
	}

	/**
	 * Returns null when the account does not exist; the callers in this class depend on that to
	 * tell missing from present.
	 */
	@Override
	public final ItemBean getAccount(long actid) {
		ItemBean item = EldanexServerService.getInstance().getJCRService()
				.getItemByPath(ServicePaths.getAccountPath(actid));
		return item;
	}

	/**
	 * The password key is removed before merging, so it cannot be stored on the account. The other
	 * properties overwrite stored values with the same keys.
	 */
	@Override
	public final void updateAccount(long actid, Map<String, Object> props)
			throws Exception {
		props.remove(IUser.PASSWORD);
		ItemBean account = getAccount(actid);
		if (account == null) {
			throw new Exception("Update account called but account "
					+ actid + " does not exists");
		}
		account.getProperties().putAll(props);
		EldanexServerService.getInstance().getJCRService()
				.update(account);
	}
	
	/**
	 * The checks run in order: device license, then that the account exists, then that it is not
	 * deactivated. Only after all three is the user added to the private cloud and the device item
	 * stored.
	 */
	@Override
	public final ItemBean addDevice(long actid, String owner, String user,
			Map<String, String> info) throws Exception {
		int status = EldanexServerService
				.getInstance()
				.getLicenseService()
				.checkDevicesCountAgainstLicense(actid);
		if (status >= 0) {
			throw new Exception("No more device licenses are available");
		}
		ItemBean accnt = getAccount(actid);
		if (accnt == null) {
			throw new Exception("Account does not exist");
		}
			// An account counts as deactivated only when ACTIVATED is present and equals "false"
			// ignoring case; a missing flag counts as active.
			if (accnt.hasProperty(IUser.ACTIVATED)
					&& (accnt
							.getProperty(IUser.ACTIVATED)
							.toString().equalsIgnoreCase(Boolean.FALSE.toString()))) {
				throw new Exception("Account is deactivated");
			}
		// put in gs database
		EldanexServerService
				.getInstance()
				.getCoreService()
				.getPrivateCloudService()
				.addMember(Long.toString(actid),
						user);
		EldanexServerService.getInstance().getJCRService().createPath(ServicePaths.getDevicesPath(actid));
		// The item is named after the user, so each user has at most one device per account;
		// getDevicePath finds it by user id.
		ItemBean device = new ItemBean(user, "DEVICE");
		device.getProperties().putAll(info);
		device.setProperty(IUser.USERID, user);
		if (info.containsKey(IUser.DEVICEID)) {
			device.setProperty(IUser.DEVICEID, info.get(IUser.DEVICEID));
		} else {
			// Without a DEVICEID in info, the id comes from any existing device item, or else is
			// derived by NetworkService from the account and user ids.
			device.setProperty(IUser.DEVICEID, getDeviceId(actid, user));
		}
		device.setProperty(ItemBean.PROPS.CREATED.name(), new Date());
		if (owner != null && !owner.isEmpty())
			device.setProperty(ISpace.OWNER, owner);
		device = EldanexServerService
				.getInstance()
				.getJCRService()
				.add(ServicePaths.getDevicesPath(actid), device);
		return device;
	}

	/**
	 * Returns the stored device item with the person's first and last name copied onto it, or null
	 * if the device is missing. The copy only changes the returned object, but callers that call
	 * update on it also store those names.
	 */
	@Override
	public final ItemBean getDevice(long actid, String userid) {
		ItemBean user = getUser(userid);
		ItemBean bean = EldanexServerService
				.getInstance()
				.getJCRService()
				.getItemByPath(ServicePaths.getDevicePath(actid, userid));
		// If the device is missing but the person has a name, setProperty on null throws; the
		// empty catch means null is still returned.
		try {
			if (user != null) {
				if (user.hasProperty(IUser.FNAME))
					bean.setProperty(IUser.FNAME,
							user.getProperty(IUser.FNAME));
				if (user.hasProperty(IUser.LNAME))
					bean.setProperty(IUser.LNAME,
							user.getProperty(IUser.LNAME));
			}
		} catch (Exception e) {
		}
		return bean;
	}
	
	/**
	 * Prefers the DEVICEID stored on the device; otherwise the id is derived by NetworkService
	 * from the account id and user id.
	 */
	@Override
	public final String getDeviceId(long actid, String userid) {
		String deviceid;
		ItemBean device = getDevice(actid, userid);
		if(device == null){
			deviceid = NetworkService.getDeviceIdFromUserId(Long.toString(actid),userid);
		}else{
			if(device.hasProperty(IUser.DEVICEID)){
				deviceid = device.getProperty(IUser.DEVICEID).toString();
			}else{
				deviceid = NetworkService.getDeviceIdFromUserId(Long.toString(actid),userid);
			}
		}	
		return deviceid;
	}

	@Override
	public final void deleteDevice(long actid, String uid) {
		EldanexServerService.getInstance().getJCRService()
				.delete(ServicePaths.getDevicePath(actid, uid));
		// Only a SERVER install also removes the member from the private cloud, matching the
		// addMember call in addDevice.
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			EldanexServerService.getInstance().getCoreService().getPrivateCloudService().removeMember(Long.toString(actid), uid);
		}
	}

	/**
	 * Expects the account to exist: if getAccount returns null, account.getPath() throws. The
	 * account item is moved to the deactivated location, and the owner's user-manager entry and
	 * person item are removed.
	 */
	@Override
	public final void deactivateAccount(final long actid) {
		List<ItemBean> result = EldanexServerService.getInstance().getJCRService().getItemsByPath(ServicePaths.getUsersPath(actid));
		// Each member's ACCOUNTS loses this id first, so members no longer list the account once
		// it is moved; errors for single members are ignored.
		for (ItemBean item : result) {
			try {
				removeAccountFromUser(actid, item.getName());
			} catch (Exception e) {
			}
		}
		ItemBean account = getAccount(actid);
		// move account
		EldanexServerService.getInstance().getJCRService()
				.move(account.getPath(), ServicePaths.getDeactivatedAccountsPath());
		// remove owner
		JCRUserManager
				.removeUser(
						account.getProperty(ItemBean.PROPS.OWNER.name()).toString(),
						"default");
		// Reads the owner property again after the move; a missing person item is ignored by the
		// empty catch.
		try {
			ItemBean ownerbean = getUser(account
					.getProperty(ItemBean.PROPS.OWNER.name()).toString());
			EldanexServerService.getInstance().getJCRService()
					.delete(ownerbean.getPath());
		} catch (Exception e) {
		}
		LogService.log(
				"owner remove for account "
						+ actid
						+ ", "
						+ account.getProperty(ItemBean.PROPS.OWNER.name()),
				Level.SEVERE);
	}

	/**
	 * Filters devices by owner and by one property. A null or "*" owner, or a null or "*" key,
	 * matches everything. Comparisons ignore case. Example: key "ISONLINE" and value "true" keep
	 * only devices whose ISONLINE property equals "true".
	 */
	@Override
	public final List<ItemBean> getDevices(long actid, String owner, String key, String value) {
		List<ItemBean> ret = new LinkedList<ItemBean>();
		List<ItemBean> beans = new LinkedList<ItemBean>();
		// A server reads the device items of the account, so actid is used only here. Other
		// installs build beans from the contacts service's device maps, setting NAME from USERID.
		if(EldanexServerService.isServer()){
			beans = EldanexServerService.getInstance()
					.getJCRService()
					.getItemsByPath(ServicePaths.getDevicesPath(actid));
		}else{
			List<Map<String,String>> contacts = EldanexServerService.getInstance().getCoreService().getContactsService().getDevices(true);
			for(Map<String,String> contact : contacts){
				try{
					ItemBean item = new ItemBean(contact);
					item.setProperty(ItemBean.PROPS.NAME.name(), contact.get(IUser.USERID));
					beans.add(item);
				}catch(Exception e){}
			}
		}
		for (ItemBean bean : beans) {
			boolean ownerMatches = false;
			boolean propertyMatches = false;
			boolean ok = false;
			
			if(owner != null && !owner.equalsIgnoreCase("*")){
				try {
					if(bean.hasProperty(ItemBean.PROPS.OWNER.name()) && bean.getProperty(ItemBean.PROPS.OWNER.name()).toString().equalsIgnoreCase(owner)){
						ownerMatches = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				ownerMatches = true;
			}
			
			if(key != null && !key.equalsIgnoreCase("*")){
				try {
					// A device without the key never matches. A null value never matches either,
					// because equalsIgnoreCase(null) returns false.
					if(bean.hasProperty(key) && bean.getProperty(key).toString().equalsIgnoreCase(value)){
						propertyMatches = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else{
				propertyMatches = true;
			}
		
			ok = ownerMatches & propertyMatches;
			if(ok){
				ret.add(bean);
			}

		}
		return ret;
	}

	/**
	 * Reads the infrastructure relay and the private cloud domain into string properties. On
	 * failure the map holds only the entries put before the error, or nothing if the relay lookup
	 * itself failed. The actid and uid parameters are not used.
	 */
	@Override
	public final Map<String, String> getRelayInfo(long actid, String uid) {
		Map<String, String> ret = new HashMap<String, String>();
		try {
			Relay info = RelayManager.getInstance()
					.getInfraRelay();
			ret.put(INetwork.RELAYID, info.id);
			ret.put(INetwork.RELAYPROTOCOL, info.protocol);
			ret.put(INetwork.RELAYIP, info.IP);
			ret.put(INetwork.RELAYPORT, Integer.toString(info.port));
			// RELAYDN gets the relay's IP, the same value as RELAYIP.
			ret.put(INetwork.RELAYDN, info.IP);
			ret.put(INetwork.RELAYHTTPS,
					Boolean.toString(info.isHttps));
			ret.put(INetwork.SERVER_DOMAINPROTOCOL, EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainProtocol());
			ret.put(INetwork.SERVER_DOMAIN, EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomain());
			ret.put(INetwork.SERVER_DOMAINPORT, Integer.toString(EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainPort()));
		} catch (Exception e) {
			LogService.log(
					"EXPN.failed to get relay:" + e.getMessage(),
					Level.SEVERE);
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns an empty string for a null device or one without properties, so callers can append
	 * the result without checking.
	 */
	private static String deviceToXml(ItemBean device) {
		StringBuilder builder = new StringBuilder();
		try {
			if (device != null) {
				Map<String, Object> propsmap = device
						.getProperties();
				if (propsmap != null && !propsmap.isEmpty()) {
					builder.append(XMLUtil.xmlStartTag("device"));
					builder.append(XMLUtil
							.mapToXML(propsmap));
					builder.append(XMLUtil.xmlEndTag("device"));
				}
			}

		} catch (Exception e) {
		}
		return builder.toString();
	}

	/**
	 * The account id comes from the request. If it is missing or not a number, only a SERVER
	 * install falls back to the root account; other installs get failure XML. Once the device is
	 * marked offline, the response is success even if that update failed.
	 */
	@Override
	public final String logout(XMLObject xml) {
		String userid = xml.getNodeText("/" + IUser.USERID);
		String deviceid = xml.getNodeText("/" + IUser.DEVICEID);
		long actid;
		try {
			actid = Long.parseLong(xml.getNodeText("/" + IUser.ACCOUNTID));
		} catch (Exception e) {
			// user logging out as client
			if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
				actid = EldanexServerService.getInstance()
						.getRootAccountId();
			} else {
				LogService.log("invalid logout from device(not server):"
						+ userid + "#" + deviceid, Level.SEVERE);
				return ModuleLoader.buildFailedRequestXml("Invalid logout from device:"
						+ userid + "#" + deviceid);
			}
		}
		setOnlineStatus(actid, userid, false);
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		builder.append("<status>success</status>");
		builder.append("</response>");
		return builder.toString();
	}

	/**
	 * Connects the logged-in device to each device named in the request's contact nodes. An
	 * exception while reading the nodes stops the loop for the remaining contacts.
	 */
	private static void linkDevicesFromContacts(long actid, String from,
			XMLObject xml) {
		try {
			List<Node> contacts = xml.getNodes("/contacts/contact");
			for (Node contact : contacts) {
				String to = contact.getTextContent();
				linkDevicePair(actid, to, from, true);
			}
		} catch (Exception e) {
			LogService.log("!!! EXPN.linking devices because "
					+ e.getMessage(), Level.SEVERE);
		}
	}

	/**
	 * Links or unlinks the requesting device and the TO device, depending on the boolean OPTION,
	 * which is false unless it reads "true". Success returns the full login response, so the
	 * client gets its updated device list.
	 */
	@Override
	public final String linkDevices(XMLObject xml) {
		try {
			long actid = Long.parseLong(xml.getNodeText("/" + IUser.ACCOUNTID));
			String from = xml.getNodeText("/" + IUser.USERID);
			String to = xml.getNodeText("/" + IUser.TO);
			boolean connect = Boolean.parseBoolean(xml.getNodeText("/"
					+ IPreferences.OPTION));
			// Self-links are rejected ignoring case. A missing USERID or TO throws a
			// NullPointerException, which becomes failure XML.
			if (from.equalsIgnoreCase(to)) {
				return ModuleLoader.buildStatusXml("failed",
						"Cannot connect to self");
			}
			linkDevicePair(actid, to, from, connect);
			return buildLoginResponse(actid, from, IEldanex.INSTALL_TYPE.CLIENT);
		} catch (Exception e) {
			return ModuleLoader.buildStatusXml("failed", e.getMessage());
		}
	}

	/**
	 * Connecting stores only the from-to direction and needs both device items to exist; if either
	 * is missing, it logs and returns. Disconnecting deletes both directions, each ignoring
	 * failures, so a link created from either side is removed.
	 */
	private static void linkDevicePair(long actid, String to, String from,
			boolean connect) {
		try {
			if (connect) {
				// check from &to exist
				if (EldanexServerService
						.getInstance()
						.getJCRService()
						.getItemByPath(
								ServicePaths.getDevicePath(actid, from)) == null) {
					LogService.log("linkDevices from is invalid."
							+ "actid:" + actid + ", from:" + from, Level.SEVERE);
					return;
				}
				if (EldanexServerService
						.getInstance()
						.getJCRService()
						.getItemByPath(
								ServicePaths.getDevicePath(actid, to)) == null) {
					LogService.log("linkDevices to is invalid."
							+ "actid:" + actid + ".from:" + from + ", to:" + to,
							Level.SEVERE);
					return;
				}
				EldanexServerService
						.getInstance()
						.getJCRService()
						.createPath(
								ServicePaths.getConnectedItemPath(actid, from,
										to));
			} else {
				try {
					EldanexServerService
							.getInstance()
							.getJCRService()
							.delete(ServicePaths.getConnectedItemPath(actid, to,
									from));
				} catch (Exception e) {
				}
				try {
					EldanexServerService
							.getInstance()
							.getJCRService()
							.delete(ServicePaths.getConnectedItemPath(actid,
									from, to));
				} catch (Exception e) {
				}

			}
		} catch (Exception e) {
			LogService.log("EXPN. failed to link devices." + "accountid:"
					+ actid + ", from:" + from + ", to:" + to, Level.WARNING);
		}
	}

	/**
	 * Each child under the user's connected path is named after the linked device's user. Each
	 * name is resolved to the device item, and links whose device no longer exists are skipped.
	 */
	private static List<ItemBean> getContactDevices(long actid, String uid) {
		List<ItemBean> list = EldanexServerService
				.getInstance()
				.getJCRService()
				.getItemsByPath(ServicePaths.getDeviceConnectedPath(actid, uid));
		List<ItemBean> cdevices = new LinkedList<ItemBean>();
		for (ItemBean item : list) {
			try {
				ItemBean contact = EldanexServerService
						.getInstance()
						.getJCRService()
						.getItemByPath(
								ServicePaths.getDevicePath(actid, item.getName()));
				if (contact != null) {
					cdevices.add(contact);
				}
			} catch (Exception e) {
			}
		}
		return cdevices;
	}

	/**
	 * Returns true on success. On failure it logs and throws a new exception carrying the original
	 * message instead of returning false.
	 */
	@Override
	public final boolean changePassword(String uid, String pwd)
			throws Exception {
		try {
			JCRUserManager.changePassword(uid, pwd, EldanexServerService
					.getInstance().getJCRWorkspace());
			return true;
		} catch (Exception e) {
			LogService.log("Unable to change password, err: "
					+ e.getMessage(), Level.SEVERE);
			e.printStackTrace();
			throw new Exception("Unable to change password because "
					+ e.getMessage());
		}
	}

	/**
	 * Needs the account to exist and to have an ACCOUNTNAME or OWNER; otherwise a
	 * NullPointerException reaches registerUserInAccount after the user item was already stored.
	 */
	private void sendNewAccountEmail(long actid, final String uid)
			throws Exception {
		ItemBean actdet = getAccount(actid);
		String actname = null;
		if (actdet.hasProperty(IUser.ACCOUNTNAME))
			actname = actdet.getProperty(IUser.ACCOUNTNAME).toString();
		else
			actname = actdet.getProperty(ItemBean.PROPS.OWNER.name()).toString();

		StringBuilder usermsg = new StringBuilder();
		usermsg.append("Hello,\n");
		usermsg.append("You have been been added to " + actname + ".");
		usermsg.append("\n\nYou will need to create a new account.");
		usermsg.append("\n\nPlease follow this link: ");
		StringBuilder baseURL = new StringBuilder();
		WebAppsConnection conn = new WebAppsConnection();
		baseURL.append(conn.getBaseURL());
		// The link carries the account id, user id and install type, encrypted by
		// EncryptionService into the data parameter of the newaccount page.
		Map<String, String> info = new HashMap<String, String>();
		info.put(IUser.ACCOUNTID, Long.toString(actid));
		info.put(IUser.USERID, uid);
		info.put(IPreferences.INSTALLTYPE,EldanexServerService.getInstance()
				.getInstallType().name());
		baseURL.append("b6/");
		baseURL.append("newaccount?"
				+ "data"
				+ "="
				+ EncryptionService.encryptMap(info, true));
		usermsg.append("<a href=\"" + baseURL + "\">" + baseURL + "</a>");

		Set<String> tos = new HashSet<String>();
		tos.add(uid);
		LogService.log(
				"Sending new account email to: " + tos + ", link: " + baseURL,
				Level.WARNING);
		EldanexServerService.getInstance().getCoreService()
				.getMessageService()
				.sendEmail(tos, "You were added to Eldanex account " + actname,
						usermsg.toString());
	}

	/**
	 * Takes the device from getDevice and saves it, so a missing device throws inside the try and
	 * is only logged. Going online also resets PINGCOUNT to "0".
	 */
	@Override
	public final void setOnlineStatus(long actid, String uid, boolean isOnline) {
		try {
			ItemBean device = getDevice(actid, uid);
			if (isOnline) {
				device.setProperty(INetwork.PINGCOUNT, "0");
			}
			device.setProperty(INetwork.ISONLINE, Boolean.toString(isOnline));
			EldanexServerService.getInstance().getJCRService()
					.update(device);
			// Only the offline change is logged; the ternary therefore always gives "!!!offline".
			if (!isOnline)
				LogService.log(
						">> setting device:"
								+ ((isOnline) ? "online" : "!!!offline")
								+ ", accountid:" + actid + ", device:" + uid,
						Level.WARNING);
		} catch (Exception e) {
			LogService.log(
					"EXPN.set online status:" + "actid:" + actid + ", userId:"
							+ uid + ", status:" + isOnline + ", err:"
							+ e.getMessage() + ", ST:"
							+ LogService.getAllMessages(e), Level.WARNING);
		}
	}

	/**
	 * Returns false for a missing device, a missing ISONLINE property, or any value other than
	 * "true" ignoring case.
	 */
	@Override
	public final boolean isOnline(long actid, String deviceid) {
		boolean ret = false;
		try {
			ret = Boolean.parseBoolean(getDevice(actid, deviceid)
					.getProperty(INetwork.ISONLINE).toString());
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Saves one property on the device as given; a missing device or a failed update is logged,
	 * not thrown.
	 */
	@Override
	public final void setDeviceProperty(long actid, String uid, String prop,
			String value) {
		try {
			ItemBean device = getDevice(actid, uid);
			device.setProperty(prop, value);
			EldanexServerService.getInstance().getJCRService()
					.update(device);
		} catch (Exception e) {
			LogService.log("EXPN.set prop:" + "actid:" + actid + ", userId:"
					+ uid + ", prop:" + prop + ":" + value + ", err:"
					+ e.getMessage(), Level.WARNING);
		}
	}

	/**
	 * Sends at most one shared-files email per account, user and space every four hours, keeping
	 * the time of the last send in that space's options. Throws when it is too soon.
	 */
	@Override
	public final void sendNewSendEmail(long actid, String uid,
			final String id, IService service) throws Exception {
		String lasttimekey = ModuleLoader.createPrefId(actid, uid,
				"EMAILSENTTIME");

		// check for last send time
		long lastsend = 0;
		String lastemailsent = null;
		try {
			Map<String, Object> spaceoptions = service.getSpaceService()
					.getSpaceOptions(id);
			lastemailsent = (String) spaceoptions.get(lasttimekey);
			// A missing or non-numeric time leaves lastsend at 0, which counts as never sent.
			lastsend = Long.parseLong(lastemailsent);
		} catch (Exception e) {
		}

		boolean canSend = false;
		Calendar retryTime = Calendar.getInstance();
		// Example: a last send at 10:00 gives a retry time of 14:00. A call at 13:59 throws with
		// that time, and a call at 14:01 sends.
		if (lastsend > 0) {
			retryTime.setTimeInMillis(lastsend);
			// 4 hours
			retryTime.add(Calendar.HOUR, 4);
			Date now = Calendar.getInstance().getTime();
			// enough waiting ?
			canSend = now.after(retryTime.getTime());
		} else {
			// email never sent
			canSend = true;
		}

		if (canSend) {
			ItemBean actdet = getAccount(actid);
			String actname = null;
			if (actdet.hasProperty(IUser.ACCOUNTNAME))
				actname = actdet.getProperty(IUser.ACCOUNTNAME)
						.toString();
			else
				actname = actdet.getProperty(
						ItemBean.PROPS.OWNER.name()).toString();
			// Lowercased so the person lookup matches how registerUserInAccount stores ids.
			// Without a person item, the email offers an encrypted sign-up link instead of the
			// manage page.
			uid = uid.toLowerCase();
			ItemBean user = getUser(uid);
			boolean newuser = false;
			if (user == null) {
				newuser = true;
			}

			StringBuilder usermsg = new StringBuilder();
			usermsg.append("Hello,\n");
			usermsg.append(actname + " has shared files with you via Eldanex.");
			if (newuser)
				usermsg.append("\n\nYou will need to create a new account.");
			usermsg.append("\n\nPlease follow this link: ");
			StringBuilder baseURL = new StringBuilder();
			WebAppsConnection conn = new WebAppsConnection();
			baseURL.append(conn.getBaseURL());
			baseURL.append("b6/");
			if (newuser) {
				Map<String, String> info = new HashMap<String, String>();
				info.put(IUser.ACCOUNTID, Long.toString(actid));
				info.put(IUser.USERID, uid);
				baseURL.append("newaccount?"
						+ "data"
						+ "="
						+ EncryptionService.encryptMap(info, true));
			} else
				baseURL.append("manage");
			usermsg.append(baseURL);

			Set<String> tos = new HashSet<String>();
			tos.add(uid);

			EldanexServerService
					.getInstance()
					.getCoreService()
					.getMessageService()
					.sendEmail(
							tos,
							"Files shared with you via Eldanex by " + actname,
							usermsg.toString());
			// update email send time
			service.getSpaceService().updateSpaceOption(id, lasttimekey,
					Long.toString((new Date()).getTime()));
			return;
		} else {
			throw new Exception(
					"Too soon to send notification. Next notification can be sent after "
							+ retryTime.getTime());
		}

	}

	// builds the login response xml with status, licenses and devices
	private String buildLoginResponse(long actid, final String uid,
			IEldanex.INSTALL_TYPE type) throws Exception {
		// The install type passed in selects which license XML the license service adds: CLIENT
		// for device logins and links, SERVER for password logins.
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		builder.append(XMLUtil.xmlTag("status", "success"));
		builder.append(EldanexServerService.getInstance().getLicenseService()
				.getLicensesAsXML(actid, type));
		builder.append(getDevicesAsXML(actid, uid));
		builder.append("</response>");
		return builder.toString();
	}

	/**
	 * Produces three sections: mydevices with the caller's own device, contactdevices with the
	 * linked devices, and, on a SERVER install only, contacts with this server's self ids. A
	 * failure in the first section leaves mydevices empty and still builds the others.
	 */
	@Override
	public final String getDevicesAsXML(long actid, String uid) {
		StringBuilder builder = new StringBuilder();
		builder.append(XMLUtil.xmlStartTag("mydevices"));
		try {
			ItemBean mydevice = getDevice(actid, uid);
			builder.append(deviceToXml(mydevice));
		} catch (Exception e) {
		}
		builder.append(XMLUtil.xmlEndTag("mydevices"));

		List<ItemBean> cdevices = getContactDevices(actid, uid);
		builder.append(XMLUtil.xmlStartTag("contactdevices"));
		try {
			boolean managed = EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED;
			String uuid = EldanexServerService.getInstance()
					.getCoreService()
					.getUserService().getSelfID();
			for (ItemBean contact : cdevices) {
				try {
					//if managed installation, leave its own userid out of the contacts list
					if (contact.hasProperty(IUser.USERID)
							&& (!managed || !contact.getProperty(IUser.USERID)
									.toString()
									.equalsIgnoreCase(uuid))) {
						builder.append(deviceToXml(contact));
					}
				} catch (Exception e) {
					LogService.log(
							"!EXPN. failed to get device as XML."
									+ "device:" + actid + ", device:" + uid
									+ ", err:" + e.getMessage() + "\n>device:"
									+ contact, Level.SEVERE);
				}
			}
			// return default
			if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
				builder.append(deviceToXml(getDevice(
						EldanexServerService.getInstance().getRootAccountId(),
						EldanexServerService.getInstance().getRootUserId())));
			}
		} catch (Exception e) {
			LogService.log("!EXPN. failed to get devices as XML:"
					+ actid + ", device:" + uid + ", err:"
					+ e.getMessage() + ", trace:"
					+ LogService.getStackTrace(e, 10), Level.SEVERE);
			e.printStackTrace();
		}
		builder.append(XMLUtil.xmlEndTag("contactdevices"));

		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			builder.append(XMLUtil.xmlStartTag("contacts"));
			builder.append("<contact>" + "<USERID>"
					+ EldanexServerService.getInstance().getCoreService()
							.getUserService().getSelfID()
					+ "</USERID>" + "<DEVICEID>"
					+ EldanexServerService.getInstance().getCoreService()
							.getNetworkService().getSelfDeviceID()
					+ "</DEVICEID>" + "</contact>");
			builder.append(XMLUtil.xmlEndTag("contacts"));
		}
		return builder.toString();
	}

	/**
	 * Both the lookup and the load run under the cache lock. A missing device makes getProperties
	 * throw a NullPointerException to the caller, and nothing is cached. A cached entry stays in
	 * use even if the device changes later.
	 */
	@Override
	public final DeviceNetworkInfo getDeviceNetworkInfo(final long actid,
			final String uid) {
		String key = actid + uid;
		DeviceNetworkInfo info = null;
		synchronized (deviceInfoCache) {
			info = deviceInfoCache.get(key);
		}
		if (info == null) {
			synchronized (deviceInfoCache) {
				ItemBean bean = getDevice(actid, uid);
				info = new DeviceNetworkInfo(bean.getProperties(), 2000);
				deviceInfoCache.put(key, info);
			}
		}
		return info;
	}
}

/*
 * Acts as the process-wide server facade: one eagerly created instance, reached through
 * getInstance(), holds the database, persistence, core, protocol and JCR services and the account,
 * license, space, permission, presence, MFA, notification, preference and payment services. The
 * static login() builds them in a fixed order and retries the core login. For SERVER and
 * SERVER_MANAGED installs it then creates the root account, updates the root device record,
 * upgrades old spaces and imports private cloud members before saving the install as initialised.
 * completeSetup() writes the setup answers into EldanexProperties and then calls login(), so until
 * login() has run most getters return null and getCoreService() throws. logout() closes the
 * services again, session helpers keep per-user state on the IWebApp session, and remote calls go
 * to the URL built by buildServerUrl().
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.AuthenticationInfo;
import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPlatformService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IStrings;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.MessageService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.util.GenericPlatformService;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.common.util.ItemBean;
import com.eldanex.common.util.RunProcessFile;
import com.eldanex.common.util.WebUtil;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.EldanexService;
import com.eldanex.core.service.IService;
import com.eldanex.jcr.IJCRService;
import com.eldanex.jcr.JCRServiceStatic;
import com.eldanex.jcr.JCRUserManager;
import com.eldanex.persistence.sql.service.SQLService;
import com.eldanex.providers.h2.H2Provider;
import com.eldanex.service.ext.service.ProtocolService;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.IAccountService;
import com.eldanex.web.shared.service.IEldanexServerService;
import com.eldanex.web.shared.service.ILicenseService;
import com.eldanex.web.shared.service.IMFAService;
import com.eldanex.web.shared.service.INotificationService;
import com.eldanex.web.shared.service.IPaymentService;
import com.eldanex.web.shared.service.IPermissionsService;
import com.eldanex.web.shared.service.IPreferencesService;
import com.eldanex.web.shared.service.IPresenceService;
import com.eldanex.web.shared.service.ISpaceService;
import com.eldanex.web.shared.service.Relay;
import com.eldanex.web.shared.service.RelayManager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class EldanexServerServiceImpl implements IEldanexServerService {
	/**
	 * Subdirectory name, under the platform system directory, that holds the standalone JCR
	 * repository created in login().
	 */
	private String                       jcrDirName           = "jcr";

	/**
	 * Single eager instance that every static and instance method works on; login() fills its
	 * fields instead of creating a new object.
	 */
	private static final EldanexServerServiceImpl	instance						= new EldanexServerServiceImpl();

	/**
	 * Set by login() once the services are built, and later login() calls then return at once. It
	 * is set before the root account steps run, so an exception after that point is not retried by
	 * another login() call.
	 */
	private boolean                      initialized          = false;

	private IJCRService                  jcrService;
	private ProtocolService              protocolService;
	private IPlatformService             platformService;

	/**
	 * Database provider and persistence layer, kept public; both are built at the start of
	 * login(), and the database provider is also handed to the protocol service.
	 */
	public IDatabaseService              dbs;
	public IPersistenceService           persistenceService;
	/**
	 * Core service; getCoreService() and getRootAccountId() go through it, so they fail with a
	 * NullPointerException until login() has created it.
	 */
	private EldanexService eldanexService;

	private IAccountService              accountService;
	private ILicenseService              licenseService;
	private ISpaceService                spaceService;
	private IPermissionsService          permissionsService;
	private IPresenceService             presenceService;
	private IMFAService                  mfaService;
	private INotificationService         notificationService;
	private IPreferencesService          preferencesService;
	private IPaymentService              paymentService;

	/**
	 * Protected, so code outside this package and its subclasses reaches the shared object only
	 * through getInstance().
	 */
	protected EldanexServerServiceImpl() {
		;
	}

	/**
	 * Runs the full startup at most once per process; it returns immediately when the instance is
	 * already initialised.
	 */
	public static void login() throws Exception {
		if (instance.initialized) {
			return;
		}

		// The order below matters: persistence needs the database provider, the core EldanexService
		// needs persistence and the platform service, and the protocol service needs the logged-in
		// core service.
		instance.platformService = new GenericPlatformService(new File(EldanexProperties.getProperty(IPreferences.SYSTEMPATH)), new File(EldanexProperties.getProperty(IPreferences.DOWNLOADPATH)));
		instance.dbs = new H2Provider();
		instance.persistenceService = new SQLService(instance.dbs);
		instance.eldanexService = new EldanexService(instance.persistenceService, instance.platformService);

		// cnt is tested before it is incremented, so the body runs with cnt 1 to 5, giving at most
		// five login attempts. The log shows the already incremented value, 2 for the first
		// failure up to 6 for the fifth, and each failure, the fifth included, is followed by a
		// wait. After the fifth failure the loop ends and startup goes on.
		int cnt = 1;
		while (cnt++ < 6) {
			try {
				instance.eldanexService.login(EldanexProperties.propertiesToMap());
				break;
			}
			catch (Exception e) {
				LogService.log("Failed to login because " + e.getMessage() + ". Retrying " + cnt + ", of "
						+ 5, Level.SEVERE);
				// wait() needs the monitor of instance; the wait ends early if another thread
				// calls notify on instance.
				synchronized (instance) {
					// Waits for a minute
					instance.wait(60 * 1000);
				}
			}
		}

		// The protocol service takes the service of the logged-in core and is initialised with the
		// root user ID from the properties and the same database provider.
		instance.protocolService = new ProtocolService(instance.eldanexService.getService());
		instance.protocolService.init(instance.getRootUserId(), instance.dbs);

		// Only server installs get a JCR repository; for other install types jcrService stays
		// null.
		if (instance.getInstallType() == IEldanex.INSTALL_TYPE.SERVER || instance.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			// JCR_STANDALONE defaults to true when unset; parseBoolean gives false for any value
			// other than true in any case, and an exception while reading the property keeps true.
			boolean standAlone = true;
			try {
				if (EldanexProperties.getProperty("JCR_STANDALONE") != null) {
					standAlone = Boolean.parseBoolean(EldanexProperties.getProperty("JCR_STANDALONE"));
				}
			}
			catch (Exception e) {
				;
			}
			
			if (!standAlone) {
				// Non-standalone mode locates the repository through the JNDI path in
				// JCR_JNDIPATH; the anonymous subclass overrides init() with an empty body before
				// getJCRService() returns the service.
				instance.jcrService = new JCRServiceStatic(instance.getJCRWorkspace(), EldanexProperties.getProperty("JCR_ADMINID"), EldanexProperties.getProperty("JCR_ADMINPASSWORD"), EldanexProperties.getProperty("JCR_JNDIPATH")) {
					public void init() {
					}
				}.getJCRService();

			}
			else {
				// Standalone mode uses the config/h2_repo.xml configuration, with the repository
				// stored in the jcr directory under the platform system directory.
				instance.jcrService = new JCRServiceStatic(instance.getJCRWorkspace(), EldanexProperties.getProperty("JCR_ADMINID"), EldanexProperties.getProperty("JCR_ADMINPASSWORD"), "config/h2_repo.xml", new File(instance.platformService.getSystemDir(), instance.jcrDirName)) {
					public void init() {
					}
				}.getJCRService();
			}
		}

		// Feature services are created only after the core, protocol and JCR services exist.
		instance.licenseService = new LicenseServiceImpl();
		instance.accountService = new AccountServiceImpl();
		instance.spaceService = new ShortCodeSpaceService();
		instance.permissionsService = new PermissionsServiceImpl();
		instance.presenceService = new DevicePinger();
		instance.mfaService = new MfaServiceImpl();
		instance.notificationService = new NotificationService();
		instance.preferencesService = new PreferencesServiceImpl();
		instance.paymentService = new PaymentServiceImpl();

		// Key sets are initialised after every feature service has been assigned.
		ModuleLoader.initKeySets();

		instance.initialized = true;

		if (instance.getInstallType() == IEldanex.INSTALL_TYPE.SERVER || instance.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			IAccountService accountService = instance.getAccountService();
			// creates the root account
			try {
				// ACCOUNTNAME is derived from the root user ID by WebUtil.extractDomainName; a
				// failure is only logged, and the props below then carry whatever ACCOUNTNAME the
				// properties already held.
				String ownerName = WebUtil.extractDomainName(EldanexProperties.getProperty(IUser.USERID));
				EldanexProperties.setProperty(IUser.ACCOUNTNAME, ownerName);
			}
			catch (Exception e) {
				LogService.log("Could not set ACCOUNTNAME", Level.SEVERE);
			}

			// Account properties carry name, install type and the core account ID; user properties
			// mark the root user as a ROOTADMIN named System Admin whose email is the root user
			// ID.
			Map<String, String> props = new HashMap<String, String>();
			props.put(IUser.ACCOUNTNAME, EldanexProperties.getProperty(IUser.ACCOUNTNAME));
			props.put(IPreferences.INSTALLTYPE, EldanexProperties.getProperty(IPreferences.INSTALLTYPE));
			props.put(IUser.ACCOUNTID, Long.toString(instance.getRootAccountId()));
			Map<String, String> userprops = new HashMap<String, String>();
			userprops.put(IUser.FNAME, "System");
			userprops.put(IUser.LNAME, "Admin");
			userprops.put(IUser.EMAIL, instance.getRootUserId());

			userprops.put("ROLE", IUser.USER_ROLE.ROOTADMIN.name());

			// Runs on every startup; any exception from addAccount is logged as a warning and
			// startup continues.
			try {
				accountService.addAccount(instance.getRootUserId(), instance.getRootPassword(), userprops, props);
			}
			catch (Exception e) {
				LogService.log("EXPN.addroot account:" + e.getMessage(), Level.WARNING);
			}
			
			if(instance.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
				// first get account
				instance.getAccountService().getAccount(instance.getRootAccountId());
				
				// Managed servers get the default package and two feature values of 100 only when
				// the root account has no license, so a restart does not assign them again.
				List<?> licenses = instance.getLicenseService().getLicenses(instance.getRootAccountId());
				if(licenses == null || licenses.isEmpty()) {
					instance.getLicenseService().assignLicense(instance.getRootAccountId(), "Package_Managed", "Upon account creation", 5, 3650);
					instance.getLicenseService().setFeatureValue(instance.getRootAccountId(), ILicense.FEATURES_LICENSE_USERS.Users_Count.name(),"100");
					instance.getLicenseService().setFeatureValue(instance.getRootAccountId(), ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name(),"100");
				}
			}
			
			// The core self info gets the root owner, user, device and account IDs before it is
			// stored as the root device record.
			Map<String, String> selfprop = instance.getCoreService().getUserService().getSelfInfo();
			selfprop.put(ItemBean.PROPS.OWNER.name(), instance.getRootUserId());
			selfprop.put(IUser.USERID, instance.getRootUserId());
			selfprop.put(IUser.DEVICEID, instance.getRootDeviceId());
			selfprop.put(IUser.ACCOUNTID, Long.toString(instance.getRootAccountId()));

			if (instance.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
				// Only a SERVER install registers itself as an infrastructure relay, keyed by the
				// root account ID and using the private cloud domain, port and HTTPS flag.
				RelayManager.getInstance().addInfraRelay(new Relay(Long.toString(instance.getRootAccountId()), instance.getCoreService().getPrivateCloudService().getDomain(), instance.getCoreService().getPrivateCloudService().getDomainPort(), Boolean.parseBoolean(instance.getCoreService().getPrivateCloudService().getDomainHttps())));
				// set installation type
				selfprop.put(INetwork.PEERTYPE, Byte.toString(INetwork.PEER_HTTP_EXT));
				selfprop.put( IPreferences.INSTALLTYPE,IEldanex.INSTALL_TYPE.SERVER.name());
			}
			else if (instance.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
				selfprop.put(INetwork.PEERTYPE, Byte.toString(INetwork.PEER_HTTP_EXT));
				selfprop.put( IPreferences.INSTALLTYPE,IEldanex.INSTALL_TYPE.SERVER_MANAGED.name());
			}

			// Each domain property is copied in its own try block, so a failure on one does not
			// skip the others.
			try {
				selfprop.put(INetwork.DOMAIN, EldanexProperties.getProperty(INetwork.DOMAIN));
			}
			catch (Exception e) {
				;
			}
			try {
				selfprop.put(INetwork.DOMAINPORT, EldanexProperties.getProperty(INetwork.DOMAINPORT));
			}
			catch (Exception e) {
				;
			}
			try {
				selfprop.put(INetwork.DOMAINHTTPS, EldanexProperties.getProperty(INetwork.DOMAINHTTPS));
			}
			catch (Exception e) {
				;
			}

			// The device record is updated first, then read back from the account service, and its
			// property string is pushed into the core contact info for the root device.
			instance.getAccountService().updateDeviceInfo(instance.getRootAccountId(), instance.getRootUserId(), selfprop);
			instance.getCoreService().getContactsService().updateContactInfo(instance.getRootUserId(), instance.getRootDeviceId(), instance.getAccountService().getDevice(instance.getRootAccountId(), instance.getRootUserId()).getPropertiesAsString(), false);

			// The legacy space upgrade checks install type and its preference flag itself; member
			// import runs only for SERVER.
			instance.upgradeLegacySpaces();
			if (instance.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
				instance.importPrivateCloudMembers();
			}
		}

		// checks if we are behind http or not
		instance.getCoreService().getNetworkService().detectHTTP();
		// ISINITED is saved only after everything above has finished without throwing.
		EldanexProperties.setProperty("ISINITED", Boolean.TRUE.toString());
		EldanexProperties.save();

		// Runs a task to start the user's start up script, if any
		new Thread() {
			@Override
			public void run() {
				try {
					String ext;
					// An OS name containing windows, in any case, selects startup.bat and any
					// other name selects startup.sh, both looked up in the configuration
					// directory.
					if (System.getProperty("os.name").toLowerCase().contains("windows")) {
						ext = ".bat";
					}
					else {
						ext = ".sh";
					}

					File startUpScript = new File(DownloadService.getConfDir(), "startup" + ext);
					File log = new File(DownloadService.getConfDir(), "startup.log");
					if (startUpScript.exists()) {
						try {
							// Output goes to startup.log in the configuration directory; the exit
							// value is only logged, so a non-zero result changes nothing else.
							int exitVal = RunProcessFile.runFile(startUpScript, log);
							LogService.log("Finished running startup script, exitValue: " + exitVal + ", log: " + log.getAbsolutePath(), Level.WARNING);
						}
						catch (Exception e) {
							LogService.log("Failed to run startup script, with error: " + e.getMessage(), Level.SEVERE);
						}
					}
				}
				catch (Exception e) {
					LogService.log("Failed to running startup script, because: " + e.getMessage(), Level.WARNING);
				}
			}
		}.start();
	}

	private void upgradeLegacySpaces() {
		// One-time migration for SERVER installs: the preference upgradeFrom606 on the root user
		// records that it has run.
		if (getInstallType() == IEldanex.INSTALL_TYPE.SERVER && !getPreferencesService().getBoolean(getRootAccountId(), getRootUserId(), "upgradeFrom606", false)) {
			try {
				// upgrade sent spaces
				List<Map<String, String>> spaces = getCoreService().getSpaceService().getSpaces(ISpace.SPACE_TYPE_SENT);
				for (Map<String, String> space : spaces) {
					// UID_SHORT in the space options holds the short ID; a space is migrated only
					// when that ID is non-empty and the local space service has no code for it
					// yet.
					String ssID = getCoreService().getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID)).get("UID_SHORT");
					if (ssID != null && !ssID.isEmpty() && getSpaceService().getCode(ssID) == null) {
						// create short code
						try {
							StringBuilder sb = new StringBuilder();
							sb.append(XMLUtil.xmlTag("UID_SHORT", ssID));
							// The remote sc action is asked about the short ID; only a status of
							// success, in any case, leads to a local short code built from the
							// FROM and DEVICEIDFROM values under /space.
							String res = NetworkService.serverAction("Eldanex", IEldanex.eldanexSystemDeviceId, "sc", sb.toString());
							XMLObject xmlObject = new XMLObject(res);
							if (xmlObject.getNodeText("/status").equalsIgnoreCase("success")) {
								Map<String, String> osp = xmlObject.getProperties("/space");
								getSpaceService().createShortCode(getRootAccountId(), osp.get(IUser.FROM), osp.get(IUser.DEVICEIDFROM), space.get(ISpace.SPACEID), space.get(ISpace.TYPE), ssID);
							}
						}
						catch (Exception e) {
							// A failure on one space is printed and the loop goes on with the
							// next.
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// upgrade file upload spaces
				List<Map<String, String>> spaces = getCoreService().getSpaceService().getSpaces(ISpace.SPACE_TYPE_FILEUPLOAD);
				for (Map<String, String> space : spaces) {
					String ssID = getCoreService().getSpaceService().getSpaceOptions(space.get(ISpace.SPACEID)).get("UID_SHORT");
					if (ssID != null && !ssID.isEmpty() && getSpaceService().getCode(ssID) == null) {
						// create short code
						try {
							StringBuilder sb = new StringBuilder();
							sb.append(XMLUtil.xmlTag("UID_SHORT", ssID));
							String res = NetworkService.serverAction("Eldanex", IEldanex.eldanexSystemDeviceId, "sc", sb.toString());
							XMLObject xmlObject = new XMLObject(res);
							if (xmlObject.getNodeText("/status").equalsIgnoreCase("success")) {
								Map<String, String> osp = xmlObject.getProperties("/space");
								getSpaceService().createShortCode(getRootAccountId(), osp.get(IUser.FROM), osp.get(IUser.DEVICEIDFROM), space.get(ISpace.SPACEID), space.get(ISpace.TYPE), ssID);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// The flag is written after both passes even when single spaces failed, so those
				// spaces are not retried on later startups.
				getPreferencesService().set(getRootAccountId(), getRootUserId(), "upgradeFrom606", true + "");
			}
			catch (Exception e) {
				;
			}
		}
	}

	private void importPrivateCloudMembers() {
		// Sources are read in turn: pc-impex.xml in the configuration directory, then getMembers()
		// with no argument, with an empty string and with the root account ID as text.
		// importDevices skips users that already have a device, so a member found in several
		// sources is added once.
		if (getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			// import from pc-impex.xml first
			File pcFile = new File(DownloadService.getConfDir(), "pc-impex.xml");
			try {
				XMLObject xmlObject = new XMLObject(pcFile);
				List<Node> memberNodes = xmlObject.getNodes("/members/member");
				List<Map<String, String>> maps = new LinkedList<Map<String, String>>();
				for (Node node : memberNodes) {
					try {
						// A member node that cannot be read is logged and skipped; the rest of the
						// file is still imported.
						Map<String, String> nodemap = node.getProperties();
						maps.add(nodemap);
					}
					catch (Exception e) {
						LogService.log("EXPN.reading pc record, err:" + e.getMessage(), Level.WARNING);
						e.printStackTrace();
					}
				}

				importDevices(maps);
			}
			catch (Exception e1) {
				LogService.log("EXPN.reading from pcimpex:" + pcFile + ", err:" + e1.getMessage(), Level.WARNING);
			}

			// import all members
			List<Map<String, String>> maps = instance.getCoreService().getPrivateCloudService().getMembers();
			importDevices(maps);

			maps = instance.getCoreService().getPrivateCloudService().getMembers("");
			importDevices(maps);
			String domainName = getRootAccountId() + "";
			maps = instance.getCoreService().getPrivateCloudService().getMembers(domainName);
			importDevices(maps);
		}
	}

	/**
	 * Adds each member as a device of the root account, owned by the root user and keyed by its
	 * USERID, unless the account service already returns a device for that ID. Per-member failures
	 * are logged and the loop continues; a null list ends in the outer catch.
	 */
	private void importDevices(List<Map<String, String>> maps) {
		try {
			long accountId = getRootAccountId();
			for (Map<String, String> member : maps) {
				try {
					ItemBean device = accountService.getDevice(accountId, member.get(IUser.USERID));
					if (device == null) {
						accountService.addDevice(accountId, getRootUserId(), member.get(IUser.USERID), member);
					}
				}
				catch (Exception e) {
					LogService.log("EXPN.failed to import " + member + " because " + e.getMessage(), Level.WARNING);
				}
			}
		}
		catch (Exception e) {
			LogService.log("EXPN.failed to import v5 device because " + e.getMessage(), Level.WARNING);
		}
	}

	/**
	 * Shuts down in a fixed order: task pool, presence, protocol, core, JCR, then license. Each
	 * step has its own try block, so a failing or never-created service does not stop the rest.
	 * initialized stays true, so a later login() returns at once.
	 */
	@Override
	public void logout() throws Exception {
		try {
			AsyncTaskPool.getInstance().shutdown();
		}
		catch (Exception e) {
			;
		}

		try {
			presenceService.close();
		}
		catch (Exception e) {
			;
		}

		try {
			protocolService.close();
		}
		catch (Exception e) {
			;
		}

		try {
			eldanexService.logout();
		}
		catch (Exception e) {
			;
		}

		try {
			jcrService.shutdown();
		}
		catch (Exception e) {
			;
		}

		try {
			licenseService.close();
		}
		catch (Exception e) {
			;
		}

		LogService.log("Server service is shutdown", Level.SEVERE);
	}

	public static IEldanexServerService getInstance() {
		return instance;
	}

	@Override
	public IJCRService getJCRService() {
		return jcrService;
	}

	@Override
	public IService getCoreService() {
		return eldanexService.getService();
	}

	@Override
	public IAccountService getAccountService() {
		return accountService;
	}

	@Override
	public ILicenseService getLicenseService() {
		return licenseService;
	}

	@Override
	public ISpaceService getSpaceService() {
		return spaceService;
	}

	@Override
	public IPermissionsService getPermissionsService() {
		return permissionsService;
	}

	@Override
	public IMFAService getMFAService() {
		return mfaService;
	}

	@Override
	public INotificationService getNotificationService() {
		return notificationService;
	}

	@Override
	public IPreferencesService getPreferencesService() {
		return preferencesService;
	}

	/**
	 * Read from JCR_WORKSPACE on each call; completeSetup sets it to default for SERVER installs.
	 */
	@Override
	public String getJCRWorkspace() {
		return EldanexProperties.getProperty("JCR_WORKSPACE");
	}

	/**
	 * The stored values are read back by getSessionAccountId, getSessionUserId and getPassword.
	 */
	@Override
	public void saveLoginSession(IWebApp app, String userId, String password, long accountId) {
		app.setSessionAttribute(IUser.ACCOUNTID, accountId);
		app.setSessionAttribute(IUser.USERID, userId);
		app.setSessionAttribute(IUser.PASSWORD, password);
	}

	@Override
	public long getSessionAccountId(IWebApp app) {
		// Throws when the attribute is missing or not a number, for example on a session where
		// saveLoginSession was never called.
		return Long.parseLong(app.getSessionAttribute(IUser.ACCOUNTID).toString());
	}

	@Override
	public String getSessionUserId(IWebApp app) {
		// Gives an empty string instead of throwing when no user is stored on the session.
		String uid = "";
		try {
			uid = app.getSessionAttribute(IUser.USERID).toString();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return uid;
	}

	@Override
	public long getRootAccountId() {
		// Taken from the core user service, so it needs login() to have created the core service.
		return getCoreService().getUserService().getAccountId();
	}

	@Override
	public String getRootUserId() {
		return EldanexProperties.getProperty(IUser.USERID);
	}

	@Override
	public String getRootDeviceId() {
		return EldanexProperties.getProperty(IUser.DEVICEID);
	}

	@Override
	public String getRootPassword() {
		return EldanexProperties.getProperty(IUser.PASSWORD);
	}

	/**
	 * SERVER_MANAGED uses the password stored on the session, SERVER uses the root password from
	 * the properties, and any other type gets an empty string. A failure, such as no session
	 * password, logs the session out to /b6/manage and still returns the empty string.
	 */
	public String getPassword(IWebApp app) {
		String pass = "";
		try {
			if (getInstallType().equals(IEldanex.INSTALL_TYPE.SERVER_MANAGED)) {
				pass = app.getSessionAttribute(IUser.PASSWORD).toString();
			}
			else if (getInstallType().equals(IEldanex.INSTALL_TYPE.SERVER)) {
				pass = getRootPassword();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			app.logout("/b6/manage");
		}
		return pass;
	}

	@Override
	public boolean isServerAdmin(IWebApp app) {
		// Case-insensitive match of the session user against the core self ID.
		return getSessionUserId(app).equalsIgnoreCase(getCoreService().getUserService().getSelfID());
	}

	@Override
	public boolean authenticate(long accountId, String userId, String password) throws Exception {
		// accountId is not used; the check is done by the JCR user manager against the configured
		// workspace.
		return JCRUserManager.authenticate(userId, password, getJCRWorkspace());
	}

	@Override
	public IPresenceService getPresenceService() {
		return presenceService;
	}

	@Override
	public com.eldanex.service.ext.service.IService getLocalService(long accountId) {
		// A new wrapper is built on each call; none is cached.
		return new com.eldanex.service.ext.service.EldanexService(getCoreService(), accountId);
	}

	@Override
	public com.eldanex.service.ext.service.IService getRemoteService(long accountId, String username, String deviceId) throws Exception {
		return new com.eldanex.service.ext.service.EldanexService(getCoreService(), accountId, username, deviceId);
	}

	@Override
	public com.eldanex.service.ext.service.IService getService(long accountId, String userId) throws Exception {
		com.eldanex.service.ext.service.IService service;
		// Picks a local service when the device name for userId in the account equals the core
		// self ID, ignoring case, and a remote one with that device's DEVICEID otherwise. Any
		// exception, a null device included, falls back to the local service.
		try {
			ItemBean device = getAccountService().getDevice(accountId, userId);
			if (getCoreService().getUserService().getSelfID().equalsIgnoreCase(device.getName())) {
				service = getLocalService(accountId);
			}
			else {
				String deviceId = device.getProperty(IUser.DEVICEID).toString();
				service = getRemoteService(accountId, userId, deviceId);
			}
		}
		catch (Exception e) {
			LogService.log("EXPN.getting service. returning local service as default", Level.WARNING);
			service = getLocalService(accountId);
		}
		return service;
	}

	@Override
	public IEldanex.INSTALL_TYPE getInstallType() {
		// A null or unknown INSTALLTYPE makes valueOf throw, which is logged and answered with
		// CLIENT; valueOf is case-sensitive, so a lower-case server also yields CLIENT.
		try {
			return IEldanex.INSTALL_TYPE.valueOf(EldanexProperties.getProperty(IPreferences.INSTALLTYPE));
		}
		catch (Exception e) {
			LogService.log("EXPN. install type is not set in properties. returing client as default", Level.SEVERE);
			return IEldanex.INSTALL_TYPE.CLIENT;
		}
	}

	@Override
	public void setCurrentDevice(IWebApp app, String device) {
		app.setSessionAttribute("CURRENTDEVICE", device);
	}

	@Override
	public String getCurrentDevice(IWebApp app) {
		String device;
		try {
			device = app.getSessionAttribute("CURRENTDEVICE").toString();
		}
		catch (Exception e) {
			// falls back to the session user
			device = getSessionUserId(app);
		}

		return device;
	}

	@Override
	public boolean isCurrentDeviceServer(IWebApp app) {
		// Same self-ID comparison as isServerAdmin, but on the device chosen for the session, or
		// the session user when none is set.
		return getCurrentDevice(app).equalsIgnoreCase(getCoreService().getUserService().getSelfID());
	}

	@Override
	public void sendMesg(String from, String fromDevice, String to, String toDevice, String msgType, String msg) {
		// The queue is resolved from recipient and device; the message is encrypted with that
		// queue's key before it is added, and errors after the queue lookup are logged, not
		// thrown.
		String contactId = MessageService.getContactQ(to, toDevice);
		String message;
		try {
			message = MessageService.createMessage(from, fromDevice, to, toDevice, msgType, msg);
			// encrypt message
			MessageQ.getInstance().getQ(contactId).add(EncryptionService.enCrypt(message, MessageService.getMessageKey(contactId)));
		}
		catch (Exception e) {
			LogService.log(msgType + ".sendMesg.from:" + from + "#" + fromDevice + ", to:" + to + "#" + toDevice + ", err:" + e.getMessage(), Level.WARNING);
			e.printStackTrace();
		} 
	}

	@Override
	public boolean isRemoteConnected() {
		return false;
	}

	@Override
	public boolean isAccountOwner(IWebApp app) {
		// Compares the session user with the account's OWNER property ignoring case; any failure,
		// such as no account ID on the session, answers false.
		try {
			long accId = getSessionAccountId(app);
			ItemBean account = getAccountService().getAccount(accId);
			return getSessionUserId(app).equalsIgnoreCase(account.getProperty(ISpace.OWNER).toString());
		}
		catch (Exception e) {
			return false;
		}
	}

	@Override
	public IPaymentService getPaymentService() {
		return paymentService;
	}
	
	@Override
	public void sendMesgAllDevices( long accountId, String msgType, String msg) {
		// Sends from the Eldanex system device to each device returned with * for all three
		// filters; a failure for one device is ignored and the loop continues.
		List<ItemBean> devices = getAccountService().getDevices(accountId, "*", "*", "*");
		for(ItemBean device : devices) {
			try {
				sendMesg("Eldanex", IEldanex.eldanexSystemDeviceId, device.getProperty(IUser.USERID).toString(), device.getProperty(IUser.DEVICEID).toString(), msgType, msg);
			} catch(Exception e) {}
		}
	}
	
	@Override
	public AuthenticationInfo addAccount(String userName, String password, Map<String, String> userprops, Map<String, String> accprops) throws Exception {
		// Builds one XML request with user ID, password, and userinfo and accountinfo sections
		// from the two maps, then posts it with the ca action. Only a status of failed, in any
		// case, throws with the server details; any other status is wrapped in AuthenticationInfo.
		String server = buildServerUrl();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<request>");
		sb.append(XMLUtil.xmlTag(IUser.USERID, userName));
		sb.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
		sb.append("<userinfo>");
		sb.append(XMLUtil.mapToXML(userprops));
		sb.append("</userinfo>");
		sb.append("<accountinfo>");
		sb.append(XMLUtil.mapToXML(accprops));
		sb.append("</accountinfo>");
		sb.append("</request>");
		String response = NetworkService.serverAction(server, "ca", sb.toString());
		XMLObject xmlObject = new XMLObject(response);
		if (xmlObject.getNodeText("/status").equalsIgnoreCase("failed")) {
			throw new Exception("Failed to create account because " + xmlObject.getNodeText("/details"));
		}
		else {
			// return a authentication info
			AuthenticationInfo info = new AuthenticationInfo(userName, xmlObject);
			return info;
		}// end of else
	}

	@Override
	public AuthenticationInfo authenticateUser(String userId, String password) throws Exception {
		// Sends user ID and password as a map with the au action; as in addAccount, only a failed
		// status throws.
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put(IUser.USERID, userId);
		infoMap.put(IUser.PASSWORD, password);
		String response = NetworkService.serverAction(buildServerUrl(), "au", infoMap);
		XMLObject xmlObject = new XMLObject(response);
		if (xmlObject.getNodeText("/status").equalsIgnoreCase("failed")) {
			throw new Exception("Failed to login because " + xmlObject.getNodeText("/details"));
		}
		else {
			// return a authentication info
			AuthenticationInfo info = new AuthenticationInfo(userId, xmlObject);
			return info;
		}// end of else
	}
	
	@Override
	public void completeSetup(long accountId, String userId, String userName, String password, String downloadDir, String systemDir, String pcFileOrUrl, IEldanex.INSTALL_TYPE deploymentType) throws Exception {
		// For CLIENT setups pcFileOrUrl counts as a device name when it is neither an existing
		// file nor starts with http; the reply to the ad action then replaces it and is stored as
		// PCFILE below.
		if (deploymentType == IEldanex.INSTALL_TYPE.CLIENT) {		
			if (!new File(pcFileOrUrl).exists() && !pcFileOrUrl.startsWith("http")) {
				// registers a device with the given name
				LogService.log("user has selected a device name option." + "accountId:" + accountId + ", owner:" + userId + ", pc:" + pcFileOrUrl, Level.SEVERE);
				Map<String, String> map = new HashMap<String, String>();
				map.put(IUser.ACCOUNTID, Long.toString(accountId));
				map.put(ISpace.OWNER, userId);
				map.put(IUser.DEVICENAME, pcFileOrUrl);
				String response = NetworkService.serverAction(buildServerUrl(), "ad", map); // add device
				pcFileOrUrl = response;
			}
			else {
				LogService.log("user has selected a PC file/link option:" + pcFileOrUrl, Level.SEVERE);
			}
		}

		// A first save records ISINITED and REALSYSTEMPATH before the other setup values are set
		// and saved again at the end.
		EldanexProperties.setProperty("ISINITED", IStrings.STR_TRUE);
		EldanexProperties.setProperty("REALSYSTEMPATH", systemDir);
		EldanexProperties.save();

		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, systemDir);
		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, downloadDir);
		EldanexProperties.setProperty("ISINITED", IStrings.STR_TRUE);
		EldanexProperties.setProperty(IUser.ACCOUNTID, Long.toString(accountId));
		EldanexProperties.setProperty(IPreferences.STARTSERVER, IStrings.STR_FALSE);

		// SERVER setups store the root credentials and this machine's device ID, and fill the JCR
		// admin ID, password and JNDI path only where they are unset or empty.
		if (deploymentType == IEldanex.INSTALL_TYPE.SERVER) {
			EldanexProperties.setProperty(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.SERVER.name());
			EldanexProperties.setProperty(IUser.USERID, userName);
			EldanexProperties.setProperty(IUser.PASSWORD, password);
			EldanexProperties.setProperty(IUser.DEVICEID, NetworkService.getSelfNetworkInfo().deviceID);

			if (EldanexProperties.getProperty("JCR_ADMINID") == null || EldanexProperties.getProperty("JCR_ADMINID").isEmpty()) {
				if (!EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.CLIENT.name()) && !EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.ENDPOINT.name())) {
					EldanexProperties.setProperty("JCR_ADMINID", EldanexProperties.getProperty(IUser.USERID));
				}
				else {
					EldanexProperties.setProperty("JCR_ADMINID", EldanexProperties.getProperty("SERVER_USERID"));
					EldanexProperties.setProperty(IUser.USERID, EldanexProperties.getProperty("SERVER_USERID"));
				}
			}

			if (EldanexProperties.getProperty("JCR_ADMINPASSWORD") == null || EldanexProperties.getProperty("JCR_ADMINPASSWORD").isEmpty()) {
				if (!EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.CLIENT.name()) && !EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.ENDPOINT.name())) {
					EldanexProperties.setProperty("JCR_ADMINPASSWORD", EldanexProperties.getProperty(IUser.PASSWORD));
				}
				else {
					EldanexProperties.setProperty("JCR_ADMINPASSWORD", EldanexProperties.getProperty("SERVER_PASSWORD"));
					EldanexProperties.setProperty(IUser.PASSWORD, EldanexProperties.getProperty("SERVER_USERID"));
				}
			}

			if (EldanexProperties.getProperty("JCR_JNDIPATH") == null || EldanexProperties.getProperty("JCR_JNDIPATH").isEmpty()) {
				EldanexProperties.setProperty("JCR_JNDIPATH", "jcr/eldanex");
			}

			// The workspace is set to default on every SERVER setup, whatever it held before.
			EldanexProperties.setProperty("JCR_WORKSPACE", "default");
		}
		else {
			// Any type other than SERVER, SERVER_MANAGED included, is stored as CLIENT together
			// with the PC file, link or device reply.
			EldanexProperties.setProperty(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.CLIENT.name());
			EldanexProperties.setProperty("PCFILE", pcFileOrUrl);
		}
		EldanexProperties.save();
		// login() then builds the services from the saved properties; if it has already run in
		// this process it returns at once.
		EldanexServerServiceImpl.login();
	}

	private String buildServerUrl() {
		StringBuilder sb = new StringBuilder();
		if (System.getProperty("eldanex.testMode") == null && getInstallType() != IEldanex.INSTALL_TYPE.SERVER) {
			if (EldanexProperties.hasProperty(INetwork.RELAYDN)) {
				sb.append(EldanexProperties.getProperty(INetwork.RELAYDN));
				sb.append(":");
				sb.append(EldanexProperties.getProperty(INetwork.RELAYPORT));
			}
			else {
				// Without RELAYDN the fixed default relay address is used and no port is added.
				sb.append("https://www.relay.example");// default server
			}
		}
		else {
			// use local
			sb.append("http://");
			if (EldanexProperties.hasProperty(INetwork.RELAYDN)) {
				sb.append(EldanexProperties.getProperty(INetwork.RELAYDN));
			}
			else {
				sb.append("127.0.0.1");
			}
			sb.append(":");

			if (EldanexProperties.hasProperty(INetwork.RELAYPORT)) {
				sb.append(EldanexProperties.getProperty(INetwork.RELAYPORT));
			}
			else {
				sb.append(EldanexProperties.getIntegerProperty(INetwork.HTTPPORT, 1212));
			}
		}
		sb.append("/b6/x/a");
		return sb.toString();
	}
	
	@Override
	public File getResourceFile(String name) {
		// Looks under resources/ in INSTALLDIR first, then on the class path relative to this
		// class's package, then in the working directory. A missing class path resource makes
		// getResource return null and toURI throw, which lands in the catch and gives the
		// working-directory file; the returned file may not exist.
		File file = null;
		try {
			String installDirPath;
			if ((installDirPath = EldanexProperties.getProperty(com.eldanex.service.ext.service.IPreferences.INSTALLDIR)) != null && !installDirPath.isEmpty()) {
				file = new File(new File(installDirPath), "resources/" + name);
				if (!file.exists()) {
					file = new File(this.getClass().getResource("resources/" + name).toURI());
				}
			}

			// Reached with file still null when INSTALLDIR is unset or empty.
			File wd = new File("");
			if (file == null) {
				file = new File(wd.getAbsolutePath(), "resources/" + name);
			}

		}
		catch (Exception e) {
			file = new File(new File("").getAbsolutePath(), "resources/" + name);
		}

		return file;
	}
}

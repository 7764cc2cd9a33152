/*
 * Server-side singleton that starts and then hands out the backend services used by the web layer.
 * The static login() builds the platform, H2 database, SQL persistence and core service, and
 * retries the core login every minute until it succeeds. It then creates the protocol service, the
 * JCR repository for server installs and the account, license, space and other sub-services, and
 * prepares the root account, its device record and legacy data. Web code reaches these services
 * through the getters and keeps the signed-in account, user, password and chosen device as IWebApp
 * session attributes. completeSetup writes first-run properties and calls login(); logout() closes
 * what login() opened.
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
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.GenericPlatformService;
import com.eldanex.base.util.MessageQ;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.common.util.ItemBean;
import com.eldanex.common.util.WebUtil;
import com.eldanex.core.persistence.IPersistenceService;
import com.eldanex.core.service.EldanexService;
import com.eldanex.core.service.IService;
import com.eldanex.jcr.IJCRService;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class EldanexServerServiceImpl implements IEldanexServerService {

	/**
	 * Name of the folder under the platform system directory that holds the standalone JCR
	 * repository.
	 */
	private String						jcrDirName		= "jcr";
	/**
	 * Created when the class loads; getInstance returns it, and the static login() fills its
	 * fields.
	 */
	private static final EldanexServerServiceImpl	INSTANCE	= new EldanexServerServiceImpl();
	/**
	 * Set once login() has built the services, and login() returns at once while it is true;
	 * nothing here sets it back to false.
	 */
	private boolean								initialized		= false;

	/**
	 * Stays null unless the install type is SERVER or SERVER_MANAGED, because only then does
	 * login() create it.
	 */
	private IJCRService							jcrService;
	private ProtocolService					protocolService;
	private IPlatformService						platformService;
	public IDatabaseService						dbs;
	public IPersistenceService							persistenceService;
	private EldanexService 						eldanexService;
	private IAccountService 					accountService;
	private ILicenseService 					licenseService;
	private ISpaceService 					spaceService;
	private IPermissionsService 			permissionsService;
	private IPresenceService					presenceService;
	private IMFAService						mfaService;
	private INotificationService				notificationService;
	private IPreferencesService					preferencesService;
	private IPaymentService						paymentService;

	/**
	 * Protected; the shared copy is reached through getInstance.
	 */
	protected EldanexServerServiceImpl() {
	}

	/**
	 * Each step reads what the earlier steps created, so the order below matters; once initialized
	 * is true, later calls do nothing.
	 */
	public static void login() throws Exception {
		if (!INSTANCE.initialized) {
			// The system directory given here is also where the standalone JCR folder is placed,
			// and the database and persistence layers built next feed the core service.
			INSTANCE.platformService = new GenericPlatformService(new File(EldanexProperties.getProperty(IPreferences.SYSTEMPATH)), new File(
							EldanexProperties.getProperty(IPreferences.DOWNLOADPATH)));
			INSTANCE.dbs = new H2Provider();
			INSTANCE.persistenceService = new SQLService(INSTANCE.dbs);
			INSTANCE.eldanexService = new EldanexService(INSTANCE.persistenceService, INSTANCE.platformService);
			
			// Only counts attempts for the log message; the loop has no limit and blocks the
			// caller until the core login succeeds.
			int retryCount = 1;
			while (true) {
				try {
					INSTANCE.eldanexService.login(EldanexProperties.propertiesToMap());
					break;
				} catch (Exception ex) {
					LogService.log("Failed to login because " + ex.getMessage() + ". Retrying #" + retryCount++ + ".", Level.SEVERE);
					ex.printStackTrace();
					// Object.wait throws IllegalMonitorStateException unless the monitor is held;
					// the 60000 ms timeout gives one attempt per minute unless another thread
					// notifies INSTANCE.
					synchronized (INSTANCE) {
						INSTANCE.wait(60000);
					}
				}
			}

			// Needs eldanexService logged in first, because getRootUserId and the core service are
			// read here.
			INSTANCE.protocolService = new ProtocolService(INSTANCE.eldanexService.getService());
			INSTANCE.protocolService.init(INSTANCE.getRootUserId(), INSTANCE.dbs);
   
			if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER || NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
				// Standalone is the default, and only a JCR_STANDALONE value that
				// Boolean.parseBoolean reads as false switches to the JNDI lookup; so "false" or
				// "yes" chooses JNDI, while a missing property or "TRUE" keeps the local
				// repository.
				boolean isStandAlone = true;
				try {
					if (EldanexProperties.getProperty("JCR_STANDALONE") != null)
						isStandAlone = Boolean.parseBoolean(EldanexProperties.getProperty("JCR_STANDALONE"));
				} catch (Exception ex) {
				} // ignore

				// repository looked up through JNDI when not standalone
				if (!isStandAlone) {
					INSTANCE.jcrService = new JndiJCRServiceStatic(INSTANCE.getJCRWorkspace(), EldanexProperties
									.getProperty("JCR_ADMINID"), EldanexProperties.getProperty("JCR_ADMINPASSWORD"),
									EldanexProperties.getProperty("JCR_JNDIPATH")).getJCRService();
				} else {
					// The local repository is configured by config/h2_repo.xml and stored in
					// <system dir>/jcr.
					INSTANCE.jcrService = new RepoJCRServiceStatic(INSTANCE.getJCRWorkspace(), EldanexProperties
									.getProperty("JCR_ADMINID"), EldanexProperties.getProperty("JCR_ADMINPASSWORD"),
									"config/h2_repo.xml", new File(INSTANCE.platformService.getSystemDir(), INSTANCE.jcrDirName)).getJCRService();
				}
			}

			// The sub-services are created only after the core login and JCR setup, and
			// ModuleLoader.initKeySets runs once they exist.
			INSTANCE.licenseService = new LicenseServiceImpl();
			INSTANCE.accountService = new AccountServiceImpl();
			INSTANCE.spaceService = new ShortCodeSpaceService();
			INSTANCE.permissionsService = new PermissionsServiceImpl();
			INSTANCE.presenceService = new DevicePinger();
			INSTANCE.mfaService = new MfaServiceImpl();
			INSTANCE.notificationService = new NotificationService();
			INSTANCE.preferencesService = new PreferencesServiceImpl();
			INSTANCE.paymentService = new PaymentServiceImpl();
				
			ModuleLoader.initKeySets();
			// Set before the root-account setup below, so an exception thrown there leaves the
			// flag true and a later login() call skips all of this.
			INSTANCE.initialized = true;

			EldanexServerServiceImpl serverService = INSTANCE;
			if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER || NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
				IAccountService accountService = serverService.getAccountService();

				try {
					// The account name comes from the root user id through
					// WebUtil.extractDomainName; if that fails, whatever ACCOUNTNAME is already
					// stored is used below.
					String accountName = WebUtil.extractDomainName(EldanexProperties.getProperty(IUser.USERID));
					EldanexProperties.setProperty(IUser.ACCOUNTNAME, accountName);
				} catch (Exception ex) {
					LogService.log("Could not set ACCOUNTNAME", Level.SEVERE);
				}
				// Root account and admin user: the root user id doubles as the email, and the role
				// is ROOTADMIN.
				Map<String, String> accountInfo = new HashMap<String, String>();
				accountInfo.put(IUser.ACCOUNTNAME, EldanexProperties.getProperty(IUser.ACCOUNTNAME));
				accountInfo.put(IPreferences.INSTALLTYPE, EldanexProperties.getProperty(IPreferences.INSTALLTYPE));
				accountInfo.put(IUser.ACCOUNTID, Long.toString(serverService.getRootAccountId()));
				Map<String, String> userInfo = new HashMap<String, String>();
				userInfo.put(IUser.FNAME, "Eldanex");
				userInfo.put(IUser.LNAME, "Admin");
				userInfo.put(IUser.EMAIL, serverService.getRootUserId());
				userInfo.put("ROLE", IUser.USER_ROLE.ROOTADMIN.name());
				// make sure root exists.
				try {
					// Runs on every login; any exception is logged at WARNING and setup continues,
					// so startup does not depend on this call succeeding.
					accountService.addAccount(serverService.getRootUserId(), serverService.getRootPassword(), userInfo, accountInfo);
				} catch (Exception ex) {
					LogService.log("EXPN.addroot account:" + ex.getMessage(), Level.WARNING);
				}

				// A managed server gets a default licence only when the root account has none, so
				// restarts leave existing licences untouched; both feature limits are then set to
				// "100".
				if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
					serverService.getAccountService().getAccount(serverService.getRootAccountId());
					List<Map> licenses = serverService.getLicenseService().getLicenses(serverService.getRootAccountId());
					if (licenses == null || licenses.isEmpty()) {
						serverService.getLicenseService().assignLicense(serverService.getRootAccountId(), "Package_Managed", "Upon account creation", 5, 3650);
						serverService.getLicenseService().setFeatureValue(
								serverService.getRootAccountId(),
								ILicense.FEATURES_LICENSE_USERS.Users_Count.name(),
								"100");
						serverService.getLicenseService().setFeatureValue(
								serverService.getRootAccountId(),
								ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name(),
								"100");
					}
				}

				// Starts from the core service's own self info and overrides owner, user, device
				// and account with the root values, so the device record is filed under the root
				// account.
				Map<String, String> deviceProps = serverService.getCoreService().getUserService().getSelfInfo();
				deviceProps.put(ItemBean.PROPS.OWNER.name(), serverService.getRootUserId());
				deviceProps.put(IUser.USERID, serverService.getRootUserId());
				deviceProps.put(IUser.DEVICEID, serverService.getRootDeviceId());
				deviceProps.put(IUser.ACCOUNTID, Long.toString(serverService.getRootAccountId()));
				if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
					// Only plain SERVER installs register the private-cloud domain as an
					// infrastructure relay; Boolean.parseBoolean treats a null or non-"true" https
					// flag as false.
					RelayManager.getInstance().addInfraRelay(
							new Relay(Long.toString(serverService.getRootAccountId()), serverService.getCoreService().getPrivateCloudService()
									.getDomain(), serverService.getCoreService().getPrivateCloudService().getDomainPort(),
									Boolean.parseBoolean(serverService.getCoreService().getPrivateCloudService().getDomainHttps())));
					deviceProps.put(INetwork.PEERTYPE, Byte.toString(INetwork.PEER_HTTP_EXT));
					deviceProps.put(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.SERVER.name());
				} else if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
					deviceProps.put(INetwork.PEERTYPE, Byte.toString(INetwork.PEER_HTTP_EXT));
					deviceProps.put(IPreferences.INSTALLTYPE, IEldanex.INSTALL_TYPE.SERVER_MANAGED.name());
				}

				// Each domain property is copied in its own try, so a failure on one still lets
				// the next be copied.
				try {
					deviceProps.put(INetwork.DOMAIN, EldanexProperties.getProperty(INetwork.DOMAIN));
				} catch (Exception ex) {
				}
				try {
					deviceProps.put(INetwork.DOMAINPORT, EldanexProperties.getProperty(INetwork.DOMAINPORT));
				} catch (Exception ex) {
				}
				try {
					deviceProps.put(INetwork.DOMAINHTTPS, EldanexProperties.getProperty(INetwork.DOMAINHTTPS));
				} catch (Exception ex) {
				}

				// The device record has to be stored first, because the contact update on the next
				// line reads it back through getDevice.
				serverService.getAccountService().updateDeviceInfo(serverService.getRootAccountId(), serverService.getRootUserId(), deviceProps);
				serverService.getCoreService().getContactsService().updateContactInfo(serverService.getRootUserId(), serverService.getRootDeviceId(), serverService.getAccountService().getDevice(serverService.getRootAccountId(), serverService.getRootUserId()).getPropertiesAsString(), false);
				// Both steps check the install type again themselves, and upgradeFrom606 also
				// keeps a one-time flag.
				serverService.upgradeFrom606();
				if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER)
					serverService.importLegacyMembers();
			}
			// Runs for every install type, after the server-only block.
			serverService.getCoreService().getNetworkService().detectHTTP();
			// ISINITED is saved together with any properties changed above.
			EldanexProperties.setProperty("ISINITED", Boolean.TRUE.toString());
			EldanexProperties.save();
			// The optional startup script runs on its own thread, so login() does not wait for it;
			// after that, SERVER installs schedule the member export to start now and repeat every
			// 6 hours, under the work name that logout() cancels.
			new StartupScriptThread().start();

			// periodically export PC members
			if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER)
				SchedulerService.getInstance().scheduleWork(
						"BINFERSERVERSERVICEWORK6H",
						new ScheduledWorkTask(serverService),
						Calendar.getInstance(),
						6, 
						TimeUnit.HOURS );
		}
	}

	/**
	 * One-time migration for SERVER installs: for sent and file-upload spaces that carry a
	 * UID_SHORT option but have no local short code, it asks the central server (the "sc" action)
	 * for the code's sender and registers the short code locally.
	 */
	private void upgradeFrom606() {
		// migrate spaces from id based processing to short codes (uidShort)
		// shorten ids
		if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			IPreferencesService rootprefs = getPreferencesService();
			// Guarded by the root user's "upgradeFrom606" preference, which is set at the end even
			// if some spaces failed, so failed spaces are not retried on later logins.
			if (!rootprefs.getBoolean(getRootAccountId(), getRootUserId(), "upgradeFrom606", false)) {
				// shorten ids for sent
				try {
					List<Map<String, String>> spaces = getCoreService()
							.getSpaceService().getSpaces(ISpace.SPACE_TYPE_SENT);
					for (Map<String, String> space : spaces) {
						String uidShort = getCoreService().getSpaceService()
								.getSpaceOptions(space.get(ISpace.SPACEID)).get(
										"UID_SHORT");
						if (uidShort != null && !uidShort.isEmpty()) {
							// Only spaces with no local code are sent to the server; each has its
							// own try below, so one failed call does not stop the loop.
							if (getSpaceService().getCode(uidShort) == null) {
								// create code from server
								try {
									StringBuilder sb = new StringBuilder();
									sb.append(XMLUtil
											.xmlTag("UID_SHORT", uidShort));
									String xmlResponse = NetworkService
											.serverAction("Eldanex",
													IEldanex.eldanexSystemDeviceId,
													"sc", sb.toString());
									XMLObject xobj = new XMLObject(xmlResponse);
									// A status other than "success", compared without case, skips
									// the space without error.
									if (xobj.getNodeText("/status")
											.equalsIgnoreCase("success")) {
										Map<String, String> props = xobj
												.getProperties("/space");
										// FROM and DEVICEIDFROM come from the server's /space
										// reply, and the space id and type come from the local
										// space record.
										getSpaceService()
												.createShortCode(
														getRootAccountId(),
														props.get(IUser.FROM),
														props.get(IUser.DEVICEIDFROM),
														space.get(ISpace.SPACEID),
														space.get(ISpace.TYPE),
														uidShort);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
	
				// shorten ids for files
				try {
					// Same steps as the loop above, applied to file-upload spaces.
					List<Map<String, String>> spaces = getCoreService()
							.getSpaceService().getSpaces(ISpace.SPACE_TYPE_FILEUPLOAD);
					for (Map<String, String> space : spaces) {
						String uidShort = getCoreService().getSpaceService()
								.getSpaceOptions(space.get(ISpace.SPACEID)).get(
										"UID_SHORT");
						if (uidShort != null && !uidShort.isEmpty()) {
							if (getSpaceService().getCode(uidShort) == null) {
								// create code from server
								try {
									StringBuilder sb = new StringBuilder();
									sb.append(XMLUtil
											.xmlTag("UID_SHORT", uidShort));
									String xmlResponse = NetworkService
											.serverAction("Eldanex",
													IEldanex.eldanexSystemDeviceId,
													"sc", sb.toString());
									XMLObject xobj = new XMLObject(xmlResponse);
									if (xobj.getNodeText("/status")
											.equalsIgnoreCase("success")) {
										Map<String, String> props = xobj
												.getProperties("/space");
										getSpaceService()
												.createShortCode(
														getRootAccountId(),
														props.get(IUser.FROM),
														props.get(IUser.DEVICEIDFROM),
														space.get(ISpace.SPACEID),
														space.get(ISpace.TYPE),
														uidShort);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				try {
					rootprefs.set(getRootAccountId(), getRootUserId(), "upgradeFrom606", Boolean.TRUE.toString());
				} catch (Exception ex) {
					// ignore
				}
			}
		}
	}
	
	/**
	 * Re-adds devices to the root account from four sources: the pc-impex.xml file that
	 * exportPCMembers writes, and the private-cloud member lists fetched with no filter, with ""
	 * and with the root account id.
	 */
	private void importLegacyMembers() {
		if (NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			File pcFile = new File(DownloadService.getConfDir(), "pc-impex.xml");
			try {
				// A missing or unreadable file is logged and skipped, and the private-cloud
				// imports below still run.
				XMLObject xobj = new XMLObject(pcFile);
				List<Node> pcs = xobj.getNodes("/members/member");
				List<Map<String, String>> pcRecords = new LinkedList<Map<String, String>>();
				for (Node pc : pcs) {
					try {
						// A member node whose properties cannot be read is left out instead of
						// ending the import.
						pcRecords.add(pc.getProperties());
					} catch (Exception ex) {
						LogService.log("EXPN.reading pc record, err:"
								+ ex.getMessage(), Level.WARNING);
						ex.printStackTrace();
					}
				}

				importDevices(pcRecords);
			} catch (Exception ex) {
				LogService.log("EXPN.reading from pcimpex:" + pcFile + ", err:"
						+ ex.getMessage(), Level.WARNING);
			}

			// import devices from the private cloud members
			importDevices(getCoreService().getPrivateCloudService()
					.getMembers());
			importDevices(getCoreService().getPrivateCloudService()
					.getMembers(""));
			importDevices(getCoreService().getPrivateCloudService()
					.getMembers(Long.toString(getRootAccountId())));
		}
	}

	/**
	 * Adds each record as a device of the root account, keyed by its USERID, unless a device with
	 * that id already exists; a member found in several sources is therefore added once, and a
	 * record that fails is logged and skipped.
	 */
	private void importDevices(
			List<Map<String, String>> pcRecords) {
		// import devices
		try {
			long accountId = getRootAccountId();
			for (Map<String, String> pcRecord : pcRecords) {
				try {
					if (accountService.getDevice(accountId, pcRecord
							.get(IUser.USERID)) == null)
						accountService.addDevice(accountId, getRootUserId(),
								pcRecord.get(IUser.USERID), pcRecord);
				} catch (Exception ex) {
					LogService.log("EXPN.failed to import " + pcRecord
							+ " because " + ex.getMessage(), Level.WARNING);
				}
			}
		} catch (Exception ex) {
			LogService.log("EXPN.failed to import v5 device because "
					+ ex.getMessage(), Level.WARNING);
		}
	}

	/**
	 * Shuts services down roughly in reverse order of creation, each in its own try, so one
	 * failure does not stop the rest; this includes the NullPointerException from a service that
	 * was never created, such as jcrService on client installs. The initialized flag is not reset.
	 */
	@Override
	public void logout() throws Exception {
		try {
			AsyncTaskPool.getInstance().shutdown();
		} catch (Exception ex) {
		}
		try {
			presenceService.close();
		} catch (Exception ex) {
		}
		try {
			protocolService.close();
		} catch (Exception ex) {
		}
		try {
			eldanexService.logout();
		} catch (Exception ex) {
		}
		try {
			jcrService.shutdown();
		} catch (Exception ex) {
		}
		try {
			licenseService.close();
		} catch (Exception ex) {
		}
		try {
			// Same work name that login() schedules.
			SchedulerService.getInstance().cancelWork("BINFERSERVERSERVICEWORK6H");
		} catch (Exception ex) {
		}
		LogService.log("Eldanex server service is shutdown", Level.SEVERE);
	}

	/**
	 * Returns the instance even before login() has run, in which case its services are still null.
	 */
	public static IEldanexServerService getInstance() {
		return INSTANCE;
	}

	public IJCRService getJCRService() {
		return jcrService;
	}

	/**
	 * Delegates to the core service, so it needs login() to have created eldanexService.
	 */
	public IService getCoreService() {
		return eldanexService.getService();
	}
	
	public IAccountService getAccountService() {
		return accountService;
	}
	
	public ILicenseService getLicenseService() {
		return licenseService;
	}

	public ISpaceService getSpaceService() {
		return spaceService;
	}

	public IPermissionsService getPermissionsService() {
		return permissionsService;
	}

	public IMFAService getMFAService() {
		return mfaService;
	}

	public INotificationService getNotificationService() {
		return notificationService;
	}

	public IPreferencesService getPreferencesService() {
		return preferencesService;
	}

	/**
	 * This is also the workspace that authenticate and the JCR service created in login() use.
	 */
	public String getJCRWorkspace() {
		return EldanexProperties.getProperty("JCR_WORKSPACE");
	}

	/**
	 * Stores the three attributes that getSessionAccountId, getSessionUserId and getPassword read
	 * back.
	 */
	@Override
	public void saveLoginSession(IWebApp app, String userId, String password, long accountId) {
		app.setSessionAttribute(IUser.ACCOUNTID, accountId);
		app.setSessionAttribute(IUser.USERID, userId);
		app.setSessionAttribute(IUser.PASSWORD, password);
	}

	/**
	 * Throws NullPointerException if the attribute is missing and NumberFormatException if it is
	 * not numeric; isAccountOwner catches both.
	 */
	public long getSessionAccountId(IWebApp app) {
		return Long.parseLong(app.getSessionAttribute(IUser.ACCOUNTID).toString());
	}

	/**
	 * Returns "" instead of throwing when no user id is in the session.
	 */
	public String getSessionUserId(IWebApp app) {
		String userid = "";
		try {
			userid = app.getSessionAttribute(IUser.USERID).toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return userid;
	}

	/**
	 * The root user, device and password come from properties, but the account id comes from the
	 * core user service.
	 */
	public long getRootAccountId() {
		return getCoreService().getUserService().getAccountId();
	}
	
	public String getRootUserId() {
		return EldanexProperties.getProperty(IUser.USERID);
	}

	public String getRootDeviceId() {
		return EldanexProperties.getProperty(IUser.DEVICEID);
	}

	public String getRootPassword() {
		return EldanexProperties.getProperty(IUser.PASSWORD);
	}

	/**
	 * SERVER_MANAGED reads the password saved in the session, SERVER uses the root password from
	 * properties, and any other install type gets "". If reading fails, the web app is logged out
	 * to "/b6/manage" and "" is returned.
	 */
	public String getPassword(IWebApp app) {
		String password = "";
		try {
			if (NetworkService.getInstallType().equals(IEldanex.INSTALL_TYPE.SERVER_MANAGED)) {
				password = app.getSessionAttribute(IUser.PASSWORD).toString();
			} else if (NetworkService.getInstallType().equals(IEldanex.INSTALL_TYPE.SERVER)) {
				password = getRootPassword();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			app.logout("/b6/manage");
		}
		return password;
	}
	
	/**
	 * True when the session user matches the core service's own identity, compared without case.
	 */
	public boolean isServerAdmin(IWebApp app) {
		String currentUserId = getSessionUserId(app);
		return currentUserId.equalsIgnoreCase(getCoreService().getUserService().getSelfID());
	}

	/**
	 * Checks the credentials against the JCR user manager for the configured workspace.
	 */
	public boolean authenticate(long accountId, String userId, String password) throws Exception {
		return JCRUserManager.authenticate(userId, password, getJCRWorkspace());
	}
	
	public IPresenceService getPresenceService() {
		return presenceService;
	}

	@Override
	public com.eldanex.service.ext.service.IService getLocalService(long accountId) {
		return new com.eldanex.service.ext.service.EldanexService(getCoreService(), accountId);
	}

	@Override
	public com.eldanex.service.ext.service.IService getRemoteService(long accountId, String userId, String deviceId) throws Exception {
		return new com.eldanex.service.ext.service.EldanexService(getCoreService(), accountId, userId, deviceId);
	}

	/**
	 * If the device record's name equals the core service's self id, the local service is
	 * returned; any other device gets a remote service with that device's DEVICEID. Any exception
	 * while looking up the device falls back to the local service.
	 */
	public com.eldanex.service.ext.service.IService getService(long accountId, String deviceName) throws Exception {
		// determine peer name, server/remote (device id)
		com.eldanex.service.ext.service.IService service = null;
		try {
			ItemBean deviceInfo = getAccountService().getDevice(accountId, deviceName);
			if (getCoreService().getUserService().getSelfID().equalsIgnoreCase(deviceInfo.getName())) {
				service = getLocalService(accountId);
			} else {
				service = getRemoteService(accountId, deviceName, deviceInfo.getProperty(IUser.DEVICEID).toString());
			}
			return service;
		} catch (Exception ex) {
			LogService.log("EXPN.getting service. returning local service as default", Level.WARNING);
			return getLocalService(accountId);
		}
	}
	
	public void setCurrentDevice(IWebApp app, String deviceName) {
		app.setSessionAttribute("CURRENTDEVICE", deviceName);
	}

	/**
	 * Falls back to the session user id when no device has been chosen through setCurrentDevice.
	 */
	public String getCurrentDevice(IWebApp app) {
		String currentDevice;
		try {
			currentDevice = app.getSessionAttribute("CURRENTDEVICE").toString();
		} catch (Exception ex) {
			currentDevice = getSessionUserId(app);
		}
		return currentDevice;
	}
	
	/**
	 * With no device chosen, this compares the session user id with the self id, as isServerAdmin
	 * does.
	 */
	public boolean isCurrentDeviceServer(IWebApp app) {
		String currentDevice = getCurrentDevice(app);
		return currentDevice.equalsIgnoreCase(getCoreService().getUserService().getSelfID());
	}
	
	/**
	 * The queue name comes from the recipient, and the message is encrypted with that queue's key
	 * before it is appended; failures are logged and never thrown.
	 */
	@Override
	public void sendMesg(String fromId, String fromDeviceId, String toId, String toDeviceId,
			String mesgType, String message) {
		String q = MessageService.getContactQ(toId, toDeviceId);
		try {
			String emesg = MessageService.createMessage(fromId, fromDeviceId, toId, toDeviceId, mesgType, message);
			MessageQ.getInstance().getQ(q).add(EncryptionService.enCrypt(emesg, MessageService.getMessageKey(q)));
		} catch (Exception ex) {
			LogService.log(mesgType+".sendMesg.from:" + fromId + "#" + fromDeviceId + ", to:" + toId + "#"
							+ toDeviceId + ", err:" + ex.getMessage(),
					Level.WARNING);
			ex.printStackTrace();
		}
	}

	public boolean isRemoteConnected() {
		return false;
	}
	
	/**
	 * Returns false on any failure, for instance when the session holds no account id or the
	 * account has no OWNER.
	 */
	public boolean isAccountOwner(IWebApp app) {
		try {
			long currentAccountId = getSessionAccountId(app);
			ItemBean account = getAccountService().getAccount(currentAccountId);
			String currentUserId = getSessionUserId(app);
			return currentUserId.equalsIgnoreCase(account.getProperty(ISpace.OWNER).toString());
		} catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	public IPaymentService getPaymentService() {
		return paymentService;
	}

	/**
	 * "*" is passed for all three filters; each device gets the message from the "Eldanex" system
	 * id, and a failure on one device does not stop the others.
	 */
	@Override
	public void sendMesgAllDevices(long accountId, String mesgType,
			String message) {
		List<ItemBean> devices = getAccountService().getDevices(accountId,
				"*", "*", "*");
		for (ItemBean device: devices) {
			try {
				sendMesg("Eldanex", IEldanex.eldanexSystemDeviceId,
						device.getProperty(IUser.USERID).toString(), device.getProperty(IUser.DEVICEID).toString(), mesgType, message);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * The property must match an enum name exactly; a missing value, or one in a different case
	 * such as "server", gives CLIENT.
	 */
	@Override
	public IEldanex.INSTALL_TYPE getInstallType() {
		try {
			return IEldanex.INSTALL_TYPE.valueOf(EldanexProperties.getProperty(IPreferences.INSTALLTYPE));
		}
		catch (Exception e) {
			LogService.log("EXPN. install type is not set in properties. returing client as default", Level.SEVERE);
			return IEldanex.INSTALL_TYPE.CLIENT;
		}
	}

	/**
	 * Sends the "au" action to the server; only a status of "failed", compared without case,
	 * counts as an error, and any other reply becomes AuthenticationInfo.
	 */
	@Override
	public AuthenticationInfo authenticateUser(String userId, String password) throws Exception {
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put(IUser.USERID, userId);
		infoMap.put(IUser.PASSWORD, password);
		String response = NetworkService.serverAction(NetworkService.getServerURL(), "au", infoMap);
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

	/**
	 * Builds the request XML by hand (USERID and PASSWORD tags, then userinfo and accountinfo
	 * sections made from the maps) and sends it as the "ca" action; a "failed" status throws with
	 * the server's details.
	 */
	@Override
	@Deprecated
	public AuthenticationInfo addAccount(String userId, String password, Map<String, String> userInfo, Map<String, String> accountInfo) throws Exception {
		String serverId = NetworkService.getServerURL();
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<request>");
		sb.append(XMLUtil.xmlTag(IUser.USERID, userId));
		sb.append(XMLUtil.xmlTag(IUser.PASSWORD, password));
		sb.append("<userinfo>");
		sb.append(XMLUtil.mapToXML(userInfo));
		sb.append("</userinfo>");
		sb.append("<accountinfo>");
		sb.append(XMLUtil.mapToXML(accountInfo));
		sb.append("</accountinfo>");
		sb.append("</request>");
		String resp = NetworkService.serverAction(serverId, "ca", sb.toString());
		XMLObject xobj = new XMLObject(resp);
		if (xobj.getNodeText("/status").equalsIgnoreCase("failed")) {
			throw new Exception("Failed to create account because " + xobj.getNodeText("/details"));
		} else {
			return new AuthenticationInfo(userId, xobj);
		}
	}

	/**
	 * First-run setup: writes the install properties, saves them and then calls login(), which
	 * does nothing if the instance is already initialized.
	 */
	@Override
	public void completeSetup(long accountId, String owner, String userId, String password,
			String downloadPath, String systemPath, String pcFileOrLink,
			IEldanex.INSTALL_TYPE installType) throws Exception {
		if (installType == IEldanex.INSTALL_TYPE.CLIENT) {
			// For a client, an existing file path or a value starting with "http" is kept as it
			// is; anything else is treated as a device name, and the server's "ad" reply replaces
			// it before it is stored as PCFILE.
			if (new File(pcFileOrLink).exists() || pcFileOrLink.startsWith("http")) {
				LogService.log("user has selected a PC file/link option:" + pcFileOrLink, Level.SEVERE);
			} else {
				LogService.log("user has selected a device name option." + "accountId:" + accountId + ", owner:" + owner + ", pc:" + pcFileOrLink, Level.SEVERE);
				Map<String, String> params = new HashMap<String, String>();
				params.put(IUser.ACCOUNTID, Long.toString(accountId));
				params.put(ISpace.OWNER, owner);
				params.put(IUser.DEVICENAME, pcFileOrLink);
				String resp = NetworkService.serverAction(NetworkService.getServerURL(), "ad", params);
				pcFileOrLink = resp;
			}
		} 
		// ISINITED and REALSYSTEMPATH are saved on their own, before the remaining properties are
		// set.
		EldanexProperties.setProperty("ISINITED", IStrings.STR_TRUE);
		EldanexProperties.setProperty("REALSYSTEMPATH", systemPath);
		EldanexProperties.save();
		EldanexProperties.setProperty(IPreferences.SYSTEMPATH, systemPath);
		EldanexProperties.setProperty(IPreferences.DOWNLOADPATH, downloadPath);
		EldanexProperties.setProperty(IUser.ACCOUNTID, Long.toString(accountId));
		EldanexProperties.setProperty(IPreferences.STARTSERVER, IStrings.STR_FALSE);
		// Only SERVER stores root credentials and JCR settings; every other install type is
		// recorded as CLIENT.
		if (installType == IEldanex.INSTALL_TYPE.SERVER) {
			EldanexProperties.setProperty(IPreferences.INSTALLTYPE,
					IEldanex.INSTALL_TYPE.SERVER.name());
			EldanexProperties.setProperty(IUser.USERID, userId);
			EldanexProperties.setProperty(IUser.PASSWORD, password);
			EldanexProperties.setProperty(IUser.DEVICEID, NetworkService.getSelfNetworkInfo().deviceID);
			// An empty JCR admin id or password is filled in from other properties, and existing
			// values are kept.
			if (EldanexProperties.getProperty("JCR_ADMINID") == null || EldanexProperties.getProperty("JCR_ADMINID").isEmpty()) {
				if (EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.CLIENT.name())
						|| EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.ENDPOINT.name())) {
					EldanexProperties.setProperty("JCR_ADMINID", EldanexProperties.getProperty("SERVER_USERID"));
					EldanexProperties.setProperty(IUser.USERID, EldanexProperties.getProperty("SERVER_USERID"));
				} else
					EldanexProperties.setProperty("JCR_ADMINID", EldanexProperties.getProperty(IUser.USERID));
			}
			if (EldanexProperties.getProperty("JCR_ADMINPASSWORD") == null || EldanexProperties.getProperty("JCR_ADMINPASSWORD").isEmpty()) {
				if (EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.CLIENT.name())
						|| EldanexProperties.getProperty(IPreferences.INSTALLTYPE).equalsIgnoreCase(IEldanex.INSTALL_TYPE.ENDPOINT.name())) {
					EldanexProperties.setProperty("JCR_ADMINPASSWORD", EldanexProperties.getProperty("SERVER_PASSWORD"));
					EldanexProperties.setProperty(IUser.PASSWORD, EldanexProperties.getProperty("SERVER_USERID"));
				} else
					EldanexProperties.setProperty("JCR_ADMINPASSWORD", EldanexProperties.getProperty(IUser.PASSWORD));
			}
			// The JNDI path gets its default only when unset, but the workspace is always set to
			// "default".
			if (EldanexProperties.getProperty("JCR_JNDIPATH") == null || EldanexProperties.getProperty("JCR_JNDIPATH").isEmpty())
				EldanexProperties.setProperty("JCR_JNDIPATH", "jcr/eldanex");
			EldanexProperties.setProperty("JCR_WORKSPACE", "default");
		} else {
			// client
			EldanexProperties.setProperty(IPreferences.INSTALLTYPE,
					IEldanex.INSTALL_TYPE.CLIENT.name());
			EldanexProperties.setProperty("PCFILE", pcFileOrLink);
		}

		EldanexProperties.save();
		login();
	}
	
	/**
	 * Lookup order is <install dir>/resources/<name>, then the class resource resources/<name>
	 * next to this class, then resources/<name> under the working directory when no install dir is
	 * set. Any exception, such as a missing class resource, also ends at the working-directory
	 * path, and the returned file may not exist.
	 */
	public File getResourceFile(String resourceName) {
		File resourceFile = null;
		try{
			String installdir = EldanexProperties.getProperty(com.eldanex.service.ext.service.IPreferences.INSTALLDIR);
			if (installdir != null && !installdir.isEmpty()) {
				File installFile = new File(installdir);
				resourceFile = new File(installFile, "resources/" + resourceName);
				if (!resourceFile.exists()) {
					resourceFile = new File(this.getClass().getResource("resources/" + resourceName).toURI());
				}
			}
			File file = new File("");
			if (resourceFile == null)
				resourceFile = new File(file.getAbsolutePath(), "resources/" + resourceName);
		} catch (Exception ex) {
			resourceFile = new File(new File("").getAbsolutePath(), "resources/" + resourceName);
		}
		return resourceFile;
	}

	/**
	 * Writes every device of the root account to <conf dir>/pc-impex.xml as members/member nodes
	 * carrying their non-empty properties; importLegacyMembers reads the same file back, and the
	 * work scheduled in login() calls this every 6 hours.
	 */
	static void exportPCMembers(
			EldanexServerServiceImpl serverService) {
		// The whole export sits in a try that catches Throwable, so nothing escapes to the caller
		// or the scheduled task.
		try {
			File homeDir = DownloadService.getConfDir();
			File pcFile = new File(homeDir, "pc-impex.xml");
			XMLObject xobj = new XMLObject();
			Node members = xobj.createPath("members");
			// get members from database
			List<ItemBean> pcs = serverService.getAccountService().getDevices(
					serverService.getRootAccountId(), "*", "*", "*");
			for (ItemBean pc : pcs) {
				Map<String, String> props = pc.getPropertiesAsString();
				try {
					Node member = xobj.createNode(members.getPath(), "member");
					for (String key : props.keySet()) {
						String value = props.get(key);
						// Null or empty values are left out, so they are absent from the file
						// rather than written as empty tags.
						if (value != null && !value.isEmpty())
							xobj.addValue(member.getPath(), key, value);
					}
				} catch (Exception ex) {
				}
			}
			xobj.save(pcFile);
		} catch (Throwable t) {
			LogService.log("EXPN.exportPCMembers.err:" + t.getMessage(),
					Level.SEVERE);
		}
	}
}

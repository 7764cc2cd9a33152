/*
 * Keeps per-account licenses as items in a content repository, under paths built by ServicePaths,
 * and renders them as XML for clients or HTML for display. On SERVER_MANAGED installs the
 * constructor loads a template XML, and getLicenseTemplate looks plans up in it by name.
 * assignLicense uses those plans to create features, monthly, flexi or plain licenses, and expands
 * "Package" plans into their parts. A job scheduled in the constructor walks all accounts, logs
 * device and user excess, and lowers feature counts for lapsed subscriptions. updateUsage queues
 * usage reports on a work pool; most reads go through getLicenses, which keeps only the licenses
 * LicenseService.getValidLicenses returns.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LicenseService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.TimeUtil;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.common.util.FileUtil;
import com.eldanex.common.util.ItemBean;
import com.eldanex.common.util.LogUtil;
import com.eldanex.common.work.Work;
import com.eldanex.common.work.WorkPool;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.ILicenseService;
import com.eldanex.web.shared.service.PromotionService;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instance state is the template XML, the usage pool, the payments logger, the flexi name and the
 * consumed-data lock. Every other value is read from or written to the repository on each call.
 */
public final class LicenseServiceImpl implements ILicenseService {

	/**
	 * Set only on SERVER_MANAGED installs. getLicenseTemplate, getLicenseNames and getDataLicenses
	 * dereference it, so they need that install type.
	 */
	private XMLObject licenseXml;
	/**
	 * properties kept on the license items.
	 */
	enum PROPS {
		/**
		 * Key under which addPaymentRecord keeps the license's list of payment record strings.
		 */
		PAYMENTRECORD, 
		REFERENCES,
		USEDUNITS};
	
	/**
	 * Path segment of the flexi license. addFlexiBandwidth builds the item path from this field
	 * but writes the literal "Flexi" as the item's NAME.
	 */
	private String flexiName="Flexi";
	/**
	 * Runs the work queued by updateUsage. It is created at the end of the constructor and shut
	 * down by close.
	 */
	private WorkPool usageWorkPool;
	
	/**
	 * Log named "payments" under the system directory; the scheduled subscription check writes to
	 * it.
	 */
	private Logger logger;
	
	public LicenseServiceImpl() throws Exception {
		
		this.logger=LogUtil.getLoggerAtPath(DownloadService.getSystemDirectory().getAbsolutePath(), "payments");
		// Other install types leave licenseXml null; for them getLicenses reads licenses from the
		// core service instead.
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			File licenseFile=EldanexServerService.getInstance().getResourceFile("licensesb6.xml");
			LogService.log("licenses loaded from:"+licenseFile.getAbsolutePath(), Level.WARNING);
			this.licenseXml=new XMLObject(FileUtil.readFileIntoString(licenseFile));
		}
		
		// The verification job is first scheduled for one minute after construction.
		Calendar c=Calendar.getInstance();
		
		c.add(Calendar.MINUTE, 1);
		
		SchedulerService.getInstance().scheduleWork("LICENSE-VERIFICATION", new Runnable() {
			public void run() {
				LicenseServiceImpl service=LicenseServiceImpl.this;
				
				// The paged result has no end test: the loop calls next() until it throws, and the
				// empty outer catch is the only way out. Each account check has its own catch, so
				// a failure on one account does not stop the rest.
				IPagedResult result=EldanexServerService.getInstance().getAccountService().getAccounts(null);
				
				try {
					/*
					 * walk through the account pages until the result throws.
					 */
					while(true) {
						List<ItemBean> accounts=(List<ItemBean>) (List) result.next();
						for (ItemBean account : accounts) {
							try {
								// The account's name is parsed as its numeric id. The check
								// methods only log excess, so their return values are dropped
								// here.
								service.checkDevicesCountAgainstLicense(Long.parseLong(account.getName()));
							} catch (Exception e) {}
							try {
								service.checkUsersCountAgainstLicense(Long.parseLong(account.getName()));	
							} catch (Exception e) {}
							
							try {
								/*
								 * check subscriptions of accounts with expired licenses
								 */
								long userid=Long.parseLong(account.getName());
								List<ItemBean> subscriptions=EldanexServerService.getInstance().getPaymentService().getSubscriptions(userid);
								for (ItemBean subscription : subscriptions) {
									try {
										String status=subscription.getProperty("STATUS").toString();
										// A subscription is reduced only if its STATUS is not
										// ACTIVE (case-insensitive), the account has an expired
										// non-Flexi license, and it has no LIC_REDUCTED marker.
										// The marker keeps a subscription from being reduced again
										// on later runs.
										if (!status.equalsIgnoreCase("ACTIVE") && service.hasExpiredLicense(userid) && !subscription.hasProperty("LIC_REDUCTED")) {
											/*
											 * cancelled/exired subscr and
											 * lic not reduced yet.
											 */
											String licName=subscription.getProperty("item_number").toString();
											// cnt is read from the valid licenses before the item
											// number is matched, so any item number is looked up,
											// not only the two handled below.
											int cnt=service.getFeatureAllowedInteger(userid, licName);
											// Only the client and user counts are lowered, by one
											// each, with floors: Users_Count 1 gives 0, which is
											// raised to 1; PrivateCloud_Clients 5 gives 4, but 2
											// gives 1, which is raised to 2. Other item numbers
											// are neither changed nor marked, so they are logged
											// again on every run.
											if (licName.equalsIgnoreCase(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name())
												|| licName.equalsIgnoreCase(ILicense.FEATURES_LICENSE_USERS.Users_Count.name())) {
												cnt--;
												if (licName.equalsIgnoreCase(ILicense.FEATURES_LICENSE_USERS.Users_Count.name()) && cnt <= 0) {
													cnt=1;
												}
												if (licName.equalsIgnoreCase(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name()) && cnt < 2) {
													cnt=2;
												}
												// The marker is saved on the subscription item
												// before the reduced count is written to the
												// license.
												subscription.setProperty("LIC_REDUCTED", Boolean.TRUE.toString());
												EldanexServerService.getInstance().getJCRService().update(subscription);
												service.setFeatureValue(userid, licName,Integer.toString(cnt));
												
											}
											// cnt holds the clamped value when a reduction
											// happened and the original count otherwise. cntAfter
											// is read again from the licenses as stored.
											int cntAfter=service.getFeatureAllowedInteger(userid, licName);
											
											service.logger.info("expired lic. subscrs for account:"+userid+", name:"+subscription.getName()+", licName:"+licName+", cntBefore:"+cnt+", cntAfter:"+cntAfter);
										} 
									} catch (Exception e) {
										e.printStackTrace();
										service.logger.severe("problem processing account:"+userid+", subscr:"+subscription+", error:"+e.getMessage());
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	
					}
				} catch (Exception e) {}
			};
		}, c, 1L, TimeUnit.MINUTES);
		
		// Must exist before updateUsage or close is called; close ignores any failure to shut it
		// down.
		usageWorkPool=new WorkPool("USAGEPUSHWORKPOOL", 1);
	}

	@Override
	public void close() {
		try {
			usageWorkPool.close();
		} catch (Exception e) {}
	}
	
	@Override
	public void refresh() {
		// Only SERVER installs log the core user service in again. Any failure of that login is
		// ignored.
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			/*
			 * if we have refreshed the licenses, we need to reset them
			 * on the client.
			 */
			try {
				EldanexServerService.getInstance().getCoreService().getUserService().login();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * On SERVER_MANAGED the account's license items are read from the repository, reduced to their
	 * string-property maps and filtered by getValidLicenses. On other installs the account id is
	 * ignored and the core service's own licenses are filtered. The result is whatever
	 * getValidLicenses returns.
	 */
	@Override
	public List<Map> getLicenses(long accountId)  {
		List<Map> licenses=null;
		
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			List<ItemBean> beans=(List<ItemBean>) (List) EldanexServerService.getInstance().getJCRService().getItemsByPath(ServicePaths.getLicensesPath(accountId));
			List objects=new LinkedList();
			for (ItemBean bean : beans) {
				objects.add(bean.getPropertiesAsString());
			}
			licenses=LicenseService.getValidLicenses(objects);
		} else {
			licenses=LicenseService.getValidLicenses(EldanexServerService.getInstance().getCoreService().getLicenseService().getLicenses());
		}
		return licenses;
	}
	
	@Override
	public String getLicensesAsXML(long accountid, IEldanex.INSTALL_TYPE installType) throws Exception {
		
		StringBuilder licensesXML=null;
		List<Map> licenses=null;
		
		// With no valid licenses the caller gets an exception rather than an empty licenses
		// element.
		if ((licenses=getLicenses(accountid))==null || licenses.isEmpty()) {
			throw new Exception("No licenses found for account "+accountid);
		}
		licensesXML=new StringBuilder();
		licensesXML.append("<licenses>");
		for (Map<String,Object> license : licenses) {
			try {
				// PrivateCloud licenses are left out for CLIENT and CLIENT_LITE installs.
				if (license.get("NAME").toString().contains("PrivateCloud")) {
					if (installType == IEldanex.INSTALL_TYPE.CLIENT || installType == IEldanex.INSTALL_TYPE.CLIENT_LITE) {
						continue;
					}
				}
				// A license tied to an APPLICATION the account does not hold is skipped. A license
				// with no APPLICATION key throws inside the try, and the empty catch lets it
				// through.
				try {
					if (!hasAppLicense(accountid, license.get(ILicense.PROPS.APPLICATION.name()).toString())) {
						continue;
					}
				} catch (Exception e) {}
				licensesXML.append("<license>");
				// The stored used count is removed from the map returned by getLicenses, so only
				// the freshly computed tag is written. The device count is lowered by one for
				// Features_PrivateCloud_Server and floored at 0: 3 devices give 2, and 0 devices
				// give -1, written as 0. A failed lookup writes 0.
				if (license.get("NAME").toString().startsWith("Features_PrivateCloud")) {
					
					/*
					 * we need to find out how many devices are currently in use for this
					 * account and build this tag
					 */
					
					license.remove(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients_Used.name());
					try {
						int count=EldanexServerService.getInstance().getAccountService().getDevices(accountid, "*", "*", "*").size();
						if (license.get("NAME").toString().equalsIgnoreCase(ILicense.FEATURES_LICENSE_PRIVATECLOUD.Features_PrivateCloud_Server.name())) {
							count--;
						}
						if (count < 0) {
							count=0;
						}
						licensesXML.append(XMLUtil.xmlTag(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients_Used.name(), Integer.toString(count)));
					} catch (Exception e) {
						licensesXML.append(XMLUtil.xmlTag(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients_Used.name(), "0"));
						e.printStackTrace();
					}
				} else if (license.get("NAME").toString().startsWith("Features_Users")) { 
					/*
					 * we need to find out how many users are curerntly registered
					 * for this account.
					 */
					license.remove(ILicense.FEATURES_LICENSE_USERS.Users_Count_Used.name());
					// The used-users tag is the size of the account's user list, or 0 if the
					// lookup fails.
					try {
						List<Map<String,String>> beans=EldanexServerService.getInstance().getAccountService().getUsers(accountid);
						licensesXML.append(XMLUtil.xmlTag(ILicense.FEATURES_LICENSE_USERS.Users_Count_Used.name(), Integer.toString(beans.size())));
					} catch (Exception e) {
						licensesXML.append(XMLUtil.xmlTag(ILicense.FEATURES_LICENSE_USERS.Users_Count_Used.name(), "0"));
						e.printStackTrace();
					}
				}
				
				// Every remaining key is written as a tag. A null value throws in toString, and
				// that key is logged and skipped.
				for ( String key : license.keySet()) {
					try {
						licensesXML.append(XMLUtil.xmlTag(key, license.get(key).toString()));
					} catch (Exception e) {
						LogService.log("lic problem:"+key+", lic:"+license, Level.INFO);
					}
				}
				licensesXML.append("</license>");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		licensesXML.append("</licenses>");
		return licensesXML.toString();
	}

	@Override
	public String getLicenseDisplayHTML(long accountid) {
		StringBuilder htmlValid=new StringBuilder();
		StringBuilder htmlExpired=new StringBuilder();
		
		List<Map> licenses=getLicenses(accountid);
		
		/*
		 * The "applications" license map is not displayed.
		 */
		for (Map<String,Object> license : licenses) {
			try {
				// The Applications license is not shown; app-bound licenses the account lacks are
				// skipped as in getLicensesAsXML.
				if (license.get(ILicense.PROPS.NAME.name()).toString().contains(ILicense.APPS_LICENSE.Applications.name())) {
					continue;
				}
				try {
					if (!hasAppLicense(accountid, license.get(ILicense.PROPS.APPLICATION.name()).toString())) {
						continue;
					}
				} catch (Exception e) {}
				StringBuilder html=null;
				if (LicenseService.isLicenseValid(license)) {
					html=htmlValid;
				} else {
					html=htmlExpired;
				}
				html.append("- Name: ");
				if (license.get(ILicense.PROPS.DESCRIPTION.name()) != null && license.get(ILicense.PROPS.DESCRIPTION.name()).toString().length() > 0) {
					html.append(license.get(ILicense.PROPS.DESCRIPTION.name()));
				} else {
					html.append(license.get(ILicense.PROPS.NAME.name()));
				}
				
				// Licenses whose names lack "Features" show bandwidth. ALLOWEDBANDWIDTH is in MB
				// and is turned into bytes, while CONSUMEDBANDWIDTH is used as bytes. If allowed
				// is missing or cannot be parsed it stays -1, so "allowed" and "remaining" are
				// left out; used defaults to 0.
				if (!license.get(ILicense.PROPS.NAME.name()).toString().contains("Features")) {
					long allowed=-1;
					try {
						allowed=IOService.MBtoBYTES(Long.parseLong(license.get(ILicense.PROPS.ALLOWEDBANDWIDTH.name()).toString()));
						html.append(" - allowed ").append(IOService.bytesToFriendlyString(allowed));
					} catch (Exception e) {}
					
					long used=0;
					try {
						used=Long.parseLong(license.get(ILicense.PROPS.CONSUMEDBANDWIDTH.name()).toString());
					} catch (Exception e) {}
					
					html.append(", used ").append(IOService.bytesToFriendlyString(used));
					
					if (allowed != -1) {
						html.append(", remaining ").append(IOService.bytesToFriendlyString(allowed-used));
					}
				}
				
				long allowed=-1;
				long used=0;
				try {
					// For category PC the allowed count is PrivateCloud_Clients, and the used
					// count is the device count, one less on SERVER installs and floored at 0. For
					// USERS it is Users_Count against the number of users. Any parse or lookup
					// failure leaves allowed at -1, and counts appear only when allowed is above
					// 0.
					if(license.containsKey(ILicense.PROPS.CATEGORY.name())) {
						
						if (license.get(ILicense.PROPS.CATEGORY.name()).toString().equalsIgnoreCase(ILicense.CATEGORY.PC.name())) {
							allowed=Long.parseLong(license.get(ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name()).toString());
							used=EldanexServerService.getInstance().getAccountService().getDevices(accountid, "*", "*", "*").size();
							if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
								/*
								 * on the server installation, we always have one device
								 */
								used--;
							}
							if (used < 0) {
								used=0;
							}
						} else if (license.get(ILicense.PROPS.CATEGORY.name()).toString().equalsIgnoreCase(ILicense.CATEGORY.USERS.name())) {
							allowed=Long.parseLong(license.get(ILicense.FEATURES_LICENSE_USERS.Users_Count.name()).toString());
							used=EldanexServerService.getInstance().getAccountService().getUsers(accountid).size();
							if (used < 0) {
								used=0;
							}
						}
					}
				} catch (Exception e) {}
				if (allowed > 0) {
					html.append(" - allowed "+allowed).append(" - used ").append(used);
				}
				
				// EXPIRESON takes precedence over BANDWIDTHRESETDATE; if neither is present the
				// text reads "Never".
				Date reset=ModuleLoader.getDateValue(license, ILicense.PROPS.EXPIRESON.name());
				if (reset == null) {
					reset=ModuleLoader.getDateValue(license, ILicense.PROPS.BANDWIDTHRESETDATE.name());
				}
				html.append(". Resets/expires on ").append((reset == null ? " Never" : TimeUtil.getSimpleTime(reset))).append(". ");
				html.append("<br>");
			} catch (Exception e) {}
		}
		
		StringBuilder html=new StringBuilder();
		if (htmlValid.length() > 0) {
			html.append("<b>Active Licenses</b><br>");
			html.append(htmlValid);
		}
		if (htmlExpired.length() > 0) {
			html.append("<br><b>Inactive Licenses</b><br>");
			html.append(htmlExpired);
		}
		return html.toString();
	}


	/**
	 * Returns the properties of the template license whose NAME equals licensename, found by
	 * XPath. Callers treat an empty map as "no such plan", and assignLicense uses that to tell
	 * plan keys from feature keys.
	 */
	private Map<String,String> getLicenseTemplate(String licensename) {
		// a quote in the name would change the XPath expression
		if (licensename != null && licensename.indexOf('\'') >= 0) {
			return new HashMap<String,String>();
		}
		return this.licenseXml.getProperties("/licenses/license[NAME='"+licensename+"']");
	}
	
	@Override
	public ItemBean getLicense(long accountid, String licenseName)  {
		// Reads the repository item directly, so unlike getLicenses it does not filter out invalid
		// licenses.
		ItemBean license=EldanexServerService.getInstance().getJCRService().getItemByPath(ServicePaths.getLicensePath(accountid, licenseName));
		return license;
	}

	
	@Override
	public List<String> getLicenseNames() {
		List<String> names=new LinkedList<String>();
		// Names are returned in document order, one for each template license node.
		List<Node> licenseNodes = this.licenseXml.getNodes("/licenses/license");
		for ( Node node : licenseNodes ) {
			names.add(this.licenseXml.getNodeText(node,"NAME"));
		}
		return names;
	}
	
	/**
	 * return data licenses.
	 */
	@Override
	public List<String> getDataLicenses() {
		List<String> names=new LinkedList<String>();
		List<Node> licenseNodes = this.licenseXml.getNodes("/licenses/license");
		for ( Node node : licenseNodes ) {
			// A template counts as a data license when its NAME contains "data_" or "flexi",
			// ignoring case.
			if (node.getProperty("NAME").toLowerCase().contains("data_") 
					|| node.getProperty("NAME").toLowerCase().contains("flexi") ) {
				names.add(this.licenseXml.getNodeText(node,"NAME"));
			}
		}
		return names;
	}
	
	@Override
	public Map<String,String> getApplicationsLicense(long userid)  {
		Map<String,String> license=null;
		
		// Returns the first valid license whose NAME starts with the Applications license name, or
		// null if there is none. Licenses that lack a NAME are skipped through the catch.
		List<Map> licenses=EldanexServerService.getInstance().getLicenseService().getLicenses(userid);
		for (Map<String,String> l : licenses) {
			try {
				if (l.get(ItemBean.PROPS.NAME.name()).toString().startsWith(ILicense.APPS_LICENSE.Applications.name())) {
					license=l;
					break;
				}
			} catch (Exception e) {}
		}
		return license;
	}
	
	@Override
	public void setFeatureEnabled(long accountId, String licenseName, String featureName, boolean enable)  {
		// The named license item must already exist. The flag is stored as the string "true" or
		// "false".
		ItemBean license=EldanexServerService.getInstance().getJCRService().getItemByPath(ServicePaths.getLicensePath(accountId, licenseName));
		license.setProperty(featureName, Boolean.toString(enable));
		EldanexServerService.getInstance().getJCRService().update(license);
	}
	
	/**
	 * On SERVER_MANAGED the value is written to the first valid license whose name contains
	 * "Features" and that already has featureName as a key. If no such license has the key,
	 * nothing is written. Other installs delegate to LicenseService.setFeatureValue on the
	 * licenses list.
	 */
	@Override
	public void setFeatureValue(long accountId,String featureName, String featureValue)  {
		
		List<Map> licenses=getLicenses(accountId);
		
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			for (Map<String,String> license : licenses) {
				try {
					if (license.get(ILicense.PROPS.NAME.name()).toString().contains("Features")) {
						if (license.containsKey(featureName)) {
							ItemBean bean=EldanexServerService.getInstance().getJCRService().getItemByPath(ServicePaths.getLicensePath(accountId, license.get(ILicense.PROPS.NAME.name()).toString()));
							bean.setProperty(featureName, featureValue);
							EldanexServerService.getInstance().getJCRService().update(bean);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			LicenseService.setFeatureValue(licenses, featureName, featureValue);
		}
				
	}
	
	/**
	 * Each query builds a new LicenseService and evaluates it against getLicenses, so only valid
	 * licenses count.
	 */
	@Override
	public boolean hasAppLicense(long accountId,String app)  {
		LicenseService licenseService=new LicenseService();
		return licenseService.hasAppLicense(getLicenses(accountId), app);
	}
	
	@Override
	public boolean hasLicense(long accountId, String licenseName)  {
		LicenseService licenseService=new LicenseService();
		return licenseService.hasLicense(getLicenses(accountId), licenseName);
	}
	
	@Override
	public boolean hasFeature(long accountId, String licenseName)  {
		LicenseService licenseService=new LicenseService();
		return licenseService.hasFeature(getLicenses(accountId), licenseName);
	}
	
	@Override
	public String getFeatureAllowedValue(long accountId, String licenseName)  {
		LicenseService licenseService=new LicenseService();
		return licenseService.getFeatureAllowedValue(getLicenses(accountId), licenseName);
	}
	
	@Override
	public int getFeatureAllowedInteger(long accountId, String licenseName)  {
		LicenseService licenseService=new LicenseService();
		return licenseService.getFeatureAllowedInteger(getLicenses(accountId), licenseName);
	}
	
	@Override
	public boolean getFeatureAllowedBoolean(long accountId, String licenseName)  {
		LicenseService licenseService=new LicenseService();
		return licenseService.getFeatureAllowedBoolean(getLicenses(accountId), licenseName);
	}
	
	@Override
	public void assignLicense(long accountId, String licenseName, String paymentRecord, int dateField, int dateToAdd)  {
		try {
			Map<String,String> license=getLicenseTemplate(licenseName);
			if (license.isEmpty()) {
				LogService.log("no such plan available.userid:"+accountId+", itemid:"+licenseName, Level.WARNING);
			} else if (licenseName.startsWith("Package")) {
				deleteLicenses(accountId);
				Map<String,Object> map=new HashMap<String, Object>();
				map.put(ILicense.PROPS.LICENSE_NAME.name(), licenseName);
				EldanexServerService.getInstance().getAccountService().updateAccount(accountId, map);
				
				Iterator<String> it=license.keySet().iterator();
				while(it.hasNext()) {
					String key=it.next();
					// matches needs the whole key to equal one of the listed names.
					if (key.matches("NAME|CATEGORY|DESCRIPTION|ACTIVE|MODIFIED")) {
						continue;
					}
					Map<String,String> plan=getLicenseTemplate(key);
					
					// This tests the package template, not the plan. A package without an ACTIVE
					// key skips every key after its licenses have already been deleted.
					if (!license.containsKey("ACTIVE")) {
						LogService.log("Inactive license plan not applied:"+accountId+", plan:"+plan, Level.WARNING);
						continue;
					}
					
					if (plan == null || plan.isEmpty()) {
						/*
						 * is a feature property, not a plan.
						 */
						EldanexServerService.getInstance().getLicenseService().setFeatureValue(accountId,key, license.get(key));	
						continue;
					}
					assignLicenseByType(accountId, key, paymentRecord, plan, dateField, dateToAdd);
				}
			} else {
				assignLicenseByType(accountId, licenseName, paymentRecord, license, dateField, dateToAdd);
			}
			// Tells every device of the account to authenticate again, so it picks up the changed
			// licenses.
			EldanexServerService.getInstance().sendMesgAllDevices(accountId, IMessage.MSG_DOAUTH, "");
		} catch (Exception e) {
			LogService.log("failed to assign license.userid:"+accountId+", itemid:"+licenseName+", err:"+e.getMessage(), Level.SEVERE);
		}
	}
	
	/**
	 * Dispatches on the name. A "Features" prefix goes to createFeaturesLicense. A name containing
	 * Monthly goes to assignMonthlyLicense, which is tested before Bundle or Flexi. Bundle or
	 * Flexi goes to addFlexiBandwidth, with the plan's ALLOWEDBANDWIDTH as the amount, or 0 if it
	 * cannot be parsed. Any other name is overwritten as a plain license.
	 */
	private void assignLicenseByType(long accountId, String licenseName, String paymentRecord, Map<String,String> license, int dateField, int dateToAdd)  {
		try {
			if (licenseName.startsWith("Features")) {
				createFeaturesLicense(accountId, paymentRecord, license, dateField, dateToAdd);
			} else {
				if (licenseName.contains("Monthly") || licenseName.contains("Bundle")  || licenseName.contains("Flexi") ) {
					long pmtamt=0;
					try {
						pmtamt=Long.parseLong(license.get(ILicense.PROPS.ALLOWEDBANDWIDTH.name()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (licenseName.contains("Monthly")) {
						assignMonthlyLicense(accountId, pmtamt, paymentRecord, license, dateField, dateToAdd);
					} else if (licenseName.contains("Bundle") || licenseName.contains("Flexi")) {
						addFlexiBandwidth(accountId, pmtamt, paymentRecord, dateField, dateToAdd);
					} else {
						LogService.log("failed to assign.1.userid:"+accountId+", licenseName:"+licenseName+", payment record:"+paymentRecord+", plan:"+license, Level.WARNING);
						return;
					}
				} else {
					assignPlainLicense(accountId, license);
				}
			}
		} catch (Exception e) {
			System.out.println("Excption in _assignLicense "+e.getMessage());
		}
	}
	
	
	
	/**
	 * Creates the features license, replacing an existing one of the same name.
	 * @return the license, or null if it could not be created
	 */
	private static ItemBean createFeaturesLicense(long accountId, String paymentRecord, Map<String,? extends Object> license, int dateField, int dateToAdd) {
		ItemBean fl=null;
		// Any existing item is deleted before a new one is created, so earlier payment records and
		// feature values are not carried over.
		String path=ServicePaths.getLicensePath(accountId, license.get("NAME").toString());
		try {
			if (EldanexServerService.getInstance().getJCRService().getItemByPath(path) != null) {
				EldanexServerService.getInstance().getJCRService().delete(path);
			}
			
			EldanexServerService.getInstance().getJCRService().createPath(path);
			fl=EldanexServerService.getInstance().getJCRService().getItemByPath(path);
			fl.setProperty(ItemBean.PROPS.NAME.toString(), license.get("NAME"));
			try {
				fl.setProperty(ItemBean.PROPS.DESCRIPTION.toString(), license.get(ISpace.DESCRIPTION).toString());	
			} catch(Exception e) {
				fl.setProperty(ItemBean.PROPS.DESCRIPTION.toString(),"Features license");
			}
			
			fl.setProperty(ItemBean.PROPS.TYPE.toString(), "LICENSE");
			fl.setProperty(ILicense.PROPS.LICTYPE.name(), ILicense.LICENSETYPE.FEATURES.name());
			/*
			 * copy feature properties
			 */
			copyLicenseProperties(fl, license);
			addPaymentRecord(fl, paymentRecord);
			
			/*
			 * free trials expire after 7 days
			 */
			if (paymentRecord.contains("FREE_TRIAL")) {
				Calendar c=Calendar.getInstance();
				c.add(Calendar.DATE, 7);
				setExpiresOnCalendar(fl, c);
			} else {
				setExpiresOnDays(fl, dateField, dateToAdd);
			}
			EldanexServerService.getInstance().getJCRService().update(fl);
		} catch (Exception e) {
			LogService.log(">> error assigning license. account:"+accountId+", licensePath:"+path+", err:"+e.getMessage()+" licPath:"+path, Level.SEVERE);
			e.printStackTrace();
			return null;
		}
		return fl;
	}
	
	/**
	 * Deletes any item of the same name and adds a new one with the template's properties. No
	 * expiry or payment record is set here.
	 */
	private static void assignPlainLicense(long userid, Map<String,String> license) {
		/*
		 * For all the other licenses, we just overwrite them.
		 */
		String licensesPath=ServicePaths.getLicensesPath(userid);
		String licensePath=licensesPath+"/"+license.get("NAME");
		
		ItemBean bean=EldanexServerService.getInstance().getJCRService().getItemByPath(licensePath);
		
		if (bean != null) {
			EldanexServerService.getInstance().getJCRService().delete(licensePath);
		}
		
		bean=new ItemBean(license.get("NAME"), "LICENSE");
		copyLicenseProperties(bean, license);
		EldanexServerService.getInstance().getJCRService().add(licensesPath, bean);
	}


	/**
	 * Creates or updates a monthly data license from the plan.
	 */
	private static void assignMonthlyLicense(long accountId, long paymentAmount, String paymentRecord, Map<String,String> license, int dateField, int dateToAdd) {
		
		// An existing monthly license is updated in place. A new one gets its type, description
		// and paid flag first.
		String licensePath=ServicePaths.getLicensePath(accountId, license.get("NAME"));
		
		
		try {
			 
			ItemBean l=EldanexServerService.getInstance().getJCRService().getItemByPath(licensePath);
			if (l == null) {
				EldanexServerService.getInstance().getJCRService().createPath(licensePath);
				l=EldanexServerService.getInstance().getJCRService().getItemByPath(licensePath);
				try {
					l.setProperty(ItemBean.PROPS.DESCRIPTION.toString(), license.get(ISpace.DESCRIPTION));
				} catch (Exception e) {
					l.setProperty(ItemBean.PROPS.DESCRIPTION.toString(), "Data license");
				}
				l.setProperty(ItemBean.PROPS.TYPE.toString(), "LICENSE");
				l.setProperty(ILicense.PROPS.LICTYPE.name(), ILicense.LICENSETYPE.PAIDMONTHLY.toString());
				l.setProperty(ILicense.PROPS.ISPAID.name(), true);
				
				
			} 
			try {
				// Consumed bandwidth is reset to 0 on every assignment, before the template
				// properties are copied over the item.
				l.setProperty(ILicense.PROPS.CONSUMEDBANDWIDTH.name(), 0L);
				/*
				 * copy all properties and set the updated time.
				 */
				copyLicenseProperties(l, license);
				
				
				
				/*
				 * free trials expire after 7 days
				 */
				if (paymentRecord.contains("FREE_TRIAL")) {
					Calendar c=Calendar.getInstance();
					c.add(Calendar.DATE, 7);
					setExpiresOnCalendar(l, c);
				} else {
					// Field 2 is Calendar.MONTH, so the default expiry is one month after the
					// creation day (see computeExpiryDate). A positive dateToAdd then replaces it
					// with dateToAdd units of dateField, even for free trials.
					setExpiresOnDays(l, 2, 1);
				}
				
				if (dateToAdd > 0) {
					setExpiresOnDays(l, dateField, dateToAdd);
				}
				
				
				addPaymentRecord(l, paymentRecord);
				EldanexServerService.getInstance().getJCRService().update(l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			LogService.log("user:"+accountId+", amt:"+paymentAmount+", pmt:"+paymentRecord+", licname:"+license.get("NAME")+", err:"+e.getMessage(), Level.WARNING);
		}
	}
	
	
	/**
	 * Creates the Flexi license or adds the amount to its allowed bandwidth.
	 */
	private void addFlexiBandwidth(long accountId, long paymentAmount, String paymentRecord, int dateField, int dateToAdd) {
		try {
			String licensePath=ServicePaths.getLicensePath(accountId, flexiName);
			ItemBean flexiBW=EldanexServerService.getInstance().getJCRService().getItemByPath(licensePath);
			if (flexiBW == null) {
				EldanexServerService.getInstance().getJCRService().createPath(licensePath);
				flexiBW=EldanexServerService.getInstance().getJCRService().getItemByPath(licensePath);
				flexiBW.setProperty(ItemBean.PROPS.NAME.toString(), "Flexi");
				flexiBW.setProperty(ItemBean.PROPS.DESCRIPTION.toString(), "Flexi license");
				flexiBW.setProperty(ItemBean.PROPS.TYPE.toString(), "LICENSE");
			
				flexiBW.setProperty(ILicense.PROPS.CONSUMEDBANDWIDTH.name(), 0L);
				flexiBW.setProperty(ILicense.PROPS.ALLOWEDBANDWIDTH.name(), paymentAmount);
				flexiBW.setProperty(ILicense.PROPS.ISPAID.name(), false);
				flexiBW.setProperty(ILicense.PROPS.LICTYPE.name(), ILicense.LICENSETYPE.PAIDFLEXI.toString());
			} else {
				long consumed=0;
				if (flexiBW.getProperty(ILicense.PROPS.ALLOWEDBANDWIDTH.name()) != null) {
					consumed=Long.parseLong(flexiBW.getProperty(ILicense.PROPS.ALLOWEDBANDWIDTH.name()).toString());
				}
				
				/*
				 * the amount may be negative; the allowed bandwidth
				 * does not go below zero.
				 */
				if (paymentAmount+consumed >= 0) {
					flexiBW.setProperty(ILicense.PROPS.ALLOWEDBANDWIDTH.name(), paymentAmount+consumed);
				} else {
					flexiBW.setProperty(ILicense.PROPS.ALLOWEDBANDWIDTH.name(), 0);
				}
			}
			
			// The expiry changes only when dateToAdd is positive, and each call appends the
			// payment record.
			if (dateToAdd > 0) {
				setExpiresOnDays(flexiBW, dateField, dateToAdd);
			}
			
			addPaymentRecord(flexiBW, paymentRecord);
			EldanexServerService.getInstance().getJCRService().update(flexiBW);
		} catch (Exception e) {
			LogService.log("user:"+accountId+", amt:"+paymentAmount+", pmt:"+paymentRecord+", err:"+e.getMessage(), Level.WARNING);
		}
	}


	@Override
	public void applyPromoCode(long accountId, String promoCode) throws Exception {
		if (PromotionService.isPromotionValid(promoCode)) {
			
			ItemBean promo=PromotionService.getPromotion(promoCode);
			
			long amount=Long.parseLong(promo.getProperty(ILicense.PROPS.AMOUNT.name()).toString());
			Object expiresOn=promo.getProperty(ILicense.PROPS.EXPIRESON.name());
			String paymentRecord="Promo-"+promoCode;
			
			
			try {
				String dataLicenseName="Data-"+paymentRecord;
				String licensePath=ServicePaths.getLicensePath(accountId, dataLicenseName);
				
				ItemBean dataLicense=EldanexServerService.getInstance().getJCRService().getItemByPath(licensePath);
				if (dataLicense == null) {

					EldanexServerService.getInstance().getJCRService().createPath(licensePath);
					dataLicense=EldanexServerService.getInstance().getJCRService().getItemByPath(licensePath);
					dataLicense.setProperty(ItemBean.PROPS.NAME.toString(), dataLicenseName);
					dataLicense.setProperty(ItemBean.PROPS.TYPE.toString(), "LICENSE");
					dataLicense.setProperty(ILicense.PROPS.CONSUMEDBANDWIDTH.name(), 0L);
					dataLicense.setProperty(ILicense.PROPS.ALLOWEDBANDWIDTH.name(), amount);
					dataLicense.setProperty(ILicense.PROPS.ISPAID.name(), false);
					dataLicense.setProperty(ILicense.PROPS.LICTYPE.name(), ILicense.LICENSETYPE.DATA.toString());

					// The promotion's own EXPIRESON is copied if present. Otherwise EXPIRESIN is
					// parsed as a number of days added through computeExpiryDate.
					if (expiresOn != null) {
						dataLicense.setProperty(ILicense.PROPS.EXPIRESON.name(), expiresOn);
					} else {
						setExpiresOnDays(dataLicense, Calendar.DATE, Integer.parseInt(promo.getProperty(ILicense.PROPS.EXPIRESIN.name()).toString()));
					}

					addPaymentRecord(dataLicense, paymentRecord);

					EldanexServerService.getInstance().getJCRService().update(dataLicense);
				}
			} catch (Exception e) {
				LogService.log("user:"+accountId+", amt:"+amount+", pmt:"+paymentRecord+", err:"+e.getMessage(), Level.WARNING);
			}
			// Runs after the try block, whether or not the data license was created.
			PromotionService.consumePromotion(promo);
			EldanexServerService.getInstance().sendMesgAllDevices(accountId, IMessage.MSG_DOAUTH, "");
			
		} else {
			throw new Exception("Invalid code");
		}
	}
	
	/**
	 * Copies every template property except NAME (any case) onto the bean, overwriting values
	 * already there under the same keys.
	 */
	private static void copyLicenseProperties(ItemBean bean, Map<String,? extends Object> license) {
		Iterator<String> it=license.keySet().iterator();
		while(it.hasNext()) {
			String property=it.next();
			/*
			 * We dont want to set name since we already have name
			 * set on the license.
			 */
			if (!property.equalsIgnoreCase("NAME")) {
				bean.setProperty(property, license.get(property));	
			}
		}
	}

	/**
	 * Appends to the stored list, so the same record can be added twice. A stored value that is
	 * not a LinkedList throws on the cast, and the record is then logged and not added.
	 */
	private static void addPaymentRecord(ItemBean license, String paymentRecord) {
		/*
		 * key==PROPS.PAYMENTRECORD
		 * value==list of payment records
		 */
		try {
			LinkedList<String> pmtRecords=null;
			if (license.getProperty(PROPS.PAYMENTRECORD.toString()) != null) {
				pmtRecords=(LinkedList<String>)license.getProperty(PROPS.PAYMENTRECORD.toString());
			} else {
				pmtRecords=new LinkedList<String>();		
			}
			pmtRecords.add(paymentRecord);
			license.setProperty(PROPS.PAYMENTRECORD.toString(), pmtRecords);
		} catch (Exception e) {
			LogService.log(e.getMessage(), Level.WARNING);
		}
	}
	
	/**
	 * Recomputes each valid license's expiry from its own CREATED value and saves it. The item at
	 * each license's path must exist.
	 */
	@Override
	public void setExpiryDate(long accountId, int dateField, int dateToAdd)  {
		List<Map> licenses=getLicenses(accountId);
		for (Map<String,String> mlicense : licenses) {
			String licensePath=ServicePaths.getLicensePath(accountId, mlicense.get(ILicense.PROPS.NAME.name()).toString());
			ItemBean license=EldanexServerService.getInstance().getJCRService().getItemByPath(licensePath);
			setExpiresOnDays(license, dateField, dateToAdd);
			EldanexServerService.getInstance().getJCRService().update(license);
		}
	}
	
	/**
	 * Sets the expiry from the license's creation time (or now) plus the
	 * given amount of the calendar field.
	 */
	private static void setExpiresOnDays(ItemBean license, int dateField, int dateToAdd) {
		Date expiry=computeExpiryDate(license,dateField,dateToAdd);
		license.setProperty(ILicense.PROPS.EXPIRESON.name(), expiry);
	}
	
	/**
	 * Only the day of month and the time come from CREATED, or from now when CREATED is missing or
	 * not a Date; the month and year are the current ones. Example: created on the 15th at 10:00,
	 * with MONTH and 1, gives the 15th of next month at 10:00. A created day of 31 in a 30-day
	 * month rolls over to the 1st of the following month before the add.
	 */
	private static Date computeExpiryDate(ItemBean license, int dateField, int dateToAdd) {
		Calendar d=GregorianCalendar.getInstance();
		try {
			d.setTime((Date)license.getProperty(ItemBean.PROPS.CREATED.toString()));
		} catch (Exception e) {
			d.setTime(new Date());
		}
		
		Calendar orig=d;
		
		Calendar newd=GregorianCalendar.getInstance();
		
		newd.set(Calendar.DATE, orig.get(Calendar.DATE));
		newd.set(Calendar.HOUR_OF_DAY, orig.get(Calendar.HOUR_OF_DAY));
		newd.set(Calendar.MINUTE, orig.get(Calendar.MINUTE));
		newd.set(Calendar.SECOND, orig.get(Calendar.SECOND));
		// Milliseconds are not copied, so they stay those of the current time.
		newd.add(dateField, dateToAdd);
		
		return newd.getTime();
	}
	
	private static void setExpiresOnCalendar(ItemBean license, Calendar expiry) {
		license.setProperty(ILicense.PROPS.EXPIRESON.name(), expiry.getTime());
	}

	@Override
	public Date getExpiryDate(long accountId, String licenseName) {
		ItemBean license=EldanexServerService.getInstance().getJCRService().getItemByPath(ServicePaths.getLicensePath(accountId, licenseName));
		return license.getPropertyAsDate(ILicense.PROPS.EXPIRESON.name());
	}
	
	/**
	 * Consumed, remaining and allowed data are summed by LicenseService over the valid licenses
	 * only.
	 */
	@Override
	public long getDataConsumed(long accountId)  {
		List<Map> licenses=getLicenses(accountId);
		return LicenseService.getLicenseConsumed(licenses);
	}
	
	@Override
	public long getDataRemaining(long accountId)  {
		List<Map> licenses=getLicenses(accountId);
		return LicenseService.getLicenseRemainingData(licenses);
	}
	
	@Override
	public long getDataAllowed(long accountId)  {
		List<Map> licenses=getLicenses(accountId);
		return LicenseService.getLicenseAllowed(licenses);
	}
	
	/**
	 * No renewal if any lic. has expired
	 */
	@Override
	public boolean isLicenseRenewal(long accountId) throws Exception {
		boolean isRenewal=false;
		
		/*
		 * if an already expired license is present, we will return
		 * false.
		 */
		if (hasExpiredLicense(accountId)) {
			return false;
		}
		
		List<Map> licenses=getLicenses(accountId);
		for (Map<String,String> mlicense : licenses) {
			try {
				if (mlicense.get(ILicense.PROPS.NAME.name()).toString().contains("Flexi")) {
					continue;
				}
				
				if (mlicense.get(ILicense.PROPS.EXPIRESON.name()) == null) {
					continue;
				}
				
				Date expiry=ModuleLoader.getDateValue(mlicense, ILicense.PROPS.EXPIRESON.name());

				Calendar in1Mth=Calendar.getInstance();
				in1Mth.add(Calendar.DATE, 31);
				
				if (in1Mth.getTime().getTime() > expiry.getTime()) {
					isRenewal=true;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isRenewal;
	}
	
	/**
	 * True as soon as any non-Flexi license that has an EXPIRESON key has an expiry before now. A
	 * license whose date cannot be read is printed and skipped.
	 */
	private boolean hasExpiredLicense(long accountId) throws Exception {
		boolean isExpired=false;
		List<Map> licenses=getLicenses(accountId);
		for (Map<String,String> mlicense : licenses) {
			try {
				
				if (mlicense.get(ILicense.PROPS.NAME.name()).toString().contains("Flexi")) {
					continue;
				}
				
				if (!mlicense.containsKey(ILicense.PROPS.EXPIRESON.name())) {
					continue;
				}
				
				Date expiry=ModuleLoader.getDateValue(mlicense, ILicense.PROPS.EXPIRESON.name());

				Calendar now=Calendar.getInstance();
				
				if (now.getTime().getTime() > expiry.getTime()) {
					isExpired=true;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isExpired;
	}
	
	@Override
	public void deleteLicenses(long accountId) {
		/*
		 * remove all licenses
		 */
		try {
			String licenseContainerPath=ServicePaths.getLicensesPath(accountId);
			
			ItemBean licensesContainer=EldanexServerService.getInstance().getJCRService().getItemByPath(licenseContainerPath);
			if (licensesContainer != null) {
				// The container is deleted only when its name matches a fixed value, ignoring
				// case. Otherwise no license is removed.
				if (licensesContainer.getName().equalsIgnoreCase("Eldanex")) {
					EldanexServerService.getInstance().getJCRService().delete(licensesContainer.getPath());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void setExpiryDate(long userid, Calendar date)  {
		String path=ServicePaths.getLicensesPath(userid);
		List<ItemBean> licenses=(List<ItemBean>) (List) EldanexServerService.getInstance().getJCRService().getItemsByPath(path);
		for (ItemBean license : licenses) {
			try {
				license.setProperty(ILicense.PROPS.EXPIRESON.name(), date.getTime());
				EldanexServerService.getInstance().getJCRService().update(license);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Makes the read-update-write of consumed data in setDataConsumed run one call at a time on
	 * this instance.
	 */
	private final Object lock=new Object();
	@Override
	public void setDataConsumed(long accountId, long usedAmount)  {
		synchronized(lock) { // to prevent corruption of concurrent requests.
			try {
				String path=ServicePaths.getLicensesPath(accountId);
				List<ItemBean> beans=(List<ItemBean>) (List) EldanexServerService.getInstance().getJCRService().getItemsByPath(path);
				// LicenseService.updateConsumedData spreads usedAmount over the licenses.
				// Afterwards only items whose names contain Flexi, Monthly or Data_ are saved.
				LicenseService.updateConsumedData(ItemBean.collectionBeansToListMap(beans), usedAmount);
				for (ItemBean bean : beans) {
					if (bean.getName().contains("Flexi") || bean.getName().contains("Monthly") || bean.getName().contains("Data_")) {
						EldanexServerService.getInstance().getJCRService().update(bean);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public String updateUsage(final XMLObject usageDataXML) throws Exception {
		/*
		 * the usage is processed in the background work pool.
		 */
		usageWorkPool.addWork(new Work("UPDATEUSAGE") {
			@Override
			public void execute() throws Exception {
				/*
				 * send the usage to the URL and
				 * update the licenses from the returned xml.
				 */
				if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
					String resp=null;
					String url="https://licensing.example/b6/x/a?a=u";
					Map<String,String> params=new HashMap<String, String>();
					params.put("a", "u");

					try {
						resp = NetworkService.post(url, params, usageDataXML.toString(), UUID.nameUUIDFromBytes(IEnc.SK2.getBytes()).toString());
						LicenseService licenseService=EldanexServerService.getInstance().getCoreService().getLicenseService();
						licenseService.updateLicenses(new XMLObject(resp));
					} catch(Exception e) {
						LogService.log("Failed to update usage because"+e.getMessage()+"\n"+resp, Level.WARNING);
					}
				} else {
					// Other installs treat each file node as one upload. Its size is added to
					// consumed data, and its space item under the transfer path is created if
					// missing and updated.
					long accountId=Long.parseLong(usageDataXML.getNodeText("/"+IUser.ACCOUNTID));
					try {
						List<Node> nodes=(List<Node>) (List) usageDataXML.getNodes("/file");

						for (Node node : nodes) {
							long size=0;
							try {
								Map<String,Object> props=node.getProperties();
								// TYPE is dropped so the node's type does not overwrite the space
								// item's type when props are copied onto it.
								props.remove(ISpace.TYPE);
								props.put(IUser.ACCOUNTID, Long.toString(accountId));
								
								size=Long.parseLong((String)props.get(IFile.SIZE));
								// A negative size is rejected before setDataConsumed, so it cannot
								// lower consumed data or the totals.
								if (size < 0) {
									throw new IllegalArgumentException("negative file size:"+size);
								}
								
								setDataConsumed(accountId, size);
								
								String spaceId=(String)props.get(ISpace.SPACEID);
								
								ItemBean spaceBean=EldanexServerService.getInstance().getJCRService()
									.getItemByPath(ServicePaths.getXferPath(Long.toString(accountId), spaceId));
								if (spaceBean == null) {
									ItemBean tmpBean=new ItemBean(spaceId, ISpace.SPACE);
									tmpBean.getProperties().putAll(props);
									spaceBean=EldanexServerService.getInstance().getJCRService()
											.add(ServicePaths.getXfersPath(Long.toString(accountId)), tmpBean);
								}
								// Example: a space with 3 files and 1000 bytes, plus a 500-byte
								// file, becomes 4 files and 1500 bytes. Unreadable totals start
								// from 0.
								int filesCount=0;
								try {
									if (spaceBean.getProperty(ISpace.TOTALFILESCOUNT) != null) {
										filesCount=((Number)spaceBean.getProperty(ISpace.TOTALFILESCOUNT)).intValue();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								filesCount++;
								
								long totalSize=0;
								try {
									if (spaceBean.getProperty(IFile.TOTALFILESSIZE) != null) {
										totalSize=Long.parseLong(spaceBean.getProperty(IFile.TOTALFILESSIZE).toString());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								totalSize+=size;
								
								// props are copied before the totals are set, so totals carried in
								// the node cannot overwrite the computed ones.
								spaceBean.getProperties().putAll(props);
								spaceBean.setProperty(IFile.TOTALFILESSIZE, totalSize);
								spaceBean.setProperty(ISpace.TOTALFILESCOUNT, filesCount);
								
								EldanexServerService.getInstance().getJCRService().update(spaceBean);
								
							} catch (Exception e) {
								// Each node fails on its own, so the other files are still
								// counted.
								LogService.log("!EXPJ. failed to update license usage for accountid:"+accountId+", size:"+size+" because:"+e.getMessage(), Level.SEVERE);
							}
						}
					} catch (Exception e) {
						LogService.log("!EXPN. failed to update licnese usage for because:"+e.getMessage(), Level.SEVERE);
					}
				}
			}
		});
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			return ModuleLoader.buildStatusXml("success", "");
		}
		return ModuleLoader.buildLicensesXml(Long.parseLong(usageDataXML.getNodeText("/"+IUser.ACCOUNTID)), IEldanex.INSTALL_TYPE.SERVER);
	}

	
	/**
	 * @return the number of devices above the licensed count
	 */
	@Override
	public int checkDevicesCountAgainstLicense(long accountId) {
		
		int excessDevices=0;
		
		List<ItemBean> devices=EldanexServerService.getInstance().getAccountService().getDevices(accountId, "*","*","*");
		int ndevices=devices.size();
	
		int ndevicesAllowed=getFeatureAllowedInteger(accountId,ILicense.FEATURES_LICENSE_PRIVATECLOUD.PrivateCloud_Clients.name());
		
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			
			/*
			 * since a device exists in the server as well (self registered)
			 * we need to add one additional device count to account for the server
			 * itself.
			 */
			ndevicesAllowed+=1;
		}
		
		if ((excessDevices=(ndevices-ndevicesAllowed)) > 0) {
			LogService.log(">> excess devices exist than permitted by license,accountId:"+accountId+": current"+ndevices+", allowed:"+ndevicesAllowed+")", Level.SEVERE);
		}
		
		return excessDevices;
	}
	
	@Override
	public int checkUsersCountAgainstLicense(long accountId) {
		int excess=0;
		
		List<Map<String,String>> users=EldanexServerService.getInstance().getAccountService().getUsers(accountId);
		
		int nCurrentUsers=users.size();
	
		int nUsersAllowed=getFeatureAllowedInteger(accountId, ILicense.FEATURES_LICENSE_USERS.Users_Count.name());
		
		if (nUsersAllowed <= 0) {
			nUsersAllowed=1;
		}
		
		if ((excess=(nCurrentUsers-nUsersAllowed)) > 0) {
			LogService.log(">> excess users exist than permitted by license: current"+nCurrentUsers+", allowed:"+nUsersAllowed, Level.SEVERE);
		}
		return excess;
	}
	
	@Override
	public boolean isAnyLicensePaid(long userid)  {
		// Delegates to LicenseService over the valid licenses only.
		return LicenseService.isAnyLicensePaid(getLicenses(userid));
	}
	
}

/*
 * Stores and checks per-user access settings as properties on a per-account, per-user permissions
 * node in the JCR service. Each APPS_LICENSE value has its own property holding a PERMISSION name,
 * alongside ALLOWED_DEVICES and ALLOWED_REPORTS string sets. Every lookup goes through
 * getUserItem, which creates the node path before reading it. The three per-action checks consult
 * storage only when EldanexServerService.isServer() is true, and they grant access when nothing is
 * stored. isAdmin lets hasPermission and getPermissionForModule skip the stored settings, and
 * writers persist by calling update on the JCR service after setting properties.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.ILicense.APPS_LICENSE;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IPermissions.PERMISSION;
import com.eldanex.web.shared.service.IPermissions.REPORTS_PERMISSION;
import com.eldanex.web.shared.service.IPermissionsService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;

public final class PermissionsServiceImpl implements IPermissionsService {

	@Override
	public boolean isAdmin(String userId) {
		boolean result = false;
		
		try {
			// On a server the role comes from the account's user record; an unknown role text
			// makes USER_ROLE.valueOf throw, and a missing user or ROLE property throws too, so
			// all of these end in false via the catch.
			if (EldanexServerService.isServer()) {
				String userRole = EldanexServerService.getInstance().getAccountService()
										.getUser(userId).getProperty("ROLE").toString();
				
				// Matches any role constant whose name contains admin in any letter case.
				result = IUser.USER_ROLE.valueOf(userRole)
						 	  	.name().toLowerCase().contains("admin");
			} else {
				// Off the server the only admin is the user whose id equals the stored
				// SERVER_USERID preference, compared without regard to case.
				String uid = EldanexServerService.getInstance().getCoreService().getPreferencesService()
										.getPref("SERVER_USERID", "");
				
				result = userId.equalsIgnoreCase(uid);
			}
			
		} catch (Exception e) {
		}
		
		return result;
	}
	
	@Override
	public boolean hasDeletePermission(long accountId, String userId, APPS_LICENSE appName) {
		// Starts as true, so a non-server install skips the lookup and allows deletion; only an
		// exception turns it false.
		boolean result = true;
		
		try {
			if (EldanexServerService.isServer()) {
				Object permission = getUserItem(accountId, userId).getProperty(appName.name());
				
				if (permission == null) {
					result = true;
				} else {
					// Delete needs REMOVE or ALL; for example, a stored ADD_MODIFY gives false
					// here while the add and view checks return true.
					result = (permission.toString().equals(PERMISSION.REMOVE.name())
							|| permission.toString().equals(PERMISSION.ALL.name()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	@Override
	public boolean hasAddPermission(long accountId, String userId, APPS_LICENSE appName) {
		boolean result = true;
		
		try {
			if (EldanexServerService.isServer()) {
				Object permission = getUserItem(accountId, userId).getProperty(appName.name());
				
				if (permission == null) {
					result = true;
				} else {
					// Add is granted for ADD_MODIFY or ALL, not for VIEW or REMOVE.
					result = (permission.toString().equals(PERMISSION.ADD_MODIFY.name())
							|| permission.toString().equals(PERMISSION.ALL.name()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	@Override
	public boolean hasViewPermission(long accountId, String userId, APPS_LICENSE appName) {
		boolean result = true;
		
		try {
			if (EldanexServerService.isServer()) {
				Object permission = getUserItem(accountId, userId).getProperty(appName.name());
				
				if (permission == null) {
					result = true;
				} else {
					// View is granted for VIEW, ADD_MODIFY or ALL; any other stored name, such as
					// NONE, denies it.
					result = (permission.toString().equals(PERMISSION.VIEW.name())
							|| permission.toString().equals(PERMISSION.ADD_MODIFY.name())
							|| permission.toString().equals(PERMISSION.ALL.name()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	@Override
	public boolean hasPermission(long accountId, String userId, APPS_LICENSE appName) {
		// Unlike the three checks above, this one does not test isServer, and it answers true when
		// the lookup throws.
		if (isAdmin(userId)) {
			return true;
		}
		
		boolean result = true;
		
		try {
			ItemBean item = null;
			
			if ((item = getUserItem(accountId, userId)) == null) {
				return true;
			}
			
			Object perm = item.getProperty(appName.name());
			
			if (perm == null) {
				return true;
			}
			
			// Only a stored NONE, in any case, denies access; every other value, a missing node or
			// property, or an exception grants it.
			if (perm.toString().equalsIgnoreCase(PERMISSION.NONE.name())) {
				return false;
			}
		} catch (Exception e) {
			result = true;
		}
		
		return result;
	}
	
	@Override
	public PERMISSION getPermissionForModule(long accountId, String userId, APPS_LICENSE appName) {
		// Admins get ALL without touching storage; a null result means no explicit setting or a
		// non-server install.
		if (isAdmin(userId)) {
			return PERMISSION.ALL;
		}
		
		try {			
			if (!EldanexServerService.isServer()) {
				return null;
			}
			
			ItemBean item = null;
			
			if ((item = getUserItem(accountId, userId)) == null) {
				return null;
			}
			
			Object perm = item.getProperty(appName.name());
			
			if (perm == null) {
				return null;
			}
			
			// An unknown stored name makes valueOf throw, and that is rethrown unchecked instead
			// of being swallowed.
			return PERMISSION.valueOf(perm.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void setPermission(long accountId, String userId, APPS_LICENSE appName, PERMISSION permission) throws Exception {
		ItemBean item = null;
		
		if ((item = getUserItem(accountId, userId)) != null) {
			// Stores the enum name as text, which the readers compare against PERMISSION names;
			// exceptions from the lookup or update propagate to the caller.
			item.setProperty(appName.name(), permission.name());
			
			EldanexServerService.getInstance().getJCRService().update(item);
		} else {
			LogService.log("Could not set permission for user: " + userId, Level.SEVERE);
		}
	}
	
	@Override
	public void setAllowedDevices(long accountId, String userId, Collection<ItemBean> devices) {
		Collection<String> uIds = new HashSet<String>();
		
		try {
			ItemBean item = getUserItem(accountId, userId);
			
			// Collects each device's USERID property into a set, so repeats collapse and a device
			// lacking one is skipped instead of aborting the whole update.
			for (ItemBean device : devices) {
				try {
					uIds.add(device.getProperty(IUser.USERID).toString());
				} catch (Exception e) {}
			}
			
			// Replaces the whole previous list; a null devices collection or a failed lookup is
			// logged and leaves storage unchanged.
			item.setProperty("ALLOWED_DEVICES", uIds);
			
			EldanexServerService.getInstance().getJCRService().update(item);
		} catch (Exception e) {
			LogService.log("failed to set permitted devices because " + e.getMessage(), Level.SEVERE);
		}
	}
	
	@Override
	public Collection<String> getAllowedDevices(long accountId, String userId) {
		Collection<String> uIds = null;
		
		try {
			ItemBean item = getUserItem(accountId, userId);
			
			try {
				uIds = (Collection<String>) item.getProperty("ALLOWED_DEVICES");
			} catch (Exception e) {}
		} catch (Exception e) {
			LogService.log("failed to get permitted devices because " + e.getMessage(), Level.SEVERE);
		}
		
		// With no stored list, or when reading it failed, every device of the account is allowed,
		// listed by device name from a wildcard query.
		if (uIds == null) {
			uIds = new HashSet<String>();
		
			Collection<ItemBean> devices =
				EldanexServerService.getInstance().getAccountService().getDevices(accountId, "*", "*", "*");
			
			for (ItemBean device : devices) {
				uIds.add(device.getName());
			}
		} 
		
		return uIds;
	}
	
	private static ItemBean getUserItem(long accountId, String userId) throws Exception {
		// createPath runs first on the same path that getItemByPath then reads.
		EldanexServerService.getInstance().getJCRService().createPath(ServicePaths.getPermissionsPath(accountId, userId));
		
		return EldanexServerService.getInstance().getJCRService().getItemByPath(ServicePaths.getPermissionsPath(accountId, userId));
	}

	@Override
	public void setDefaultPermissions(long accountId, String userId) {
		// Each app gets VIEW in a separate call, so one failing write does not stop the remaining
		// apps.
		for (APPS_LICENSE name : APPS_LICENSE.values()) {
			try {
				setPermission(accountId, userId, name, PERMISSION.VIEW);
			} catch (Exception e) { }
		}
	}

	@Override
	public void setReportsPermissions(long accountId, String userId, Collection<REPORTS_PERMISSION> reports) {
		Collection<String> reportNames = new HashSet<String>();
		
		try {
			ItemBean item = getUserItem(accountId, userId);
			
			for (REPORTS_PERMISSION report : reports) {
				try {
					reportNames.add(report.name());
				} catch (Exception e) {}
			}
			
			// Stored as enum names so that getReportsPermissions can map them back with valueOf.
			item.setProperty("ALLOWED_REPORTS", reportNames);
			
			EldanexServerService.getInstance().getJCRService().update(item);
		} catch (Exception e) {
			LogService.log("failed to set permitted reports because " + e.getMessage(), Level.SEVERE);
		}
	}

	@Override
	public Collection<REPORTS_PERMISSION> getReportsPermissions(long accountId, String userId) {
		Collection<REPORTS_PERMISSION> reps = new HashSet<REPORTS_PERMISSION>();
		
		try {
			Collection<String> reports = (Collection<String>) getUserItem(accountId, userId).getProperty("ALLOWED_REPORTS");
			
			for (String report : reports) {
				reps.add(REPORTS_PERMISSION.valueOf(report));
			}
		} catch (Exception e) {
			// A missing property (a null collection) or an unknown name lands here and grants
			// every report, while an empty stored set returns no reports.
			reps.addAll(Arrays.asList(REPORTS_PERMISSION.values()));
		}
		
		return reps;
	}
	
}

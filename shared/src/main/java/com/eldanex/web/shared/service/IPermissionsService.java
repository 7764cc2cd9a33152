/*
 * Sets and reads permissions for each account and user, one ILicense.APPS_LICENSE module at a
 * time. It also holds the devices a user may reach and the reports a user may see.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.ILicense;
import com.eldanex.common.util.ItemBean;

import java.util.Collection;

public interface IPermissionsService {

	void setPermission(long accountId, String userId, ILicense.APPS_LICENSE licName, IPermissions.PERMISSION permission) throws Exception;

	/**
	 * Returns the stored level for a module, as opposed to the boolean checks below.
	 */
	IPermissions.PERMISSION getPermissionForModule(long accountId, String userId, ILicense.APPS_LICENSE name);

	boolean hasPermission(long accountId, String userId, ILicense.APPS_LICENSE name);

	boolean hasViewPermission(long accountId, String userId, ILicense.APPS_LICENSE name);

	boolean hasAddPermission(long accountId, String userId, ILicense.APPS_LICENSE name);

	boolean hasDeletePermission(long accountId, String userId, ILicense.APPS_LICENSE name);
	
	/**
	 * Takes only a userId, with no account.
	 */
	boolean isAdmin(String userId);

	/**
	 * Takes ItemBean records, but getAllowedDevices returns Strings.
	 */
	void setAllowedDevices(long accountId, String userId, Collection<ItemBean> allowedDevices);

	Collection<String> getAllowedDevices(long accountId, String userId);

	void setDefaultPermissions(long accountId, String userId);

	void setReportsPermissions(long accountId, String userId, Collection<IPermissions.REPORTS_PERMISSION> reports);

	Collection<IPermissions.REPORTS_PERMISSION> getReportsPermissions(long accountId, String userId);

}

/*
 * Reads and writes per-user preferences. When the install type is SERVER_MANAGED, they are stored
 * as properties on a per-account, per-user JCR node. Otherwise they are passed to the core
 * preferences service, which takes no account or user. The typed getters call get with the default
 * turned into text and parse the answer, so a missing preference parses back to the default.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.LogService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IPreferencesService;

import java.util.logging.Level;

public final class PreferencesServiceImpl implements IPreferencesService {
	@Override
	public void set(long accountId, String userId, String prefName, String prefValue) {
		try {
			// A null or empty value deletes the preference instead of storing it; when the node
			// does not exist there is nothing to remove.
			if (prefValue == null || prefValue.isEmpty()) {
				if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
					ItemBean userItem = EldanexServerService.getInstance().getJCRService()
						.getItemByPath(ServicePaths.getPreferencesPath(accountId, userId));
					
					if (userItem != null) {
						userItem.removeProperty(prefName);
						
						EldanexServerService.getInstance().getJCRService().update(userItem);
					}
				} else {
					EldanexServerService.getInstance().getCoreService().getPreferencesService()
						.setPref(prefName, null);
				}
				return;
			}
			
			if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
				ItemBean userItem = EldanexServerService.getInstance().getJCRService()
					.getItemByPath(ServicePaths.getPreferencesPath(accountId, userId));
				
				// The node is created on the first write and then fetched again so the property
				// can be set on it.
				if (userItem == null) {
					EldanexServerService.getInstance().getJCRService().createPath(ServicePaths.getPreferencesPath(accountId, userId));
					userItem = EldanexServerService.getInstance().getJCRService().getItemByPath(ServicePaths.getPreferencesPath(accountId, userId));
				}
				
				userItem.setProperty(prefName, prefValue);
				
				EldanexServerService.getInstance().getJCRService().update(userItem);
			} else {
				EldanexServerService.getInstance().getCoreService().getPreferencesService()
					.setPref(prefName, prefValue);
			}
		} catch (Exception e) {
			// Failures are only logged, so callers cannot tell that the value was not saved.
			LogService.log("failed to set preference for user:" + userId + ", pref:" + prefName + ", err:" + e.getMessage(), Level.SEVERE);
		}
	}

	@Override
	public String get(long accountId, String userId, String prefName,
			String defaultValue) {
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			ItemBean userItem = EldanexServerService.getInstance().getJCRService()
				.getItemByPath(ServicePaths.getPreferencesPath(accountId, userId));
			
			if (userItem == null) {
				return defaultValue;
			}
			
			try {
				// A missing property gives null, whose toString throws, so the default is
				// returned.
				return userItem.getProperty(prefName).toString();
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return EldanexServerService.getInstance().getCoreService().getPreferencesService()
				.getPref(prefName, defaultValue);
		}
	}

	@Override
	public boolean getBoolean(long accountId, String userId, String prefName,
			boolean defaultValue) {
		try {
			// parseBoolean never throws: any text other than true in any case, such as yes, yields
			// false rather than the default.
			return Boolean.parseBoolean(get(accountId, userId, prefName, Boolean.toString(defaultValue)));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public int getInteger(long accountId, String userId, String prefName,
			int defaultValue) {
		try {
			// Text that is not an integer, for example 12.5, makes parseInt throw, and the default
			// is returned.
			return Integer.parseInt(get(accountId, userId, prefName, Integer.toString(defaultValue)));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public long getLong(long accountId, String userId, String prefName,
			long defaultValue) {
		try {
			// Same parsing as getInteger, but text beyond the long range also falls back to the
			// default.
			return Long.parseLong(get(accountId, userId, prefName, Long.toString(defaultValue)));
		} catch (Exception e) {
			return defaultValue;
		}
	}
}

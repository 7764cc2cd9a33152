/* Stand-in for the preferences service of the Eldanex core engine (com.eldanex.core.service), written from this project's calls. */
package com.eldanex.core.service;

import com.eldanex.base.service.EldanexProperties;

/** The core's preferences: they are the EldanexProperties, saved on every change. */
public class PreferencesService {
	PreferencesService() {
	}

	public String getPref(String key, String defaultValue) {
		String v = EldanexProperties.getProperty(key);
		return v == null ? defaultValue : v;
	}

	/** Sets a preference and saves; a null value removes it. */
	public void setPref(String key, String value) throws Exception {
		EldanexProperties.setProperty(key, value);
		EldanexProperties.save();
	}
}

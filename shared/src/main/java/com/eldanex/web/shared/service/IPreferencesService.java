/*
 * Stores preferences keyed by account, user and key. Every typed getter takes a default value for
 * the caller.
 */
package com.eldanex.web.shared.service;

public interface IPreferencesService {

	public void set(long accountId, String userId, String key, String value);

	public String get(long accountId, String userId, String key, String defaultValue);
	public int getInteger(long accountId, String userId, String key, int defaultValue);
	public long getLong(long accountId, String userId, String key, long defaultValue);
	public boolean getBoolean(long accountId, String userId, String key, boolean defaultValue);
}

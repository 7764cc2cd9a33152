/*
 * Declares the account, user and device operations, all scoped by a long account id. Some methods
 * take an XMLObject request and return a String reply; others work on ItemBean records or plain
 * maps. Device lookup, online status, relay info and network info sit next to user management in
 * the same interface.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.DeviceNetworkInfo;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.common.util.ItemBean;
import com.eldanex.service.ext.service.IService;

import java.util.List;
import java.util.Map;

public interface IAccountService {

	/**
	 * Gives a plain yes/no answer, unlike authenticate below, which takes an XMLObject and returns
	 * a String reply.
	 */
	boolean authenticateUser(String userId, String password) throws Exception;

	String authenticate(XMLObject xmlObject) throws Exception;
	
	String logout(XMLObject xmlObject);

	boolean isValidAccount(XMLObject xmlObject) throws Exception ;
	
	/**
	 * Returns the new account's id as a long.
	 */
	long addAccount(String userId, String password, Map<String, String> userInfo, Map<String, String> accountInfo) throws Exception;
	
	void updateAccount(long accountId, Map<String, Object> props) throws Exception;

	IPagedResult getAccounts(String filters);

	ItemBean getAccount(long accountId);

	void deactivateAccount(long accountId);

	boolean changePassword(String userId, String newpassword) throws Exception;

	ItemBean addNewUser(long accountId, String userId, String password, Map<String, String> props) throws Exception;
	
	void addUserToAccount(long accountId, String userId) throws Exception;

	/**
	 * The overload below looks a user up by userId alone, without an account id.
	 */
	ItemBean getUser(long accountId, String userId);

	ItemBean getUser(String userId);

	List<Map<String, String>> getUsers(long accountId);

	String linkDevices(XMLObject xmlObject);

	void removeUser(long accountId, String userId);

	/**
	 * Registers a device for an owner and returns it as an ItemBean.
	 */
	ItemBean addDevice(long accountId, String owner, String deviceName,
			Map<String, String> props) throws Exception;

	String getDevicesAsXML(long accountId, String userId);
	
	ItemBean getDevice(long accountId, String deviceId);
	
	/**
	 * Maps a device name to its id within one account.
	 */
	String getDeviceId(long accountId, String deviceName);

	void updateDeviceInfo(long accountId, String deviceId, Map<String, String> props);

	List<ItemBean> getDevices(long accountId, String owner, String key, String value);

	void deleteDevice(long accountId, String deviceId);

	void setOnlineStatus(long accountId, String deviceId, boolean onlineStatus);

	/**
	 * Takes the ext-package IService, the same type the server facade's getLocalService returns.
	 */
	void sendNewSendEmail(long accountId, String deviceId, String sharedSpace, IService service) throws Exception;

	Map<String, String> getRelayInfo(long accountId, String deviceId);

	/**
	 * Finds the account id from the user name alone.
	 */
	long getAccountIdForUser(String userName);

	void setDeviceProperty(long accountId, String deviceId, String property, String value);

	boolean isOnline(long accountId, String userId);

	DeviceNetworkInfo getDeviceNetworkInfo(long accountId, String userId);

}

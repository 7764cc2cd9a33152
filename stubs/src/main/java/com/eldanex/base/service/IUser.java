/* Stand-in for the Eldanex platform class com.eldanex.base.service.IUser, written from this project's calls. */
package com.eldanex.base.service;

public interface IUser {
	String ACCOUNTID = "ACCOUNTID";
	String ACCOUNTNAME = "ACCOUNTNAME";
	String ACTIVATED = "ACTIVATED";
	String CLIENT = "CLIENT";
	String CONTAINSPROFILEPIC = "CONTAINSPROFILEPIC";
	String DEVICEID = "DEVICEID";
	String DEVICEIDFROM = "DEVICEIDFROM";
	String DEVICEIDTO = "DEVICEIDTO";
	String DEVICENAME = "DEVICENAME";
	String DEVICETYPE_BROWSER = "DEVICETYPE_BROWSER";
	String EMAIL = "EMAIL";
	String FNAME = "FNAME";
	String FROM = "FROM";
	String FROMDEVICEID = "FROMDEVICEID";
	String LNAME = "LNAME";
	String OFFSET = "OFFSET";
	String PASSWORD = "PASSWORD";
	String PROFILEPIC = "PROFILEPIC";
	String TO = "TO";
	String TXNID = "TXNID";
	String USAGE_CHATMSGCOUNT = "USAGE_CHATMSGCOUNT";
	String USERID = "USERID";

	enum USER_ROLE {
		ROOTADMIN
	}
}

/*
 * Holds the permission levels for app modules and the kinds of report a user may see.
 */
package com.eldanex.web.shared.service;

public interface IPermissions {

	public enum PERMISSION {
		ALL,
		VIEW,
		ADD_MODIFY,
		REMOVE,
		NONE
	}

	public enum REPORTS_PERMISSION {
		COMPRESSION,
		USAGE,
		ERRORS,
		LOGS,
		PENDING_RECEIVE,
		PENDING_SEND,
		RECENT_TRANSFERS,
		SCRIPT_JOB,
		SYNC_SUMMARY
	}

}

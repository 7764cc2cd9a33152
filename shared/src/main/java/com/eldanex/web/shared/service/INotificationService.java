/*
 * Marked deprecated. It declares per-account notification status, subscribers, a cache of file
 * changes by space, and email-body creation.
 */
package com.eldanex.web.shared.service;

import java.io.File;
import java.util.List;

@Deprecated
public interface INotificationService {

	void setNotificationStatus(long accountId, String name, String status) throws Exception;

	/**
	 * Recipients arrive as a single String, but getNotificationSubscribers returns a List.
	 */
	void setNotificationSubscribers(long accountId, String recipients);

	boolean getNotificationStatus(long accountId, String name) throws Exception;

	void addChangeToCache(String spaceId, String userEmail, File file);

	List<String> getNotificationSubscribers(long accountId);

	String createEmailBody();
}

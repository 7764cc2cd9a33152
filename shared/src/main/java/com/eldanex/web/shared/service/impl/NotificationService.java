/*
 * Buffers changed files in memory, grouped by space and by user email, and turns that buffer into
 * a single HTML email body that lists them, then empties it. It also reads and writes per-account
 * notification settings stored as properties of one ItemBean at the account's notifications path.
 * loadAccountBean creates that path before reading it. addChangeToCache and createEmailBody are
 * synchronized on the instance, so a body covers exactly the changes added before it started, and
 * nothing can be added while the buffer is walked and cleared.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.INotificationService;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

@Deprecated
public final class NotificationService implements INotificationService {
	/**
	 * Maps space id to user email to the set of changed files. The inner maps and sets are plain
	 * collections and are only touched inside the synchronized methods.
	 */
	private Map<String, Map<String, Set<File>>> pendingChanges;

	/**
	 * Public constructor.
	 */
	public NotificationService() {
		pendingChanges = Collections.synchronizedMap(new HashMap<String, Map<String, Set<File>>>());
	}

	@Override
	public final synchronized void addChangeToCache(String spaceId, String userEmail, File file) {
		if (pendingChanges.containsKey(spaceId)) {
			Map<String, Set<File>> useMap = pendingChanges.get(spaceId);
			if (useMap.containsKey(userEmail)) {
				Set<File> userFiles = useMap.get(userEmail);
				userFiles.add(file);
			} else {
				Set<File> userFiles = new HashSet<File>();
				userFiles.add(file);
				useMap.put(userEmail, userFiles);
			}
		} else {
			Set<File> userFiles = new HashSet<File>();
			userFiles.add(file);
			Map<String, Set<File>> useMap = new HashMap<String, Set<File>>();
			useMap.put(userEmail, userFiles);
			pendingChanges.put(spaceId, useMap);
		}
	}

	@Override
	public final synchronized String createEmailBody() {
		StringBuilder html = new StringBuilder();
		boolean htmlStarted = false;
		// With nothing buffered, the result is an empty string with no html tags.
		if (!pendingChanges.isEmpty()) {
			for (Map.Entry<String, Map<String, Set<File>>> entry : pendingChanges.entrySet()) {
				// Each space has its own try, so a failing space lookup or type parse skips only
				// that space. Its changes are still dropped by the clear below.
				try {
					if (!htmlStarted) {
						html.append("<html><body>");
						htmlStarted = true;
					}
					Map<String, String> space = EldanexServerService
							.getInstance()
							.getCoreService()
							.getSpaceService()
							.getSpaceById(entry.getKey());
					html.append("<h3>Changes for ").append(space.get(ISpace.SUBJECT)).append("</h3>");
					for (Map.Entry<String, Set<File>> listing : entry.getValue().entrySet()) {
						// The type string is parsed as a byte. Only file-upload and sent spaces
						// get an "Uploaded by" or "Downloaded by" heading, and any other type
						// lists the files under no heading.
						if (Byte.parseByte(space.get(ISpace.TYPE)) == ISpace.SPACE_TYPE_FILEUPLOAD) {
							html.append("<b>Uploaded by ").append(listing.getKey()).append("</b><br><ol>");
						} else if (Byte.parseByte(space.get(ISpace.TYPE)) == ISpace.SPACE_TYPE_SENT) {
							html.append("<b>Downloaded by ").append(listing.getKey()).append("</b><br><ol>");
						}
						for (File file : listing.getValue()) {
							// Only the file name is shown, not its directory.
							html.append("<li>").append(file.getName());
						}
						html.append("</ol>");
						html.append("<br>");
					}
				} catch (Exception ex) {
					LogService.log("Error with entry: " + entry + ", mesg: " + ex.getMessage(), Level.WARNING);
					ex.printStackTrace();
				}
			}
			if (htmlStarted) {
				html.append("</body></html>");
			}
			// The buffer is cleared after every space has been tried, including those that failed.
			pendingChanges.clear();
		}
		return (html.toString());
	}

	@Override
	public final List<String> getNotificationSubscribers(long accountId) {
		List<String> subscribers = new LinkedList<String>();
		try {
			ItemBean notifier = loadAccountBean(accountId);
			if (notifier != null) {
				// The property holds a comma-separated list of addresses. Any exception is logged
				// and the empty list from above is returned.
				subscribers = com.eldanex.common.util.Collections.CSVToCollection(notifier.getProperty("NOTIFICATION_EMAIL_SUBSCRIBER").toString());
			} else {
				LogService.log("Could not get notification subscribers for account: " + accountId, Level.SEVERE);
			}
		} catch (Exception ex) {
			LogService.log("Could not get notification subscribers for reason: " + ex.getMessage(), Level.SEVERE);
		}
		return (subscribers);
	}

	@Override
	public final void setNotificationSubscribers(long accountId, String subscribers) {
		try {
			ItemBean notifier = loadAccountBean(accountId);
			if (notifier != null) {
				notifier.setProperty("NOTIFICATION_EMAIL_SUBSCRIBER",subscribers);
				EldanexServerService.getInstance().getJCRService().update(notifier);
			} else {
				LogService.log("Could not set notification subscribers for account: " + accountId, Level.SEVERE);
			}
		} catch (Exception ex) {
			LogService.log("Could not set subscribers to " + subscribers + ", mesg: " + ex.getMessage(), Level.SEVERE);
			ex.printStackTrace();
		}
	}

	@Override
	public final void setNotificationStatus(long accountId, String propName, String propValue) throws Exception {
		ItemBean notifier = loadAccountBean(accountId);
		if (notifier != null) {
			notifier.setProperty(propName, propValue);
			EldanexServerService.getInstance().getJCRService().update(notifier);
		} else {
			LogService.log("Could not set notification status for account: " + accountId + ", pref: " + propName, Level.SEVERE);
		}
	}

	@Override
	public final boolean getNotificationStatus(long accountId, String propName) throws Exception {
		ItemBean notifier = loadAccountBean(accountId);
		// Defaults to true. A missing bean or property stays true, except that
		// NOTIFICATION_PC_CLIENT_OFFLINE and NOTIFICATION_FILE_ABANDONED fall back to false. A
		// stored value is parsed, so "TRUE" gives true and "yes" gives false.
		boolean status = true;
		Object prop = null;
		if (notifier != null) {
			prop = notifier.getProperty(propName);
		} else {
			LogService.log("Could not get notification pref for account: " + accountId, Level.SEVERE);
		}
		if (prop != null) {
			status = (Boolean.parseBoolean(prop.toString()));
		} else {
			if (propName.equalsIgnoreCase("NOTIFICATION_PC_CLIENT_OFFLINE")
					|| propName.equalsIgnoreCase("NOTIFICATION_FILE_ABANDONED")) {
				status = false;
			}
		}
		return (status);
	}

	/**
	 * Calls createPath before getItemByPath, so the first read for an account finds the
	 * notifications node in place.
	 */
	private static ItemBean loadAccountBean(long accountId) throws Exception {
		EldanexServerService.getInstance().getJCRService().createPath(ServicePaths.getNotificationsPath(accountId));
		ItemBean notifier = EldanexServerService.getInstance().getJCRService().getItemByPath(ServicePaths.getNotificationsPath(accountId));
		return (notifier);
	}

}

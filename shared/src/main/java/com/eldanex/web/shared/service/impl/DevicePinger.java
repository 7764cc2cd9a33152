/*
 * On server and managed-server installs, checks on a timer whether devices still marked online
 * answer, and counts the ones that do not. The constructor builds a four-thread pool and a
 * synchronized set of pending device keys, schedules pingDevices, and registers a PingProtocol
 * handler for ping messages. Each sweep fetches online devices, skips the server's own root
 * device, and queues at most one task per user-plus-device key. Version-5 devices are sent a ping
 * message, while other devices are queried remotely for network details. pruneDevice raises a
 * stored miss counter and marks a device offline once the counter passes maxMissedPings.
 */
package com.eldanex.web.shared.service.impl;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.SchedulerService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.common.util.ItemBean;
import com.eldanex.web.shared.service.EldanexServerService;
import com.eldanex.web.shared.service.IPresenceService;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public final class DevicePinger implements IPresenceService {
	/**
	 * Created only for SERVER or SERVER_MANAGED installs and left null otherwise, which is why
	 * close() wraps every step in its own catch.
	 */
	private ExecutorService executor;
	/**
	 * Holds USERID+DEVICEID keys while a ping task for that device is queued or running, so
	 * overlapping sweeps never queue a second task for the same device.
	 */
	private Collection<String> pendingDevices;
	/**
	 * The constructor replaces this with 5 for SERVER installs and 10 for SERVER_MANAGED installs.
	 */
	private int pingIntervalMinutes = 5;
	/**
	 * With the value 2, the first and second counted misses are only logged, and the third marks
	 * the device offline.
	 */
	private int maxMissedPings = 2;
	/**
	 * A sweep that starts while an earlier one is still walking accounts returns at once, and each
	 * finally block clears the flag.
	 */
	private AtomicBoolean pingRunning = new AtomicBoolean(false);

	public DevicePinger() {
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER || EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER_MANAGED) {
			executor = Executors.newFixedThreadPool(4);
			pendingDevices = Collections.synchronizedCollection(new HashSet());
			pingIntervalMinutes = EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER ? 5 : 10;
			// The first sweep runs one minute after construction and then repeats every
			// pingIntervalMinutes.
			Calendar cal = Calendar.getInstance(); cal.add(Calendar.MINUTE, 1);
			SchedulerService.getInstance().scheduleWork("PINGPONGSVR", new Runnable() { public final void run() {pingDevices();} }, cal, pingIntervalMinutes, TimeUnit.MINUTES);
			EldanexServerService.getInstance().getCoreService().getMessageService().setProtocolHandler(IMessage.MSG_PING ,new PingProtocol(EldanexServerService.getInstance().getCoreService()));
		}
	}

	@Override
	public final void close() {
		// Each shutdown step is guarded on its own, so a failure in one, including null fields on
		// other install types, does not skip the rest.
		try {
			synchronized (pendingDevices) {pendingDevices.clear();}
		} catch (Exception openx) {}
		try {
			SchedulerService.getInstance().cancelWork("PINGPONGSVR");
		} catch (Exception ex) {}
		try {
			executor.shutdownNow();
		} catch (Exception openx) {}

	}

	@Override
	public final void pingDevices() {
		// A SERVER install pings only the account whose id is in ACCOUNTID (default -1), and any
		// other install walks every account page.
		if (EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER) {
			if (!pingRunning.get()) {
				pingRunning.set(true);
				try {
					List devices = EldanexServerService.getInstance().getAccountService().getDevices(EldanexProperties.getLongProperty(IUser.ACCOUNTID, -1L), "*", INetwork.ISONLINE, Boolean.TRUE.toString());
					// This call only submits tasks, so the flag drops before they finish, and from
					// then on pendingDevices is what stops duplicate work.
					pingDeviceList(EldanexProperties.getLongProperty(IUser.ACCOUNTID, -1L), devices);
				} catch(Exception ex) {
					LogService.log("failed to ping server contacts because " + ex.getMessage(), Level.SEVERE);
				} finally {pingRunning.set(false);}
			}
		} else {pingManagedContacts();}
	}

	private void pingManagedContacts() {
		if (pingRunning.get()) {return;}
		pingRunning.set(true);
		try {
			IPagedResult page = EldanexServerService.getInstance().getAccountService().getAccounts(null);
			try {
				// pages are read until next() fails
				while (true) {
					List accounts = page.next();
					for (Object bean : accounts) {
						try {
							// Each account bean's name must parse as a numeric id, and a failure
							// for one account is logged before the loop moves on to the next.
							long accountId = Long.parseLong(((ItemBean)bean).getName());
							List devices = EldanexServerService.getInstance().getAccountService().getDevices(accountId, "*", INetwork.ISONLINE, Boolean.TRUE.toString());
							pingDeviceList(accountId, devices);
						} catch(Exception ex) {
							LogService.log("failed to ping managed contact" + ((ItemBean)bean).getName() + " because " + ex.getMessage(), Level.SEVERE);
						}
					}
				}
			} catch(Exception ex) {}
		} catch(Exception ex) {
			LogService.log("failed to ping managed contacts because " + ex.getMessage(), Level.SEVERE);
		} finally {pingRunning.set(false);}
	}

	private void pingDeviceList(final long accountId, List devices) {
		for (Object o : devices) {
			String devuser = ((ItemBean)o).getProperty(IUser.USERID).toString() + ((ItemBean)o).getProperty(IUser.DEVICEID).toString();
			String authuser =  EldanexServerService.getInstance().getRootUserId() + EldanexServerService.getInstance().getRootDeviceId();
			// The comparison ignores case, so the root user and device of this server are never
			// pinged even when the case differs.
			if (!devuser.equalsIgnoreCase(authuser)) {pingDevice(accountId, (ItemBean)o);}
		}
	}

	private void pingDevice(final long accountId, final ItemBean device) {
		final String deviceKey = device.getProperty(IUser.USERID).toString() + device.getProperty(IUser.DEVICEID).toString();
		synchronized(pendingDevices) {
			// A device whose earlier task has not yet finished is skipped this round, because its
			// task removes the key only when it ends.
			if (!pendingDevices.contains(deviceKey)) {
				pendingDevices.add(deviceKey);
				executor.submit(new Runnable() {
					@Override
					public final void run() {
						LogService.log("ping device.act:" + accountId + ", is older?" + ModuleLoader.isVersion5(device) + ", " + device, Level.FINE);
						// The version-5 path sends the message and does not wait for a reply here.
						if (ModuleLoader.isVersion5(device)) {
							try {
								final String fuid = device.getProperty(IUser.USERID).toString();
								final String fdid = device.getProperty(IUser.DEVICEID).toString();
								LogService.log("pingDevice5:" + accountId + ", dev:" + fuid + "#" + fdid, Level.INFO);
								//platform5
								StringBuilder message = new StringBuilder();
								// The payload is the sender id, the sender device id, and a device
								// element holding this server's self info as XML.
								message.append(XMLUtil.xmlTag(IUser.FROM, EldanexServerService.getInstance().getCoreService().getUserService().getSelfID()));
								message.append(XMLUtil.xmlTag(IUser.DEVICEIDFROM, EldanexServerService.getInstance().getCoreService().getNetworkService().getSelfDeviceID()));
								message.append(XMLUtil.xmlStartTag("device"));
								message.append(XMLUtil.mapToXML(EldanexServerService.getInstance().getCoreService().getUserService().getSelfInfo()));
								message.append(XMLUtil.xmlEndTag("device"));
								EldanexServerService.getInstance().getCoreService().getMessageService().sendMessage(fuid, fdid, IMessage.MSG_PING, message.toString());
							} catch(Exception ex) {
								LogService.log("failed to ping b5 device.accountId:" + accountId + ", device:" + device.getName() + " because " + ex.getMessage(), Level.SEVERE);
							} finally {
								// Every version-5 ping counts as a miss whether or not the send
								// worked, and nothing in this class resets PINGCOUNT.
								pruneDevice(accountId, device);
								synchronized(pendingDevices) {
									pendingDevices.remove(deviceKey);
								}
							}
						} else { //platform6
							try {
								// A remote call to the device's network service, where an
								// exception or an empty map counts as one miss.
								final Map props = EldanexServerService.getInstance().getRemoteService(accountId, device.getProperty(IUser.USERID).toString(), device.getProperty(IUser.DEVICEID).toString()).getNetworkService().getNetworkDetails();
								if (props == null || props.isEmpty()) {throw new Exception("network detail is null or empty");}
								props.put(INetwork.ISONLINE, Boolean.TRUE.toString());
								props.put(INetwork.LASTLOGINDATE, Long.toString(new Date().getTime()));
								// On success the online status is written by user id only, and
								// PINGCOUNT is left unchanged.
								EldanexServerService.getInstance().getAccountService().setOnlineStatus(accountId, device.getProperty(IUser.USERID).toString(), true);
							} catch(Exception ex) {
								pruneDevice(accountId, device);
								LogService.log("failed to ping b6 device.accountId:" + accountId + ", device:" + device.getName() + " because " + ex.getMessage(), Level.SEVERE);
							} finally {
								synchronized(pendingDevices) {
									pendingDevices.remove(deviceKey);
								}
							}
						}
					}
				});
			}
		}
	}

	private void pruneDevice(long accountId, final ItemBean device) {
		try {
			String ftid = device.getProperty(IUser.USERID).toString();
			String fdid = device.getProperty(IUser.DEVICEID).toString();
			int pingCount = 0;
			try {
				// A missing or non-numeric PINGCOUNT leaves the counter at 0, so the first miss
				// stores 1.
				pingCount = Integer.parseInt(device.getProperty(INetwork.PINGCOUNT).toString());
			} catch (Throwable err) {}
			pingCount++;
			device.setProperty(INetwork.PINGCOUNT, Integer.toString(pingCount));
			if (pingCount > maxMissedPings) {
				long logindate = System.currentTimeMillis();
				// This falls back to the current time when LASTLOGINDATE is missing, and the value
				// is used only in the log line.
				try {logindate = Long.parseLong(device.getProperty(INetwork.LASTLOGINDATE).toString());} catch (Exception ex) {}
				LogService.log("! device inactive. marking offline.accountid:" + ftid + "#" + fdid + ", " + pingCount + "/5, last login:" + new Date(logindate), Level.WARNING);
				// Once ISONLINE is false, the device drops out of later sweeps, since they request
				// only devices whose ISONLINE is true.
				device.setProperty(INetwork.ISONLINE, Boolean.toString(false));
			} else {
				LogService.log("inc pingcount:" + ftid + "#" + fdid + ", pingcount:" + pingCount + ", devpingcounts" + device.getProperty(INetwork.PINGCOUNT), Level.INFO);
			}
			// The new counter and any offline flag are saved here, and a save failure is logged
			// rather than thrown.
			EldanexServerService.getInstance().getJCRService().update(device);
		} catch(Exception ex) {
			LogService.log("failed to prune device.accountId:" + accountId + ", device:" + device.getName() + " because " + ex.getMessage(), Level.SEVERE);
		}
	}
}

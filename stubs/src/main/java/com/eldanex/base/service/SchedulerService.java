/* Stand-in for the Eldanex platform class com.eldanex.base.service.SchedulerService, written from this project's calls. */
package com.eldanex.base.service;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/** Named repeating jobs on a ScheduledExecutorService (daemon threads). */
public final class SchedulerService {
	private static final SchedulerService INSTANCE = new SchedulerService();

	private final ScheduledThreadPoolExecutor executor;
	private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<String, ScheduledFuture<?>>();

	private SchedulerService() {
		final AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = r -> {
			Thread t = new Thread(r, "eldanex-scheduler-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
		executor = new ScheduledThreadPoolExecutor(2, factory);
		executor.setRemoveOnCancelPolicy(true);
	}

	public static SchedulerService getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the task first at firstRun (at once if that is past or null), then every period units at a
	 * fixed rate; a period of 0 or less runs it once. A job of the same name is replaced. A run that
	 * throws is logged and later runs go on.
	 */
	public synchronized void scheduleWork(final String name, final Runnable task, Calendar firstRun, long period, TimeUnit unit) {
		if (name == null || task == null) {
			throw new IllegalArgumentException("job name and task are required");
		}
		long delay = firstRun == null ? 0 : Math.max(0, firstRun.getTimeInMillis() - System.currentTimeMillis());
		Runnable guarded = () -> {
			try {
				task.run();
			} catch (VirtualMachineError e) {
				throw e;
			} catch (Throwable t) {
				LogService.log("scheduled job " + name + " failed: " + t, Level.WARNING);
			}
		};
		ScheduledFuture<?> future;
		if (period > 0) {
			long periodMillis = (unit == null ? TimeUnit.MILLISECONDS : unit).toMillis(period);
			future = executor.scheduleAtFixedRate(guarded, delay, Math.max(1, periodMillis), TimeUnit.MILLISECONDS);
		} else {
			future = executor.schedule(guarded, delay, TimeUnit.MILLISECONDS);
		}
		ScheduledFuture<?> old = jobs.put(name, future);
		if (old != null) {
			old.cancel(false);
		}
	}

	/** Stops the named job (a run in progress finishes). */
	public synchronized void cancelWork(String name) {
		ScheduledFuture<?> future = name == null ? null : jobs.remove(name);
		if (future != null) {
			future.cancel(false);
		}
	}

	/** @return true while the named job has runs to come */
	public synchronized boolean isScheduled(String name) {
		ScheduledFuture<?> future = name == null ? null : jobs.get(name);
		return future != null && !future.isDone();
	}
}

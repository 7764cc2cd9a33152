/*
 * Keeps one lazily created pool of four worker threads and a synchronized set of pending keys.
 * shutdown clears the keys, then stops the executor, and swallows errors from either step so a
 * failure in the first does not prevent the second.
 */
package com.eldanex.web.shared.service.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Deprecated
public final class AsyncTaskPool {
	private static AsyncTaskPool instance = null;

	/**
	 * The first call builds the instance, and later calls return that same object until the
	 * process ends.
	 */
	public static AsyncTaskPool getInstance() {
		if (AsyncTaskPool.instance == null) {
			AsyncTaskPool.instance = new AsyncTaskPool();
		}
		return (AsyncTaskPool.instance);
	}

	private ExecutorService executor;
	private Collection<String> pendingKeys;

	private AsyncTaskPool() {
		this.pendingKeys = Collections.synchronizedCollection(new HashSet<String>());
		this.executor = Executors.newFixedThreadPool(4);
	}

	/**
	 * The keys are cleared under their own lock before the executor is stopped with shutdownNow.
	 */
	public final void shutdown() {
		try {
			synchronized (this.pendingKeys) {
				pendingKeys.clear();
			}
		} catch (Exception ex) {
		}
		try {
			executor.shutdownNow();
		} catch (Exception ex) {
		}
	}

}

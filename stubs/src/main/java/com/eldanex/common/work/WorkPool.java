/* Stand-in for the Eldanex platform class com.eldanex.common.work.WorkPool, written from this project's calls. */
package com.eldanex.common.work;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A fixed pool of (daemon) threads that runs each added {@link Work}; failures are logged.
 */
public class WorkPool {
	private static final Logger LOG = Logger.getLogger(WorkPool.class.getName());

	private final String name;
	private final ExecutorService executor;

	public WorkPool(String name, int threads) {
		if (threads < 1) {
			throw new IllegalArgumentException("threads must be at least 1");
		}
		this.name = name;
		AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
		this.executor = Executors.newFixedThreadPool(threads, factory);
	}

	/** Queues the work; its execute() runs on a pool thread. Throws IllegalStateException after close(). */
	public void addWork(Work work) {
		if (executor.isShutdown()) {
			throw new IllegalStateException("work pool " + name + " is closed");
		}
		executor.execute(() -> {
			try {
				work.execute();
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, "work pool " + name + ": work " + work.getName() + " failed: " + t, t);
			}
		});
	}

	/** Stops taking work, lets queued work finish for up to 10 seconds, then interrupts what is left. */
	public void close() {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}

/* Stand-in for the Eldanex platform class com.eldanex.base.util.MessageQ, written from this project's calls. */
package com.eldanex.base.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide outgoing message queues, one per contact queue id.
 */
public final class MessageQ {
	private static final MessageQ INSTANCE = new MessageQ();

	private final ConcurrentHashMap<String, Queue<byte[]>> queues = new ConcurrentHashMap<String, Queue<byte[]>>();

	private MessageQ() {
	}

	public static MessageQ getInstance() {
		return INSTANCE;
	}

	/** The queue of the given id (always the same queue for the same id), created on first use. */
	public Queue<byte[]> getQ(String queueId) {
		if (queueId == null) {
			throw new IllegalArgumentException("queue id is null");
		}
		return queues.computeIfAbsent(queueId, k -> new ConcurrentLinkedQueue<byte[]>());
	}
}

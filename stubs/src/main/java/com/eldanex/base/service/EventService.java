/* Stand-in for the Eldanex platform class com.eldanex.base.service.EventService, written from this project's calls. */
package com.eldanex.base.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/** In-process publish/subscribe by event type. */
public final class EventService {
	private static final Map<IEvent.EVENT, List<ICallback>> SUBSCRIBERS = new ConcurrentHashMap<IEvent.EVENT, List<ICallback>>();

	private EventService() {
	}

	public static void subscribe(IEvent.EVENT type, ICallback callback) {
		if (type == null || callback == null) {
			throw new IllegalArgumentException("event type and callback are required");
		}
		SUBSCRIBERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<ICallback>()).add(callback);
	}

	/** Calls call(type, data) on every subscriber of the type, in order; a failing one is logged. */
	public static void publish(IEvent.EVENT type, Object data) {
		List<ICallback> callbacks = SUBSCRIBERS.get(type);
		if (callbacks == null) {
			return;
		}
		for (ICallback callback : callbacks) {
			try {
				callback.call(type, data);
			} catch (RuntimeException e) {
				LogService.log("event subscriber failed on " + type + ": " + LogService.getStackTrace(e, 5), Level.WARNING);
			}
		}
	}
}

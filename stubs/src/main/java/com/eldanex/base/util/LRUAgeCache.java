/* Stand-in for the Eldanex platform class com.eldanex.base.util.LRUAgeCache, written from this project's calls. */
package com.eldanex.base.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe cache holding at most maxEntries entries (the least recently used goes first), each for
 * at most maxAgeMillis after it was put.
 */
public class LRUAgeCache<K, V> {
	private final int maxEntries;
	private final long maxAgeMillis;
	private final LinkedHashMap<K, Entry<V>> map;

	private static final class Entry<V> {
		final V value;
		final long stored;

		Entry(V value, long stored) {
			this.value = value;
			this.stored = stored;
		}
	}

	public LRUAgeCache(int maxEntries, long maxAgeMillis) {
		if (maxEntries < 1) {
			throw new IllegalArgumentException("maxEntries must be at least 1");
		}
		this.maxEntries = maxEntries;
		this.maxAgeMillis = maxAgeMillis;
		this.map = new LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, Entry<V>> eldest) {
				return size() > LRUAgeCache.this.maxEntries;
			}
		};
	}

	/** The value, or null when absent or older than maxAgeMillis. */
	public synchronized V get(K key) {
		Entry<V> e = map.get(key);
		if (e == null) {
			return null;
		}
		if (expired(e, System.currentTimeMillis())) {
			map.remove(key);
			return null;
		}
		return e.value;
	}

	public synchronized void put(K key, V value) {
		long now = System.currentTimeMillis();
		purge(now);
		map.put(key, new Entry<V>(value, now));
	}

	/** Removes the entry; returns its value if it was still valid, else null. */
	public synchronized V remove(K key) {
		Entry<V> e = map.remove(key);
		if (e == null || expired(e, System.currentTimeMillis())) {
			return null;
		}
		return e.value;
	}

	private boolean expired(Entry<V> e, long now) {
		return now - e.stored > maxAgeMillis;
	}

	private void purge(long now) {
		for (Iterator<Entry<V>> it = map.values().iterator(); it.hasNext();) {
			if (expired(it.next(), now)) {
				it.remove();
			}
		}
	}
}

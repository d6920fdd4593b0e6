/*
 * Wraps an access-ordered LinkedHashMap whose removeEldestEntry drops the least recently read or
 * written entry as soon as a put pushes the size past the capacity.
 */
package com.gartalin.peacock.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most the given number of entries that drops the least recently used one. Null
 * values are allowed, and get answers null for them as for a missing key. Every method
 * synchronizes on the cache itself, so callers may also use it as a lock.
 */
public class LruCache<K, V> {
	private final LinkedHashMap<K, V> mMap;

	public LruCache(final int capacity) {
		// The third argument, true, orders entries by access, so get also refreshes an entry's
		// recency.
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized V put(K key, V value) {
		return mMap.put(key, value);
	}

	public synchronized void clear() {
		mMap.clear();
	}
}

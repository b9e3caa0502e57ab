/*
 * Keeps a plain map from string keys to objects. Every method is synchronized on the instance, so
 * several threads can share one cache.
 */
package com.dalbebex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache shared by the API clients and the image helpers. A null key is never stored
 * and finds nothing; a null value is not stored.
 */
public class CacheHelper {

	/**
	 * The map is never trimmed here, so an entry stays until remove is called with its key.
	 */
	private final Map<String, Object> mCache = new HashMap<String, Object>();

	public synchronized Object get(String key) {
		return key == null ? null : mCache.get(key);
	}

	public synchronized void put(String key, Object value) {
		if (key != null && value != null) {
			mCache.put(key, value);
		}
	}

	public synchronized void remove(String key) {
		if (key != null) {
			mCache.remove(key);
		}
	}
}

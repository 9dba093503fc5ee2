// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.cache.context;

import com.haitsoft.framework.cache.bean.Cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Named in-memory caches, each dropped a fixed number of seconds after it was created.
 */
public class CacheContext {

	private static final CacheContext CONTEXT = new CacheContext();

	private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

	public static CacheContext getContext() {
		return CONTEXT;
	}

	/**
	 * The live cache of that name, or null.
	 */
	public Cache getCache(String name) {
		Cache cache = caches.get(name);
		if (cache != null && cache.isExpired()) {
			caches.remove(name, cache);
			return null;
		}
		return cache;
	}

	/**
	 * The live cache of that name, created to live the given seconds when absent.
	 */
	public synchronized Cache getCache(String name, int seconds) {
		Cache cache = getCache(name);
		if (cache == null) {
			cache = new Cache(this, name, System.currentTimeMillis() + seconds * 1000L);
			caches.put(name, cache);
		}
		return cache;
	}

	public void remove(Cache cache) {
		caches.remove(cache.getName(), cache);
	}
}

// Stand-in for the haitsoft framework, which no registry serves: only what this project calls.
package com.haitsoft.framework.cache.bean;

import com.haitsoft.framework.cache.context.CacheContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Cache {

	private final CacheContext context;
	private final String name;
	private final long expiresAt;
	private final ConcurrentMap<Object, Object> entries = new ConcurrentHashMap<Object, Object>();

	public Cache(CacheContext context, String name, long expiresAt) {
		this.context = context;
		this.name = name;
		this.expiresAt = expiresAt;
	}

	public Object get(Object key) {
		return entries.get(key);
	}

	/**
	 * A null value removes the key.
	 */
	public boolean put(Object key, Object value) {
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, value);
		}
		return true;
	}

	/**
	 * Removes this cache from its context.
	 */
	public void delete() {
		context.remove(this);
	}

	public String getName() {
		return name;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}
}

/*
 * Two-generation string-keyed cache. put adds to eden, a concurrent map, and when eden holds
 * maxCapacity entries, all of them move to perm, a WeakHashMap, and eden is cleared. A get that
 * misses eden but hits perm copies the entry back into eden. perm is touched only under lock.
 */
package com.daltavex.sns.service;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// 简单缓存
public final class SimpleCacheService {
	private final int maxCapacity;
	private final Lock lock = new ReentrantLock();
	
	private final Map<String, Object> eden;
	private final Map<String, Object> perm;

	public SimpleCacheService(int size) {
		this.maxCapacity = size;
		this.eden = new ConcurrentHashMap<String, Object>(maxCapacity);
		this.perm = new WeakHashMap<String, Object>(maxCapacity);
	}

	public Object get(String key) {
		Object value = this.eden.get(key);

		if (value == null) {
			lock.lock();

			try {
				value = this.perm.get(key);
			} finally {
				lock.unlock();
			}

			if (value != null) {
				this.eden.put(key, value);
			}
		}

		return value;
	}

	public void put(String key, Object value) {
		// This fresh String becomes the key perm holds weakly, so after eden is cleared the entry
		// can be collected unless a get copies it back first.
		String weakKey = new String(key);

		if (this.eden.size() >= maxCapacity) {
			lock.lock();

			try {
				this.perm.putAll(this.eden);
			} finally {
				lock.unlock();
			}

			this.eden.clear();
		}

		this.eden.put(weakKey, value);
	}
}

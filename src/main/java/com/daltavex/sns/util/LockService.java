/*
 * Process-wide, in-memory lock keyed by string, reached through INST. getLock grants a key that is
 * free or whose last grant is at least an hour old, and stamps it with the current time; release
 * frees it. Both methods are synchronized, so the check and the put happen as one step.
 */
package com.daltavex.sns.util;

import java.util.Hashtable;

public class LockService {
	/**
	 * 3,600,000 ms is one hour, after which a lock that was never released can be taken again.
	 */
	private static final long MAXLOCKTIME = 3600000l;
	public static LockService INST = new LockService();
	Hashtable<String, Long> lockMap = new Hashtable<String, Long>();
	public synchronized boolean getLock(String key) {
		boolean result = true;
		Long lockTime = lockMap.get(key);
		if (lockTime == null) {
			lockMap.put(key, System.currentTimeMillis());
		} else {
			long current = System.currentTimeMillis();
			// 锁定时间超过MAXLOCKTIME的自动解锁
			if (current - lockTime >= MAXLOCKTIME) {
				lockMap.put(key, current);
			} else {
				// Example: a key locked 10 minutes ago gives 600,000 < 3,600,000, so the caller is
				// refused.
				result = false;
			}
		}
		return result;
	}

	public synchronized void release(String key) {
		lockMap.remove(key);
	}
}

/*
 * Supplies one shared monitor object that database callers synchronize on.
 */
package com.daltavex.sns.db;

public class DBLocker {
	private static Object lock = null;

	static {
		lock = new Object();
	}

	public static Object getLockObject() {
		return lock;
	}
}

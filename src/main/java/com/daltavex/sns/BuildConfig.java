package com.daltavex.sns;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}

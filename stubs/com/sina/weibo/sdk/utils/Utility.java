/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.utils.Utility (the Weibo SDK is not
 * available).
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

	/** 生成一个新的唯一标识 */
	public static String generateGUID() {
		return UUID.randomUUID().toString();
	}
}

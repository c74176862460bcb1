/*
 * Stand-in for the Weibo SDK's request base class (the Weibo SDK is not available).
 * Common part of the requests IWeiboShareAPI.sendRequest takes.
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

	/** 唯一标识一个请求 */
	public String transaction;
}

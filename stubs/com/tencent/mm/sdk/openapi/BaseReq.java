/*
 * Stand-in for the WeChat SDK's request base class (the WeChat SDK is not available).
 * Common part of the SendMessageToWX.Req classes that IWXAPI.sendReq takes.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	/** 唯一标识一个请求 */
	public String transaction;
}

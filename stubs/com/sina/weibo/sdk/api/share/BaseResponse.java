/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.BaseResponse (the Weibo SDK is not
 * available). The Weibo client's answer to a share.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	/** 0 成功，1 取消，2 失败 */
	public int errCode;
	public String errMsg;
}

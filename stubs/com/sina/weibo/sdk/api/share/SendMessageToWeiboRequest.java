/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest (the
 * Weibo SDK is not available). Shares a single-media message.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {

	public WeiboMessage message;
}

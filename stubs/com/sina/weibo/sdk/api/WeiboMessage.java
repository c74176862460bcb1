/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.WeiboMessage (the Weibo SDK is not
 * available). A share with a single media object.
 */
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public BaseMediaObject mediaObject;
}

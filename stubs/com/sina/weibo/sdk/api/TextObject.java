/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.TextObject (the Weibo SDK is not
 * available). The text of a Weibo post.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

	public String text;
}

/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXTextObject (the WeChat SDK is not
 * available). A shared text.
 */
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;
}

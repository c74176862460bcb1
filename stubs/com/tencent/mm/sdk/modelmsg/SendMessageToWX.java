/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.SendMessageToWX (the WeChat SDK is
 * not available). Holds the request that shares a message to WeChat.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.openapi.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		/** 发送到聊天 */
		public static final int WXSceneSession = 0;

		public WXMediaMessage message;
		public int scene;
	}
}

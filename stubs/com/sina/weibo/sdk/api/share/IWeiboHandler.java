/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboHandler (the Weibo SDK is not
 * available).
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	/** 接收微博客户端返回的分享结果 */
	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}

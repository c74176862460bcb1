/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.api.share.IWeiboShareAPI (the Weibo SDK is not
 * available). The instance WeiboShareSDK gives reports Weibo as not installed and sends nothing.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {

	boolean registerApp();

	boolean isWeiboAppInstalled();

	boolean isWeiboAppSupportAPI();

	/** 微博客户端支持的 API 版本，未安装时为 -1 */
	int getWeiboAppSupportAPI();

	/** 唤起微博客户端分享，返回是否已发出 */
	boolean sendRequest(Activity activity, BaseRequest request);

	/** 读取微博客户端返回的结果并回调 handler，intent 中没有结果时返回 false */
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}

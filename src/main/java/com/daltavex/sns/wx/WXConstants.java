/*
 * Combines the two IWXAPI checks, app installed and API supported, into one boolean.
 */
package com.daltavex.sns.wx;

import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * 微信分享相关的公共判断
 */
public class WXConstants {

	/**
	 * 手机上装有微信，且其版本支持开放接口时返回true；否则分享前应提示用户。
	 */
	public static boolean isWXAppInstalledAndSupported(IWXAPI api) {
		return api.isWXAppInstalled() && api.isWXAppSupportAPI();
	}
}

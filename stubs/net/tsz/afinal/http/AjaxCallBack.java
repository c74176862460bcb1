/*
 * Stand-in for afinal's net.tsz.afinal.http.AjaxCallBack (afinal is not available).
 * The callbacks of one FinalHttp request; FinalHttp calls them on the main thread, in the order
 * onStart, onLoading (downloads only, any number of times), then onSuccess or onFailure.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** 请求开始 */
	public void onStart() {
	}

	/** 下载进度：count 为总字节数（服务器未给出时为 -1），current 为已下载字节数 */
	public void onLoading(long count, long current) {
	}

	/** 请求成功：get 得到响应文本，download 得到保存的文件 */
	public void onSuccess(T t) {
	}

	/**
	 * 请求失败：errorNo 为 HTTP 状态码（网络或读写错误时为 0），strMsg 为错误说明
	 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}

package com.daltavex.sns.activity.shangpiao.volley;

import com.android.volley.VolleyError;

/**
 * 请求结果回调
 */
public interface ReqListener {

	/**
	 * @param startCode 状态码：成功（100）时 res 为返回内容，失败（101）时 err 为错误
	 * @param res 返回内容
	 * @param err 错误
	 */
	void resData(int startCode, String res, VolleyError err);
}

/*
 * Wraps one Volley request queue for form POSTs and for GETs whose query string is built from a
 * map. Both kinds go through Utf8StringRequest, which supplies the form body, optional headers and
 * a UTF-8 default for decoding. The queue is created from the first caller's application context
 * and is then reused by every request.
 */
package com.daltavex.sns.activity.shangpiao.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 基于 Volley 的 HTTP 客户端，整个应用共用一个请求队列；回调在主线程执行。
 */
public class VolleyHttpClient {

	private static VolleyHttpClient instance;
	private RequestQueue requestQueue;

	private VolleyHttpClient(Context context) {
		// Using the application context keeps the queue from holding on to an activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	/**
	 * Synchronized so that two threads asking at once still end up sharing one instance and one
	 * queue.
	 */
	public static synchronized VolleyHttpClient getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyHttpClient(context);
		}
		return instance;
	}

	/**
	 * POST 请求，参数以表单提交
	 * 
	 * @param url 地址
	 * @param params 表单参数，可为 null
	 * @param headers 请求头，可为 null
	 */
	public void post(String url, final Map<String, String> params, final Map<String, String> headers,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		requestQueue.add(new Utf8StringRequest(Request.Method.POST, url, params, headers, listener, errorListener));
	}

	/**
	 * GET 请求，参数拼到地址后面
	 * 
	 * @param url 地址
	 * @param params 参数，可为 null
	 * @param headers 请求头，可为 null
	 */
	public void getJson(String url, Map<String, String> params, Map<String, String> headers,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		StringBuilder sb = new StringBuilder(url);
		if (params != null && params.size() > 0) {
			// A url that already has a query gets & before the new params, otherwise ?. For
			// example, a?x=1 with {k: "v w"} becomes a?x=1&k=v+w.
			sb.append(url.contains("?") ? "&" : "?");
			boolean first = true;
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (!first) {
					sb.append("&");
				}
				first = false;
				try {
					// Keys and values are form-encoded, and a null value becomes empty, as in k=.
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
							.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		// The GET sends no body params because everything is already in the url.
		requestQueue.add(new Utf8StringRequest(Request.Method.GET, sb.toString(), null, headers, listener, errorListener));
	}

	/**
	 * 返回内容没有声明字符集时按 UTF-8 解析（服务端返回中文）
	 */
	private static class Utf8StringRequest extends StringRequest {
		private Map<String, String> params;
		private Map<String, String> headers;

		Utf8StringRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
				Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
			this.params = params;
			this.headers = headers;
		}

		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			return params;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			// Without caller headers, the Volley defaults are used.
			return headers != null ? headers : super.getHeaders();
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			String parsed;
			try {
				// parseCharset uses the charset declared in Content-Type and falls back to UTF-8
				// only when none is declared.
				parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// A declared charset the platform does not know drops back to the platform
				// default.
				parsed = new String(response.data);
			}
			return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		}
	}
}

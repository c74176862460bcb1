/*
 * Central HTTP layer over Apache HttpClient. Each public method builds a GET, form POST or
 * multipart POST and sends it through execute. execute creates a fresh client with the given
 * timeouts, shares session cookies through QyesApp.cookieStore, and screens text replies for the
 * token-invalid marker. A screened reply reaches the caller as null, so isAvaliable(null) is false
 * and callers treat it like a failed request. Network errors are thrown to the caller, except that
 * postDataOfPostWithRetry tries up to three times, two seconds apart.
 */
package com.daltavex.sns.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 所有服务器请求都经过这里（Apache HttpClient）。
 * 调用方用 isAvaliable 判断应答可用后，再用 EntityUtils.toString(resp.getEntity()) 读取内容。
 * <p>
 * 令牌失效：服务器对失效令牌的请求不回业务数据，而是回一段以 "INVALID" 开头的文字：
 * "INVALID|{"extraInfo":"设备","lastmodifytime":"毫秒"}"（帐号在别的设备登录）或 "INVALID_TOKEN|"。
 * 收到这样的应答时把原文以 arg1=-100 发给 QYESApplication 的全局 Handler（它打开
 * LogoutDialogActivity 显示这段文字），请求本身按不可用处理，返回 null。
 */
public class HttpUtil {

	private static final String TAG = "HttpUtil";
	private static final String CHARSET = "UTF-8";

	// 普通请求的连接/读取超时（毫秒）
	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	/**
	 * The read timeout fails a request after 60 s without data on an open connection.
	 */
	private static final int SO_TIMEOUT = 60 * 1000;
	// 带重试的POST最多请求的次数，以及两次之间的间隔（毫秒）
	private static final int RETRY_TIMES = 3;
	private static final long RETRY_INTERVAL = 2000;

	private static final String INVALID_TOKEN_PREFIX = "INVALID";
	// 全局 Handler 中“令牌失效”的消息
	private static final int MSG_INVALID_TOKEN = -100;

	/**
	 * 应答不为 null 且状态码为200
	 */
	public static boolean isAvaliable(HttpResponse response) {
		// Any status other than 200, even another 2xx code such as 204, counts as unavailable.
		return response != null && response.getStatusLine() != null
				&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
	}

	/**
	 * GET 请求完整的 url
	 */
	public static HttpResponse postDataOfGet(String url) throws Exception {
		HttpGet get = new HttpGet(url);
		// The url must be complete and already encoded, including any query string.
		return execute(get, CONNECTION_TIMEOUT, SO_TIMEOUT);
	}

	/**
	 * 表单 POST（application/x-www-form-urlencoded, UTF-8）；params 的每一项是一个字段，null 值不发送。
	 */
	public static HttpResponse postDataOfPost(String url, Map<String, Object> params) throws Exception {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Entries with null values are dropped; all other values go through
				// String.valueOf, so numbers and booleans are sent as their text.
				if (entry.getValue() != null) {
					pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
				}
			}
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, CHARSET));
		return execute(post, CONNECTION_TIMEOUT, SO_TIMEOUT);
	}

	/**
	 * 同 postDataOfPost，但请求抛出异常（网络出错、超时）时重试，最多请求 RETRY_TIMES 次；
	 * 每次都失败时抛出最后一个异常。
	 */
	public static HttpResponse postDataOfPostWithRetry(String url, Map<String, Object> params) throws Exception {
		Exception lastException = null;
		// Example: two failures and then a success cost two 2 s waits and return the third
		// response. Only exceptions cause a retry; a non-200 reply, or a null reply from the
		// invalid-token check, is returned at once.
		for (int i = 0; i < RETRY_TIMES; i++) {
			if (i > 0) {
				// The wait comes before each retry, never after the last failure.
				Thread.sleep(RETRY_INTERVAL);
			}
			try {
				return postDataOfPost(url, params);
			} catch (Exception e) {
				Log.e(TAG, "post failed (" + (i + 1) + "/" + RETRY_TIMES + "): " + url, e);
				lastException = e;
			}
		}
		// lastException is non-null here, because the loop ends only after every pass has caught
		// an exception.
		throw lastException;
	}

	/**
	 * multipart POST（文件上传）。params 不为 null 时作为文字字段加入 entity。
	 * 
	 * @param connectionTimeout 连接超时（秒）
	 * @param soTimeout 读取超时（秒）
	 */
	public static HttpResponse postMultipartEntityOfPost(String url, Map<String, Object> params,
			MultipartEntity multipartEntity, int connectionTimeout, int soTimeout) throws Exception {
		HttpPost post = new HttpPost(url);
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					// Text fields are added after any parts the caller already put in the entity.
					multipartEntity.addPart(entry.getKey(),
							new StringBody(String.valueOf(entry.getValue()), Charset.forName(CHARSET)));
				}
			}
		}
		post.setEntity(multipartEntity);
		// These timeouts are given in seconds and converted here, unlike the millisecond constants
		// used by the other methods.
		return execute(post, connectionTimeout * 1000, soTimeout * 1000);
	}

	private static HttpResponse execute(HttpUriRequest request, int connectionTimeout, int soTimeout)
			throws Exception {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, soTimeout);
		// A new client is made for each request; only the cookie store carries over between calls.
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		// 各请求共用同一个cookie（会话）
		if (QyesApp.cookieStore != null) {
			client.setCookieStore(QyesApp.cookieStore);
		}
		HttpResponse response = client.execute(request);
		// The store is saved back after every request, so cookies set by this reply go out with
		// the next request from any caller.
		QyesApp.cookieStore = client.getCookieStore();
		return checkInvalidToken(response);
	}

	/**
	 * 文字应答以 "INVALID" 开头时通知全局 Handler（arg1=-100）并返回 null，否则原样返回（内容已缓存，可再读）。
	 */
	private static HttpResponse checkInvalidToken(HttpResponse response) throws Exception {
		HttpEntity entity = response.getEntity();
		// Non-200, empty or non-text replies pass through unread, so file downloads are never
		// buffered in memory.
		if (!isAvaliable(response) || entity == null || !isText(entity)) {
			return response;
		}
		// Buffering lets this method read the body and the caller read it again; without it, the
		// caller would find the stream already consumed.
		BufferedHttpEntity buffered = new BufferedHttpEntity(entity);
		response.setEntity(buffered);
		String body = EntityUtils.toString(buffered, CHARSET);
		// Only a prefix test, so both "INVALID|..." and "INVALID_TOKEN|" match.
		if (body != null && body.startsWith(INVALID_TOKEN_PREFIX)) {
			Log.e(TAG, "invalid token: " + body);
			Handler handler = QYESApplication.getGlobalHandler();
			// With no global handler, the reply still becomes null, only without the logout
			// dialog.
			if (handler != null) {
				Message msg = new Message();
				msg.arg1 = MSG_INVALID_TOKEN;
				msg.obj = body;
				handler.sendMessage(msg);
			}
			return null;
		}
		return response;
	}

	/**
	 * 没有 Content-Type，或是 text/* 及 json 时才当作文字应答（文件下载不读取）。
	 */
	private static boolean isText(HttpEntity entity) {
		Header contentType = entity.getContentType();
		if (contentType == null || contentType.getValue() == null) {
			// A missing Content-Type counts as text, so such replies are always buffered and
			// checked.
			return true;
		}
		String type = contentType.getValue().toLowerCase();
		// Example: "application/json; charset=UTF-8" and "text/html" count as text, while
		// "image/png" does not.
		return type.startsWith("text/") || type.contains("json");
	}
}

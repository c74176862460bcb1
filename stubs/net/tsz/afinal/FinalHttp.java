/*
 * Stand-in for afinal's net.tsz.afinal.FinalHttp (afinal is not available).
 * Requests really go out through Apache HttpClient on a background thread; the AjaxCallBack
 * methods run on the main thread.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FinalHttp {

	/** 响应没有声明编码时按此编码读取文本 */
	private String charset = "UTF-8";

	public FinalHttp() {
	}

	public void configCharset(String charset) {
		this.charset = charset;
	}

	/** GET 请求，成功时把响应文本交给 onSuccess */
	public void get(final String url, final AjaxCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		postStart(main, callBack);
		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(new HttpGet(url));
					StatusLine status = response.getStatusLine();
					HttpEntity entity = response.getEntity();
					final String text = entity == null ? "" : EntityUtils.toString(entity, charset);
					if (status.getStatusCode() / 100 != 2) {
						postFailure(main, callBack, new HttpResponseException(status.getStatusCode(),
								status.getReasonPhrase()), status.getStatusCode());
						return;
					}
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(text);
						}
					});
				} catch (Exception e) {
					postFailure(main, callBack, e, 0);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/** 下载到 target 文件，过程中报告进度，成功时把文件交给 onSuccess */
	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		// Unlike afinal, whose download returns an HttpHandler that can stop the transfer, this
		// stub returns nothing and runs the transfer on a plain Thread, so a caller has no handle
		// with which to cancel it.
		final Handler main = new Handler(Looper.getMainLooper());
		postStart(main, callBack);
		new Thread(new Runnable() {
			@Override
			public void run() {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(new HttpGet(url));
					StatusLine status = response.getStatusLine();
					HttpEntity entity = response.getEntity();
					if (status.getStatusCode() / 100 != 2 || entity == null) {
						EntityUtils.consumeQuietly(entity);
						postFailure(main, callBack, new HttpResponseException(status.getStatusCode(),
								status.getReasonPhrase()), status.getStatusCode());
						return;
					}
					final File file = new File(target);
					if (file.getParentFile() != null && !file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					final long count = entity.getContentLength();
					long current = 0;
					long lastReport = 0;
					long reported = -1;
					InputStream in = entity.getContent();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							current += n;
							// 进度最多每 100 毫秒报告一次
							long now = System.currentTimeMillis();
							if (now - lastReport >= 100) {
								lastReport = now;
								reported = current;
								postLoading(main, callBack, count, current);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					if (reported != current) {
						postLoading(main, callBack, count, current);
					}
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(file);
						}
					});
				} catch (Exception e) {
					postFailure(main, callBack, e, 0);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	private static void postStart(Handler main, final AjaxCallBack<?> callBack) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
	}

	private static void postLoading(Handler main, final AjaxCallBack<?> callBack, final long count,
			final long current) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(count, current);
			}
		});
	}

	/** strMsg 不为 null：调用方直接把它交给 Toast 和 Log */
	private static void postFailure(Handler main, final AjaxCallBack<?> callBack, final Throwable t,
			final int errorNo) {
		final String msg = t.getMessage() != null ? t.getMessage() : t.toString();
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, errorNo, msg);
			}
		});
	}
}

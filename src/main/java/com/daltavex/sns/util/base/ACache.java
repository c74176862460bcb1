/*
 * Stores JSONObjects as text files in a subdirectory of the app cache dir, one file per key, with
 * an expiry time in milliseconds on the first line. A read parses that line and returns null when
 * the file is missing, expired or unreadable. An expired file is deleted once it has been closed.
 * getAsJSONObject builds on getAsString.
 */
package com.daltavex.sns.util.base;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带有效期的简单文件缓存（应用缓存目录下的 ACache 目录，每个 key 一个文件）。
 * 文件第一行是过期时刻（毫秒），其后是保存的内容；过期的内容读时删除并当作没有。
 */
public class ACache {
	private static final String CACHE_DIR = "ACache";
	private static final String CHARSET = "UTF-8";

	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public static ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), CACHE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new ACache(dir);
	}

	private File fileOf(String key) {
		// Two keys with the same hashCode share one file, so the later put replaces the earlier
		// value.
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}

	/**
	 * 保存 JSONObject
	 * 
	 * @param saveTime 有效时间，单位：秒
	 */
	public void put(String key, JSONObject value, int saveTime) {
		// The 1000L makes the product a long, so a large saveTime does not overflow int; saveTime
		// 60 gives now plus 60000.
		long deadline = System.currentTimeMillis() + saveTime * 1000L;
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(fileOf(key)), CHARSET);
			out.write(deadline + "\n" + value.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读取字符串内容；没有或已过期时返回 null
	 */
	public String getAsString(String key) {
		File file = fileOf(key);
		if (!file.exists()) {
			return null;
		}
		BufferedReader in = null;
		boolean expired = false;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), CHARSET));
			// On an empty file readLine returns null and parseLong throws, which the catch turns
			// into a null result.
			long deadline = Long.parseLong(in.readLine());
			if (System.currentTimeMillis() > deadline) {
				expired = true;
				return null;
			}
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int n;
			// Everything after the first line, including newlines, is returned as the value.
			while ((n = in.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} catch (Exception e) {
			// 读不出来的文件当作没有缓存
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The delete runs after close, so the file is no longer open when it is removed.
			if (expired) {
				file.delete();
			}
		}
	}

	/**
	 * 读取 JSONObject；没有、已过期或内容不是 JSON 时返回 null
	 */
	public JSONObject getAsJSONObject(String key) {
		String json = getAsString(key);
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}

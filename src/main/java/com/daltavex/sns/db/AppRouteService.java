/*
 * Stores and looks up string routes in SharedPreferences, keyed by the code or key passed in.
 * Three preference files are used: one for app routes, one for app file routes, and one per
 * account named after the current account followed by _routes. Routes saved under one account are
 * therefore not read back once curAccount changes. Lookups return an empty string when the key is
 * absent.
 */
package com.daltavex.sns.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;

import java.util.Iterator;
import java.util.Map;

public class AppRouteService {

	private Context context;

	public AppRouteService(Context context) {
		this.context = context;
	}

	public String getAppRouteByQyescode(String qyescode) {
		SharedPreferences sp = QYESApplication.getInstance().getSharedPreferences("app_route_url_config", Context.MODE_PRIVATE);
		return sp.getString(qyescode, "");
	}
	public String getAppFileRouteByQyescode(String qyescode) {
		SharedPreferences sp = QYESApplication.getInstance().getSharedPreferences("appfile_route_url_config", Context.MODE_PRIVATE);
		return sp.getString(qyescode, "");
	}
	

	/**
	 * Each entry is written with its own commit, so a map of n routes means n synchronous disk
	 * writes. Here routes must not be null, since entrySet is called on it directly.
	 */
	public void saveAppRoute(Map<String, String> routes) {
		SharedPreferences sp = QYESApplication.getInstance().getSharedPreferences("app_route_url_config", Context.MODE_PRIVATE);
		for (Iterator iterator = routes.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
			String qyescode = entry.getKey();
			String url = entry.getValue();
			sp.edit().putString(qyescode, url).commit();
		}
	}

	public void saveRoutes(Map<String, String> routes) {
		// A null map is ignored rather than raising an error.
		if (routes != null) {
			SharedPreferences sp = QYESApplication.getInstance().getSharedPreferences(QyesApp.curAccount + "_routes",
					Context.MODE_PRIVATE);
			for (Iterator iterator = routes.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				String key = entry.getKey();
				String url = entry.getValue();
				sp.edit().putString(key, url).commit();
			}
		}
	}

	/**
	 * Reads from the same per-account file that saveRoutes writes, so it finds the value only if
	 * curAccount is the same at both times.
	 */
	public String getRoute(String key) {
		SharedPreferences sp = QYESApplication.getInstance().getSharedPreferences(
				QyesApp.curAccount + "_routes", Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public void saveAppFileRoute(Map<String, String> routes) {
		SharedPreferences sp = QYESApplication.getInstance().getSharedPreferences("appfile_route_url_config", Context.MODE_PRIVATE);
		for (Iterator iterator = routes.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
			String qyescode = entry.getKey();
			String url = entry.getValue();
			sp.edit().putString(qyescode, url).commit();
		}
	}
}

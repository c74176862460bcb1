/*
 * Stand-in for the AMap location SDK's com.amap.api.location.LocationManagerProxy (AMap is not
 * available). Fixes come from the platform's LocationManager; each one gets its address text
 * ("desc") from the platform Geocoder, or "latitude,longitude" when no address is found, and is
 * handed to the listener on the main thread as an AMapLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {

	private final Context context;
	private final LocationManager locationManager;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** 调用方的监听 -> 注册到平台的监听 */
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	/**
	 * 开始定位：minTime 毫秒、minDistance 米之内不重复报告。定位源不可用时回调一次 null。
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		String platformProvider = LocationProviderProxy.AMapNetwork.equals(provider)
				? LocationManager.NETWORK_PROVIDER : provider;
		if (!locationManager.isProviderEnabled(platformProvider)) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.onLocationChanged(null);
				}
			});
			return;
		}
		LocationListener platformListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				describe(location, listener);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		removeUpdates(listener);
		listeners.put(listener, platformListener);
		locationManager.requestLocationUpdates(platformProvider, minTime, minDistance, platformListener,
				Looper.getMainLooper());
	}

	/** 停止给这个监听报告 */
	public void removeUpdates(AMapLocationListener listener) {
		LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) {
			locationManager.removeUpdates(platformListener);
		}
	}

	/** 停止所有定位 */
	public void destroy() {
		for (LocationListener platformListener : listeners.values()) {
			locationManager.removeUpdates(platformListener);
		}
		listeners.clear();
	}

	/** 在后台线程查地址（Geocoder 会阻塞），再回到主线程交给仍在定位的监听 */
	private void describe(final Location location, final AMapLocationListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String desc = addressOf(location);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (listeners.containsKey(listener)) {
							listener.onLocationChanged(new AMapLocation(location, desc));
						}
					}
				});
			}
		}).start();
	}

	private String addressOf(Location location) {
		try {
			List<Address> addresses = new Geocoder(context, Locale.getDefault())
					.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					sb.append(address.getAddressLine(i));
				}
				if (sb.length() > 0) {
					return sb.toString();
				}
			}
		} catch (IOException e) {
			// 查不到地址时用坐标
		}
		return location.getLatitude() + "," + location.getLongitude();
	}
}

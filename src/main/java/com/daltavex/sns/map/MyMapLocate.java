package com.daltavex.sns.map;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.daltavex.sns.R;

/**
 * 高德网络定位的封装。startLocation后先回调onLocateionReady；定到位置时回调onLocationOK
 * (地址在location.getExtras()的"desc"中)，定位源不可用时回调onLocationError，
 * 超时仍未定到时回调onStopLocationByHandler。回调中由调用方stopLocation()。
 */
public abstract class MyMapLocate implements AMapLocationListener {

	private Activity activity;
	private boolean showToast;
	private LocationManagerProxy locationManager;
	private Handler handler = new Handler();
	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			onStopLocationByHandler();
		}
	};

	public MyMapLocate(Activity activity, boolean showToast) {
		this.activity = activity;
		this.showToast = showToast;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * 开始定位
	 * @param minTime 两次定位的最短间隔(毫秒)
	 * @param minDistance 两次定位的最短距离(米)
	 * @param timeout 超过该时间(毫秒)仍未定到位置即停止
	 */
	public void startLocation(int minTime, int minDistance, int timeout) {
		onLocateionReady();
		if (showToast) {
			Toast.makeText(activity, R.string.locating, Toast.LENGTH_SHORT).show();
		}
		locationManager = LocationManagerProxy.getInstance(activity);
		locationManager.requestLocationData(LocationProviderProxy.AMapNetwork, minTime, minDistance, this);
		handler.postDelayed(timeoutRunnable, timeout);
	}

	public void stopLocation() {
		handler.removeCallbacks(timeoutRunnable);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destroy();
			locationManager = null;
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		handler.removeCallbacks(timeoutRunnable);
		if (location == null) {
			onLocationError();
		} else {
			onLocationOK(location);
		}
	}

	/** 开始定位 */
	public abstract void onLocateionReady();

	/** 定位成功 */
	public abstract void onLocationOK(AMapLocation location);

	/** 定位失败 */
	public abstract void onLocationError();

	/** 超时未定到位置 */
	public abstract void onStopLocationByHandler();
}

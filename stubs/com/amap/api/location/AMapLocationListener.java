/*
 * Stand-in for the AMap location SDK's com.amap.api.location.AMapLocationListener (AMap is not
 * available). Receives the fixes requested through LocationManagerProxy.requestLocationData.
 */
package com.amap.api.location;

public interface AMapLocationListener {

	/** 定位结果；location 为 null 表示无法定位（定位源不可用） */
	void onLocationChanged(AMapLocation location);
}

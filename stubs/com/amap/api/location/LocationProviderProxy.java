/*
 * Stand-in for the AMap location SDK's com.amap.api.location.LocationProviderProxy (AMap is not
 * available). Names the location source for LocationManagerProxy.requestLocationData.
 */
package com.amap.api.location;

public class LocationProviderProxy {

	/** 网络定位（对应平台的 LocationManager.NETWORK_PROVIDER） */
	public static final String AMapNetwork = "lbs";
}

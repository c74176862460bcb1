/*
 * Stand-in for the AMap location SDK's com.amap.api.location.AMapLocation (AMap is not
 * available). A platform Location (from the device's LocationManager, see LocationManagerProxy)
 * with the place's address text in the extras under "desc".
 */
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

	public AMapLocation(Location location, String desc) {
		super(location);
		Bundle extras = new Bundle();
		if (location.getExtras() != null) {
			extras.putAll(location.getExtras());
		}
		extras.putString("desc", desc);
		setExtras(extras);
	}
}

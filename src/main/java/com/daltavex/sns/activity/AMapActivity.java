/*
 * Shows one place from the "address" extra, which WidgetUtil.parseLocationValue splits into place
 * text, longitude and latitude, and can also locate the device. When coordinates are present,
 * tapping the text sends a geo: intent to an installed map app. When isShowMe is "Y", a
 * MyMapLocate subclass moves a second label through the locating, success and failure states.
 * onDestroy stops that locator.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.daltavex.sns.R;
import com.daltavex.sns.map.MyMapLocate;
import com.daltavex.sns.util.WidgetUtil;

/**
 * 在地图上查看一个位置。extra address为"地点:经度,纬度"，或只有地点文字；
 * isShowMe为"Y"时同时定位并显示我的位置。有坐标时点击位置用手机上的地图应用打开。
 */
public class AMapActivity extends DaltavexActivity {

	private MyMapLocate mapLocate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marker_activity);
		String address = getIntent().getStringExtra("address");
		// [0]地点 [1]经度 [2]纬度
		final String[] info = WidgetUtil.parseLocationValue(address);
		TextView mapView = (TextView) findViewById(R.id.amap);
		// An empty longitude means the address carried only place text, so the label shows just
		// that text and gets no click handler.
		if (!"".equals(info[1])) {
			mapView.setText(info[0] + "\n" + info[1] + "," + info[2]);
			mapView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The geo: URI puts latitude (info[2]) before longitude (info[1]), the reverse
					// of the stored order: with info = {"Park","116.3","39.9"} it becomes
					// geo:39.9,116.3?q=39.9,116.3(Park). The name is URI-encoded so spaces and
					// non-ASCII text survive.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + info[2] + "," + info[1] + "?q="
							+ info[2] + "," + info[1] + "(" + Uri.encode(info[0]) + ")"));
					// Starting an intent that no activity handles would throw, so the tap does
					// nothing when nothing resolves it.
					if (getPackageManager().resolveActivity(intent, 0) != null) {
						startActivity(intent);
					}
				}
			});
		} else {
			mapView.setText(info[0]);
		}

		if ("Y".equals(getIntent().getStringExtra("isShowMe"))) {
			final TextView myLocation = (TextView) findViewById(R.id.myLocation);
			mapLocate = new MyMapLocate(this, false) {
				@Override
				public void onLocateionReady() {
					myLocation.setText(R.string.locating);
				}

				@Override
				public void onLocationOK(AMapLocation location) {
					// One result is enough: locating stops on the first fix or error, so later
					// updates cannot overwrite the label.
					stopLocation();
					myLocation.setText(location.getExtras().getString("desc") + "\n" + location.getLongitude() + ","
							+ location.getLatitude());
				}

				@Override
				public void onLocationError() {
					stopLocation();
					myLocation.setText(R.string.locate_failed);
				}

				@Override
				public void onStopLocationByHandler() {
					// A stop forced by the locator's handler is shown the same way as a failed
					// location.
					onLocationError();
				}
			};
			mapLocate.startLocation(5000, 10, 10000);
		}
	}

	@Override
	protected void onDestroy() {
		// mapLocate exists only when isShowMe was "Y", hence the null check.
		if (mapLocate != null) {
			mapLocate.stopLocation();
		}
		super.onDestroy();
	}
}

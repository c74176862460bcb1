package com.daltavex.sns.map;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 选择位置：先定位当前位置，再列出附近的地点，点选一项后返回extra address，
 * 格式为"地点:经度,纬度"，与定位结果的格式相同。
 */
public class PoiAroundSearchActivity extends DaltavexActivity {
	private static final int MAX_POI = 10;

	private ListView listView;
	private TextView mapView;
	private List<Map<String, String>> pois = new ArrayList<Map<String, String>>();
	private MyMapLocate mapLocate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poiaroundsearch_activity);
		listView = (ListView) findViewById(R.id.listView);
		mapView = (TextView) findViewById(R.id.map);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("address", pois.get(position).get("address"));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		mapLocate = new MyMapLocate(this, true) {
			@Override
			public void onLocateionReady() {
				mapView.setText(R.string.locating);
			}

			@Override
			public void onLocationOK(AMapLocation location) {
				stopLocation();
				String desc = location.getExtras().getString("desc");
				mapView.setText(desc);
				searchAround(location, desc);
			}

			@Override
			public void onLocationError() {
				stopLocation();
				mapView.setText(R.string.locate_failed);
				Toast.makeText(PoiAroundSearchActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onStopLocationByHandler() {
				onLocationError();
			}
		};
		mapLocate.startLocation(5000, 10, 10000);
	}

	@Override
	protected void onDestroy() {
		mapLocate.stopLocation();
		super.onDestroy();
	}

	/**
	 * 当前位置排第一，其后是附近的地址(地址查询会阻塞，放在后台)
	 */
	private void searchAround(final AMapLocation location, final String desc) {
		new AsyncTask<Void, Integer, List<Map<String, String>>>() {
			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				list.add(poi(desc, desc, location.getLongitude(), location.getLatitude()));
				try {
					List<Address> addresses = new Geocoder(PoiAroundSearchActivity.this, Locale.getDefault())
							.getFromLocation(location.getLatitude(), location.getLongitude(), MAX_POI);
					if (addresses != null) {
						for (Address a : addresses) {
							String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : desc;
							String name = a.getFeatureName() != null ? a.getFeatureName() : line;
							double lng = a.hasLongitude() ? a.getLongitude() : location.getLongitude();
							double lat = a.hasLatitude() ? a.getLatitude() : location.getLatitude();
							list.add(poi(name, line, lng, lat));
						}
					}
				} catch (Exception e) {
					// 查不到附近地址时只列当前位置
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<Map<String, String>> list) {
				if (isFinishing()) {
					return;
				}
				pois = list;
				listView.setAdapter(new SimpleAdapter(PoiAroundSearchActivity.this, pois, R.layout.poi_item,
						new String[] { "name", "snippet" }, new int[] { R.id.tx1, R.id.tx2 }));
			}
		}.execute();
	}

	private Map<String, String> poi(String name, String snippet, double lng, double lat) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("snippet", snippet);
		// 地点名中的冒号会打乱"地点:经度,纬度"的拆分，换成全角
		map.put("address", name.replace(":", "：") + ":" + lng + "," + lat);
		return map;
	}
}

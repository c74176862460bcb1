/*
 * Two-level picker: the same ListView first shows provinces, then the cities of the tapped
 * province. R.array.areas is split once in onCreate into parallel lists, provinces and cities,
 * that share one index. provinceIndex records which level is shown: -1 means provinces. Tapping a
 * city returns "province,city" with result code 2. Back while cities are shown returns to the
 * province level instead of closing.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地区：先选省，再选市。选定后以结果码2返回，extra areaName为"省,市"。
 * 地区表为数组资源R.array.areas，每项为"省:市1,市2,…"。
 */
public class SelectAreaActivity extends BaseActivity {
	/**
	 * Custom result code 2 rather than RESULT_OK, so the caller must check for 2.
	 */
	private static final int RESULT_CODE_AREA = 2;

	private ListView areasList;
	private List<String> provinces = new ArrayList<String>();
	private List<String[]> cities = new ArrayList<String[]>();
	/** 正在选市时为所选省的下标，选省时为-1 */
	private int provinceIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_area);
		for (String item : getResources().getStringArray(R.array.areas)) {
			// Splits at the first ":". For example, "P:C1,C2" gives the province "P" and the
			// cities ["C1","C2"].
			int n = item.indexOf(":");
			provinces.add(item.substring(0, n));
			cities.add(item.substring(n + 1).split(","));
		}
		areasList = (ListView) findViewById(R.id.areasList);
		areasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// At the province level, the tap selects a province and replaces the adapter with
				// its cities.
				if (provinceIndex == -1) {
					provinceIndex = position;
					areasList.setAdapter(new AreaAdapter(cities.get(position)));
				} else {
					Intent intent = new Intent();
					// Tapping C2 under P returns "P,C2".
					intent.putExtra("areaName", provinces.get(provinceIndex) + "," + cities.get(provinceIndex)[position]);
					setResult(RESULT_CODE_AREA, intent);
					finish();
				}
			}
		});
		areasList.setAdapter(new AreaAdapter(provinces.toArray(new String[provinces.size()])));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 选市时返回到选省
		if (keyCode == KeyEvent.KEYCODE_BACK && provinceIndex != -1) {
			// Resetting the index before setting the new adapter makes the rows show the
			// next-level arrow again.
			provinceIndex = -1;
			areasList.setAdapter(new AreaAdapter(provinces.toArray(new String[provinces.size()])));
			return true;
		}
		// At the province level, back behaves normally and closes the screen without a result.
		return super.onKeyDown(keyCode, event);
	}

	private class AreaAdapter extends BaseAdapter {
		/**
		 * The names of the current level; the array is replaced as a whole by creating a new
		 * adapter.
		 */
		private String[] names;

		AreaAdapter(String[] names) {
			this.names = names;
		}

		@Override
		public int getCount() {
			return names.length;
		}

		@Override
		public Object getItem(int position) {
			return names[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.select_area_item, null);
			}
			((TextView) convertView.findViewById(R.id.areaName)).setText(names[position]);
			// 选省时有下一级，显示箭头
			convertView.findViewById(R.id.areaNameGo).setVisibility(provinceIndex == -1 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}

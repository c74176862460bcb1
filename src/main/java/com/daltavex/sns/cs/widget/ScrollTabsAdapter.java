/*
 * Builds each tab by inflating the tabs2 layout, sizing its button to a third of the screen width
 * and labelling it from the name list. It also tags the whole tab with its option string, which
 * ScrollTabView reads back on selection.
 */
package com.daltavex.sns.cs.widget;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daltavex.sns.R;

public class ScrollTabsAdapter extends TabAdapter {

	private Activity activity;
	DisplayMetrics dm;

	public ScrollTabsAdapter(Activity activity) {
		this.activity = activity;
		// 获取屏幕宽和高
		dm = new DisplayMetrics();
		// Screen metrics are read once here, so the tab width does not follow later size changes.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	/**
	 * Inflates a new view on every call, with nothing cached; 1080 pixels of width give 360-pixel
	 * buttons.
	 */
	@Override
	public View getView(int position) {
		LinearLayout linerlayouttab = (LinearLayout) ((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.tabs2, null);
		Button button = (Button) linerlayouttab.findViewById(R.id.tabbutton);
		button.setWidth(dm.widthPixels / 3);
		button.setText(tabsList.get(position));
		linerlayouttab.setTag(R.id.fn_note_option, optionList.get(position));
		return linerlayouttab;
	}

}

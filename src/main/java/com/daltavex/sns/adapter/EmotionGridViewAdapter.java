/*
 * Adapts an array of drawable resource ids to a grid, with one fixed-size ImageView per id.
 * getItem returns the id itself, and getItemId returns the position.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daltavex.sns.util.Utils;

/**
 * 表情面板的一页：一格一个表情图片，位置即表情在该页的序号
 */
public class EmotionGridViewAdapter extends BaseAdapter {

	private Activity activity;
	private int[] imageIds;

	public EmotionGridViewAdapter(Activity activity, int[] imageIds) {
		this.activity = activity;
		this.imageIds = imageIds;
	}

	@Override
	public int getCount() {
		return imageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return imageIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView img;
		// New cells are sized 60dp square with 5dp padding. Recycled cells keep that setup and
		// only get the new image.
		if (convertView == null) {
			img = new ImageView(activity);
			int size = Utils.dip2px(activity, 60);
			img.setLayoutParams(new AbsListView.LayoutParams(size, size));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			int padding = Utils.dip2px(activity, 5);
			img.setPadding(padding, padding, padding, padding);
		} else {
			img = (ImageView) convertView;
		}
		img.setImageResource(imageIds[position]);
		return img;
	}
}

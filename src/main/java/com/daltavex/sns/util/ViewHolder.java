/*
 * Inflates one row layout, tags the inflated root with its holder so a recycled row view leads
 * back to the same holder, and caches child views by id in a sparse array so each id is looked up
 * once per row. setText returns the holder so calls can be chained.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 通用 ViewHolder（配合 CommonAdapter）：一行的 convertView 及按 id 缓存的子控件。
 */
public class ViewHolder {
	private final SparseArray<View> views = new SparseArray<View>();
	private final View convertView;

	ViewHolder(Context context, ViewGroup parent, int layoutId) {
		// Passing parent with attachToRoot false gives the row layout params from parent without
		// adding the row to it.
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	/**
	 * 复用 convertView 上的 ViewHolder，没有时新建一个
	 */
	static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		return (ViewHolder) convertView.getTag();
	}

	View getConvertView() {
		return convertView;
	}

	private View getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			// A null result is stored as null, so a missing id is searched for again on every
			// call.
			views.put(viewId, view);
		}
		return view;
	}

	/**
	 * 设置 TextView 的文字
	 */
	public ViewHolder setText(int viewId, String text) {
		((TextView) getView(viewId)).setText(text);
		return this;
	}
}

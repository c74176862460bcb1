/*
 * Generic list adapter over a caller-owned list. getView obtains a ViewHolder for the layoutId
 * row, lets the subclass fill it through convert, and returns the holder's view.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 通用列表 Adapter：每行用 layoutId 布局，子类在 convert 里填数据。
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	private final Context context;
	/**
	 * Held by reference and never copied, so changes to the caller's list show after
	 * notifyDataSetChanged.
	 */
	private final List<T> datas;
	private final int layoutId;

	public CommonAdapter(Context context, List<T> datas, int layoutId) {
		this.context = context;
		this.datas = datas;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convert runs on every getView call, for new and reused rows alike.
		ViewHolder holder = ViewHolder.get(context, convertView, parent, layoutId);
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	/**
	 * 把一行的数据填到 holder 的控件上
	 */
	public abstract void convert(ViewHolder holder, T t);
}

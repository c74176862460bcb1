package com.daltavex.sns.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;

import java.util.List;

/**
 * Rows are strings of the form "key" or "key,label"; the label is shown in R.id.option of the
 * given item layout, and a click hands the whole row to the listener. Subclasses finish each row
 * (selection mark, long-press ...) in afterViewHandle.
 */
public abstract class BaseOptionsAdapter extends BaseAdapter {

	protected Context context = null;
	private List<String> list = null;
	private OnOptionsSelectedLinstener listener = null;
	private int itemLayout;
	protected String flag;

	public BaseOptionsAdapter(Context context, List<String> list,
			OnOptionsSelectedLinstener listener, int itemLayout) {
		super();
		this.context = context;
		this.list = list;
		this.listener = listener;
		this.itemLayout = itemLayout;
	}

	/**
	 * The caller must call notifyDataSetChanged after swapping the list.
	 */
	public void setList(List<String> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// The list must be non-null from construction on.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		if (convertView == null) {
			// Inflating with a null parent means the row root's layout params are not applied.
			view = LayoutInflater.from(context).inflate(itemLayout, null);
		} else
			view = convertView;

		// With one comma, "key,label" shows "label"; any other count of parts shows only the
		// first part.
		String[] ss = list.get(position).split(",");

		// 设置文本内容
		((TextView) view.findViewById(R.id.option))
				.setText(ss[ss.length == 2 ? 1 : 0]);

		// The whole raw row string is the tag, so the listener receives "key,label".
		view.setTag(list.get(position));
		// The click listener and tag are set again on every bind, so a recycled view reports the
		// row it now shows.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener must be non-null.
				listener.onSelected(v.getTag().toString(), BaseOptionsAdapter.this);
			}
		});

		// This runs last, so subclasses can override the text, tag or click handling set above.
		afterViewHandle(ss, view);
		return view;
	}

	/**
	 * Callers must call notifyDataSetChanged after this for the highlight to move.
	 */
	public void setFlag(String flag) {
		this.flag = flag;
	}

	/**
	 * 行视图生成后的处理（选中标记等）
	 * 
	 * @param values 行字符串按逗号拆开的各部分
	 * @param view   行视图，tag 为整行字符串
	 */
	public abstract void afterViewHandle(String[] values, View view);
}

/*
 * Lists SortModel entries grouped by sort letter, showing the letter above the first entry of each
 * group and the name above a plus-prefixed info line. A row is a group head when its section
 * matches the first position found by getPositionForSection's scan. The list therefore needs to be
 * ordered by sort letter for each letter to head one block.
 */
package com.daltavex.sns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.entity.SortModel;

import java.util.List;

/**
 * 按拼音首字母分组的列表（国家/地区区号）：每组第一行显示字母标题
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<SortModel> list = null;
	private Context mContext;

	public SortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * 数据变化时（如搜索过滤）更新列表
	 * 
	 * @param list
	 */
	public void updateListView(List<SortModel> list) {
		// The passed list is kept as is, not copied, and the adapter redraws from it.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		final SortModel mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_sort, null);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.txt_catalog);
			viewHolder.tvName = (TextView) view.findViewById(R.id.txt_name);
			viewHolder.tvInfo = (TextView) view.findViewById(R.id.txt_info);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 该组第一项显示字母标题
		int section = getSectionForPosition(position);
		// Only the first position with that section shows the letter. With letters A, A, B, rows 0
		// and 2 show headers.
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.tvName.setText(mContent.getName());
		// Shows info after a plus, so 86 becomes "+ 86".
		viewHolder.tvInfo.setText("+ " + mContent.getInfo());

		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvName;
		TextView tvInfo;
	}

	/**
	 * 某项所在分组的首字母（char 值）
	 */
	@Override
	public int getSectionForPosition(int position) {
		// The section is the char value of the first sort letter, so A gives 65. An empty
		// sort-letter string throws.
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 首字母为 section 的第一项位置，没有时返回 -1
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			// Compares the upper-cased first letter with section, scanning from the top, so each
			// lookup costs one pass over the list.
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section labels are supplied.
		return null;
	}
}

/*
 * Renders option strings, each either "key,label" or a bare key, showing the label as the row text
 * and using the whole string as the row tag, which a click hands to the listener. setFlag picks
 * which key is highlighted on the next redraw. When the context is exactly NewsActivity, the
 * highlighted row gets orange text and a "selected" icon chosen by key, and the other rows get
 * white text and plain icons. In any other context only the row background switches between the
 * selected and normal drawables.
 */
package com.daltavex.sns.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;

import java.util.List;

public class OptionsAdapter extends BaseAdapter {

	private Context context = null;
	private List<String> list = null;
	private OnOptionsSelectedLinstener listener = null;
	/**
	 * Holds the key part of the highlighted option; while it is null no row is highlighted.
	 */
	private String flag;

	public OptionsAdapter(Context context, List<String> list,
			OnOptionsSelectedLinstener listener) {
		super();
		this.context = context;
		this.list = list;
		this.listener = listener;
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the grid to show the
	 * new list.
	 */
	public void setList(List<String> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		// A reused view keeps its earlier text colour, icon and background until the branches
		// below overwrite them.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.option_item,
					null);

		} else
			view = convertView;

		// "all,All" splits into ["all","All"], giving the text "All" and the key "all"; a bare
		// "all" shows "all"; "a,b,c" has three parts and shows "a".
		String[] ss = list.get(position).split(",");

		// 设置文本内容
		((TextView) view.findViewById(R.id.text))
				.setText(ss[ss.length == 2 ? 1 : 0]);

		// The raw string is kept as the tag, so the click handler passes both key and label.
		view.setTag(list.get(position));
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The second argument is always null from this adapter.
				listener.onSelected(v.getTag().toString(), null);
			}
		});
		// Compared against the key ss[0], so setFlag must be given the key and not the label.
		if (flag != null && flag.equals(ss[0])) {
			// 如果选中的是本item，则设置相应状态
			if (context.getClass().equals(NewsActivity.class)) {
				// 更新flag文字颜色
				((TextView) view.findViewById(R.id.text))
						.setTextColor(Color.parseColor("#ff9500"));

				// 更新flag icon
				if (flag.equals("all")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.all_icon_selected);
				} else if (flag.equals("pubmsg")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.mine_icon_selected);
				} else if (flag.equals("favorites")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.favorite_icon_selected);
				} else if (flag.equals("attach")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.attach_icon_selected);
				} else if (flag.equals("types")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.types_icon_selected);
				} else if (flag.equals("unread")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.new_icon_selected);
				}
			} else
				view.setBackgroundResource(R.drawable.option_item_selected);
		} else {
			/**
			 * 标示为非选中状态
			 */
			if (context.getClass().equals(NewsActivity.class)) {

				// 设置白色文字
				((TextView) view.findViewById(R.id.text))
						.setTextColor(Color.WHITE);
				// Keys other than the six listed leave the icon as it was inflated or as a reused
				// row left it.
				if (ss[0].equals("all")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.all_icon);
				} else if (ss[0].equals("pubmsg")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.mine_icon);
				} else if (ss[0].equals("favorites")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.mine_icon);
				} else if (ss[0].equals("attach")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.attach_icon);
				} else if (ss[0].equals("types")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.types_icon);
				} else if (ss[0].equals("unread")) {
					((ImageView) view.findViewById(R.id.icon))
							.setImageResource(R.drawable.new_icon);
				}
			} else
				view.setBackgroundResource(R.drawable.option_item_bg);
		}

		return view;
	}

	/**
	 * Does not redraw by itself; notifyDataSetChanged is needed for the change to show.
	 */
	public void setFlag(String flag) {
		this.flag = flag;
	}

}

/*
 * Shows a grid of recipients, each a map of strings, in which an empty map acts as the "add" tile.
 * Tapping that tile opens ReceiverIndexableActivity with request code 1200 and passes along the
 * entries currently marked selected. In CreateNoteActivity, tapping a recipient switches its
 * "selected" value between "true" and "false" and hands the whole list back through setReceivers.
 * Entries of type "0" or "1" load a small head icon from a URL through FinalBitmap and may show a
 * cached memo name instead of their own name; other types show a fixed company image.
 */
package com.daltavex.sns.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.ReceiverIndexableActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class PeopleGridViewAdapter extends BaseAdapter {

	private Activity activity;

	/**
	 * The maps are changed in place by the click handlers, so whoever holds this list sees
	 * selection changes directly.
	 */
	public List<Map<String, String>> list;

	public List<Map<String, String>> getList() {
		return list;
	}

	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	public PeopleGridViewAdapter(Activity activity,
			List<Map<String, String>> list) {
		this.list = list;
		this.activity = activity;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {

		View v;

		if (convertView == null) {
			v = activity.getLayoutInflater().inflate(R.layout.item_receiver_grid2, null);
		} else {
			v = convertView;
		}
		ImageView img = (ImageView) v.findViewById(R.id.itemImage);
		TextView textview = (TextView) v.findViewById(R.id.itemText);
		final Map<String, String> map = list.get(position);
		// An empty map is the add tile: no delete marker, no text, only the add image.
		if (map.size() == 0) {
			v.findViewById(R.id.del).setVisibility(View.INVISIBLE);
			textview.setText("");
			textview.setVisibility(View.INVISIBLE);
			img.setImageResource(R.drawable.addreceiver2);
			img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,
							ReceiverIndexableActivity.class);
					// The extras depend on CreateNoteActivity; the selection screen is started
					// from any activity.
					if (activity.getClass().equals(CreateNoteActivity.class)) {
						// When the activity has no code of its own, the app-wide QyesApp.qyescode
						// is sent instead.
						if (((CreateNoteActivity) activity).qyescode == null) {
							intent.putExtra("qyescode", QyesApp.qyescode);
						} else {
							intent.putExtra("qyescode",
									((CreateNoteActivity) activity).qyescode);
						}
					}
					// 将list中已经选中人员传递到选择人员页面
					List<Map<String, String>> selectedList = new ArrayList<Map<String, String>>();
					// Stops before the last element, which is never included, so the add tile is
					// expected to be at the end of the list.
					for (int i = 0; i < list.size() - 1; i++) {
						if (list.get(i).containsKey("selected")
								&& "true".equals(list.get(i).get("selected"))) {
							selectedList.add(list.get(i));
						}
					}
					intent.putExtra("selectedList",
							(Serializable) selectedList);
					// The caller has to match 1200 in onActivityResult to receive the selection.
					activity.startActivityForResult(
							intent, 1200);

				}
			});
		} else {
			// 只有发布界面才有此功能
			if (activity.getClass().equals(CreateNoteActivity.class)) {
				// Held in a final local so the anonymous listener can reach this row's delete
				// marker.
				final View view = v;
				v.findViewById(R.id.del).setVisibility(View.VISIBLE);
				if (map.containsKey("selected")
						&& "true".equals(map.get("selected"))) {
					v.findViewById(R.id.del).setBackgroundResource(
							R.drawable.friends_sends_pictures_select_icon_selected_small);
				} else {
					v.findViewById(R.id.del)
							.setBackgroundResource(
									R.drawable.friends_sends_pictures_select_icon_unselected_small);
				}
				// 在这个点击事件中切换选中状态
				img.setOnClickListener(new View.OnClickListener() {
					// A missing value, or any value other than "true", becomes "true"; the updated
					// list is then pushed to the activity.
					public void onClick(View arg0) {
						// 取消选中，背景设为未选中，Map中的值设为“false”
						if (map.containsKey("selected")
								&& "true".equals(map.get("selected"))) {
							view.findViewById(R.id.del).setBackgroundResource(
									R.drawable.friends_sends_pictures_select_icon_unselected_small);
							map.put("selected", "false");
						} else {
							// 选中，背景设为选中，Map中的值设为“true”
							view.findViewById(R.id.del).setBackgroundResource(
									R.drawable.friends_sends_pictures_select_icon_selected_small);
							map.put("selected", "true");
						}
						((CreateNoteActivity) activity).setReceivers(list);
					}
				});
			}
			//处理image
			String qyescode = list.get(position).get("qyescode");
			String loginId = list.get(position).get("loginId");
			String type = list.get(position).get("type");
			if ("0".equals(type) || "1".equals(type)) {
				String head_url = ApplicationFileServiceInvoker
						.getUserHeadIconSmall(qyescode, loginId);
				// A new loader is built on every bind; it shows myhead both while loading and on
				// failure.
				FinalBitmap fb = FinalBitmap.create(activity,
						QyesApp.getCacheDir(), 1024 * 1024 * 2,
						1024 * 1024 * 20, 2);
				fb.configLoadfailImage(R.drawable.myhead);
				fb.configLoadingImage(R.drawable.myhead);

				// The dimension is in pixels and is truncated to an int (48.7 becomes 48), then
				// used as both width and height.
				int size = new Float(
						activity.getResources().getDimension(
								R.dimen.item_form_height2)).intValue();
				fb.display(img, head_url, size, size);
			} else {
				img.setImageResource(R.drawable.mycompany);
			}
			//处理姓名
			String name = list.get(position).get("name");
			// The literal text "null" is treated the same as a missing name.
			if(name == null || "null".equals(name)){
				name = "";
			}
			if (name == null || "".equals(name.trim())) {
				textview.setVisibility(View.INVISIBLE);
			} else {
				// Cuts at the first "<" only when both brackets appear, so "Sales<d1>" shows
				// "Sales".
				if (name.contains("<") && name.contains(">")) {
					int end = name.indexOf("<");
					name = name.substring(0, end);
					textview.setText(name);
				} else {
					textview.setText(name);
				}
				textview.setVisibility(View.VISIBLE);
				if ("0".equals(type) || "1".equals(type)) {
					// The memo name replaces the name only for user types, and only when the name
					// itself was not blank.
					if (QyesApp.memoCache.get(loginId) != null) {
						textview.setText(QyesApp.memoCache.get(loginId));
					} else {
						textview.setText(name);
					}
				}
			}
		}

		return v;
	}
}

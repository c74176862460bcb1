/*
 * Feeds an expandable list of receivers grouped under index letters. Each group header shows a
 * letter, and each child row shows one comma-separated receiver record. setList stores the
 * records, and sort files them into the AssortPinyinList's HashList, then orders the groups and
 * each group's members with LanguageComparator_CN. getChildView turns a record into a field map,
 * stores it as the row button's tag and keeps selection in step with the host activity. Row tag 1
 * means unselected and 2 means selected; clicks call addReceiver or removeReceiver, and receivers
 * already in the activity's set are shown as selected when a row is bound.
 */
package com.daltavex.sns.view.assortview;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ReceiverIndexableActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.CompatibleUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class PinyinAdapter extends BaseExpandableListAdapter {

	// 分类列表
	private AssortPinyinList assort = new AssortPinyinList();

	private LayoutInflater inflater;

	// 字符数组
	private List<String> strList;

	// 当前上下文
	private ReceiverIndexableActivity context;

	// 字符比较器
	private LanguageComparator_CN cnSort = new LanguageComparator_CN();

	public PinyinAdapter(ReceiverIndexableActivity listView,
			List<String> strList) {
		this.context = listView;
		this.inflater = LayoutInflater.from(listView);
		setList(strList);
	}

	public void setList(List<String> strList) {
		this.strList = strList;
		// A null list becomes an empty one, so sort and the group counts work on zero records.
		if (strList == null) {
			this.strList = new ArrayList<String>();
		}
		sort();
	}

	/**
	 * 对数组进行归类和排序，结果存放在AssortPinyinList内
	 */
	private void sort() {
		// Each add files the string under its getFirstChar key through the KeySort set up in
		// AssortPinyinList.
		for (String str : strList) {
			assort.getHashList().add(str);
		}

		// 第一级排序
		assort.getHashList().sortKeyComparator(cnSort);

		// 第二级排序
		int groupCount = assort.getHashList().size();
		for (int i = 0; i < groupCount; i++) {
			List<String> list = assort.getHashList().getValueListIndex(i);
			Collections.sort(list, cnSort);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return assort.getHashList().getValueIndex(groupPosition, childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions within a group, so the same ids repeat across groups.
		return childPosition;
	}

	// 内容
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.item_item_receiver, null);
		}

		convertView.findViewById(R.id.separate_line).setVisibility(View.GONE);
		// 内容
		String str = assort.getHashList().getValueIndex(groupPosition,
				childPosition);
		// A record from the recent-contacts group carries the label as an extra first field, so
		// its fields sit one index later: 13 fields instead of 12.
		String[] strArray = str.split(",");

		String recent_contact = context.getResources().getString(
				R.string.recent_contacts);

		Map<String, String> receiver = new HashMap<String, String>();

		String name, loginId, qyescode, type, position;
		if (strArray[0].equals(recent_contact)) {
			receiver.put("name", strArray[1]);
			receiver.put("tLoginId", strArray[2]);
			receiver.put("tQyescode", strArray[3]);
			receiver.put("loginId", strArray[4]);
			receiver.put("qyescode", strArray[5]);
			receiver.put("deptId", strArray[6]);
			receiver.put("type", strArray[7]);
			receiver.put("pyszm", strArray[8]);
			receiver.put("orgId", strArray[9]);
			receiver.put("usedTime", strArray[10]);
			receiver.put("position", strArray[11]);
			receiver.put("id", strArray[12]);
		} else {
			receiver.put("name", strArray[0]);
			receiver.put("tLoginId", strArray[1]);
			receiver.put("tQyescode", strArray[2]);
			receiver.put("loginId", strArray[3]);
			receiver.put("qyescode", strArray[4]);
			receiver.put("deptId", strArray[5]);
			receiver.put("type", strArray[6]);
			receiver.put("pyszm", strArray[7]);
			receiver.put("orgId", strArray[8]);
			receiver.put("usedTime", strArray[9]);
			receiver.put("position", strArray[10]);
			receiver.put("id", strArray[11]);
		}

		// 数据转换
		name = receiver.get("name");
		type = receiver.get("type");
		qyescode = receiver.get("qyescode");
		loginId = receiver.get("loginId");

		final Button btn = (Button) convertView.findViewById(R.id.btn);

		// 设置Button的Tag属性
		btn.setTag(receiver);

		// Tag and background are reset to unselected on every bind, because a recycled row may
		// still show another record's selection; the loop over context.set below re-selects the
		// row when needed.
		convertView.setTag(1);

		btn.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.select));

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row tag is read back as text; 1 means not yet selected, so a click selects,
				// and any other value deselects.
				int flag = Integer.parseInt(v.getTag().toString());
				if (flag == 1) // 表示为选择状态
				{
					// 设置此按钮为选择状态
					Button b = btn;
					b.setBackgroundDrawable(context.getResources().getDrawable(
							R.drawable.selected));
					int i = parent.getChildCount();
					Map<String, String> record = (Map<String, String>) b
							.getTag();
					// Other rows in the same parent whose button map matches this record, by
					// compareReceiver with this record's type, are switched too, so the same
					// receiver shown in two groups stays consistent.
					for (int j = 0; j < i; j++) {
						if (parent.getChildAt(j) instanceof RelativeLayout) {
							RelativeLayout ly = (RelativeLayout) parent
									.getChildAt(j);
							if (ly.findViewById(R.id.btn) != null) {
								@SuppressWarnings("unchecked")
								Map<String, String> map = (Map<String, String>) ly
										.findViewById(R.id.btn).getTag();
								String type = record.get("type");
								if (context.compareReceiver(record, map, type)) {
									ly.findViewById(R.id.btn)
											.setBackgroundDrawable(
													context.getResources()
															.getDrawable(
																	R.drawable.selected));
									ly.setTag(2);
								}
							}
						}
					}

					v.setTag(2);	
					context.addReceiver((Map<String, String>) btn.getTag());
				} else // 表示为非选择状态
				{
					// 设置此按钮为非选择状态
					Button b = btn;
					b.setBackgroundDrawable(context.getResources().getDrawable(
							R.drawable.select));
					int count = parent.getChildCount();
					Map<String, String> record = (Map<String, String>) b
							.getTag();
					// Mirrors the select branch: matching rows go back to the unselected drawable
					// and tag 1.
					for (int j = 0; j < count; j++) {
						if (parent.getChildAt(j) instanceof RelativeLayout) {
							RelativeLayout ly = (RelativeLayout) parent
									.getChildAt(j);
							if (ly.findViewById(R.id.btn) != null) {
								@SuppressWarnings("unchecked")
								Map<String, String> map = (Map<String, String>) ly
										.findViewById(R.id.btn).getTag();
								String type = record.get("type");
								if (context.compareReceiver(record, map, type)) {
									ly.findViewById(R.id.btn)
											.setBackgroundDrawable(
													context.getResources()
															.getDrawable(
																	R.drawable.select));
									ly.setTag(1);
								}
							}
						}
					}
					v.setTag(1);

					context.removeReceiver((Map<String, String>) btn.getTag());
				}
			}
		});

		// When a row is bound, a receiver already in the activity's set is drawn as selected and
		// passed to addReceiver again.
		for (Iterator<Map<String, String>> it = context.set.iterator(); it
				.hasNext();) {
			Map<String, String> temp = it.next();
			if (context.compareReceiver(temp, receiver, type)) {
				btn.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.selected));
				convertView.setTag(2);
				context.addReceiver(temp);
			}
		}

		// 界面操作
		TextView nameTextView = (TextView) convertView.findViewById(R.id.name);
		if (name != null) {
			// The "<>" marker is removed, so a name of just "<>" is shown as empty.
			name = name.replace("<>", "");
		}
		nameTextView.setText(name);
		
		//职位管理
		position = receiver.get("position");
		// The position is appended only after the name text has been set, so the "name<position>"
		// form reaches the screen only through the friend branch below when no memo is cached.
		if( position!=null && !"".equals(position.trim()) && !"null".equals(position) ){
			name +="<"+position+">";
		}
		
		TextView typeText = (TextView) convertView.findViewById(R.id.group);
		
		// 位置更改为界面右侧
		Resources resources = context.getResources();
		Float x = resources.getDimension(R.dimen.time_width);
		// Right padding equal to time_width, truncated to whole pixels, keeps the type label clear
		// of the right edge.
		typeText.setPadding(0, 0, x.intValue(), 0);
		// 标记是否获取个人头像
		boolean isSingle = true;
		// A null or "<>" type skips labelling and leaves isSingle true, so that row loads a
		// personal head icon.
		if (type != null && !"<>".equals(type)) {
			if ("0".equals(type)) {
				typeText.setText("成员");
			} else if ("1".equals(type)) {
				typeText.setText("好友");
				// 备注显示
				if (QyesApp.memoCache.get(loginId) != null) {
					nameTextView.setText(QyesApp.memoCache.get(loginId));// 放置备注
				} else {
					nameTextView.setText(name);
				}
			} else if ("2".equals(type)) {
				typeText.setText("部门");
			} else if ("3".equals(type)) {
				typeText.setText("好友组");
			} else if ("4".equals(type)) {
				typeText.setText("小组");
			} else if ("5".equals(type)) {
				typeText.setText("企业");
			}
			// Any type other than 0 (member) or 1 (friend) gets orange name text and no personal
			// icon.
			if (!type.equals("0") && !type.equals("1")) {
				nameTextView.setTextColor(Color.parseColor("#ff9500"));
				isSingle = false;
			}
		}

		ImageView img = (ImageView) convertView.findViewById(R.id.user_icon);
		if (isSingle) {// 用户
			// The small head-icon URL is built from the qyescode and loginId fields. A new
			// FinalBitmap on the app cache directory is created for each user row bound; it shows
			// myhead while loading or on failure and displays at 50 by 50.
			String url = ApplicationFileServiceInvoker.getUserHeadIconSmall(qyescode, loginId );
			FinalBitmap fb = FinalBitmap.create(context, QyesApp.getCacheDir(),
					2097152,
					20971520,
					2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display(img, url, 50, 50);
		} else if ("4".equals(type) || "3".equals(type)) {
			img.setImageResource(R.drawable.workgroup);
		} else {
			img.setImageResource(R.drawable.mycompany);
		}
		return convertView;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return assort.getHashList().getValueListIndex(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return assort.getHashList().getValueListIndex(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return assort.getHashList().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.capital, null);
			convertView.setClickable(true);
		}
		CompatibleUtil.setBackGround(convertView
				.findViewById(R.id.captitalTextView), null);
		TextView captitalTextView = (TextView) convertView
				.findViewById(R.id.captitalTextView);
		// The header letter is recomputed from the group's first record, so each group needs at
		// least one record; a group whose first record starts with "apple" shows "A".
		captitalTextView.setText(assort.getFirstChar(assort.getHashList()
				.getValueIndex(groupPosition, 0)));
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	public AssortPinyinList getAssort() {
		return assort;
	}
}

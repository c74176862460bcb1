/*
 * Shows the contacts for one tQyescode as a pinyin-indexed expandable list and builds a receiver
 * selection that is handed back to the caller. onCreate needs the "qyescode" extra, registers the
 * refresh receiver and starts ReceiverAsyncTask; it calls init directly only when the local friend
 * count is non-zero. init, search and clear each turn contact maps into comma-joined strings and
 * give them to PinyinAdapter, so strList and adapter must exist (init must have run) before search
 * or clear. The selected receivers are kept in set, where addReceiver and removeReceiver use
 * compareReceiver to treat matching maps as one entry, and ok returns that list as the "set"
 * extra.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ReceiverAsyncTask;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.receiver.RefreshFriendReceiver;
import com.daltavex.sns.view.assortview.AssortView;
import com.daltavex.sns.view.assortview.PinyinAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 可拼音索引的通信录
 * 
 */
public class ReceiverIndexableActivity extends DaltavexActivity {

	public EditText searchEditText;
	private List<String> strList;
	public ImageView clearBtn;
	/**
	 * Selected receivers, starting empty; ok puts this list into the result intent, and
	 * addReceiver keeps matching maps from being added twice.
	 */
	public List<Map<String, String>> set = new ArrayList<Map<String, String>>();
	public List<Map<String, String>> allFriends;
	private List<Map<String, String>> recentList;
	private FriendService service;
	public String tQyescode;
	private ExpandableListView eListView;
	private AssortView assortView;
	private PinyinAdapter adapter;
	private RefreshFriendReceiver refreshFriendReceiver;
	/**
	 * True only after registerReceiver ran in onCreate, which is skipped when the qyescode extra
	 * is missing, so onDestroy unregisters only a receiver that was actually registered.
	 */
	private boolean isRefreshRegistered;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (isRefreshRegistered) {
			unregisterReceiver(refreshFriendReceiver);
			// Reset so a second pass through this code cannot unregister the same receiver twice.
			isRefreshRegistered = false;
		}
	}

	/**
	 * 确定
	 * 
	 * @param v
	 */
	public void ok(View v) {

		Intent intent = new Intent();
		// The list is attached as a Serializable extra under "set"; this is how the caller
		// receives the selection.
		intent.putExtra("set", (Serializable) set);
		setResult(RESULT_OK, intent);
		ReceiverIndexableActivity.this.finish();
	}

	/**
	 * 取消
	 * 
	 * @param v
	 */
	public void cancel(View v) {
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_receiver_indexable);

		searchEditText = (EditText) findViewById(R.id.search_edittext);
		searchEditText.addTextChangedListener(textWatcher);
		clearBtn = (ImageView) findViewById(R.id.clearBtn);
		eListView = (ExpandableListView) findViewById(R.id.elist);
		assortView = (AssortView) findViewById(R.id.assort);

		service = new FriendService(this);

		tQyescode = getIntent().getStringExtra("qyescode");
		// Without a qyescode there is nothing to load, so the activity finishes right away and
		// registers no receiver.
		if (tQyescode == null) {
			finish();
		} else {
			refreshFriendReceiver = new RefreshFriendReceiver(this);
			IntentFilter filter = new IntentFilter("com.daltavex.sns.receiver.RefreshFriendReceiver");
	 		registerReceiver(refreshFriendReceiver, filter);
	 		isRefreshRegistered = true;

			int count = service.getFriendCount(tQyescode);
			// With no local friends the task runs with true and init is not called here; otherwise
			// the task runs with false and init builds the list at once from local data.
			if (count == 0) {
				ReceiverAsyncTask task = new ReceiverAsyncTask(this, null, true, tQyescode);
				task.execute();
			} else {
				ReceiverAsyncTask task = new ReceiverAsyncTask(this, null, false, tQyescode);
				task.execute();
				// 初始化
				init();
			}
		}
	}

	public void init() {
		allFriends = service.getMyFriendsAndOrgMemebersByTQyescode(tQyescode);
		recentList = service.getRecentContactsByTQyescode(tQyescode);

		strList = new ArrayList<String>();
		Map<String, String> map;
		// Every contact becomes one string with fields in this fixed order: name, tLoginId,
		// tQyescode, loginId, qyescode, deptId, type, pyszm, orgId, usedTime, position, id; a
		// missing key is concatenated as the text "null".
		for (Iterator<Map<String, String>> iterator = allFriends.iterator(); iterator.hasNext();) {
			map = (iterator.next());
			strList.add(map.get("name") + "," + map.get("tLoginId")
					+ "," + map.get("tQyescode")
					+ "," + map.get("loginId") + "," + map.get("qyescode")
					+ "," + map.get("deptId") + "," + map.get("type") + "," + map.get("pyszm") 
					+ "," + map.get("orgId") + ","+ map.get("usedTime") 
					+ "," + map.get("position") + "," + map.get("id"));
		}
		// Recent contacts get the localized recent_contacts label as an extra first field, 13
		// fields in all, so a person can appear both in their letter group and in the recent
		// group.
		for (Iterator<Map<String, String>> iterator = recentList.iterator(); iterator.hasNext();) {
			map = (iterator.next());
			strList.add(getResources().getString(R.string.recent_contacts) + ","
					+ map.get("name") + "," + map.get("tLoginId") 
					+ "," + map.get("tQyescode") 
					+ "," + map.get("loginId") + "," + map.get("qyescode") 
					+ "," + map.get("deptId") + "," + map.get("type") +  "," + map.get("pyszm") 
					+ "," + map.get("orgId") + ","+ map.get("usedTime") 
					+ "," + map.get("position") + "," + map.get("id"));
		}
		// Receivers already chosen by the caller go through addReceiver, so duplicates in
		// selectedList collapse into one entry of set.
		@SuppressWarnings("unchecked")
		List<Map<String, String>> selectedList = (List<Map<String, String>>) getIntent().getSerializableExtra("selectedList");
		if (selectedList != null) {
			for (Iterator<Map<String, String>> iterator = selectedList.iterator(); iterator.hasNext();) {
				Map<String, String> selectedMap = iterator.next();
				addReceiver(selectedMap);
			}
		}
		
		adapter = new PinyinAdapter(this, strList);
        eListView.setAdapter(adapter);
        // Every group is expanded, so all contacts are visible without tapping group headers.
        int count = adapter.getGroupCount();
		for (int i = 0; i < count; i++){
			eListView.expandGroup(i);
		}

        
        assortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
            // The popup layout is inflated once when the listener is created and reused for every
            // touch on the index bar.
            View layoutView = LayoutInflater.from(ReceiverIndexableActivity.this).inflate(R.layout.alert_dialog_menu_layout, null);
            TextView text = (TextView) layoutView.findViewById(R.id.content);
            PopupWindow popupWindow;

            @Override
            public void onTouchAssortUP() {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                // Cleared so that the next touch creates and shows a new popup instead of only
                // updating the text.
                popupWindow = null;
            }

            @Override
            public void onTouchAssortListener(String str) {
            	// 最近联系人分组不做定位
            	if (str == null || !str.equals(getResources().getString(R.string.recent_contacts))) {
            		int selectIndex = adapter.getAssort().getHashList().indexOfKey(str);
                	// indexOfKey gives -1 when no group has this key; the list then stays where it
                	// is, but the popup still shows the letter.
                	if (selectIndex != -1) {
                		eListView.setSelectedGroup(selectIndex);
                	}
                	if (popupWindow != null) {
                    	text.setText(str);
                	} else {
            			Float size = Float.valueOf(getResources().getDimension(R.dimen.middle_picture_size));
            			// The popup is a square sized from the middle_picture_size dimension,
            			// non-focusable, and centred over the window.
            			popupWindow = new PopupWindow(layoutView, size.intValue(), size.intValue(),  false);
            			popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                	}
                	text.setText(str);
            	}
            }

        });
	}

	/**
	 * 搜索
	 * 
	 * @param v
	 */
	public void search(View v) {
		// An empty or whitespace-only query is not searched; clear reloads the full list instead.
		if (searchEditText.getText() == null || "".equals(searchEditText.getText().toString().trim())) {
			clear(new View(this));
		} else {
			// The untrimmed text is sent to searchFriends, and the results are built without the
			// recent-contacts group.
			String key = searchEditText.getText().toString();
			strList.clear();
			
			allFriends = service.searchFriends(key, tQyescode);
			Map<String, String> map;
			for (Iterator<Map<String, String>> iterator = allFriends.iterator(); iterator.hasNext();) {
				map = (iterator.next());
				strList.add(map.get("name") + "," + map.get("tLoginId")
						+ "," + map.get("tQyescode") 
						+ "," + map.get("loginId") + "," + map.get("qyescode")
						+ "," + map.get("deptId") + "," + map.get("type") + "," + map.get("pyszm")
						+ "," + map.get("orgId") + ","+ map.get("usedTime") 
						+ "," + map.get("position") + "," + map.get("id"));
			}
			
			// The adapter gets the same strList instance that was just cleared and refilled.
			adapter.setList(strList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 清空
	 * 
	 * @param v
	 */
	public void clear(View v) {
		clearBtn.setVisibility(View.GONE);
		strList.clear();
		
		// Both lists are read again from FriendService, not taken from memory, so contacts changed
		// since init are shown.
		recentList = service.getRecentContactsByTQyescode(tQyescode);
		allFriends = service.getMyFriendsAndOrgMemebersByTQyescode(tQyescode);
		Map<String, String> map;
		for (Iterator<Map<String, String>> iterator = allFriends.iterator(); iterator.hasNext();) {
			map = (iterator.next());
			strList.add(map.get("name") + "," + map.get("tLoginId")
					+ "," + map.get("tQyescode")
					+ "," + map.get("loginId") + "," + map.get("qyescode")
					+ "," + map.get("deptId") + "," + map.get("type") + "," + map.get("pyszm")
					+ "," + map.get("orgId") + "," + map.get("usedTime") 
					+ "," + map.get("position") + "," + map.get("id"));
		}
		for (Iterator<Map<String, String>> iterator = recentList.iterator(); iterator.hasNext();) {
			map = (iterator.next());
			strList.add(getResources().getString(R.string.recent_contacts) + "," + map.get("name")
					+ "," + map.get("tLoginId")
					+ "," + map.get("tQyescode")
					+ "," + map.get("loginId") + "," + map.get("qyescode")
					+ "," + map.get("deptId") + "," + map.get("type") + "," + map.get("pyszm")
					+ "," + map.get("orgId") + ","+ map.get("usedTime") 
					+ "," + map.get("position") + "," + map.get("id"));
		}
		
		adapter.setList(strList);
		adapter.notifyDataSetChanged();
	}

	public TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing only shows the clear button; the search itself runs only through search(),
			// while emptying the field restores the full list at once.
			if (s.length() > 0) {
				clearBtn.setVisibility(View.VISIBLE);
			} else {
				clearBtn.setVisibility(View.GONE);
				clear(new View(ReceiverIndexableActivity.this));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * 添加收件人
	 * @param map
	 */
	public void addReceiver(Map<String, String> map) {
		// Only the type of the map being added decides which fields compareReceiver checks.
		boolean exists = false;
		for (Map<String, String> m : set) {
			if (compareReceiver(map, m, map.get("type"))) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			set.add(map);
		}
	}

	/**
	 * 移除收件人
	 * @param map
	 */
	public void removeReceiver(Map<String, String> map) {
		// Matches are gathered first and removed afterwards, because removing from set inside the
		// for-each over set would throw ConcurrentModificationException; every matching entry is
		// removed.
		List<Map<String, String>> tempSet = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : set) {
			if (compareReceiver(map, m, map.get("type"))) {
				tempSet.add(m);
			}
		}
		for (Map<String, String> m : tempSet) {
			set.remove(m);
		}
		
	}
	
	/**
	 * 比较两个收件人是否相同
	 * @param map1
	 * @param map2
	 * @param type
	 * @return
	 */
	public boolean compareReceiver(Map<String, String> map1, Map<String, String> map2, String type) {
		boolean result = false;
		// Types "0" and "1" match only when all seven person fields agree; any other type, null
		// included, compares only deptId, pyszm and name. Example: two maps with type "2", the
		// same name, pyszm and deptId but different ids count as the same receiver.
		if ("0".equals(type) || "1".equals(type)) {
			String tQyescode1 = map1.get("tQyescode");
			String tQyescode2 = map2.get("tQyescode");
			boolean empty = comaperStr(tQyescode1, tQyescode2);

			String position1 = map1.get("position");
			String position2 = map2.get("position");
			boolean pos = comaperStr(position1, position2);

			String loginId1 = map1.get("loginId");
			String loginId2 = map2.get("loginId");
			boolean loginId = comaperStr(loginId1, loginId2);

			String pyszm1 = map1.get("pyszm");
			String pyszm2 = map2.get("pyszm");
			boolean pyszm = comaperStr(pyszm1, pyszm2);

			String name1 = map1.get("name");
			String name2 = map2.get("name");
			boolean name = comaperStr(name1, name2);

			String tLoginId1 = map1.get("tLoginId");
			String tLoginId2 = map2.get("tLoginId");
			boolean tLoginId = comaperStr(tLoginId1, tLoginId2);

			String qyescode1 = map1.get("qyescode");
			String qyescode2 = map2.get("qyescode");
			boolean qyescode = comaperStr(qyescode1, qyescode2);
			
			if (empty && pos && loginId && pyszm && name && tLoginId && qyescode) {
				result = true;
			}
		} else {
			String id1 = map1.get("deptId");
			String id2 = map2.get("deptId");
			boolean mDeptId = comaperStr(id1, id2);
			
			String pyszm1 = map1.get("pyszm");
			String pyszm2 = map2.get("pyszm");
			boolean pyszm = comaperStr(pyszm1, pyszm2);

			String name1 = map1.get("name");
			String name2 = map2.get("name");
			boolean name = comaperStr(name1, name2);
			
			if (mDeptId && pyszm && name) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * <pre>
	 * 	比较两个字符串是否相同
	 * </pre>
	 * 
	 * @param str1
	 *            String
	 * @param str2
	 *            String
	 * 
	 * @return boolean
	 */
	public boolean comaperStr(String str1, String str2) {
		// Two nulls count as equal and a single null as different, so a key missing from both maps
		// does not block a match.
		if ((str1 == null) && (str2 == null)) {
			return true;
		}
		if ((str1 == null) || (str2 == null)) {
			return false;
		}

		return str1.equals(str2);
	}
	
}

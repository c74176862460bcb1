/*
 * Flat, multi-select picker for message receivers within one company code. On create, it reads the
 * already-chosen loginIds from "selected" and loads the local friend list for the target company.
 * Matching entries are pre-selected into set, and the rows are drawn; ReceiverAsyncTask then syncs
 * with the server. RefreshFriendReceiver is registered for the screen's lifetime and unregistered
 * in onDestroy. Typing filters through FriendService.searchFriends, and createItemOfFriend
 * rebuilds the rows each time. set survives each rebuild because matching records are swapped for
 * the newly read ones. ok() returns set under "set".
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.ReceiverAsyncTask;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.receiver.RefreshFriendReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择收信人（不带拼音索引的平铺列表）<br>
 * 输入：extra "selected"，已选收信人串 "text-loginId-cpcode-value,..."（可为空）；
 * 可选extra "qyescode"，缺省为当前企业。<br>
 * 输出：与ReceiverIndexableActivity相同，extra "set" 为选中的好友记录列表。
 */
public class ReceiverActivity extends DaltavexActivity {

	/**
	 * Public so code outside this class can read the search text.
	 */
	public EditText searchEditText;
	public ImageView clearBtn;
	/** 当前企业下全部可选的好友/部门 */
	public List<Map<String, String>> allFriends;
	/** 选中的收信人 */
	private List<Map<String, String>> set = new ArrayList<Map<String, String>>();
	/** 传入的已选收信人的loginId */
	private List<String> selectedLoginIds = new ArrayList<String>();
	/**
	 * Target company code; falls back to QyesApp.qyescode when the caller passes none.
	 */
	public String tQyescode;
	private LinearLayout resultLayout;
	private FriendService service;
	private RefreshFriendReceiver refreshFriendReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_receiver);

		searchEditText = (EditText) findViewById(R.id.search_edittext);
		clearBtn = (ImageView) findViewById(R.id.clearBtn);
		resultLayout = (LinearLayout) findViewById(R.id.resultLayout);

		// Local store used for the count, the full list and the search results.
		service = new FriendService(this);

		tQyescode = getIntent().getStringExtra("qyescode");
		if (tQyescode == null) {
			tQyescode = QyesApp.qyescode;
		}

		String selected = getIntent().getStringExtra("selected");
		if (selected != null && !"".equals(selected.trim())) {
			for (String s : selected.split(",")) {
				// Takes the second dash-separated field. For example, "A-u1-c1-v1,B-u2-c2-v2"
				// gives the loginIds u1 and u2.
				selectedLoginIds.add(s.split("-")[1]);
			}
		}

		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		refreshFriendReceiver = new RefreshFriendReceiver(this);
		registerReceiver(refreshFriendReceiver, new IntentFilter(
				RefreshFriendReceiver.REFRESH_FRIEND_RECEIVER_NAME));

		// 先显示本地数据，同时与服务器同步；本地无数据时显示等待框
		int count = service.getFriendCount(tQyescode);
		// The current company uses the user's own friends; any other company also includes that
		// company's organisation members.
		if (tQyescode.equals(QyesApp.qyescode)) {
			allFriends = service.getMyFriends();
		} else {
			allFriends = service.getMyFriendsAndOrgMemebersByTQyescode(tQyescode);
		}
		for (Map<String, String> map : allFriends) {
			// Pre-selection only matches by loginId, so entries without a loginId cannot start out
			// selected.
			if (map.get("loginId") != null && selectedLoginIds.contains(map.get("loginId"))) {
				set.add(map);
			}
		}
		createItemOfFriend(allFriends);
		searchEditText.addTextChangedListener(textWatcher);

		// Runs after the local rows are drawn, so the screen shows stored data while the sync
		// runs.
		ReceiverAsyncTask task = new ReceiverAsyncTask(this, null, count == 0, tQyescode);
		task.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(refreshFriendReceiver);
	}

	/**
	 * 按列表重建好友条目，已选的显示选中标记，点击切换选中状态
	 * 
	 * @param friends
	 */
	public void createItemOfFriend(List<Map<String, String>> friends) {
		// Clears all rows first, since every call rebuilds the whole list from the given records.
		resultLayout.removeAllViews();
		for (final Map<String, String> friend : friends) {
			// 同步后传入的是新读出的记录，按loginId/deptId找回选中状态
			for (Map<String, String> m : set) {
				// Replacing the old record with the newly read one makes set hold the same object
				// this row toggles, so contains() and remove() match this row.
				if (isSameReceiver(m, friend)) {
					set.remove(m);
					set.add(friend);
					break;
				}
			}
			View item = getLayoutInflater().inflate(R.layout.item_friend_for_choice, null);
			((TextView) item.findViewById(R.id.name)).setText(friend.get("name"));
			final ImageView imgSelect = (ImageView) item.findViewById(R.id.imgSelect);
			// The mark reflects set at build time, and the click handler updates it from then on.
			imgSelect.setBackgroundResource(set.contains(friend) ? R.drawable.selected
					: R.drawable.select);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling changes only set and this row's image; no other row is rebuilt.
					if (set.contains(friend)) {
						set.remove(friend);
						imgSelect.setBackgroundResource(R.drawable.select);
					} else {
						set.add(friend);
						imgSelect.setBackgroundResource(R.drawable.selected);
					}
				}
			});
			resultLayout.addView(item);
		}
	}

	/**
	 * 人员（type为0、1）按loginId比较，其它按deptId比较
	 */
	private boolean isSameReceiver(Map<String, String> map1, Map<String, String> map2) {
		String type = map1.get("type");
		// Type "0" or "1" compares by loginId, and any other type compares by deptId. Both records
		// must have the same type, and a null type or a null key never matches.
		String key = "0".equals(type) || "1".equals(type) ? "loginId" : "deptId";
		return type != null && type.equals(map2.get("type")) && map1.get(key) != null
				&& map1.get(key).equals(map2.get(key));
	}

	/**
	 * 输入关键字时按姓名或拼音过滤，清空时显示全部
	 */
	public TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				clearBtn.setVisibility(View.VISIBLE);
				// Search results come from FriendService by name or pinyin. allFriends is
				// untouched, and the selection in set is kept while filtering.
				createItemOfFriend(service.searchFriends(s.toString(), tQyescode));
			} else {
				clearBtn.setVisibility(View.GONE);
				// An empty query shows the full list again, with selections restored through the
				// same matching.
				createItemOfFriend(allFriends);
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
	 * 清空搜索
	 * 
	 * @param v
	 */
	public void clear(View v) {
		// Setting empty text fires textWatcher, which hides clearBtn and shows the full list.
		searchEditText.setText("");
	}

	/**
	 * 确定
	 * 
	 * @param v
	 */
	public void ok(View v) {
		Intent intent = new Intent();
		// set is an ArrayList, so the cast to Serializable holds.
		intent.putExtra("set", (Serializable) set);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 取消
	 * 
	 * @param v
	 */
	public void cancel(View v) {
		// Finishing without calling setResult, so the caller receives a cancelled result.
		finish();
	}
}

/*
 * Lists friends grouped under letter headers so that some can be selected and invited into the
 * organization named by the tqyescode extra. onCreate starts GetAllFriendAsyncTask and watches the
 * search box. setAllFriend fills both friend lists and builds the views, and each search keystroke
 * refilters and rebuilds them. sfriendUIs holds the full list and friendUIs the shown subset; both
 * hold the same objects, so selection flags survive filtering. The invite button sends the
 * selected login ids through InviteJoinOrgAsyncTask, and setInviteJoinResult toasts the outcome
 * per friend.
 */
package com.daltavex.sns.invite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class InviteFromFriendsActivity extends BaseActivity {
	public static final String TQYESCODE = "tqyescode";
	private String tqyescode; 
	private EditText search_edittext;
	
	private LinearLayout llFriends;
	private Button btnInvite;
	/**
	 * Full unfiltered list, added to only by initFeild and read by filterData as the source.
	 */
	private List<FriendInfoUI> sfriendUIs = new ArrayList<FriendInfoUI>();
	/**
	 * Currently shown subset; the invite button, the selection check and the result handler all
	 * read this list, not the full one.
	 */
	private List<FriendInfoUI> friendUIs = new ArrayList<FriendInfoUI>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitefromfriends);
		tqyescode = getIntent().getStringExtra(TQYESCODE);
		if(tqyescode==null){
			finish();
			return;
		}
		search_edittext = (EditText)findViewById(R.id.search_edittext);
		search_edittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke refilters and rebuilds the whole list.
				filterData(s.toString());
			}
		});
		GetAllFriendAsyncTask asyncTask = new GetAllFriendAsyncTask(this, tqyescode); 
		asyncTask.execute(); 
	}
	
	public void search(View v) {
		
	}
	
	/**
	 * Name matching is case-sensitive, while the pysym match ignores case, e.g. "zs" matches a
	 * friend whose pysym is "ZS"; an empty string restores the full list.
	 */
	private void filterData(String str) {
		friendUIs.clear();
		if (TextUtils.isEmpty(str)) {
			for (int i = 0; i < sfriendUIs.size(); i++) {
				friendUIs.add(sfriendUIs.get(i));

			}
		} else {
			for (FriendInfoUI objUserUI : sfriendUIs) {
				String name = objUserUI.getName();
				String pyszm = objUserUI.getPysym();
				if (name.contains(str)
						|| pyszm.toLowerCase().contains(
								str.toString().toLowerCase())) {
					friendUIs.add(objUserUI);
				}
			}

		} 
		// initView clears llFriends and rebuilds it from the new friendUIs.
		initView();
		
	}

	/**
	 * Both lists receive the same objects; neither list is cleared, so a second call would append
	 * duplicates.
	 */
	private void initFeild(List<FriendInfoUI> friends) {
		if (friends != null && friends.size() > 0) {
			for (int i = 0; i < friends.size(); i++) {
				friendUIs.add(friends.get(i));
				sfriendUIs.add(friends.get(i));
			}
		}
	}

	
	private void initView() {
		btnInvite = (Button) findViewById(R.id.btnInviteJoin);
		// The button is disabled on every rebuild, including after a search, even if shown friends
		// are still selected; only toggling a row enables it again.
		btnInvite.setEnabled(false);
		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String loginId = "";
				// Only selected friends still in the filtered list are collected, e.g. selected
				// ids u1 and u3 build "u1,u3," and the trailing comma is cut to give "u1,u3".
				for (FriendInfoUI friendUI : friendUIs) {
					if (friendUI.isSelected()) {
						loginId += friendUI.getLoginId();
						loginId += ",";
					}
				}
				if (!loginId.equals("")) {
					loginId = loginId.substring(0, (loginId.length() - 1));
					InviteJoinOrgAsyncTask asyncTask = new InviteJoinOrgAsyncTask(InviteFromFriendsActivity.this, tqyescode, loginId); 
					asyncTask.execute(); 
				} else {
					Toast.makeText(InviteFromFriendsActivity.this, getResources().getString(R.string.please_select_member),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		llFriends = (LinearLayout)findViewById(R.id.llFriends);
		// Clearing first matters because initView runs again after each filter.
		llFriends.removeAllViews();
		if (friendUIs != null && friendUIs.size() > 0) {
			createItemOfFriend();
		}
	}
	public void createItemOfFriend() {
		
		// One header per letter plus a catch-all; each header's tag is its label, so createMember
		// can find it with findViewWithTag.
		String[]capital = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","other"};
		
		for(String s:capital){
			LinearLayout capitalLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.capital, null);
			capitalLayout.setTag(s);
			((TextView)capitalLayout.getChildAt(0)).setText(s);
			llFriends.addView(capitalLayout);
		}
		
		// All headers start hidden; createMember shows only those that receive at least one
		// friend.
		int count = llFriends.getChildCount();
		for(int i=0;i<count;i++){
			LinearLayout capitalLayout = (LinearLayout) llFriends.getChildAt(i);
			capitalLayout.setVisibility(View.GONE);
		}
		createMember();
	}
	private void createMember() {
		for (final FriendInfoUI friendUI : friendUIs) {
			// The pysym value picks the header by exact tag match, so a value that is not one of
			// the 26 capital letters, e.g. "ZS" or "b", goes under "other".
			String capital = friendUI.getPysym();
			LinearLayout capitalLayout = null;
			if(llFriends.findViewWithTag(capital)==null){
				capitalLayout = (LinearLayout) llFriends.findViewWithTag("other");
			} else if (llFriends.findViewWithTag(capital) instanceof LinearLayout){
				capitalLayout = (LinearLayout) llFriends.findViewWithTag(capital);
			}
			capitalLayout.setVisibility(View.VISIBLE);
			final View item_itemView = createMemberItem(friendUI);
			// Existing members (isMember 1) get no click handler, so they can never become
			// selected.
			if (friendUI.getIsMember() == 1) {
				item_itemView.setClickable(false);
				item_itemView.setFocusable(false);
			} else {
				item_itemView.setClickable(true);
				item_itemView.setFocusable(true);
				item_itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						friendUI.setSelected(!friendUI.isSelected());
						item_itemView.findViewById(R.id.imgAuOpen)
								.setBackgroundResource(friendUI.isSelected() ? R.drawable.selected : R.drawable.select);
						// After each toggle, the button is enabled if any shown friend is
						// selected.
						boolean isEnable = false;
						for (int i = 0; i < friendUIs.size(); i++) {
							if (friendUIs.get(i).isSelected()) {
								isEnable = true;
								break;
							}
						}
						btnInvite.setEnabled(isEnable);
					}
				});
			}
			capitalLayout.addView(item_itemView);
		}
	}
	
	
	/**
	 * Builds one row: the select mark is hidden for members but keeps its space, the avatar loads
	 * from the user's head icon URL, and members get the is_org_member note.
	 */
	private View createMemberItem(FriendInfoUI friendUI) {
		View itemView = getLayoutInflater().inflate(R.layout.item_selectmember, null);
		ImageView imgSelect = (ImageView) itemView.findViewById(R.id.imgAuOpen);
		if (friendUI.getIsMember() == 1) {
			imgSelect.setVisibility(View.INVISIBLE);
		} else {
			imgSelect.setVisibility(View.VISIBLE);
		}
		imgSelect.setBackgroundResource(friendUI.isSelected() ? R.drawable.selected : R.drawable.select);
		ImageView imgHead = (ImageView) itemView.findViewById(R.id.head);
		imgHead.setClickable(false);
		String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(friendUI.getQyescode(), friendUI.getLoginId());
		// A new FinalBitmap is created for every row, showing myhead while loading and on failure.
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152,
				20971520, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(imgHead, head_url);
		TextView txtName = (TextView) itemView.findViewById(R.id.txtMemberName);
		txtName.setText(friendUI.getName());
		TextView txtDisAgree = (TextView) itemView.findViewById(R.id.txtDisAgree);
		TextView txtApplyTime = (TextView) itemView.findViewById(R.id.txtApplyTime);
		txtDisAgree.setVisibility(View.GONE);
		if (friendUI.getIsMember() == 1) {
			txtApplyTime.setVisibility(View.VISIBLE);
			txtApplyTime.setText(getApplicationContext().getResources().getString(R.string.is_org_member));
		} else {
			txtApplyTime.setVisibility(View.GONE);
		}
		return itemView;
	}

	/**
	 * Expects each loginId mapped to a map whose first entry is result to message; an empty inner
	 * map makes it1.next() throw NoSuchElementException.
	 */
	public void setInviteJoinResult(Map<String, Map<String, String>> map) {
		Map.Entry<String, Map<String, String>> entry;
		for(Iterator<Map.Entry<String, Map<String, String>>> it = map.entrySet().iterator(); it.hasNext(); ) {
			entry = it.next();
			String loginId = entry.getKey();
			Map<String, String> value = entry.getValue();
			// only the first result entry of each user is evaluated
			Iterator<Map.Entry<String, String>> it1 = value.entrySet().iterator();
			Map.Entry<String, String> entry1 = it1.next();
			String result = entry1.getKey();
			String msg = entry1.getValue();
			// Toasts go only to friends in the filtered list who are not members; a false result
			// with any other code shows nothing.
			if (result.equals("false")) {
				for (FriendInfoUI objInfoUI : friendUIs) {
					if (objInfoUI.getIsMember() == 0 && objInfoUI.getLoginId().equals(loginId)) {
						// 11.102 企业不存在或未创建
						if (msg.equals("11.102")) {
							Toast.makeText(InviteFromFriendsActivity.this, getResources().getString(R.string.org_notexist_or_notcreate),
									Toast.LENGTH_SHORT).show();
						} // 11.104 已是企业成员
						else if (msg.equals("11.104")) {
							Toast.makeText(InviteFromFriendsActivity.this, getResources().getString(R.string.is_org_member),
									Toast.LENGTH_SHORT).show();
						} else if (msg.equals("10.101")) {
							Toast.makeText(InviteFromFriendsActivity.this, getResources().getString(R.string.not_authority),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {
				for (FriendInfoUI objInfoUI : friendUIs) {
					if (objInfoUI.getIsMember() == 0 && objInfoUI.getLoginId().equals(loginId)) {
						Toast.makeText(InviteFromFriendsActivity.this, getResources().getString(R.string.invited,objInfoUI.getName()),
								Toast.LENGTH_SHORT).show();
					}
				}
			} 
		}

		
	}
	/**
	 * A null or empty list only shows has_no_friend and leaves llFriends and the invite button
	 * unbuilt.
	 */
	public void setAllFriend(List<FriendInfoUI> friends) {
		if(friends==null||friends.size()==0){
			Toast.makeText(this, getResources().getString(R.string.has_no_friend), Toast.LENGTH_SHORT).show();
		} else {
			initFeild(friends);
			initView();
		}
	}


}

/*
 * Shows the phone's address-book contacts, split into app users and non-users, so the current user
 * can invite them either as friends or into an organization, depending on the "type" extra.
 * onCreate reads the contacts and starts a search task with the joined phone numbers and names.
 * setSearchResult then receives three result lists, wraps each entry in an ObjInfoUI, and calls
 * initView to build the pinned-section list. The search box re-runs filterData on each edit, and
 * filterData rebuilds the rows shown from the unfiltered source lists. Selections drive two
 * section-header buttons: one invites app users by login id, the other collects phone numbers for
 * an SMS invitation.
 */
package com.daltavex.sns.invite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.async.FavoriteCardAsyncTask;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.ContactUtils;
import com.daltavex.sns.view.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFromAddressActivity extends BaseActivity {
	public static String FROM_REGISTER = "fromregister";
	public static final String TYPE = "type"; // 判断是哪里过来的，type=friends 加好友；type=organization 邀请加入企业
	public static final String ORGANIZATION = "organization";
	public static final String FRIENDS = "friends";
	public static final String ORGNAME = "orgname";
	public static final String TQYESCODE = "tqyescode";
	public static final String FRIEND_LSIT = "friendlist"; // 是Qyes用户，并且已是好友
	public static final String NOT_FRIEND_LIST = "notfriendlist"; // 是Qyes用户，但非好友
	public static final String NOT_USER_LIST = "notuserlist"; // 非Qyes用户，是手机联系人

	private PinnedSectionListView list;
	private EditText search_edittext;
	private LinearLayout llInvite;
	private LinearLayout llSmsInvite;
	private Button btnInvite;
	private Button btnSmsInvite;
	private ContactsAdapter adapter;
	private LinearLayout llNotUsers;
	private LinearLayout llUsers;
	private boolean fromRegister = false; // 是否从注册按钮过来
	
	/**
	 * Holds FRIENDS or ORGANIZATION; every later branch compares against it, so it must be set
	 * before anything else runs.
	 */
	private String type = null;
	private String tqyescode;
	private String orgName;
	
	private List<ObjInfoUI> fobjUserUIs = new ArrayList<ObjInfoUI>(); // 过滤的原数据
	private List<ObjInfoUI> fobjNotUserUIs = new ArrayList<ObjInfoUI>(); // 过滤的原数据
	/**
	 * Rows currently shown after filtering: objUserUIs holds friends and non-friend app users,
	 * objNotUserUIs holds contacts who are not app users. filterData refills both from the
	 * f-prefixed lists.
	 */
	private List<ObjInfoUI> objUserUIs = new ArrayList<ObjInfoUI>();
	private List<ObjInfoUI> objNotUserUIs = new ArrayList<ObjInfoUI>();
	
	/**
	 * Flat list the adapter draws: a section header, then its rows, then the second header and its
	 * rows. Adapter positions index straight into it.
	 */
	private List<Item> allUserUIs = new ArrayList<Item>();
	
	//从通讯录获取到的联系人电话
	private String phones = "";
	/**
	 * Together with phones, this is the comma-joined request sent to the search tasks, with the
	 * names in the same order as the numbers.
	 */
	private String names = "";
	/**
	 * Filled by ContactUtils; numAndNames maps a phone number to its address-book name and is used
	 * later to overwrite server names.
	 */
	private ArrayList<String> mobileNums = new ArrayList<String>();
	private Map<String, String> numAndNames = new HashMap<String, String>();
	
	/**
	 * True when at least one shown non-friend row (or, for the SMS flag, non-user row) is
	 * selected; the section headers read them when they are drawn.
	 */
	private boolean isInviteEnable = false;
	private boolean isSmsInviteEnable = false;
	
	/**
	 * Semicolon-joined numbers of the selected non-users, built by inviteFromSms and read later by
	 * setInviteJoinByPhone and setInviteFriendByPhone as the SMS address.
	 */
	private String mobile = "";

	/**
	 * The activity finishes at once when the type extra is missing, or when an organization invite
	 * lacks the org code or org name, because later text and requests need them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitefromaddress);
		fromRegister = getIntent().getBooleanExtra(InviteFromAddressActivity.FROM_REGISTER, false);
		
		type = getIntent().getStringExtra(TYPE);
		if (type == null) {
			this.finish();
			return;
		} else if (type.equals(ORGANIZATION)) {
			tqyescode = getIntent().getStringExtra(TQYESCODE);
			if (tqyescode == null) {
				this.finish();
				return;
			}
			orgName = getIntent().getStringExtra(ORGNAME);
			if (orgName == null) {
				this.finish();
				return;
			}
		} 
		
		
		// 从手机通讯录中获取联系人号码,1.获取电话号码；2.获取姓名，并在界面显示
		ContactUtils.getContactPhoneNums(mobileNums, numAndNames, true);
		
		// With no contacts no search task starts and only the no-data view is shown; initView is
		// then never reached.
		if (mobileNums != null && mobileNums.size() > 0) {
			// List.toString gives "[111, 222]"; cutting the brackets and removing spaces gives
			// "111,222". Spaces inside a stored number are removed as well.
			this.phones = mobileNums.toString();
			this.phones = phones.substring(1, phones.length() - 1);
			this.phones = phones.replaceAll(" ", "");

			// Names are appended in the same order as mobileNums, so the i-th name lines up with
			// the i-th number, then the trailing comma is cut.
			for (int i=0; i<mobileNums.size(); i++) {
				this.names += numAndNames.get(mobileNums.get(i));
				this.names += ",";
			}
			if (!"".equals(names)) {
				this.names = names.substring(0, names.length() - 1);
			}

			// A type other than FRIENDS or ORGANIZATION starts no search, so the list stays empty.
			if (type.equals(FRIENDS)) {
				SearchUserByPhonesAsyncTask asyncTask = new SearchUserByPhonesAsyncTask(InviteFromAddressActivity.this, phones, names, "y");
				asyncTask.execute();
			} else if (type.equals(ORGANIZATION)) {
				SearchUserByPhonesForInviteAsyncTask asyncTask = new SearchUserByPhonesForInviteAsyncTask(InviteFromAddressActivity.this, phones, names, "y", tqyescode);
				asyncTask.execute();
			}
		} else {
			findViewById(R.id.list).setVisibility(View.GONE);
			findViewById(R.id.nodata).setVisibility(View.VISIBLE);
		}
	}
	
	// 根据搜索结果初始化列表
	private void initView() {
		// The adapter is created before setAdapter and its constructor builds allUserUIs from the
		// rows already set by setSearchResult.
		adapter = new ContactsAdapter(this);
		list = (PinnedSectionListView) findViewById(R.id.list);
		LayoutInflater inflater = LayoutInflater.from(this);
		View header = inflater.inflate(R.layout.search_layout, list, false);
		search_edittext = (EditText) header.findViewById(R.id.search_edittext);
		search_edittext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				filterData(s.toString());
			}
		});
		// The header view takes adapter position 0 in the ListView, which is why the click handler
		// subtracts one before reading the adapter.
		list.addHeaderView(header);
		list.setShadowVisible(true);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// position 减去搜索框头部
				Item item = (Item) adapter.getItem(position-1);
				if (item != null) {
					// Rows of type 1 (already friends) cannot be toggled; section headers are
					// skipped by the ITEM check.
					if (item.type == Item.ITEM && item.objInfoUI.getType() != 1) {
						item.objInfoUI.setSelected(!item.objInfoUI.isSelected());
						
						// Both button states are recomputed from the rows currently shown, so a
						// selection hidden by the filter does not enable a button.
						isInviteEnable = false;
						for (int i = 0; i < allUserUIs.size(); i++) {
							if (allUserUIs.get(i).type == Item.ITEM && allUserUIs.get(i).objInfoUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS && allUserUIs.get(i).objInfoUI.isSelected()) {
								isInviteEnable = true;
								break;
							}
						}
						
						if (btnInvite != null) {
							btnInvite.setEnabled(isInviteEnable);
							if (isInviteEnable) {
								btnInvite.setTextColor(Color.WHITE);
								btnInvite.setBackgroundResource(R.drawable.btn_new_friends_bg);
							} else {
								btnInvite.setTextColor(Color.parseColor("#cccccc"));
								btnInvite.setBackgroundResource(R.drawable.gray_round_border_for_input);
							}
						}
						
						isSmsInviteEnable = false;
						for (int i = 0; i < allUserUIs.size(); i++) {
							if (allUserUIs.get(i).type == Item.ITEM && allUserUIs.get(i).objInfoUI.getType() == ObjInfoUI.TYPE_NOT_USERS && allUserUIs.get(i).objInfoUI.isSelected()) {
								isSmsInviteEnable = true;
								break;
							}
						}
						
						if (btnSmsInvite != null) {
							btnSmsInvite.setEnabled(isSmsInviteEnable);
							if (isSmsInviteEnable) {
								btnSmsInvite.setTextColor(Color.WHITE);
								btnSmsInvite.setBackgroundResource(R.drawable.btn_new_friends_bg);
							} else {
								btnSmsInvite.setTextColor(Color.parseColor("#cccccc"));
								btnSmsInvite.setBackgroundResource(R.drawable.gray_round_border_for_input);
							}
						}
					}
				}
				
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Inflates a fresh row each call and fills it by ObjInfoUI type: 1 and 2 are app users with
	 * head icons, 3 is a plain contact with name and phone.
	 */
	private View createItemView(ObjInfoUI objUI) {
		View itemView = getLayoutInflater().inflate(R.layout.item_searchresult, null);
		ImageView imgSelected = (ImageView)itemView.findViewById(R.id.imgAuOpen);
		imgSelected.setBackgroundResource(objUI.isSelected()?R.drawable.selected:R.drawable.select);
		ImageView imgHead = (ImageView)itemView.findViewById(R.id.head);
		imgHead.setClickable(false);
		TextView txtName = (TextView)itemView.findViewById(R.id.txtMemberName);
		TextView txtPhone = (TextView)itemView.findViewById(R.id.txtUserPhone);
		TextView txtPrompt = (TextView) itemView.findViewById(R.id.txtPrompt);
		if ((objUI.getType() == 1) || (objUI.getType() == 2)) {
			String qyescode = null;
			String loginId = null;
			if (objUI.getType() == 1) {
				qyescode = ((FriendUser) objUI.getObj()).getQyescode();
				loginId = ((FriendUser) objUI.getObj()).getLoginId();
				
				txtName.setText(((FriendUser) objUI.getObj()).getName());
				txtPhone.setText(((FriendUser) objUI.getObj()).getPhone());
				// In organization mode the prompt shows the org's short name from OrgManager; for
				// friend invitations it shows the fixed friend label. The selection icon is hidden
				// because these rows cannot be selected.
				txtPrompt.setText(type.equals(ORGANIZATION) ? OrgManager.getInstance().getOrgInfo(tqyescode).getOrgShortName() : "好友");
				txtPrompt.setVisibility(View.VISIBLE);
				imgSelected.setVisibility(View.INVISIBLE);
			} else if (objUI.getType() == 2) {
				qyescode = ((NotFriendUser) objUI.getObj()).getQyescode();
				loginId = ((NotFriendUser) objUI.getObj()).getLoginId();
				txtName.setText(((NotFriendUser) objUI.getObj()).getName());
				txtPhone.setText(((NotFriendUser) objUI.getObj()).getPhone());
				txtPrompt.setVisibility(View.GONE);
				imgSelected.setVisibility(View.VISIBLE);
			}
			
			// The head icon URL is built from the user's org code and login id; the default head
			// image shows while loading and on failure.
			String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(qyescode, loginId);
			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display(imgHead, head_url);
			
		} else if (objUI.getType() == 3) {
			txtName.setText(((NotUser) objUI.getObj()).getName());
			txtPhone.setText(((NotUser) objUI.getObj()).getPhone());
		} 
		
		return itemView;
	}

	/**
	 * Receives the search results, replaces server names with address-book names where the phone
	 * matches, and wraps each entry as an unselected ObjInfoUI. Non-friends are added before
	 * friends, so they come first in the user section.
	 */
	public void setSearchResult(List<FriendUser> friends, List<NotFriendUser> noFriends, List<NotUser> notUsers) {
		if ((noFriends != null) && (noFriends.size() > 0)) {
			for (int i=0; i< noFriends.size(); i++) {
				String name = numAndNames.get(noFriends.get(i).getPhone());
				if (name != null) {
					noFriends.get(i).setName(name);
				} 
			}
			for (int i=0; i< noFriends.size(); i++) {
				// An entry is skipped only when both its login id and org code equal the current
				// account's, so the user's own account is not offered.
				if (!noFriends.get(i).getLoginId().equals(QyesApp.curAccount) || !noFriends.get(i).getQyescode().equals(QyesApp.qyescode)) { 
					ObjInfoUI obj = new ObjInfoUI();
					obj.setObj(noFriends.get(i));
					obj.setSelected(false);
					obj.setType(ObjInfoUI.TYPE_NOT_FRIENDS);
					// Each object goes into both the shown list and the filter source list. The
					// two lists share the same objects.
					objUserUIs.add(obj);
					fobjUserUIs.add(obj);
				}
			}
		}
		if ((friends != null) && (friends.size() > 0)) {
			for (int i=0; i< friends.size(); i++) {
				String name = numAndNames.get(friends.get(i).getPhone());
				if (name != null) {
					friends.get(i).setName(name);
				} 
			}
			for (int i=0; i< friends.size(); i++) {
				ObjInfoUI obj = new ObjInfoUI();
				obj.setObj(friends.get(i));
				obj.setSelected(false);
				obj.setType(ObjInfoUI.TYPE_FRIENDS);
				objUserUIs.add(obj);
				fobjUserUIs.add(obj);
			}
		}
		// Non-users go only into the second section's lists; they have no login id and can be
		// invited only by SMS.
		if ((notUsers != null) && (notUsers.size() > 0)) {
			for (int i=0; i< notUsers.size(); i++) {
				String name = numAndNames.get(notUsers.get(i).getPhone());
				if (name != null) {
					notUsers.get(i).setName(name);
				} 
			}
			for (int i=0; i< notUsers.size(); i++) {
				ObjInfoUI obj = new ObjInfoUI();
				obj.setObj(notUsers.get(i));
				obj.setSelected(false);
				obj.setType(ObjInfoUI.TYPE_NOT_USERS);
				objNotUserUIs.add(obj);
				fobjNotUserUIs.add(obj);
			}
		}

		// initView is run once per call, after all three lists are filled, because the adapter
		// constructor reads them.
		initView();
	}

	/**
	 * Each map key is a login id; only the first entry of its inner map is read, with the key as
	 * the result string and the value as a message code.
	 */
	public void setInviteJoinResult(Map<String, Map<String, String>> map) {
		for (Iterator<Map.Entry<String, Map<String, String>>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Map<String, String>> entry = iterator.next();
			String loginId = entry.getKey();
			Map<String, String> value = entry.getValue();
			Iterator<Map.Entry<String, String>> iter = value.entrySet().iterator();
			Map.Entry<String, String> ent = iter.next();
			String result = ent.getKey();
			String msg = ent.getValue();
			// A failure shows a toast only for the codes listed here; any other code shows
			// nothing. Toasts appear only for non-friend rows currently shown whose login id
			// matches.
			if (result.equals("false")) {
				for (ObjInfoUI objInfoUI : objUserUIs) {
					if (objInfoUI.getType() == 2 && ((NotFriendUser) objInfoUI.getObj()).getLoginId().equals(loginId)) {
						if (msg.equals("11.102")) {
							Toast.makeText(InviteFromAddressActivity.this, getResources().getString(R.string.org_notexist_or_notcreate), Toast.LENGTH_SHORT).show();
						} else if (msg.equals("11.104")) {
							Toast.makeText(InviteFromAddressActivity.this, 
									getResources().getString(R.string.is_org_member), Toast.LENGTH_SHORT).show();
						} else if (msg.equals("10.101")) {
							Toast.makeText(InviteFromAddressActivity.this,getResources().getString(R.string.not_authority), Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {
				// A success toast names the invited non-friend, again only for matching rows in
				// the shown list.
				for (ObjInfoUI objInfoUI : objUserUIs) {
					if (objInfoUI.getType() == 2 && ((NotFriendUser) objInfoUI.getObj()).getLoginId().equals(loginId)) {
						Toast.makeText(InviteFromAddressActivity.this, "邀请" + ((NotFriendUser) objInfoUI.getObj()).getName() + "加入企业成功", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	// 加好友的结果
	public void setInviteJoinFriendResult(Map<String, JSONObject> map) {
		// Each JSON value must carry result and msg; if either is missing, getString throws and
		// the catch ends the loop, so later entries get no toast.
		try {
			for (Iterator<Map.Entry<String, JSONObject>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, JSONObject> entry = iterator.next();
				String loginId = entry.getKey();
				JSONObject value = entry.getValue();
				String result = value.getString("result");
				String msg = value.getString("msg");
				// Only two failure codes produce a message: one says the person is already a
				// friend, the other shows the account-error text.
				if (result.equals("false")) {
					if (msg.equals("13.101")) {
						for (ObjInfoUI objInfoUI : objUserUIs) {
							if (objInfoUI.getType() == 2 && ((NotFriendUser) objInfoUI.getObj()).getLoginId().equals(loginId)) {
								Toast.makeText(InviteFromAddressActivity.this, ((NotFriendUser) objInfoUI.getObj()).getName() + getResources().getString(R.string.is_your_friend), Toast.LENGTH_SHORT).show();
							}
						}
					} else if (msg.equals("10.106")) {
						for (ObjInfoUI objInfoUI : objUserUIs) {
							if (objInfoUI.getType() == 2 && ((NotFriendUser) objInfoUI.getObj()).getLoginId().equals(loginId)) {
								Toast.makeText(InviteFromAddressActivity.this, getResources().getString(R.string.forget_password_account_error), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} else {
					for (ObjInfoUI objInfoUI : objUserUIs) {
						if (objInfoUI.getType() == 2 && ((NotFriendUser) objInfoUI.getObj()).getLoginId().equals(loginId)) {
							Toast.makeText(InviteFromAddressActivity.this, getResources().getString(R.string.invited, ((NotFriendUser) objInfoUI.getObj()).getName()), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives every shown non-user row and keeps only the selected ones. The numbers go to the
	 * server comma-joined and into mobile semicolon-joined.
	 */
	private void inviteFromSms(List<ObjInfoUI> objInfoUIs) {
		String phone = "";
		mobile = "";
		for (int i=0; i<objInfoUIs.size(); i++) {
			if (objInfoUIs.get(i).isSelected()) {
				mobile += ((NotUser)objInfoUIs.get(i).getObj()).getPhone();
				mobile += ";";
				
				phone += ((NotUser)objInfoUIs.get(i).getObj()).getPhone();
				phone += ",";
			}
		}
		
		// Each separator is cut only when something was appended; with nothing selected both
		// strings stay empty and the task still starts.
		if (!mobile.equals("")) {
			mobile = mobile.substring(0, mobile.length() - 1);
		}
		if (!phone.equals("")) {
			phone = phone.substring(0, phone.length() - 1);
		}
		
		// The same phone string goes to the org or friend invitation task depending on type.
		if (type.equals(ORGANIZATION)) {
			InviteJoinOrgByPhoneAsyncTask asyncTask = new InviteJoinOrgByPhoneAsyncTask(InviteFromAddressActivity.this, tqyescode, phone);
			asyncTask.execute();
		} else if (type.equals(FRIENDS)) {
			InviteFriendByPhoneAsyncTask asyncTask = new InviteFriendByPhoneAsyncTask(InviteFromAddressActivity.this, phone);
			asyncTask.execute();
		}
	}
	
	/**
	 * Builds the organization invitation text with the sender's name, the quoted org name and the
	 * org code in parentheses, then opens the SMS composer addressed to mobile.
	 */
	public void setInviteJoinByPhone() {
		String messageBody = QyesApp.employeeName + getResources().getString(R.string.invite_org_sms_start) + "“" + this.orgName + "”" + getResources().getString(R.string.invite_org_sms_content) + "(" + tqyescode + ")" + getResources().getString(R.string.invite_org_sms_end);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("address", mobile);
		intent.putExtra("sms_body", messageBody);
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);
	}
	
	/**
	 * The friend invitation text carries the sender's name and own phone number; the recipients
	 * come from mobile as set by inviteFromSms.
	 */
	public void setInviteFriendByPhone() {
		String messageBody = QyesApp.employeeName + getResources().getString(R.string.invite_friend_sms_content) + "(" + QyesApp.getMyPhoneNumber() + ")";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("address", mobile);
		intent.putExtra("sms_body", messageBody);
		intent.setType("vnd.android-dir/mms-sms");
		startActivity(intent);
	}
	
	/**
	 * When the screen came from registration, Back opens MainActivity and finishes this one; super
	 * still handles the key afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fromRegister == true) {
				Intent intent = new Intent(InviteFromAddressActivity.this, MainActivity.class);
				startActivity(intent);
				InviteFromAddressActivity.this.finish();
			} 
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void search(View v) {
		
	}
	
	/**
	 * One row of the adapter's flat list: a section header (SECTION) or a contact row (ITEM), and
	 * the type value is also the adapter's view type.
	 */
	static class Item {
		public static final int SECTION = 1;
		public static final int ITEM = 0;
		
		public static final int SECTION_TYPE_ISUSER = 0;
		public static final int SECTION_TYPE_NOTUSER = 1;
		
		/**
		 * Fixed at construction; getItemViewType returns it and isItemViewTypePinned compares it
		 * with SECTION.
		 */
		public final int type;
		public int sectionPosition;
		public int sectionType;
		public int listPosition;
		/**
		 * Set only on ITEM rows; section headers leave it null, so callers check type before using
		 * it.
		 */
		public ObjInfoUI objInfoUI;

		public Item(int type) {
			this.type = type;
		}
	}
	
	/**
	 * Rebuilds allUserUIs with the same layout the adapter constructor builds. Example: two user
	 * rows and one non-user row give header listPosition 1, rows 2 and 3, second header 4 and row
	 * 5, with sectionPosition 0 for the first three and 1 for the last two.
	 */
	private void addTemp() {
		int sectionPosition = 0, listPosition = 1;
		// The loop always adds both section headers, even when a section has no rows, so both
		// invite buttons stay reachable.
		for (int j=0; j<2; j++) {
			Item section = new Item(Item.SECTION);
			section.sectionPosition = sectionPosition;
			section.listPosition = listPosition++;
			section.sectionType = (j==0)?Item.SECTION_TYPE_ISUSER:Item.SECTION_TYPE_NOTUSER;
			allUserUIs.add(section);
			if (j == 0) {
				for (int i=0, n=objUserUIs.size(); i<n; i++) {
					Item item = new Item(Item.ITEM);
					item.sectionPosition = sectionPosition;
					item.listPosition = listPosition++;
					item.objInfoUI = objUserUIs.get(i);
					allUserUIs.add(item);
				}
			} else {
				for (int i=0, n=objNotUserUIs.size(); i<n; i++) {
					Item item = new Item(Item.ITEM);
					item.sectionPosition = sectionPosition;
					item.listPosition = listPosition++;
					item.objInfoUI = objNotUserUIs.get(i);
					allUserUIs.add(item);
				}
			}
			sectionPosition++;
		}
	}
	
	/**
	 * Clears the shown lists, refills them from the source lists (all rows when the text is empty,
	 * matching rows otherwise), rebuilds allUserUIs with addTemp, and then redraws.
	 */
	private void filterData(String filterStr){
		System.out.println("filterData Start time is : " + System.currentTimeMillis());
		// The flags are cleared here and set again below from the rows now shown.
		isInviteEnable = false;
		isSmsInviteEnable = false;
		// allUserUIs must be cleared before addTemp, since addTemp only appends.
		allUserUIs.clear();
		objUserUIs.clear();
		objNotUserUIs.clear();
		if(TextUtils.isEmpty(filterStr)){
			// An empty filter shows every source row itself, so all selections are kept.
			for (int i=0; i<fobjUserUIs.size(); i++) {
				ObjInfoUI obj = fobjUserUIs.get(i);
				obj.setObj(fobjUserUIs.get(i).getObj());
				obj.setType(fobjUserUIs.get(i).getType());
				objUserUIs.add(obj);
			}
			for (int i=0; i<fobjNotUserUIs.size(); i++) {
				ObjInfoUI obj = fobjNotUserUIs.get(i);
				obj.setObj(fobjNotUserUIs.get(i).getObj());
				obj.setType(fobjNotUserUIs.get(i).getType());
				objNotUserUIs.add(obj);
			}
			addTemp();
		} else {
			// A non-empty filter reuses the source objects themselves. Selections made while
			// filtered therefore stay on them. The match is a
			// case-sensitive substring test on name or phone.
			for (Iterator<ObjInfoUI> iter = fobjUserUIs.iterator(); iter.hasNext();) {
				ObjInfoUI objUserUI = iter.next();
				if ((objUserUI.getType() == ObjInfoUI.TYPE_FRIENDS) || (objUserUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS)) {
					String name = "";
					String phone = "";
					if (objUserUI.getType() == ObjInfoUI.TYPE_FRIENDS) {
						name = ((FriendUser)objUserUI.getObj()).getName();
						phone = ((FriendUser)objUserUI.getObj()).getPhone();
					} else {
						name = ((NotFriendUser)objUserUI.getObj()).getName();
						phone = ((NotFriendUser)objUserUI.getObj()).getPhone();
					}
					if (name.contains(filterStr) || phone.contains(filterStr)) {
						objUserUIs.add(objUserUI);
					}
				}
			}
			for (Iterator<ObjInfoUI> iter = fobjNotUserUIs.iterator(); iter.hasNext();) {
				ObjInfoUI objNotUserUI = iter.next();
				String name = ((NotUser)objNotUserUI.getObj()).getName();
				String phone = ((NotUser)objNotUserUI.getObj()).getPhone();
				if (name.contains(filterStr) || phone.contains(filterStr)) {
					objNotUserUIs.add(objNotUserUI);
				}
			}
			addTemp();
		}
		// Flags are set from rows that are still visible, so hidden selected rows do not enable a
		// button.
		for (Item item : allUserUIs) {
			if (item.type == Item.ITEM && item.objInfoUI.isSelected()) {
				if (item.objInfoUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS) {
					isInviteEnable = true;
				} else if (item.objInfoUI.getType() == ObjInfoUI.TYPE_NOT_USERS) {
					isSmsInviteEnable = true;
				}
			}
		}
		// The redraw re-inflates the section headers, which read the new flags and update the
		// buttons.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Adapter over allUserUIs for the pinned-section list; it does not cache row views and holds
	 * no data of its own beyond the inflater.
	 */
	private class ContactsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

		private LayoutInflater inflater;
		private Context context;

		public ContactsAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			
			// Same layout as addTemp: each header and row gets a running listPosition from 1 and
			// the index of its section.
			int sectionPosition = 0, listPosition = 1;
			for (int j=0; j<2; j++) {
				Item section = new Item(Item.SECTION);
				section.sectionPosition = sectionPosition;
				section.listPosition = listPosition++;
				section.sectionType = (j==0)?Item.SECTION_TYPE_ISUSER:Item.SECTION_TYPE_NOTUSER;
				allUserUIs.add(section);
				if (j == 0) {
					for (int i=0, n=objUserUIs.size(); i<n; i++) {
						Item item = new Item(Item.ITEM);
						item.sectionPosition = sectionPosition;
						item.listPosition = listPosition++;
						item.objInfoUI = objUserUIs.get(i);
						allUserUIs.add(item);
					}
				} else {
					for (int i=0, n=objNotUserUIs.size(); i<n; i++) {
						Item item = new Item(Item.ITEM);
						item.sectionPosition = sectionPosition;
						item.listPosition = listPosition++;
						item.objInfoUI = objNotUserUIs.get(i);
						allUserUIs.add(item);
					}
				}
				sectionPosition++;
			}
		}

		/**
		 * Two view types match Item.ITEM (0) and Item.SECTION (1), the values getItemViewType
		 * returns.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return allUserUIs.size();
		}

		/**
		 * Positions outside the list give null instead of throwing; getItemViewType then falls
		 * back to type 0.
		 */
		@Override
		public Object getItem(int position) {
			return (position < allUserUIs.size() && position >= 0) ? allUserUIs.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Section headers are inflated anew each time, and the button fields are reassigned to the
		 * latest header views, which the click handler and filterData later update.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = (Item) getItem(position);
			View view;
			if ((item.type == Item.SECTION) && (item.sectionType == Item.SECTION_TYPE_ISUSER)) {
				view = inflater.inflate(R.layout.item_sectionhead1, null);
				btnInvite = (Button)view.findViewById(R.id.btnInviteJoin);
				btnInvite.setEnabled(isInviteEnable);
				if (isInviteEnable) {
					btnInvite.setTextColor(Color.WHITE);
					btnInvite.setBackgroundResource(R.drawable.btn_new_friends_bg);
				} else {
					btnInvite.setTextColor(Color.parseColor("#cccccc"));
					btnInvite.setBackgroundResource(R.drawable.gray_round_border_for_input);
				}
				// The first header's button reads as an organization invite in org mode and as the
				// add-card text otherwise.
				btnInvite.setText(type.equals(ORGANIZATION)?getResources().getString(R.string.invite_join):getResources().getString(R.string.bizcard_favcard));
				
				btnInvite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Collects the login ids of selected non-friends among the shown rows
						// only, comma-joined, e.g. "a,b".
						String loginId = "";
						for (Item item : allUserUIs) {
							if (item.type == Item.ITEM && item.objInfoUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS && item.objInfoUI.isSelected()) {
								loginId += ((NotFriendUser)item.objInfoUI.getObj()).getLoginId();
								loginId += ",";
							}
						}
						
						// With nothing selected a toast asks for a selection and no request is
						// sent.
						if (!loginId.equals("")) {
							loginId = loginId.substring(0, loginId.length() - 1);
							if (type.equals(ORGANIZATION)) {
								InviteJoinOrgAsyncTask asyncTask = new InviteJoinOrgAsyncTask(InviteFromAddressActivity.this, tqyescode, loginId);
								asyncTask.execute();
							} else if (type.equals(FRIENDS)) {
								FavoriteCardAsyncTask task = new FavoriteCardAsyncTask(InviteFromAddressActivity.this, loginId, "y");
								task.execute();
							}
						} else {
							Toast.makeText(InviteFromAddressActivity.this, getResources().getString(R.string.please_select_member), Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else if ((item.type == Item.SECTION) && (item.sectionType == Item.SECTION_TYPE_NOTUSER)) {
				view = inflater.inflate(R.layout.item_sectionhead2, null);
				btnSmsInvite = (Button)view.findViewById(R.id.btnInviteSms);
				btnSmsInvite.setEnabled(isSmsInviteEnable);
				if (isSmsInviteEnable) {
					btnSmsInvite.setTextColor(Color.WHITE);
					btnSmsInvite.setBackgroundResource(R.drawable.btn_new_friends_bg);
				} else {
					btnSmsInvite.setTextColor(Color.parseColor("#cccccc"));
					btnSmsInvite.setBackgroundResource(R.drawable.gray_round_border_for_input);
				}
				
				btnSmsInvite.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// All shown non-user rows are passed; inviteFromSms itself keeps the
						// selected ones.
						List<ObjInfoUI> notUserUIs = new ArrayList<ObjInfoUI>();
						for (Item item : allUserUIs) {
							if (item.type == Item.ITEM && item.objInfoUI.getType() == ObjInfoUI.TYPE_NOT_USERS) {
								notUserUIs.add(item.objInfoUI);
							}
						}
						inviteFromSms(notUserUIs);
					}
				});
			} else {
				view = createItemView(item.objInfoUI);
				// Friend rows are made non-clickable and non-focusable, matching the click handler
				// that ignores them.
				if (item.objInfoUI.getType() == 1) {
					view.setClickable(false);
					view.setFocusable(false);
				}
			}
			
			return view;
		}

		/**
		 * Only section headers pin to the top while scrolling.
		 */
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == Item.SECTION;
		}

		@Override
		public int getItemViewType(int position) {
			return (getItem(position) != null) ? ((Item)getItem(position)).type : 0;
		}
	} 
	
	/**
	 * Wraps one search result with its selection state. The type decides the class behind obj: 1
	 * is FriendUser, 2 is NotFriendUser and 3 is NotUser, and every cast in this activity relies
	 * on that pairing.
	 */
	private class ObjInfoUI {
		
		public static final int TYPE_FRIENDS = 1;
		public static final int TYPE_NOT_FRIENDS = 2;
		public static final int TYPE_NOT_USERS = 3;
		
		private boolean isSelected;
		private Object obj;
		private int type;

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public Object getObj() {
			return obj;
		}

		public void setObj(Object obj) {
			this.obj = obj;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}
}

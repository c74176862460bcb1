/*
 * Shows the result of a phone-number search as two lists of people and lets the user invite them,
 * either into an organization or as friends, depending on the type extra. onCreate reads the
 * intent and wraps each not-friend, friend and non-user record in an ObjInfoUI that holds its kind
 * and selection state. initView then builds one row per wrapper; tapping a row toggles its
 * selection and enables the matching button. The registered-user button sends the selected login
 * ids through an async task, and the SMS button joins the selected phone numbers into the shared
 * mobile field before starting a task chosen by type. The public set* methods turn results keyed
 * by login id into toasts, or open the SMS composer addressed to mobile, so inviteFromSms must run
 * before either by-phone method.
 */
package com.daltavex.sns.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.FavoriteCardAsyncTask;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.ContactUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入手机号查询的结果界面
 */
public class SearchResultActivity extends BaseActivity {

	/**
	 * Intent extra keys. TYPE carries ORGANIZATION or FRIENDS, and the three list keys carry
	 * serialized ArrayLists of the matching record class.
	 */
	public static final String TYPE = "type";
	public static final String TQYESCODE = "tqyescode";
	public static final String ORGANIZATION = "organization";
	public static final String FRIENDS = "friends";
	public static final String NOT_FRIEND_LIST = "notfriendlist";
	public static final String FRIEND_LSIT = "friendlist";
	public static final String NOT_USER_LIST = "notuserlist";
	public static final String ORGNAME = "orgname";
	
	private List<FriendUser> friendUsers;
	private List<NotFriendUser> notFriendUsers;
	private List<NotUser> notUsers;
	private String tqyescode;
	private String type = null;
	private LinearLayout llUsers;
	private LinearLayout llInvite;
	private LinearLayout llNotUsers;
	private LinearLayout llSmsInvite;
	private String orgName;
	private Button  btnSmsInvite;
	private Button btnInvite;
	/**
	 * Rows for registered users in display order, not-friends first and then friends;
	 * objNotUserUIs holds the rows for people who are not users.
	 */
	private List<ObjInfoUI> objUserUIs = new ArrayList<ObjInfoUI>();
	private List<ObjInfoUI> objNotUserUIs = new ArrayList<ObjInfoUI>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchresult);
		type = getIntent().getStringExtra(TYPE);
		// A missing type ends the activity without building any view.
		if(type == null) finish();
		else{
			if(type.equals(ORGANIZATION)){
				// Organization mode needs both the org code and its name, which are used later in
				// the invite task and the SMS text. The return after finish() keeps initView from
				// running with either one null.
				tqyescode = getIntent().getStringExtra(TQYESCODE);
				if(tqyescode == null){
					finish();
					return;
				}
				orgName = getIntent().getStringExtra(ORGNAME);
				if(orgName == null){
					finish();
					return;
				}
			}
			// The serializable extras are cast straight to ArrayList, so the sender must put
			// ArrayLists under these keys; an absent key yields null and skips the block.
			notFriendUsers = (ArrayList<NotFriendUser>) getIntent().getSerializableExtra(NOT_FRIEND_LIST);
			if(notFriendUsers != null && notFriendUsers.size()>0){
				for(int i=0;i<notFriendUsers.size();i++){
					ObjInfoUI obj = new ObjInfoUI();
					obj.setObj(notFriendUsers.get(i));
					obj.setSelected(false);
					obj.setType(ObjInfoUI.TYPE_NOT_FRIENDS);
					// A not-friend is flagged as the current user only when both its login id and
					// its code equal the app's current account values. Such a row is later shown
					// but cannot be selected.
					if(notFriendUsers.get(i).getLoginId().equals(QyesApp.curAccount)&& notFriendUsers.get(i).getQyescode().equals(QyesApp.qyescode))
						obj.setMyself(true);
					else obj.setMyself(false);
					objUserUIs.add(obj);
				}
			}
			friendUsers = (ArrayList<FriendUser>) getIntent().getSerializableExtra(FRIEND_LSIT);
			if(friendUsers != null && friendUsers.size()>0){
				for(int i=0;i<friendUsers.size();i++){
					ObjInfoUI obj = new ObjInfoUI();
					obj.setObj(friendUsers.get(i));
					obj.setSelected(false);
					obj.setType(ObjInfoUI.TYPE_FRIENDS);
					obj.setMyself(false);
					objUserUIs.add(obj);
				}
			}
			notUsers = (ArrayList<NotUser>) getIntent().getSerializableExtra(NOT_USER_LIST);
			if(notUsers != null && notUsers.size()>0){
				ArrayList<String> mobileNums  = new ArrayList<String>();
				Map<String,String> numAndNames = new HashMap<String,String>();
				// After this call, a not-user whose phone is a key in numAndNames takes that
				// contact name; phones with no entry keep their original name. The renaming loop
				// runs only when mobileNums is non-empty.
				ContactUtils.getContactPhoneNums(mobileNums,numAndNames,true);
				if(mobileNums != null && mobileNums.size()>0) 
				for(int i=0;i<notUsers.size();i++){
					 String name =  numAndNames.get(notUsers.get(i).getPhone());
					 if(name != null) notUsers.get(i).setName(name);
				}
				for(int i=0;i<notUsers.size();i++){
					ObjInfoUI obj = new ObjInfoUI();
					obj.setObj(notUsers.get(i));
					obj.setSelected(false);
					obj.setType(ObjInfoUI.TYPE_NOT_USERS);
					objNotUserUIs.add(obj);
				}
			}
			initView();	
		}
	}


	/**
	 * 初始化UI
	 */
	private void initView() {
		// Both buttons start disabled and are enabled only while at least one row in their own
		// list is selected.
		btnInvite = (Button) findViewById(R.id.btnInviteJoin);
		btnInvite.setEnabled(false);
		// The label depends on the mode: invite_join in organization mode, otherwise the
		// favourite-card text.
		btnInvite.setText(type.equals(ORGANIZATION)?getResources().getString(R.string.invite_join):getResources().getString(R.string.bizcard_favcard));
		btnInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Selected login ids are joined with commas and the trailing comma is cut off, so
				// a and b become "a,b". Only not-friend, non-self rows get a click listener, so
				// only they can be selected, which keeps the NotFriendUser cast valid. A type
				// other than the two known ones sends nothing.
				String loginIds = "";
				for(ObjInfoUI objInfoUI:objUserUIs){
					if(objInfoUI.isSelected){
						loginIds += ((NotFriendUser)objInfoUI.getObj()).getLoginId();
						loginIds +=",";
					}
				}
				if(!loginIds.equals("")){
					loginIds = loginIds.substring(0, loginIds.length()-1);
					if(type.equals(ORGANIZATION)){
						InviteJoinOrgAsyncTask asyncTask = new InviteJoinOrgAsyncTask(SearchResultActivity.this,tqyescode,loginIds);
						asyncTask.execute();
					}else if(type.equals(FRIENDS)){
						FavoriteCardAsyncTask favoriteCardTask = new FavoriteCardAsyncTask(SearchResultActivity.this, loginIds, "y");
						favoriteCardTask.execute();
					}
				}else {
					Toast.makeText(SearchResultActivity.this, getResources().getString(R.string.please_select_member), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		btnSmsInvite = (Button)findViewById(R.id.btnInviteSms);
		btnSmsInvite.setEnabled(false);
		btnSmsInvite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				inviteFromSms(objNotUserUIs);
			}
		});
		llUsers = (LinearLayout) findViewById(R.id.llUsers);
		llNotUsers = (LinearLayout) findViewById(R.id.llNotUsers);
		llInvite = (LinearLayout) findViewById(R.id.llRegisterUsers);
		if(objUserUIs != null && objUserUIs.size()>0){
			for(ObjInfoUI objInfoUI :objUserUIs){
				final View itemview = createItemView(objInfoUI);
				itemview.setTag(objInfoUI);
				// Friend rows and the user's own row get no listener and stay unclickable, so they
				// can never become selected.
				if(objInfoUI.getType() == objInfoUI.TYPE_FRIENDS){
					itemview.setClickable(false);
					itemview.setFocusable(false);
				}else if(objInfoUI.isMyself()){
					itemview.setClickable(false);
					itemview.setFocusable(false);
				}
				else{
					itemview.setClickable(true);
					itemview.setFocusable(true);
					itemview.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							if(view.getTag() == itemview.getTag()){
								objInfoUI.setSelected(!objInfoUI.isSelected());
								ImageView iv = (ImageView) itemview.findViewById(R.id.imgAuOpen);
								iv.setBackgroundResource(objInfoUI.isSelected? R.drawable.selected:R.drawable.select);
								boolean isEnable = false;
								// The enabled state is recomputed from the whole list after each
								// toggle: deselecting the last selected row disables the button
								// again.
								for(int i = 0 ;i<objUserUIs.size();i++){
									if(objUserUIs.get(i).isSelected()){
										isEnable = true;
										break;
									}
								}
								btnInvite.setEnabled(isEnable);
							}
							
						}
					});
				}
				llInvite.addView(itemview);
			}
		}else llUsers.setVisibility(View.GONE);
		
		llSmsInvite = (LinearLayout) findViewById(R.id.llUnRegisterUsers);
		if(objNotUserUIs != null && objNotUserUIs.size()>0){
			// Every non-user row is selectable; the SMS button follows the same any-selected rule
			// as the invite button.
			for(ObjInfoUI objInfoUI :objNotUserUIs){
				final View itemview = createItemView(objInfoUI);
				itemview.setTag(objInfoUI);
				itemview.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if(view.getTag() == itemview.getTag()){
							objInfoUI.setSelected(!objInfoUI.isSelected());
							ImageView iv = (ImageView) itemview.findViewById(R.id.imgAuOpen);
							iv.setBackgroundResource(objInfoUI.isSelected? R.drawable.selected:R.drawable.select);
							boolean isEnable = false;
							for(int i = 0 ;i<objNotUserUIs.size();i++){
								if(objNotUserUIs.get(i).isSelected()){
									isEnable = true;
									break;
								}
							}
							btnSmsInvite.setEnabled(isEnable);
						}
					}
				});
				llSmsInvite.addView(itemview);
			}
		}else llNotUsers.setVisibility(View.GONE);
		
	}

	/**
	 * 创建每一项(一个人一个View)
	 */
	private View createItemView(ObjInfoUI objUI){
		// Builds one row with no parent. The selection icon mirrors isSelected, and the prompt
		// text and icon visibility depend on the row kind and the mode.
		View itemView = this.getLayoutInflater().inflate(R.layout.item_searchresult, null);
		ImageView imgSelected = (ImageView) itemView.findViewById(R.id.imgAuOpen);
		imgSelected.setBackgroundResource(objUI.isSelected?R.drawable.selected:R.drawable.select);
		ImageView imgHead = (ImageView) itemView.findViewById(R.id.head);
		imgHead.setClickable(false);
		TextView txtName = (TextView)itemView.findViewById(R.id.txtMemberName);
		TextView txtPhone = (TextView)itemView.findViewById(R.id.txtUserPhone);
		TextView txtPrompt = (TextView)itemView.findViewById(R.id.txtPrompt);
		if(objUI.getType() == ObjInfoUI.TYPE_FRIENDS || objUI.getType() == ObjInfoUI.TYPE_NOT_FRIENDS){
			String qyescode =null;
			String loginId = null;
			if(objUI.getType() == objUI.TYPE_FRIENDS){
				qyescode = ((FriendUser)objUI.getObj()).getQyescode();
				loginId = ((FriendUser)objUI.getObj()).getLoginId();
				txtName.setText(((FriendUser)objUI.getObj()).getName());
				txtPhone.setText(((FriendUser)objUI.getObj()).getPhone());
				// In organization mode the prompt shows the short name of the org for tqyescode,
				// otherwise a fixed literal. The selection icon is hidden because friends cannot
				// be picked.
				txtPrompt.setText(type.equals(ORGANIZATION)?OrgManager.getInstance().getOrgInfo(tqyescode).getOrgShortName():"好友");
				txtPrompt.setVisibility(View.VISIBLE);
				imgSelected.setVisibility(View.INVISIBLE);
			}else if(objUI.getType() == objUI.TYPE_NOT_FRIENDS){
				qyescode = ((NotFriendUser)objUI.getObj()).getQyescode();
				loginId = ((NotFriendUser)objUI.getObj()).getLoginId();
				txtName.setText(((NotFriendUser)objUI.getObj()).getName());
				txtPhone.setText(((NotFriendUser)objUI.getObj()).getPhone());
				txtPrompt.setVisibility(View.GONE);
				// For the user's own row the selection icon is hidden and the prompt takes the org
				// short name or a fixed literal in its place.
				if(!objUI.isMyself) imgSelected.setVisibility(View.VISIBLE);
				else{
					imgSelected.setVisibility(View.INVISIBLE);
					txtPrompt.setText(type.equals(ORGANIZATION)?OrgManager.getInstance().getOrgInfo(tqyescode).getOrgShortName():"自己");
					txtPrompt.setVisibility(View.VISIBLE);
				}
			}
			// The avatar URL is built from the person's code and login id. A new loader is created
			// for each row, with the myhead drawable shown while loading and on failure. Non-user
			// rows skip this and keep the layout's default image.
			String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(qyescode, loginId);
			FinalBitmap fb = FinalBitmap.create(SearchResultActivity.this,QyesApp.getCacheDir(),2*1024*1024,20*1024*1024,2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display(imgHead, head_url);
		}else if(objUI.getType() == objUI.TYPE_NOT_USERS){
			txtName.setText(((NotUser)objUI.getObj()).getName());
			txtPhone.setText(((NotUser)objUI.getObj()).getPhone());
		}
		return itemView;
	}

	/**
	 * Wraps one FriendUser, NotFriendUser or NotUser. The type code 1, 2 or 3 decides which class
	 * getObj() is cast to. Inside this class, type is its own int field, not the activity's String
	 * type.
	 */
	private class ObjInfoUI{
		public static final int TYPE_FRIENDS = 1;
		public static final int TYPE_NOT_FRIENDS = 2;
		public static final int TYPE_NOT_USERS = 3;
		private boolean isMyself;
		public boolean isMyself() {
			return isMyself;
		}
		public void setMyself(boolean isMyself) {
			this.isMyself = isMyself;
		}
		private boolean isSelected;
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		private Object obj;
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
		private int type;
	}
	
	/**
	 * Each entry maps a login id to an inner map, and only the inner map's first entry is read:
	 * its key is the status and its value a message code. An empty inner map makes next() throw
	 * NoSuchElementException.
	 */
	public void setInviteJoinResult(Map<String,Map<String,String>> result){
		Iterator<Map.Entry<String, Map<String, String>>> iterator = result.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, Map<String, String>> it = iterator.next();
			String loginId = it.getKey();
			Map<String,String> value = it.getValue();
			Iterator<Map.Entry<String, String>> iteratorValue = value.entrySet().iterator();
			Map.Entry<String, String> entryValur = iteratorValue.next();
			String restultStatus = entryValur.getKey();
			String msg = entryValur.getValue();
			// On "false", each of three known codes shows its own string resource and any other
			// code shows nothing. On any other status, an invited toast names every matching
			// not-friend row.
			if(restultStatus.equals("false")){
				for(ObjInfoUI objInfoUI:objUserUIs){
					if(objInfoUI.getType() == objInfoUI.TYPE_NOT_FRIENDS && ((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
						if(msg.equals("11.102")){
							Toast.makeText(this, getResources().getString(R.string.org_notexist_or_notcreate), Toast.LENGTH_SHORT).show();
						}else if(msg.equals("11.104")){
							Toast.makeText(this, getResources().getString(R.string.is_org_member), Toast.LENGTH_SHORT).show();
						}else if(msg.equals("10.101")){
							Toast.makeText(this, getResources().getString(R.string.not_authority), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}else{
				for(ObjInfoUI objInfoUI:objUserUIs){
					if(objInfoUI.getType() == objInfoUI.TYPE_NOT_FRIENDS && ((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
						Toast.makeText(this, getResources().getString(R.string.invited,((NotFriendUser)objInfoUI.getObj()).getName()), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	public void setInviteJoinFriendResult(Map<String,JSONObject> result){
		try {
			Iterator<Map.Entry<String, JSONObject>> iterator = result.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, JSONObject> it = iterator.next();
				String loginId = it.getKey();
				JSONObject value = it.getValue();
				// Each JSONObject must hold "result" and "msg". If either is missing, getString
				// throws, and the catch ends the loop, so the remaining entries produce no toast.
				String status = value.getString("result");
				String msg= value.getString("msg");
				if(status.equals("false")){
					if(msg.equals("13.101")){
						for(ObjInfoUI objInfoUI:objUserUIs){
							if(objInfoUI.getType() == objInfoUI.TYPE_NOT_FRIENDS && ((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
								Toast.makeText(this, ((NotFriendUser)objInfoUI.getObj()).getName()+getResources().getString(R.string.is_your_friend), Toast.LENGTH_SHORT).show();
							}
						}
					}else if(msg.equals("10.106")){
						for(ObjInfoUI objInfoUI:objUserUIs){
							if(objInfoUI.getType() == objInfoUI.TYPE_NOT_FRIENDS && ((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
								Toast.makeText(this, getResources().getString(R.string.forget_password_account_error), Toast.LENGTH_SHORT).show();
							}
						}
					}
					
				}else{
					for(ObjInfoUI objInfoUI:objUserUIs){
						if(objInfoUI.getType() == objInfoUI.TYPE_NOT_FRIENDS && ((NotFriendUser)objInfoUI.getObj()).getLoginId().equals(loginId)){
							Toast.makeText(this, getResources().getString(R.string.invited,((NotFriendUser)objInfoUI.getObj()).getName()), Toast.LENGTH_SHORT).show();
						}
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Semicolon-separated phone numbers of the selected non-users. inviteFromSms writes it and the
	 * two by-phone methods read it as the SMS address.
	 */
	private String mobile = "";
	public void setInviteJoinByPhone(){
		// The message is the employee name, the org name in curly quotes and the org code in
		// parentheses, joined between string resources. The intent opens the system SMS composer
		// with mobile as the recipient list.
		String msgBody = QyesApp.employeeName+getResources().getString(R.string.invite_org_sms_start)+"“"+orgName+"”"+getResources().getString(R.string.invite_org_sms_content)+"("+tqyescode+")"+getResources().getString(R.string.invite_org_sms_end);
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);  
		sendIntent.putExtra("address", mobile);
		sendIntent.putExtra("sms_body", msgBody);
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}
	
	public void setInviteFriendByPhone(){
		// The friend invite text ends with the user's own phone number in parentheses.
		String msgBody = QyesApp.employeeName+getResources().getString(R.string.invite_friend_sms_content)+"("+QyesApp.getMyPhoneNumber()+")";
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("address", mobile);
		sendIntent.putExtra("sms_body", msgBody); 
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}
	private void inviteFromSms(List<ObjInfoUI> objNotUserUIs){
		String loginIds = "";
		// mobile is reset on each call so earlier selections do not carry over. Selected phones A
		// and B give mobile "A;B" and loginIds "A,B"; with no selection both stay empty and the
		// task still starts.
		mobile = "";
		for(int i=0;i<objNotUserUIs.size();i++){
			if(objNotUserUIs.get(i).isSelected()){
				mobile += ((NotUser)objNotUserUIs.get(i).getObj()).getPhone();
				mobile +=";";

				loginIds += ((NotUser)objNotUserUIs.get(i).getObj()).getPhone();
				loginIds +=",";
			}
		}
		if(!mobile.equals("")) mobile = mobile.substring(0,mobile.length()-1);
		if(!loginIds.equals("")) loginIds = loginIds.substring(0,loginIds.length()-1);
		if(type.equals(FRIENDS)){
			InviteFriendByPhoneAsyncTask inviteFrinedByPhoneAsyncTask = new InviteFriendByPhoneAsyncTask(this, loginIds);
			inviteFrinedByPhoneAsyncTask.execute();
		}else if(type.equals(ORGANIZATION)){
			InviteJoinOrgByPhoneAsyncTask inviteJoinOrgAsyncTask = new InviteJoinOrgByPhoneAsyncTask(this, tqyescode, loginIds);
			inviteJoinOrgAsyncTask.execute();
		}
	}

}

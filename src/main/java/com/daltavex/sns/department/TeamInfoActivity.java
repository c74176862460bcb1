/*
 * Shows the members of one team grouped under letter headings, and lets managers add or remove
 * members and anyone open a team group chat. onCreate needs four intent extras and registers a
 * refresh broadcast receiver, and each onResume starts GetTeamMemberAsyncTask for the team.
 * setAllMembersResult takes the query results: it replaces the team's stored rows, refills the
 * teamMembersUI list and rebuilds the views through initView, createItemOfFriend and createMember
 * in that order. Removing a member passes through two dialogs and MoveTeamMemberAsyncTask, and
 * setMoveTeamMemberResult then deletes the local record and runs the member query again. groupChat
 * creates the group message on the server, stores matching message and news rows if absent and
 * opens the conversation.
 */
package com.daltavex.sns.department;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.async.MoveTeamMemberAsyncTask;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.receiver.RefreshOrgReceiveer;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.teammember.TeamMemberInfo;
import com.daltavex.sns.teammember.TeamMemberManager;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamInfoActivity extends BaseActivity {
	/**
	 * Intent extra keys read in onCreate; the team, code, login and company extras are required,
	 * while a missing title only leaves the header text empty.
	 */
	public static final String TEAM_ID = "teamid";
	public static final String QYESCODE = "tqyescode";
	public static final String TLOGINID = "tloginid";
	public static final String TITLE_NAME = "title";
	public static final String COMPANY_ID = "companyid";
	
	/**
	 * Public so code holding this activity can read the team's enterprise code.
	 */
	public String getTqyescode() {
		return tqyescode;
	}
	private TextView txtTitle;
	private TextView txtManager;
	private LinearLayout ll_TeamMember;
	/**
	 * Holds only the latest query result: setAllMembersResult clears and refills it, and initView
	 * and createMember read it to build the list.
	 */
	private List<TeamMemberInfoUI> teamMembersUI = new ArrayList<TeamMemberInfoUI>();
	private String teamid;//团队ID
	private String tqyescode;//团队企业号
	private String tLoginId;//人员登录ID
	private String title = null;//表头名称
	private String companyId;//企业ID
	/**
	 * Created on the first tap of the manage button and reused; it is set back to null when the
	 * add-member item is chosen, so the next tap builds a new window.
	 */
	private PopupWindow mPopupwinow = null;
	private RefreshOrgReceiveer refreshOrgReceiver;
	/**
	 * Set only after registration succeeds, so an activity that finished early for a missing extra
	 * skips unregisterReceiver in onDestroy.
	 */
	private boolean isReceiverRegistered;

	/**
	 * Kept in fields so the dialogs' own button handlers can dismiss them and clear the reference.
	 */
	private Dialog dialog1 = null;//管理员角色的提示框
	private Dialog dialog2 = null;//提示框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teaminfo);

		title = this.getIntent().getStringExtra(TITLE_NAME);
		teamid = this.getIntent().getStringExtra(TEAM_ID);
		// Each required extra is checked before any view or receiver is set up; a missing one ends
		// the activity at once.
		if(teamid == null){
			this.finish();
			return;
		}
		tqyescode = this.getIntent().getStringExtra(QYESCODE);
		if(tqyescode == null){
			this.finish();
			return;
		}
		tLoginId = this.getIntent().getStringExtra(TLOGINID);
		if(tLoginId == null){
			this.finish();
			return;
		}
		companyId = this.getIntent().getStringExtra(COMPANY_ID);
		if(companyId == null){
			this.finish();
			return;
		}
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		
		//注册广播
		refreshOrgReceiver = new RefreshOrgReceiveer(this);
		// Registered here and undone in onDestroy, so the receiver lives exactly as long as the
		// activity.
		IntentFilter filter = new IntentFilter("com.daltavex.sns.receiver.RefreshOrgReceiveer");
		this.registerReceiver(refreshOrgReceiver, filter);
		isReceiverRegistered = true;
	}
	
	@Override
	protected void onResume() {
		// Querying on every resume refreshes the list after returning from SelectMemberActivity or
		// BizcardShowActivity.
		GetTeamMemberAsyncTask teamMemberAsync = new GetTeamMemberAsyncTask(this, tqyescode, teamid);
		teamMemberAsync.execute();
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(isReceiverRegistered){
			this.unregisterReceiver(refreshOrgReceiver);
			isReceiverRegistered = false;
		}
	}

	/**
	 * 初始化字段
	 */
	private void initField(){
		
	}
	
	//初始化控件
	private  void initView() {
		// initView runs after every query result, so the popup content and both click listeners
		// are rebuilt each time; the popup keeps this inflated view through the final capture.
		final View llyPopView = this.getLayoutInflater().inflate(R.layout.dialog_team_menu, null);
		TextView txtAddTeamMember = (TextView) llyPopView.findViewById(R.id.txtAddTeamMember);
		txtAddTeamMember.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(mPopupwinow != null){
					mPopupwinow.dismiss();
					mPopupwinow = null;
				}
				
				Intent intent = new Intent();
				intent.setClass(TeamInfoActivity.this, SelectMemberActivity.class);
				intent.putExtra("TYPE", "team");//类型：team->团队
				intent.putExtra("qyescode", tqyescode);//企业号
				intent.putExtra("tloginid", tLoginId);//人员登录ID
				intent.putExtra("tcompanyid", companyId);//企业ID
				intent.putExtra("teamid", teamid);//团队ID
				startActivity(intent);
			}
		});
		
		txtManager = (TextView)findViewById(R.id.txtTeamManage);
		// The manage button, and with it the add-member menu, is shown only to managers and super
		// managers of this team's enterprise.
		if(OrgManager.getInstance().isSuperManager(tqyescode) || (OrgManager.getInstance().isManager(tqyescode))){
			txtManager.setVisibility(View.VISIBLE);
		}else{
			txtManager.setVisibility(View.GONE);
		}
		
		txtManager.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//管理员角色才有的功能
				if (mPopupwinow == null) {
					// Width 260 pixels, height wrapping the content, and the last argument makes
					// the window focusable.
					mPopupwinow = new PopupWindow(llyPopView, 260, ViewGroup.LayoutParams.WRAP_CONTENT, true);
				}
				mPopupwinow.setFocusable(true);
				mPopupwinow.setOutsideTouchable(true);//让popupwindow一点到外面自动消失
				mPopupwinow.update();
				// A background drawable is set because setOutsideTouchable only dismisses the
				// window on outside taps when one is present.
				mPopupwinow.setBackgroundDrawable(new BitmapDrawable());
				mPopupwinow.showAsDropDown(txtManager, 10, 0);
			}
		});
		
		ll_TeamMember = (LinearLayout)findViewById(R.id.ll_TeamMemberlist);
		// Clearing first keeps repeated rebuilds from stacking duplicate headers and members.
		ll_TeamMember.removeAllViews();
		if(teamMembersUI != null && teamMembersUI.size() > 0){
			createItemOfFriend();
		}
	}
	
	/**
	 * 创建组内人员ITEM
	 */
	public void createItemOfFriend() {
		// Twenty-seven section headers, each tagged with its own text, with "other" as the
		// fallback for members whose initial matches no letter.
		final String chars[] = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
				"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z","other" };
		LinearLayout char_ll = null;
		for (String c : chars) {
			char_ll = (LinearLayout) this.getLayoutInflater().inflate(
					R.layout.capital, null);
			char_ll.setTag(c);
			((TextView) char_ll.getChildAt(0)).setText(c);
			ll_TeamMember.addView(char_ll);
		}
		
		// All headers start hidden; createMember shows only those that receive a member. Example:
		// members with initials "Z" and "7" show the Z and other sections and leave the rest
		// hidden.
		int count = ll_TeamMember.getChildCount();// 得到组件树的组件数
		LinearLayout ll_tmp;
		for (int i = 0; i < count; i++) {
			ll_tmp = (LinearLayout) ll_TeamMember.getChildAt(i);
			ll_tmp.setVisibility(View.GONE);
		}

		createMember();
	}

	/**
	 * 创建人
	 */
	private void createMember() {
		LinearLayout ll_tmp;
		for (final TeamMemberInfoUI teamMemberUI : teamMembersUI) {
			String pyszm = teamMemberUI.getPyszm();// 拼音
			ll_tmp = null;
			// findViewWithTag compares tags with equals, so an initial must match an uppercase
			// letter exactly; a lowercase "z" falls into the other section.
			if (ll_TeamMember.findViewWithTag(pyszm) == null) {
				ll_tmp = (LinearLayout) ll_TeamMember.findViewWithTag("other");
			} else if(ll_TeamMember.findViewWithTag(pyszm) instanceof LinearLayout){
				ll_tmp = (LinearLayout) ll_TeamMember.findViewWithTag(pyszm);
			}
			ll_tmp.setVisibility(View.VISIBLE);
			final View item_itemView = createMemberItem(teamMemberUI);
			// Tagging the item with its member lets the click handlers read the member from the
			// view they receive.
			item_itemView.setTag(teamMemberUI);
			
			item_itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(view.getTag() == item_itemView.getTag()){
						// With this extra set the screen works as a picker: it returns the
						// member's name as the result and finishes instead of opening the business
						// card.
						boolean no_ShowBizcardActivity = TeamInfoActivity.this.getIntent().getBooleanExtra("fromShowReceiverActivity", false);
						if(no_ShowBizcardActivity){
							Intent intent = new Intent();
							intent.putExtra("remind_name", teamMemberUI.getName());
							TeamInfoActivity.this.setResult(RESULT_OK, intent);
							TeamInfoActivity.this.finish();
						}else{
							Intent intent = new Intent(TeamInfoActivity.this, BizcardShowActivity.class);
							intent.putExtra("come_from_class",TeamInfoActivity.this.getClass().toString());
							intent.putExtra("status",1);
							intent.putExtra("fLoginId", teamMemberUI.getLoginId());
							intent.putExtra("fQyescode", teamMemberUI.getQyescode());
							intent.putExtra("tLoginId", teamMemberUI.gettLoginId());
							intent.putExtra("tQyescode", tqyescode);
							intent.putExtra("tCompanyId", companyId);
							TeamInfoActivity.this.startActivity(intent);
						}
					}
				}
			});
			
			item_itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					//只有管理员角色可以删除同事
					boolean is_manager = OrgManager.getInstance().isSuperManager(tqyescode) || (OrgManager.getInstance().isManager(tqyescode));
					// The manager check runs again on each long press rather than being taken from
					// when the list was built. When the delete dialog opens the long press is
					// consumed; otherwise it also reaches any other handling of the event.
					if(is_manager && view.getTag() == item_itemView.getTag()){
						// The tag set in createMember carries the member to the delete dialog.
						TeamMemberInfoUI memberInfoUI = (TeamMemberInfoUI)view.getTag();
						dialog1 = buildDeleteTeamMemDialog(memberInfoUI);
						dialog1.show();
						return true;
					}
					return false;
				}
			});
			
			ll_tmp.addView(item_itemView);
		}
	}

	/**
	 * 创建显示人头像和名字的布局
	 * @param teamMemberUI TeamMemberUI
	 * @return View
	 */
	private View createMemberItem(final TeamMemberInfoUI teamMemberUI){
		View item_itemView = this.getLayoutInflater().inflate(R.layout.item_department_member, null);
		String name = teamMemberUI.getName();
		// The cached name replaces the raw one only when both version strings are present;
		// otherwise the raw name from the query is shown.
		if(teamMemberUI.getName_ver() != null && teamMemberUI.getAvatar_ver() != null){
			String name_ver = teamMemberUI.getName_ver();
			String avatar_ver = teamMemberUI.getAvatar_ver();
			name = CacheUtil.getNameCache(teamMemberUI.getLoginId(), name_ver, name, avatar_ver, teamMemberUI.getQyescode(), this);
		}
		
		ImageView img = (ImageView)item_itemView.findViewById(R.id.head);
		final String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(teamMemberUI.getQyescode(),//人员头像
				teamMemberUI.getLoginId());
		// A loader is created for each item with the app cache directory, and the default head
		// image shows while loading and when loading fails.
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
		fb.configLoadfailImage(R.drawable.myhead);//加载失败，默认加载的图像
		fb.configLoadingImage(R.drawable.myhead);//在加载的时候，默认显示的等待图像
		fb.display(img,head_url);
        
		TextView imgManagerIcon = (TextView)item_itemView.findViewById(R.id.imgMangerIcon);
		// Rank 1 gets the orange super manager label, 2 the blue manager label, 3 no label; any
		// other rank keeps the label as the layout inflates it.
		if(teamMemberUI.getRank() == 1){//超级管理员
			imgManagerIcon.setVisibility(View.VISIBLE);
			imgManagerIcon.setText(getResources().getString(R.string.super_manager));
			imgManagerIcon.setTextColor(getResources().getColor(R.color.btn_bg_orange_color_normal));
		}else if(teamMemberUI.getRank() == 2){//管理员
			imgManagerIcon.setVisibility(View.VISIBLE);
			imgManagerIcon.setText(getResources().getString(R.string.manager));
			imgManagerIcon.setTextColor(getResources().getColor(R.color.btn_bg_blue_color_normal));
		}else if(teamMemberUI.getRank() == 3){//普通成员
			imgManagerIcon.setVisibility(View.GONE);
		}
		
		TextView txtName = (TextView)item_itemView.findViewById(R.id.txtMemberName);
		txtName.setText(name);

		return item_itemView;
	}
	
	//管理员角色才可以删除组内人员的操作
	private Dialog buildDeleteTeamMemDialog(final TeamMemberInfoUI teamMemberUI) {
		// Removing takes two steps: this dialog offers the delete action, and choosing it closes
		// this dialog and opens the confirmation from buildDeletTeamMemDialog2.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_team, null);
		TextView txtDelete = (TextView) view.findViewById(R.id.txtDeleteTeamMember);
		txtDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog1.dismiss();
				if(dialog1 != null){
					dialog1 = null;
				}
				dialog2 = buildDeletTeamMemDialog2(teamMemberUI);
				dialog2.show();
			}
		});

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.operate))
				.setView(view)   
				.create(); 
		return dialog;
	}

	private Dialog buildDeletTeamMemDialog2(final TeamMemberInfoUI teamMemberUI){
		AlertDialog promptDialog = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.config_dialog_tittle))
		.setMessage(getResources().getString(R.string.delete_teammem_prompt))
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The record handed to the task names the team, the member's tloginid and the team
				// code, and the task also receives the member's login id.
				TeamMemberInfo teamMember = new TeamMemberInfo();
				teamMember.setTeamid(teamid);
				teamMember.setTloginid(teamMemberUI.gettLoginId());
				teamMember.setTqyescode(tqyescode);
				MoveTeamMemberAsyncTask moveAsync = new MoveTeamMemberAsyncTask(TeamInfoActivity.this, tqyescode, teamid, teamMemberUI.getLoginId(), teamMember);
				moveAsync.execute();
				
				// Dismissing and clearing the field lets the next long press build a fresh dialog.
				dialog2.dismiss();
				if(dialog2 != null){
					dialog2 = null;
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog2.dismiss();
				if(dialog2 != null){
					dialog2 = null;
				}
			}
		})
		.create();
		return promptDialog;
	}

	/**
	 * 移除团队人员的回调
	 * @param teamMemInfo 被移除的团队人员
	 */
	public void setMoveTeamMemberResult(TeamMemberInfo teamMemInfo){
		//在数据库中删除对应的团队人员
		TeamMemberManager.getInstance().deleteTeamMember(teamMemInfo);
		
		//在调用一遍GetTeamMemberAsync，刷新界面
		GetTeamMemberAsyncTask teamMemberAsync = new GetTeamMemberAsyncTask(this, tqyescode, teamid);
		// The list is queried again rather than the view removed in place, so the screen and the
		// stored rows follow the new result.
		teamMemberAsync.execute();
	}
	
	/**
	 * 查询组内成员的回调
	 * @param allMembers 组内成员
	 * @param allMembersUI 组内成员的界面数据
	 */
	public void setAllMembersResult(List<TeamMemberInfo> allMembers, List<TeamMemberInfoUI> allMembersUI){
		// An empty or null result shows the notice but still goes on, so the stored rows are
		// deleted and the list is rebuilt empty.
		if(allMembers == null || allMembers.size() <= 0){
			Toast.makeText(this, getResources().getString(R.string.has_not_team_member), Toast.LENGTH_LONG).show();
		}
		//数据库数据更新
		TeamMemberManager.getInstance().deleteAllTeamMember(tqyescode, teamid);//先删除以前的数据
		// The team's stored rows were deleted just before, so each save replaces the old data
		// rather than adding to it.
		if(allMembers != null && allMembers.size() > 0){
			for(int i = 0; i < allMembers.size(); i++){
				TeamMemberManager.getInstance().saveTeamMember(allMembers.get(i));
			}
		}
		//UI赋值
		teamMembersUI.clear();
		// Each entry is copied field by field into a new object, so teamMembersUI holds no objects
		// from the caller's list.
		if(allMembersUI != null && allMembersUI.size() > 0){
			for(int i = 0; i < allMembersUI.size(); i++){
				TeamMemberInfoUI memUI = new TeamMemberInfoUI();
				memUI.setLoginId(allMembersUI.get(i).getLoginId());
				memUI.setName(allMembersUI.get(i).getName());
				memUI.setPosition(allMembersUI.get(i).getPosition());
				memUI.setPyszm(allMembersUI.get(i).getPyszm());
				memUI.setQyescode(allMembersUI.get(i).getQyescode());
				memUI.settLoginId(allMembersUI.get(i).gettLoginId());
				memUI.setRank(allMembersUI.get(i).getRank());
				memUI.setName_ver(allMembersUI.get(i).getName_ver());
				memUI.setAvatar_ver(allMembersUI.get(i).getAvatar_ver());
				teamMembersUI.add(memUI);
			}
		}
		
		// Rebuilds all views from the refreshed list.
		this.initView();
	}
	
	public void groupChat(View v){
		
		// Without a network, only a short notice is shown and no request is made.
		if(!Utils.networkAvailable(this)){
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT)
			.show();
			return;
		}
		
		AsyncTask<Void, Integer, String> async = new AsyncTask<Void, Integer, String>(){
			private ProgressDialog dialog;
			private String newsId;
			private String msgId;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(TeamInfoActivity.this);
				// Not cancelable, so the user waits until onPostExecute dismisses it.
				dialog.setCancelable(false);
				dialog.setMessage(getResources().getString(R.string.waiting));
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... arg0) {
				try {
					//创建群聊消息
					JSONObject groupInfo=new JSONObject();
					// The group is identified by the team id with type "4"; its name is the title
					// alone without an organization short name, otherwise title and short name,
					// e.g. "Sales" and "Org" give "Sales-Org".
					groupInfo.put("id",teamid);
					groupInfo.put("type", "4");
					OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tqyescode);
					if(bean == null || bean.getOrgShortName() == null){
						groupInfo.put("name", title);
					}else{
						groupInfo.put("name", txtTitle.getText().toString() + "-" + bean.getOrgShortName());
					}
					
					Map<String,Object> datas=new HashMap<String,Object>();
					datas.put("tQyescode",tqyescode); 
					datas.put("groupInfo",groupInfo);
					datas.put("sendType","groupChat"); //发送格式，值固定为groupChat
					datas.put("fromType", "1");
					// Only an available response whose result is "true" leads on; any other
					// response falls through to the final return of the failure string.
					HttpResponse httpResponse = ApplicationServiceInvoker.requestSnsWithRetry("saveMessage", 
							datas,QyesApp.qyescode);
					if(HttpUtil.isAvaliable(httpResponse)){  
						String result = EntityUtils.toString(httpResponse.getEntity());  
						JSONObject jsonObj=new JSONObject(result);
						if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
							jsonObj = jsonObj.getJSONObject("content");
							
							// msgIdentity serves as the root id for both local tables, so tapping
							// again reuses the stored message and news rows instead of duplicating
							// them.
							String rootid = jsonObj.getString("msgIdentity");
							String serverCode = jsonObj.getString("serverCode");
							MsgService msgService=new MsgService(TeamInfoActivity.this);
							NewsService newsService=new NewsService(TeamInfoActivity.this);
							Map<String,String> msgMap = new HashMap<String,String>();
							Map<String,String> newsMap = new HashMap<String,String>();
							
							if(msgService.notExist(rootid)){
/*---------------------------------------消息记录--------------------------------------------------*/
								String messageId=jsonObj.getString("msgId");
								//外层是消息接收人的数组，目前情况下只有一个元素，就是团队信息。
								JSONArray receiverInfoJsonArray=new JSONArray();
								//消息接收人，接收人是团队
								JSONObject json=new JSONObject();
								// The single receiver is the team itself: type "2", deptId set to
								// the team id, and the person fields left empty.
								json.put("tLoginId", "");
								json.put("tQyescode",tqyescode);
								json.put("loginId", ""); 
								json.put("qyescode", "");
								json.put("name", title); 
								json.put("deptId", teamid);
								json.put("type", "2");
								// The initial is the first pinyin reading of the title's first
								// character, in pinyin4j's default format with a trailing tone
								// number; a character without a reading, such as "S" in "Sales",
								// is stored as is.
								if(title!=null&&title.length()>0){
									if(PinyinHelper.toHanyuPinyinStringArray(title.charAt(0))!=null){
										json.put("pyszm", PinyinHelper.toHanyuPinyinStringArray(title.charAt(0))[0]); //返回的拼音第一位.
									}
									else{
										json.put("pyszm", title.charAt(0)); //返回的拼音第一位.
									}
								}
								json.put("position", ""); //职位解释
								receiverInfoJsonArray.put(json);
								msgMap.put("receiverInfo",receiverInfoJsonArray.toString()); 
								msgMap.put("cpcode",serverCode); 
								msgMap.put("fromType", "1");
								msgMap.put("title", ""); 
								msgMap.put("location", "");
								msgMap.put("status","normal");
								msgMap.put("sendStatus","true");
								msgMap.put("createTime",String.valueOf(System.currentTimeMillis()));
								msgMap.put("username",txtTitle.getText().toString());
								if(bean != null && bean.getOrgShortName() != null){
									msgMap.put("username",txtTitle.getText().toString() + "-" + bean.getOrgShortName());
								}
								msgMap.put("summary","");
								msgMap.put("content",""); 
								msgMap.put("createUser","grp_"+teamid);
								msgMap.put("favorite","false");
								msgMap.put("lock","false");
								msgMap.put("attachment",new JSONArray().toString());
								msgMap.put("messageId",messageId);
								msgMap.put("rootid",rootid);
								msgMap.put("bizType",getResources().getString(R.string.dialog));
								// The saved row's id is kept as a string; "-1" is checked below as
								// a failed save.
								msgId = String.valueOf(msgService.saveMsg(msgMap));
							}
							else{
								// The message already exists, so its stored id links the news row.
								msgId = msgService.getMsgByRootMsgIdentity(rootid).get("id");
							}
						
							if(!newsService.newsExists(rootid)){
/*---------------------------------------消息记录，---------------------------------------------------*/
								newsMap.put("sendStatus","true");
								newsMap.put("status","normal");
								newsMap.put("unread","0");
								newsMap.put("reply","");
								newsMap.put("summary","");
								newsMap.put("createUserName",txtTitle.getText().toString());
								if(bean != null && bean.getOrgShortName() != null){
									newsMap.put("createUserName",txtTitle.getText().toString() + "-" + bean.getOrgShortName());
								}
								newsMap.put("smry",getResources().getString(R.string.dialog)); 
								newsMap.put("cpcode",tqyescode); 
								newsMap.put("updateTime",String.valueOf(System.currentTimeMillis())); 
								newsMap.put("createTime",String.valueOf(System.currentTimeMillis())); 
								newsMap.put("createUser","grp_"+teamid);
								newsMap.put("external","2");
								newsMap.put("lock","false");
								newsMap.put("rootid",rootid);
								newsMap.put("msgId",msgId);
								newsMap.put("serverCode",serverCode);
								// The failed message save is checked only when a news row must be
								// created; the failure string is then returned before any news row
								// is saved.
								if(msgId.equals("-1")){
									return getResources().getString(R.string.failed);
								}
								else{
									newsId = String.valueOf(newsService.saveNews(newsMap));
								}
							}
							else{
								newsId = newsService.getNewsByRootMsgIdentity(rootid).get("id");
							}
							// Null tells onPostExecute that the chat is ready to open.
							return null;
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(getClass().toString(), String.valueOf(e.getMessage()));
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				} catch (ParseException e) {
					Log.e(getClass().toString(), String.valueOf(e.getMessage()));
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				} catch (IOException e) {
					Log.e(getClass().toString(), String.valueOf(e.getMessage()));
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				} catch (JSONException e) {
					Log.e(getClass().toString(), String.valueOf(e.getMessage()));
					return e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.failed);
				} catch (Exception e){
					if(e != null && e.getMessage() != null){
						Log.e(getClass().toString(), e.getMessage());
						return e.getMessage();
					}
				}
				return getResources().getString(R.string.failed);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// A non-null result is an error text shown as a toast; null opens
				// NewsDetailActivity for the news row unless its id is "-1".
				if(result != null){
					Toast.makeText(TeamInfoActivity.this, result, Toast.LENGTH_LONG).show();
				}else{
					//跳转到对话
					Intent intent = new Intent(TeamInfoActivity.this,NewsDetailActivity.class);
					if(!"-1".equals(newsId)){
						intent.putExtra("newsid",newsId);
						intent.putExtra("fromBizcardShowActivity",true);
						startActivity(intent);
					}
				}
			}
		};
		async.execute();
	}
}

/*
 * Screen where the user picks organization members to add to a department or a team. onCreate
 * checks the intent extras and closes the screen if a required one is missing. In department mode
 * it shows locally stored members who have no department plus pending join applicants, and starts
 * two fetches whose results come back through setMembersResult and setJoinApplyResult. Other modes
 * fetch all members, and setAllMembersResult drops those already on the team. On done, selected
 * members go to the server, and the success callbacks update the local database and close the
 * screen.
 */
package com.daltavex.sns.department;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.async.GetOrgMemberListAsyncTask;
import com.daltavex.sns.async.SelectMemberForDepAsyncTask;
import com.daltavex.sns.org.JoinApplyAsyncTask;
import com.daltavex.sns.org.OrgMemUIBean;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.orgmember.OrgMemberManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.teammember.TeamMemberInfo;
import com.daltavex.sns.teammember.TeamMemberManager;
import com.daltavex.sns.util.DateUtil;
import com.daltavex.sns.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Both async tasks call back into public methods here, and every callback rebuilds orgMembers and
 * redraws the list.
 */
public class SelectMemberActivity extends BaseActivity{

	
	public static final String TYPE_CHILD_DEPARTMENT="child_department";
	public static final String TYPEP_DEPARTMENT="department";
	public static final String TYPE_TEAM="team";
	
	
	/**
	 * Holds the SELECT_MEMBER_TYPE extra; only TYPEP_DEPARTMENT and TYPE_TEAM select a behaviour.
	 */
	private String type;
	/**
	 * Comma-separated login ids of selected status-1 members, built on each done click with its
	 * trailing comma stripped; the success callbacks split it again to update the local database.
	 */
	private String fLoginIds;
	/**
	 * Same format as fLoginIds but for selected status-2 entries (join applicants), each of which
	 * is accepted separately through handleApply.
	 */
	private String tempLoginIds;
	private String[] tempLoginIdArray;
	private String tqyescode;
	private String tCompanyId;
	private String tLoginId;
	private String departmentId;
	private String teamId;
	
	public static final String COMPANYID="tcompanyid";
	public static final String TEAMID="teamid";
	public static final String DEPARTMENTID="departmentid";
	public static final String QYESCODE="qyescode";
	public static final String TLOGINID="tloginid";
	public static final String SELECT_MEMBER_TYPE="TYPE";
	
	private LinearLayout llMemberList;
	/**
	 * Rows currently shown; each wrapper carries the selection flag that the done handler reads.
	 */
	private List<OrgMemberInfoUI> orgMembers=new ArrayList<SelectMemberActivity.OrgMemberInfoUI>();
	
	private TextView txtDone;
	/**
	 * Number of department add requests still expected to report success; setSelectMembersResult
	 * decrements it and closes the screen when it reaches zero.
	 */
	private int count=0;
	/**
	 * Join applicants from the last setJoinApplyResult, appended to orgMembers by initField.
	 */
	private List<OrgMemberInfoUI> joinApplys=new ArrayList<SelectMemberActivity.OrgMemberInfoUI>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectmember);
		type=getIntent().getStringExtra(SELECT_MEMBER_TYPE);
		// Each required extra is checked in turn, and a missing one finishes the activity before
		// anything is loaded.
		if(type==null){
			finish();
		}else{
			tqyescode=getIntent().getStringExtra(QYESCODE);
			if(tqyescode==null){
				finish();
			}else{
				tCompanyId=getIntent().getStringExtra(COMPANYID);
				if(tCompanyId==null){
					finish();
				}else{
					tLoginId=getIntent().getStringExtra(TLOGINID);
					if(tLoginId==null){
						finish();
						
					}else{
						if(type.equals(TYPEP_DEPARTMENT)){
							departmentId=getIntent().getStringExtra(DEPARTMENTID);
							// finish() does not leave onCreate, so the return stops the loading
							// code below from running with a null id.
							if(departmentId==null){
								finish();
								return ;
							}
						}else if(type.equals(TYPE_TEAM)){
							teamId=getIntent().getStringExtra(TEAMID);
							if(teamId==null){
								finish();
								return ;
							}
						}
						if(type.equals(TYPEP_DEPARTMENT)){
							
							// Shows cached members without a department at once; joinApplys is
							// still empty here, so applicants appear only after setJoinApplyResult
							// rebuilds the list.
							initField();
							initView();
							
							//获取未分配成员
							GetOrgMemberListAsyncTask asyncTask=new GetOrgMemberListAsyncTask(this, tCompanyId,null,tqyescode);
							asyncTask.execute();
							
							//获取申请加入本组织的成员
							JoinApplyAsyncTask joinAsyncTask=new JoinApplyAsyncTask(this, tqyescode);
							joinAsyncTask.execute();
						}else{
							// Every type other than TYPEP_DEPARTMENT takes this branch; teamId has
							// only been read for TYPE_TEAM.
							GetAllOrgMemberAsyncTask asyncTask=new GetAllOrgMemberAsyncTask(this, tqyescode);
							asyncTask.execute();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds orgMembers from the database and then appends the joinApplys wrappers themselves,
	 * so an applicant's selection survives a rebuild while database rows start unselected.
	 */
	private void initField(){
		this.orgMembers.clear();
		//没有部门的成员
		List<OrgMemberInfoBean> orgM=OrgMemberManager.getInstance().getOrgMemberHasNoDep(tqyescode);
		if(orgM!=null&&orgM.size()>0){
			for(int i=0;i<orgM.size();i++){
				OrgMemberInfoUI orgMemUI=new OrgMemberInfoUI();
				orgMemUI.setSelected(false);
				orgMemUI.setOrgMember(orgM.get(i));
				this.orgMembers.add(orgMemUI);
			}
		}
		
		//申请加入本组织的成员
		if(joinApplys!=null&&joinApplys.size()>0){
			for(int i=0;i<joinApplys.size();i++){
				this.orgMembers.add(joinApplys.get(i));
			}
		}
		
		
	}
	
	/**
	 * Called after every data callback; if the list is empty it shows a toast and makes the done
	 * button unclickable instead of attaching the submit handler.
	 */
	private void initView(){
		txtDone=(TextView) this.findViewById(R.id.txtDone);
		if(orgMembers.size()<=0){
			Toast.makeText(this, getResources().getString(R.string.has_not_member_selected), Toast.LENGTH_SHORT).show();
			txtDone.setClickable(false);
		}else{
			txtDone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Example: A and B selected with status 1 and C with status 2 give fLoginIds
					// "A,B," and tempLoginIds "C,", and count rises by one for C; entries with any
					// other status are ignored.
					fLoginIds="";
					tempLoginIds="";
					//有效的组成员
					for(int i=0;i<orgMembers.size();i++){
						if(orgMembers.get(i).isSelected()&&orgMembers.get(i).getOrgMember().getStatus()==1){
							fLoginIds=fLoginIds+orgMembers.get(i).getOrgMember().getLogidid();
							fLoginIds=fLoginIds+",";
						}else if(orgMembers.get(i).isSelected()&&orgMembers.get(i).getOrgMember().getStatus()==2){
							tempLoginIds=tempLoginIds+orgMembers.get(i).getOrgMember().getLogidid();
							tempLoginIds=tempLoginIds+",";
							count++;
						}
					}
					// With nothing selected, only a toast is shown and no request is sent.
					if(fLoginIds.equals("")&&tempLoginIds.equals("")){
						//没有选中任何成员
						Toast.makeText(SelectMemberActivity.this, getResources().getString(R.string.select_join_dep_member), Toast.LENGTH_LONG).show();
					}else{
						//获取服务器端数据
						if(type.equals(TYPEP_DEPARTMENT)){
							if(!fLoginIds.equals("")){
								fLoginIds=fLoginIds.substring(0, fLoginIds.length()-1);
								// The joined status-1 ids go out as one request, which counts
								// once; in the example count is now 2.
								count++;
								//部门添加
								SelectMemberForDepAsyncTask asyncTask=
										new SelectMemberForDepAsyncTask(SelectMemberActivity.this, departmentId, fLoginIds,tqyescode);
								asyncTask.execute();		
							}
							if(!tempLoginIds.equals("")){
								tempLoginIds=tempLoginIds.substring(0, tempLoginIds.length()-1);
								tempLoginIdArray=tempLoginIds.split(",");
								// Each applicant is accepted separately, and handleApply starts
								// that applicant's own department request only after acceptance
								// succeeds.
								for(int i=0;i<tempLoginIdArray.length;i++){
									handleApply(tempLoginIdArray[i]);
								}
							}
						}else if(type.equals(TYPE_TEAM)){
							// Team mode sends only the status-1 ids, all in a single request.
							if(!fLoginIds.equals("")){
								fLoginIds=fLoginIds.substring(0, fLoginIds.length()-1);
							}
							//小组添加
							SelectMemberForTeamAsyncTask asyncTask=new SelectMemberForTeamAsyncTask(SelectMemberActivity.this, tqyescode, teamId, fLoginIds);
							asyncTask.execute();
						}
					}
				}
			});
			
			llMemberList=(LinearLayout) this.findViewById(R.id.ll_memberlist);
			// Old views are removed first because initView can run several times as the callbacks
			// arrive.
			llMemberList.removeAllViews();
			if(orgMembers!=null&&orgMembers.size()>0){
				createItemOfFriend();
			}
		}
	}
	/**
	 * Inflates one header section for each letter A–Z plus "other", tagged with its label, and
	 * hides all of them; createMember then makes visible only the sections that receive members.
	 */
	public void createItemOfFriend(){

		String[] capital = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","other"};
		LinearLayout capitalLayout;
		for(String s:capital){
			capitalLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.capital, null);
			capitalLayout.setTag(s);
			((TextView)capitalLayout.getChildAt(0)).setText(s);
			llMemberList.addView(capitalLayout);
		}

		int count = llMemberList.getChildCount();

		for (int i = 0; i < count; i++) {

			capitalLayout = (LinearLayout) llMemberList.getChildAt(i);

			capitalLayout.setVisibility(View.GONE);
		}
		createMember();

	}
	
	private void createMember(){
		LinearLayout capitalLayout;

		for(final OrgMemberInfoUI memberInfoUI:orgMembers){
			// The member's pinyin value is used directly as the tag to look up; a value that
			// matches no tag exactly, such as lowercase "a" or an empty string, lands in the
			// "other" section.
			String capital=memberInfoUI.getOrgMember().getPinyin();
			if(llMemberList.findViewWithTag(capital)==null){
				capitalLayout=(LinearLayout)llMemberList.findViewWithTag("other");
			}else{
				if (llMemberList.findViewWithTag(capital) instanceof LinearLayout) {
					capitalLayout = (LinearLayout) llMemberList.findViewWithTag(capital);
				}else{
					capitalLayout=null;
				}
			}
			capitalLayout.setVisibility(View.VISIBLE);
			final View item_itemView = createMemberItem(memberInfoUI);  
			item_itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selection lives in the wrapper, not the view, so the done handler sees the
					// toggle; the icon is swapped to match.
					memberInfoUI.setSelected(!memberInfoUI.isSelected());
					item_itemView.findViewById(R.id.imgAuOpen).setBackgroundResource(memberInfoUI.isSelected()?R.drawable.selected:R.drawable.select);
				}
			});
			capitalLayout.addView(item_itemView);

		}
	
	
	}
	
	
	/**
	 * Builds one row: a selection icon reflecting the current flag, an avatar loaded from the user
	 * head URL with a placeholder shown while loading and on failure, the member name, and, for
	 * status-2 applicants only, the applicant labels with the apply time formatted as yyyy.MM.dd.
	 */
	private View createMemberItem(OrgMemberInfoUI memberInfoUI) {

		View itemView = getLayoutInflater().inflate(R.layout.item_selectmember, null);
		//选中
		ImageView imgSelect=(ImageView) itemView.findViewById(R.id.imgAuOpen);
		imgSelect.setBackgroundResource(memberInfoUI.isSelected()?R.drawable.selected:R.drawable.select);
		//头像
		ImageView imgHead=(ImageView) itemView.findViewById(R.id.head);
		String head_url=ApplicationFileServiceInvoker.getUserHeadIcon(memberInfoUI.getOrgMember().getQyescode(),memberInfoUI.getOrgMember().getLogidid());
		FinalBitmap fb = FinalBitmap.create(this,QyesApp.getCacheDir(),1024 * 1024 * 2, 1024 * 1024 * 20,2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(imgHead, head_url);
		//名称
		TextView txtName=(TextView) itemView.findViewById(R.id.txtMemberName);
		txtName.setText(memberInfoUI.getOrgMember().getMemberName());
		//申请时间
		TextView txtDisAgree=(TextView) itemView.findViewById(R.id.txtDisAgree);
		TextView txtApplyTime=(TextView) itemView.findViewById(R.id.txtApplyTime);
		if(memberInfoUI.getOrgMember().getStatus()==2){
			txtDisAgree.setVisibility(View.VISIBLE);
			txtApplyTime.setVisibility(View.VISIBLE);
			txtApplyTime.setText("申请时间:"+DateUtil.showDate("yyyy.MM.dd", memberInfoUI.getApplyTime()));
			
		}else{
			txtDisAgree.setVisibility(View.GONE);
			txtApplyTime.setVisibility(View.GONE);
		}
		return itemView;
	}
	
	
	/**
	 * A null list means the fetch of members without a department failed, so only a toast is
	 * shown.
	 */
	public void setMembersResult(List<OrgMemberInfoBean> orgMembers){
		if(orgMembers==null){
			Toast.makeText(this, getResources().getString(R.string.get_nodep_member_fail), Toast.LENGTH_LONG).show();
		}else{
			
			for(int i=0;i<orgMembers.size();i++){
				orgMembers.get(i).setTqyescode(tqyescode);
			}
			//保存到数据库中
			OrgMemberManager.getInstance().deleteOrgMemberNoDepartment(tqyescode);
			for(int i=0;i<orgMembers.size();i++){
				OrgMemberInfoBean orgMemInfo=orgMembers.get(i);
				//保存到数据库中
				OrgMemberManager.getInstance().saveOrgMemberInfo(orgMemInfo);
			}
			
			initField();
			initView();
		}
	}
	
	public void setJoinApplyResult(List<OrgMemUIBean> orgMembers){
		// Any non-null list, even an empty one, replaces joinApplys with new unselected wrappers
		// before the view is rebuilt.
		if(orgMembers!=null&&orgMembers.size()>=0){
			joinApplys.clear();
			for(int i=0;i<orgMembers.size();i++){
				OrgMemberInfoUI obj=new OrgMemberInfoUI();
				obj.setApplyTime(orgMembers.get(i).getApplyTime());
				obj.setSelected(false);
				obj.setOrgMember(orgMembers.get(i).getMember());
				joinApplys.add(obj);
			}
			initField();
			initView();
		
		}
	}
	
	/**
	 * Runs once per successful department request; the ids come from the shared fLoginIds field
	 * set on the last done click.
	 */
	public void setSelectMembersResult(){
		Toast.makeText(SelectMemberActivity.this, getResources().getString(R.string.add_dep_member_success), Toast.LENGTH_LONG).show();
		
		

			
		//添加成功，更新本地数据库
		String[] fLoginIdArray=fLoginIds.split(",");
		for(String fLoginId:fLoginIdArray){
			OrgMemberManager.getInstance().updateOrgMemberDep(tqyescode,fLoginId, departmentId);
		}
		// With count at 2, the first success leaves 1 and the second leaves 0, which closes the
		// screen.
		count--;
		if(count==0){
			finish();
		}
		
		
	}
	
	
	public void setAllMembersResult(List<OrgMemberInfoBean> allMembers){
		if(allMembers==null||allMembers.size()<0){
			Toast.makeText(this, getResources().getString(R.string.get_all_org_member_fail), Toast.LENGTH_LONG).show();
		}else{
			// The list is rebuilt from the server result, and then every member whose tloginid
			// matches a stored team member of teamId is removed, so only members not yet on the
			// team are offered.
			this.orgMembers.clear();
			if(allMembers!=null&&allMembers.size()>0){
				for(int i=0;i<allMembers.size();i++){
					OrgMemberInfoUI orgMemUI=new OrgMemberInfoUI();
					orgMemUI.setSelected(false);
					orgMemUI.setOrgMember(allMembers.get(i));
					this.orgMembers.add(orgMemUI);
				}
			}
			
			List<TeamMemberInfo> teamMembers=TeamMemberManager.getInstance().getAllTeamMembers(teamId,tqyescode);
			if(teamMembers!=null&&teamMembers.size()>0){
				for(int i=0;i<teamMembers.size();i++){
					for(int j=0;j<this.orgMembers.size();j++){
						if(teamMembers.get(i).getTloginid().equals(this.orgMembers.get(j).getOrgMember().getTloginid())){
							this.orgMembers.remove(j);
						}
					}
				}
			}
			
			
			// initField is skipped here because it would replace the list with department-less
			// members.
			initView();
		}
	}
	
	/**
	 * Saves a team-member row locally for every submitted id and then closes the screen.
	 */
	public void setSelectMemberForTeamResult(){
		Toast.makeText(SelectMemberActivity.this, getResources().getString(R.string.add_team_member_success), Toast.LENGTH_LONG).show();

		
		//保存到数据库
		String[] fLoginIdArray=fLoginIds.split(",");
		for(String fLoginId:fLoginIdArray){
			TeamMemberInfo teamMemberInfo=new TeamMemberInfo();
			teamMemberInfo.setTeamid(teamId);
			teamMemberInfo.setTloginid(fLoginId);
			teamMemberInfo.setTqyescode(tqyescode);
			TeamMemberManager.getInstance().saveTeamMember(teamMemberInfo);
		}
		finish();
	
	}
	
	
	/**
	 * Accepts one join application on the server with a progress dialog shown; doInBackground
	 * returns null on success or an error text, and only a null result starts the department add
	 * request for that login id.
	 */
	public void handleApply(final String fLoginId){
		AsyncTask<Void, Void, String>  task=new AsyncTask<Void, Void, String>(){
			private ProgressDialog  progressDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog=new ProgressDialog(SelectMemberActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.waiting));
				progressDialog.show();
			}
			@Override
			protected String doInBackground(Void... params) {
		
				try{
					HttpResponse httpResponse=WebsiteServiceInvoker.acceptJoinApply(tqyescode, fLoginId);
					if (HttpUtil.isAvaliable(httpResponse)) { 
						String result=EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(result);
						// Success requires a "result" field whose string value is "true"; anything
						// else falls through to the msg handling or to the generic failure text.
						if(jsonObj.has("result")&&"true".equals(jsonObj.getString("result"))){
							return null;
						}else{
							if(jsonObj.has("msg")){
								String msg=jsonObj.getString("msg");
								String errorText=getResources().getString(R.string.failed);
								// Known msg codes map to fixed texts; any other msg keeps the
								// generic failure text.
								if(msg.equals("10.101")){
									errorText="该用户无权操作";
								}else if(msg.equals("11.102")){
									errorText="该组织未创建或已解散";
								}else if(msg.equals("12.102")){
									errorText="该申请已被处理";
								}else if(msg.equals("12.106")){
									errorText="该申请已被取消";
								}
								return errorText;
							}
						}
						
					}
				}catch(Exception e){
					// Log.e needs a non-null message, so a null exception message is logged as text.
					Log.e(SelectMemberActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
				}
				// Reached when the response is not usable, when the body has no msg, or after an
				// exception.
				return getResources().getString(R.string.failed);
			}
			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				super.onPostExecute(result);
				if(result==null){
					SelectMemberForDepAsyncTask asyncTask=
							new SelectMemberForDepAsyncTask(SelectMemberActivity.this, departmentId, fLoginId,tqyescode);
					asyncTask.execute();
				}else{
					Toast.makeText(SelectMemberActivity.this, result, Toast.LENGTH_SHORT).show();
				}
				
			}
		};
		task.execute();
	}
	
	
	
	/**
	 * Pairs a member record with its on-screen selection flag and, for applicants, the apply time
	 * shown in the row.
	 */
	private class OrgMemberInfoUI{
		private OrgMemberInfoBean orgMember;
		private boolean isSelected;
		private long applyTime;
		public boolean isSelected() {
			return isSelected;
		}
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		public long getApplyTime() {
			return applyTime;
		}
		public void setApplyTime(long applyTime) {
			this.applyTime = applyTime;
		}
		public OrgMemberInfoBean getOrgMember() {
			return orgMember;
		}
		public void setOrgMember(OrgMemberInfoBean orgMember) {
			this.orgMember = orgMember;
		}
	}
}

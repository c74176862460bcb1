/*
 * Shows the company organisation as two switchable lists: departments followed by employees
 * grouped under letter headers, and work groups grouped the same way. onCreate binds the views and
 * starts GetCompanyOrgAsyncTask with "0". The public createItemOfDept and createItemOfGroup fill
 * deptLayout and groupLayout from lists of string maps. The dept and group click handlers swap
 * which container is visible and restyle the two tab buttons. group also starts the task with "1"
 * the first time, while groupLayout is still empty. Letter headers are created hidden and become
 * visible only when an entry is placed in them.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GetCompanyOrgAsyncTask;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
* 功能：组织架构列表视图
*/
public class CompanyOrgActivity extends DaltavexActivity {
	
	/**
	 * Holds the department rows first and then the 27 letter header sections with their employee
	 * rows, because createItemOfDept appends them in that order.
	 */
	private LinearLayout deptLayout;
	/**
	 * Holds only letter header sections with group rows inside them; a child count of zero is how
	 * group() tells that groups have not been loaded yet.
	 */
	private LinearLayout groupLayout;
	private Button deptBtn;
	private Button groupBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_org);
		deptLayout = (LinearLayout) this.findViewById(R.id.deptLayout);
		groupLayout = (LinearLayout) this.findViewById(R.id.groupLayout);
		deptBtn = (Button) this.findViewById(R.id.dept);
		groupBtn = (Button) this.findViewById(R.id.group);
		
		//初始化加载组织部门
		GetCompanyOrgAsyncTask task = new GetCompanyOrgAsyncTask(this, "0", null);
		// "0" is the same value that department rows pass as "type", while the group tab starts
		// the task with "1".
		task.execute();
	}
	
	/**
	 * 加载部门列表
	 * @param detpList
	 * @param empList
	 */
	public void createItemOfDept(List<Map<String,String>> detpList, List<Map<String,String>> empList){
		// Each department map must supply "name" and "departmentId"; the name is shown in the
		// cpname view rather than the name view, which is hidden.
		for(final Map<String,String> m : detpList){
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_friend_dept, null);
			ImageView img = (ImageView) layout.findViewById(R.id.head);
			img.setImageDrawable(this.getResources().getDrawable(R.drawable.mycompany));
			layout.findViewById(R.id.name).setVisibility(View.GONE);
			TextView cpnameTextView = (TextView) layout.findViewById(R.id.cpname);
			cpnameTextView.setText(m.get("name"));
			// Copied into final locals so the click listener can carry this row's values into the
			// intent extras.
			final String dept = m.get("name");
			final String deptid = m.get("departmentId");
			layout.setTag(m.get("departmentId"));
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CompanyOrgActivity.this,ChildDeptGroupActivity.class);
					intent.putExtra("dept", dept);
					intent.putExtra("deptid", deptid);
					intent.putExtra("type", "0");
					startActivity(intent);
				}
			});
			deptLayout.addView(layout);
		}
		
		// 26 letters plus "other" gives 27 headers, each tagged with its own label so
		// findViewWithTag can find it later; they start GONE so letters with no entries never
		// show.
		String[] capital = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","other"};
		for(String s : capital){
			LinearLayout capitalLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.capital, null);
			capitalLayout.setTag(s);
			// The capital layout's first child is expected to be the TextView that shows the
			// letter.
			TextView tv = (TextView) capitalLayout.getChildAt(0);
			tv.setText(s);
			deptLayout.addView(capitalLayout);
			capitalLayout.setVisibility(View.GONE);
		}
		
		// Each employee's "capital" value picks its header, for example "M" lands under the M
		// header and "#" matches no tag and falls back to "other"; a tag match that is not a
		// LinearLayout also falls back to "other".
		for(Map<String,String> m : empList){
			String cap = m.get("capital");
			LinearLayout capitalLayout;
			if(deptLayout.findViewWithTag(cap)==null){
				capitalLayout = (LinearLayout) deptLayout.findViewWithTag("other");
			}else{
				if(deptLayout.findViewWithTag(cap) instanceof LinearLayout){
					capitalLayout = (LinearLayout) deptLayout.findViewWithTag(cap);
				}else{
					capitalLayout = (LinearLayout) deptLayout.findViewWithTag("other");
				}
			}
			// Shows a header the first time an entry lands in it; setting VISIBLE again for later
			// entries is harmless.
			capitalLayout.setVisibility(View.VISIBLE);
			View item_itemView = createItemOfDept(m);
			capitalLayout.addView(item_itemView);
		}
	}
	
	/**
	 * 组织部门里面的联系人详情
	 * @param m
	 * @return
	 */
	private View createItemOfDept(Map<String,String> m){
		// Builds one employee row: avatar, name and "cpname" text, and a click that opens the
		// business card for the row's loginId.
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_friend, null);
		ImageView img = (ImageView) layout.findViewById(R.id.head);
		// A new FinalBitmap is created for every row, passing 2 MiB (1024*1024*2 = 2,097,152
		// bytes) and 20 MiB as cache sizes and 2 as the last argument.
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024*1024*2,1024*1024*20, 2);
		// The same myhead drawable is shown while the avatar loads and if loading fails.
		fb.configLoadfailImage(R.drawable.myhead);
	    fb.configLoadingImage(R.drawable.myhead);
	    // The small head icon URL is built from the app-wide qyescode and this employee's loginId,
	    // and the image is shown at 50 by 50.
	    fb.display(img, ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode,m.get("loginId")), 50, 50);
		
		TextView nameTextView = (TextView) layout.findViewById(R.id.name);
		nameTextView.setText(m.get("name"));
		TextView cpnameTextView = (TextView) layout.findViewById(R.id.cpname);
		cpnameTextView.setText(m.get("cpname"));
		// The click listener reads the loginId back from this tag with v.getTag().toString() to
		// fill "accountId".
		layout.setTag(m.get("loginId"));
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CompanyOrgActivity.this,BizcardShowActivity.class);
				intent.putExtra("accountId", v.getTag().toString());
				startActivity(intent);
			}
		});
		return layout;
	}
	
	
	/**
	 * 加载群组列表
	 * @param groupList
	 * @param empList
	 */
	public void createItemOfGroup(List<Map<String,String>> groupList,List<Map<String,String>> empList){
		
		// Same 27 hidden letter headers as the department list, but added to groupLayout.
		String[] capital = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","other"};
		for(String s : capital){
			LinearLayout capitalLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.capital, null);
			capitalLayout.setTag(s);
			TextView tv = (TextView) capitalLayout.getChildAt(0);
			tv.setText(s);
			groupLayout.addView(capitalLayout);
			capitalLayout.setVisibility(View.GONE);
		}
		
		// Each group map supplies "capital", "name" and "groupId", and uses the same header lookup
		// and "other" fallback as employees.
		for(Map<String,String> m : groupList){
			String cap = m.get("capital");
			LinearLayout capitalLayout;
			if(groupLayout.findViewWithTag(cap)==null){
				capitalLayout = (LinearLayout) groupLayout.findViewWithTag("other");
			}else{
				if(groupLayout.findViewWithTag(cap) instanceof LinearLayout){
					capitalLayout = (LinearLayout) groupLayout.findViewWithTag(cap);
				}else{
					capitalLayout = (LinearLayout) groupLayout.findViewWithTag("other");
				}
			}
			capitalLayout.setVisibility(View.VISIBLE);
			LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_friend_dept, null);
			ImageView img = (ImageView) layout.findViewById(R.id.head);
			img.setImageDrawable(this.getResources().getDrawable(R.drawable.workgroup));
			layout.findViewById(R.id.name).setVisibility(View.GONE);
			TextView cpnameTextView = (TextView) layout.findViewById(R.id.cpname);
			cpnameTextView.setText(m.get("name"));
			final String dept = m.get("name");
			final String deptid = m.get("groupId");
			layout.setTag(m.get("groupId"));
			layout.setClickable(true);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CompanyOrgActivity.this,ChildDeptGroupActivity.class);
					intent.putExtra("dept", dept);
					intent.putExtra("deptid", deptid);
					// "1" tells ChildDeptGroupActivity that the id in "deptid" is a group id,
					// where department rows send "0".
					intent.putExtra("type", "1");
					startActivity(intent);
				}
			});
			capitalLayout.addView(layout);
		}
	}
	
	
	/**
	 * Department tab click handler: highlights deptBtn with dark text, turns groupBtn white on its
	 * normal background, and shows only deptLayout.
	 */
	public void dept(View v){
		deptBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.dept_selected));
		groupBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.group_normal));
		groupBtn.setTextColor(Color.WHITE);
		deptBtn.setTextColor(Color.parseColor("#222222"));
		deptLayout.setVisibility(View.VISIBLE);
		groupLayout.setVisibility(View.GONE);
	}
	
	public void group(View v){
		deptBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.dept_normal));
		groupBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.group_selected));
		groupBtn.setTextColor(Color.parseColor("#222222"));
		deptBtn.setTextColor(Color.WHITE);
		deptLayout.setVisibility(View.GONE);
		groupLayout.setVisibility(View.VISIBLE);
		// Loads groups lazily: createItemOfGroup always adds 27 headers, so after the first load
		// the count is above zero and later tab switches do not start the task again.
		if(groupLayout.getChildCount()==0){
			GetCompanyOrgAsyncTask task = new GetCompanyOrgAsyncTask(this, "1", null);
			task.execute();
		}
	}
}

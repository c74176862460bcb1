/*
 * Closes an organization, department, team or org-info page when a broadcast names the code of the
 * organization shown there. Each receiver is tied to one activity. When a broadcast arrives, the
 * receiver asks the ActivityManager for the top activity of the front task. It finishes its own
 * activity only if that activity is the page on top and its code equals the "tqyescode" extra.
 * Pages that are not on top stay open.
 */
package com.daltavex.sns.receiver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;

/**
 * 关闭组织、部门、小组或相关页面的广播
 *
 */
public class RefreshOrgReceiveer extends BroadcastReceiver {

	/**
	 * Action string that senders use for this broadcast; TQYESCODE is the extra key that carries
	 * the organization code.
	 */
	public static final String BIZCARD_RECEIVER_CLOSE_ACTIVITY="com.daltavex.sns.receiver.RefreshOrgReceiveer";
	public static final String TQYESCODE="tqyescode";
	/**
	 * 需要判断当前页识别为哪个组织或部门的某个页面，如果广播里的编码与当前页组织编码相同，则关闭当前页
	 */
	private Activity mActivity;
	
	public RefreshOrgReceiveer(Activity activity) {
		mActivity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// This is null when the extra is missing; equals(null) then returns false in every branch,
		// so nothing is finished.
		String tQyescode=intent.getStringExtra(TQYESCODE);
		ActivityManager manager = (ActivityManager) mActivity.getSystemService(Activity.ACTIVITY_SERVICE);   
        // getRunningTasks(1) yields the task currently in front, and its topActivity names the
        // visible page that the branches below compare against.
        ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;   
          
        System.out.println("RefreshOrgReceiveer packagename is : "+cn.getPackageName());
        System.out.println("RefreshOrgReceiveer packagename is : "+cn.getClassName());
        // Each branch checks that mActivity is of the page type on top (every org page's receiver
        // hears the broadcast) and finishes it only when that page's code equals the broadcast code.
        if(cn.getClassName().equals(OrganizationActivity.class.getName())
        		&& mActivity instanceof OrganizationActivity && ((OrganizationActivity)mActivity).getTqyescode().equals(tQyescode)){
        	mActivity.finish();
        }else if(cn.getClassName().equals(DepartmentInfoActivity.class.getName())
        		&& mActivity instanceof DepartmentInfoActivity && ((DepartmentInfoActivity)mActivity).getTqyescode().equals(tQyescode)){
        	mActivity.finish();
        }else if(cn.getClassName().equals(TeamInfoActivity.class.getName())
        		&& mActivity instanceof TeamInfoActivity && ((TeamInfoActivity)mActivity).getTqyescode().equals(tQyescode)){
        	mActivity.finish();
        }else if(cn.getClassName().equals(OrgInfoActivity.class.getName())
        		&& mActivity instanceof OrgInfoActivity && ((OrgInfoActivity)mActivity).getQyescode().equals(tQyescode)){
        	mActivity.finish();
        }
        
		
	}

}

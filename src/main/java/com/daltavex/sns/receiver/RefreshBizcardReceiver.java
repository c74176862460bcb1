/*
 * Updates a business-card screen when its broadcast arrives. A true "setCount" extra only redraws
 * the card count. Otherwise the receiver may first drop a left organization from the local org
 * store and redraw the org list, then reloads the card list through an async task. Every broadcast
 * ends by refreshing all counts on the same activity.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.activity.BusinessCardActivity;
import com.daltavex.sns.async.GetBusinessCardAsyncTask;
import com.daltavex.sns.organization.OrgManager;

/**
 * 刷新名片界面的广播
 *
 */
public class RefreshBizcardReceiver extends BroadcastReceiver {
	
	public static final String REFRESH_BIZCARD_RECEIVER_NAME="com.daltavex.sns.receiver.RefreshBizcardReceiver";
	private BusinessCardActivity mActivity;
	public RefreshBizcardReceiver(BusinessCardActivity activity) {
		mActivity=activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean setCount=intent.getBooleanExtra("setCount", false);
		if(setCount){
			//只设置名片数
			mActivity.setCountText();
		}else {
			//设置我的资料
			if(intent.getBooleanExtra("setOrg", false)){
				//退出组织后 如果没有先删掉此组
				String tQyescode=intent.getStringExtra("tQyescode");
				// The group is removed before setMyOrganizations runs, so the redrawn list no
				// longer holds the organization the broadcast names.
				OrgManager.getInstance().deleteOrgInfoByQyescode(tQyescode);
				mActivity.setMyOrganizations();
			}
			//设置名片列表
			GetBusinessCardAsyncTask asyncTask=new GetBusinessCardAsyncTask(mActivity, null, false);
			asyncTask.execute();
		}
		mActivity.refreshAllCount();
	}

}

/*
 * Keeps an open business-card page in step with account changes sent by broadcast. When the
 * operate type equals DELETE and the account id is the one shown, it shows a notice and closes the
 * page. Any other operate type, including none, starts GetAccoutInfoAsyncTask to reload the
 * account and update the page, using the page's two qyes codes.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.async.GetAccoutInfoAsyncTask;

/**
 * 用户信息接收器 
 *
 */
public class BizcardInfoReceiver extends BroadcastReceiver {
	/**
	 * 广播名
	 */
	public static final String BIZCARD_INFO_RECEIVER_NAME = "com.daltavex.sns.receiver.BizcardInfoReceiver";
	/**
	 * 操作类型
	 */
	public static final String OPERATE_TYPE = "operate_type";
	/**
	 * 删除
	 */
	public static final String DELETE = "add";
	/**
	 * 更新
	 */
	public static final String UPDATE = "update";
	/**
	 * 账号ID
	 */
	public static final String ACCOUNT_ID = "accountid";
	
	/**
	 * Card page being watched; its fLoginId, fQyescode and tQyescode fields drive the checks and
	 * reload.
	 */
	private BizcardShowActivity activity;

	public BizcardInfoReceiver(BizcardShowActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent data) {
		String type = data.getStringExtra(OPERATE_TYPE);
		String accountid = data.getStringExtra(ACCOUNT_ID);
		// The constant is compared by value, so the sender must put exactly DELETE's string under
		// OPERATE_TYPE.
		if (type != null && type.equals(DELETE)) {
			// Only the account currently shown matters; other removals leave the page open.
			if (accountid != null && accountid.equals(activity.fLoginId)) {
				Toast.makeText(context, R.string.is_deleted_by_friend, Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}else{
			//重新刷新本地数据并更新页面
			GetAccoutInfoAsyncTask asyncTask = new GetAccoutInfoAsyncTask(activity,false,true,"person_bizcard",false);
			// The account id may be null here, since only the DELETE branch checks it.
			asyncTask.execute(accountid,activity.fQyescode,activity.tQyescode);
		}

	}
}

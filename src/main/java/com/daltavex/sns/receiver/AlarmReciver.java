/*
 * Shows a reminder screen when a scheduled message alarm fires, but only while a password is
 * stored under "shangtan_cn". If the foreground activity is NewsDetailActivity and it is already
 * showing the same root message, the alarm is cancelled instead of shown. Otherwise it looks up
 * the local news row for the root id and starts AlarmActivity with that row's id and the alarm
 * details. Nothing is shown when no row matches.
 */
package com.daltavex.sns.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daltavex.sns.activity.AlarmActivity;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;

import java.util.List;
import java.util.Map;

/**
 * 消息闹铃提醒接收器
 * 
 */
public class AlarmReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = context.getSharedPreferences("shangtan_cn",
				Context.MODE_PRIVATE);
		String password = pref.getString("password", null);
		// A stored password is taken as the sign of a logged-in user; with none, the alarm is
		// ignored.
		if (password != null) {
			String rootid = intent.getStringExtra("rootid");
			String content = intent.getStringExtra("content");
			String time = intent.getStringExtra("time");
			String createUserName = intent.getStringExtra("createUserName");
			String uuid = intent.getStringExtra("uuid");
			// Without a root id there is no message to match, so the broadcast is dropped.
			if (rootid != null) {
				ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
						.getRunningTasks(1);
				ActivityManager.RunningTaskInfo cinfo = runningTaskInfos.isEmpty() ? null
						: runningTaskInfos.get(0);
				// With no running task, an empty ComponentName is used so the comparisons below
				// fail and the alarm is shown.
				ComponentName component = cinfo == null ? new ComponentName("", "")
						: cinfo.topActivity;
				String classname = component.getClassName();
				String packageName = component.getPackageName();
				String current_news_detail_rootid = pref.getString(
						"news_detial_root_id", null);
				// Example: the user is reading root id R1 in the detail page and the alarm for R1
				// fires, so it is cancelled by uuid; an alarm for R2 is shown.
				if (packageName.equals("com.daltavex.sns")
						&& classname
								.equals("com.daltavex.sns.activity.NewsDetailActivity")
						&& current_news_detail_rootid != null
						&& current_news_detail_rootid.equals(rootid)) {
					TimeUtils.cancelAlarm(uuid, context);
				} else {
					// User config is loaded before the database is opened, since this can run with
					// no activity of the app in front.
					Utils.initUserConfig(context);
					Intent in = new Intent(context, AlarmActivity.class);
					NewsService newService = new NewsService(context);
					Map<String, String> map = newService
							.getNewsByRootMsgIdentity(rootid);
					if (map != null && !map.isEmpty()) {
						in.putExtra("newsid", map.get("id"));
						in.putExtra("createUserName", createUserName);
						in.putExtra("content", content);
						in.putExtra("time", time);
						in.putExtra("uuid", uuid);
						// A new task flag is needed because the activity is started from a
						// receiver context, not from an activity.
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(in);
					}
				}
			}
		}
	}
}

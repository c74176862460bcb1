/*
 * Updates a NewsActivity list from broadcasts, using one of three modes in order of priority. The
 * REFRESH_ORGNIZATIONS extra rebuilds the bottom organization bar. The REFRESH_LIST extra
 * reselects the current "all" or "unread" view, and "all" also reloads it. Otherwise a news id
 * refreshes one item, as long as it fits the current view, and the unread count is always reset.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.util.StringUtil;

import java.util.Map;

/**
 * News列表更新广播接收器
 * 
 */
public class NewsReceiver extends BroadcastReceiver {
	/**
	 * 广播名
	 */
	public static final String NEWS_RECEIVER_NAME = "com.daltavex.sns.receiver.NewsReceiver";
	/**
	 * 刷新列表
	 */
	public static final String REFRESH_LIST = "refreshList";
	/**
	 * 刷新组织
	 */
	public static final String REFRESH_ORGNIZATIONS = "refreshOrgnizations";
	/**
	 * List page being updated; its type field names the current view ("all", "unread", "types" or
	 * "company").
	 */
	private NewsActivity activity;

	/**
	 * news列表页更新
	 */
	public NewsReceiver(NewsActivity activity) {
		this.activity = activity;
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		//判断是否是刷新组织
		if (intent.getBooleanExtra(REFRESH_ORGNIZATIONS, false)) {
			//刷新底部组织目录
			activity.initBottomLayout();
			
		} else if (intent.getBooleanExtra(REFRESH_LIST, false)) {
			//刷新列表
			if ("all".equals(activity.type)) {
				// Only "all" reloads from the list source after reselecting; "unread" just
				// reselects, and other view types ignore this flag.
				activity.onSelected("all", activity.getResources().getString(R.string.all_shangtan), null, true);
				activity.load("&type=all", true, null, false,
							activity.progressLayout);
				
			} else if ("unread".equals(activity.type)) {
				activity.onSelected("unread", activity.getResources().getString(R.string.latest_shangtan), null, true);				
			}
		} else {
			//新闻ID
			String newsid = intent.getExtras().getString("newsid");
			// isNull from StringUtil is used so both a missing and an empty news id skip the item
			// update.
			if (!StringUtil.isNull(newsid)) {
				//判断是否更新
				if ("all".equals(activity.type)|| "unread".equals(activity.type)) {
					//不为空的话就直接更新此对象
					NewsUtils.addOrUpdateItem(activity, newsid, false);
					
				} else if ("types".equals(activity.type)) {
					NewsUtils.addOrUpdateItem(activity, newsid, false);
					
				} else if ("company".equals(activity.type)) {
					// In the company view an item is refreshed only if its stored serverCode
					// equals the page's fQyescode, so other organizations' news stays out.
					NewsService service = new NewsService(activity);
					Map<String, String> map = service.getNewsById(newsid);
					
					if (map != null) {
						//只更新当前组织下的对象
						String serverCode = map.get("serverCode");
						// Either value being null skips the refresh.
						if (serverCode != null && activity.fQyescode != null) {
							if (activity.fQyescode.equals(serverCode)) {
								NewsUtils.addOrUpdateItem(activity, newsid, false);
							}
						}
					}
					
				}
			}
			//重新设置未读数量
			activity.setUnreadCount();
		}
	}
}

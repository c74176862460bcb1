/*
 * Refreshes an open NewsDetailActivity when a comment or message broadcast arrives, in one of
 * three modes chosen by extras. With "update" it redraws the process-form text of the message from
 * the local MsgService row. With "updateMsg" it rebuilds the message body, but only if the root
 * identity matches the page. Otherwise it starts NewsDetailAsyncTask to reload the page for a
 * matching root identity. The process-form redraw checks no identity, so the sender must target
 * the right page.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.util.WidgetUtil;

import java.util.Map;

import org.json.JSONException;

/**
 * 评论信息接收器  
 *
 */
public class CommentReceiver extends BroadcastReceiver {

	public static final String RECEIVER_NAME = "com.daltavex.sns.comment.receiver";
	private static final String TAG = "CommentReceiver";
	/**
	 * Detail page that is redrawn; its newsMap, layouts and rootMsgIdetity are read here.
	 */
	private NewsDetailActivity activity;
	
	/**
	 * 评论广播初始化
	 * @param activity
	 */
	public CommentReceiver(NewsDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String rootMsgIdentity = intent.getExtras().getString("rootMsgIdentity");//消息ID
		boolean update = intent.getExtras().getBoolean("update");//是否更新
		boolean updateMsg = intent.getExtras().getBoolean("updateMsg");
		// "update" is checked before "updateMsg", so when both are true only the process-form
		// redraw runs.
		if(update){
			MsgService service = new MsgService(context);
			Map<String, String> map = service.getMsgByRootMsgIdentity(rootMsgIdentity);
			try {
				WidgetUtil.buildTextViewOfMsg4ProcessForm(map.get("content"),
						map.get("location"), map.get("bizType"),
						map.get("createUser"), activity,
						activity.detailLayout, activity.newsMap.get("serverCode"));
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}else if(updateMsg){
			MsgService msgService = new MsgService(activity);
			// Both identities are null-checked so a page without a root message never rebuilds.
			if(activity.rootMsgIdetity != null&&rootMsgIdentity != null
					&& rootMsgIdentity.equals(activity.rootMsgIdetity)){
				Map<String, String> map = msgService.getMsgByRootMsgIdentity(rootMsgIdentity);
				if(map != null && map.size() != 0){
					try {
						// The favorite flag is stored as text; parseBoolean gives false for
						// anything but "true", including null.
						boolean fav = Boolean.parseBoolean(map.get("favorite"));
						activity.buildMsg(map.get("content"), fav, map.get("messageId"), 
								map.get("attachment"), map.get("location"), map.get("bizType"), 
								map.get("createUser"), map.get("createTime"), map.get("fid"), map.get("id"), map.get("isLock"), map.get("alarm"), 
								map.get("cpcode"), map.get("sessionId"));
					} catch (JSONException e) {
					}
				}
			}
		}else{
			MsgService msgService = new MsgService(context);
			Map<String, String> map = msgService.getMsgByRootMsgIdentity(rootMsgIdentity);
			// The page's serverCode is used first; the message row's cpcode is used only when that
			// is null and a row exists.
			String qyescode = null;
			if (activity.newsMap.get("serverCode") != null) {
				qyescode = activity.newsMap.get("serverCode");
			} else if (!map.isEmpty()) {
				qyescode = map.get("cpcode");
			}
			String rootId = activity.rootMsgIdetity;
			// The reload only runs for the page showing this root message; others ignore the
			// broadcast.
			if (rootMsgIdentity.equals(rootId)) {
				NewsDetailAsyncTask asyncTask = new NewsDetailAsyncTask(
						activity, activity.progressBar,
						rootMsgIdentity, activity.frameLayout,
						null, activity.linearLayout, 1,qyescode);
				asyncTask.execute(false);
			}
		}
	}
}

/*
 * Updates an open NewsDetailActivity after a comment send finishes, only when the broadcast's root
 * message identity matches the page. On success it walks the broadcast's comment id list in order.
 * The user's own comment gets its final tag, its send-status icon hidden and its time shown, and
 * the page scrolls past the first message. Every other comment is built through NewsCmtUtil with
 * position 1 or 2, depending on whether it comes before or after the user's own comment. On
 * failure the user's comment view is switched to its error state.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.CmtService;

import java.util.List;
import java.util.Map;

/**
 * 评论发送广播接收器
 *
 */
public class CmtReceiver extends BroadcastReceiver {
	/**
	 * 标签
	 */
	private static final String TAG = "CmtReceiver";
	/**
	 * 评论发送广播名
	 */
	public static final String MSG_SENT_RECEIVER_NAME = "com.daltavex.sns.receiver.CmtReceiver";
	
	/**
	 * Detail page that owns the comment views; its rootMsgIdetity field decides which broadcasts
	 * apply.
	 */
	private NewsDetailActivity activity;
	
	/**
	 * 评论广播
	 * @param acivity
	 */
	public CmtReceiver(NewsDetailActivity acivity){
		this.activity = acivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean success = intent.getBooleanExtra("success", false);
		String rootMsgIdetity = intent.getStringExtra("rootMsgIdetity");
		String myCmtId = intent.getStringExtra("myCmtId");
		List<String> cmtIdList = (List<String>) intent.getSerializableExtra("cmtIdList");
		
		// Without a root identity the broadcast can't be matched to a page, so it is ignored.
		if(rootMsgIdetity == null){
			return;
		}
		
		if(rootMsgIdetity.equals(activity.rootMsgIdetity)){
			//rootMsgIdetity(即这条评论所关联的消息的rootMsgIdetity)刚好是发送消息的页面上的rootMsgIdetity
			CmtService cmtService = new CmtService(activity);
			if(success){
				// Stays true until the user's own comment is found, so ids before it are built at
				// position 1 and ids after it at position 2.
				boolean afterCurrentCmt = true;
				for(String cmtId : cmtIdList){
					// Each comment is read from the local database, so the sender must save the
					// comments before broadcasting.
					Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
					if(cmtId.equals(myCmtId)){
						//找到刚才自己发送成功的评论的view
						View cmtView = activity.findTheCmtView(cmtId);
						if(cmtView != null){
							cmtView.setTag(activity.getCmtTag(cmtId,cmtMap.get("createUser"),cmtMap.get("createTime"),cmtMap.get("summary")));
							ImageView imageView = (ImageView)cmtView.findViewById(R.id.send_status);
							TextView timeView = (TextView)cmtView.findViewById(R.id.time);
							if(imageView != null){
								imageView.setVisibility(View.GONE);
							}
							if(timeView != null){
								timeView.setVisibility(View.VISIBLE);
							}
							
							//之后的评论按位置2构建，之前的按位置1构建
							afterCurrentCmt = false;
							
							// Scrolling to the first message layout's height brings the comment
							// area into view.
							activity.mScrollView.scrollTo(0, activity.first_mst_layout.getHeight());
							
							Toast.makeText(activity, activity.getResources().getString(R.string.send_success), Toast.LENGTH_SHORT).show();
						}
					}else{
						//构建其他评论的view
						try {
							// The mid field is parsed as a long; a bad value throws and is only
							// logged, so one broken comment does not stop the rest.
							NewsCmtUtil.buildCmt(cmtMap.get("createUser"), cmtMap.get("cpcode"), cmtMap.get("username"), cmtMap.get("summary"),
									cmtMap.get("attachment"), cmtMap.get("createTime"), Long.parseLong(cmtMap.get("mid")), null, afterCurrentCmt? 1 : 2, cmtMap.get("location"),
									null,"sent",cmtId,"success",activity,cmtMap.get("name_ver"),cmtMap.get("avatar_ver"),cmtMap.get("article"));
						} catch (Exception e) {
							Log.e(TAG, "ERROR when build cmt "+e.getMessage());
						}
					}
				}
			}else {
				// On failure only the user's own comment is touched; its stored file path,
				// duration, text, location and type feed the retry or error view.
				View cmtView = activity.findTheCmtView(myCmtId);
				Map<String, String> cmtMap = cmtService.getCmtById(myCmtId);
				if(cmtView != null){
					activity.setCmtErrorView((LinearLayout)cmtView, cmtMap.get("localFilePath"), cmtMap.get("timeLong"), myCmtId, cmtMap.get("summary"), cmtMap.get("location"), cmtMap.get("cmtType"));
				}
			}
		}
	}
}

/*
 * Keeps the grouped news list of a ShangtanShowByGroupActivity in step with broadcasts. When a
 * root id is given, a background thread fetches that message from the server and saves or updates
 * the broadcast's news map only if the message belongs to the page. For "chats" and "other" a
 * group match is enough, and for other groups the type code must also match. Without a root id,
 * one list item is refreshed by news id, or by looking up the news id for a message id.
 */
package com.daltavex.sns.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.activity.ShangtanShowByGroupActivity;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.StringUtil;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * News列表更新广播接收器
 *
 */
public class FormNewsReceiver extends BroadcastReceiver {
	
	/**
	 * Page whose group and typecode decide which server messages are kept.
	 */
	private ShangtanShowByGroupActivity activity ;
	public static final String FORM_NEWS_RECEIVER_NAME = "com.daltavex.sns.receiver.FormNewsReceiver";
	public static final String NEWS_MAP = "newsMap";
	
	/**
	 * news列表页更新
	 * @param activity
	 */
	public FormNewsReceiver(ShangtanShowByGroupActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//新闻ID和根消息ID
		String newsid = intent.getExtras().getString("newsid");
		final String rootid = intent.getExtras().getString("rootid");
		// A root id means a new or changed message that must be checked against the server before
		// it is stored.
		if(rootid != null){
			//广播中传来的单个Map对象，符合条件时保存到SQLite中
			final Map<String, String> map = (Map<String, String>) intent.getExtras().getSerializable(NEWS_MAP);
			// The network call runs off the main thread, since Android does not allow network
			// access there.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						//向后台请求该单个新闻对象
						HttpResponse httpResponse = ApplicationServiceInvoker.getMessageInfo(rootid);
						if(HttpUtil.isAvaliable(httpResponse)){
							String resultStr = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							// The server reply must have result "true" and a non-null content
							// object; anything else stores nothing.
							if("true".equals(jsonObj.getString("result")) && !jsonObj.isNull("content")){
								jsonObj = jsonObj.getJSONObject("content");
								if(!jsonObj.isNull("typeCode") && !jsonObj.isNull("group")){
									String typeCode = jsonObj.getString("typeCode");
									String group = jsonObj.getString("group");
									// Example: on the "chats" page a message with group "chats" is
									// stored with type "chats"; on a type page with typecode T1 a
									// message must have group equal to the page group and typeCode
									// T1, and is stored with type "org".
									if(activity.group.equals(group)){
										FormNewsService service = new FormNewsService();
										//如果当前类型是聊天页面或其他，则直接根据group来判断展不展示,否则根据typecode来
										if(activity.group.equals("chats") || activity.group.equals("other")){
											// The broadcast's map is filled in with type fields
											// before saving, so the stored row carries the page's
											// grouping.
											map.put("type", group);
											// Rows are matched by root id so a repeat broadcast
											// updates the row instead of adding a second one.
											if (service.exsitFormNews(rootid)) {
												service.updateFormNewsByRootIdAndBroadcast(rootid,map);
											} else {
												service.saveFormNewsAndBroadcast(map);
											}
										}else{
											if(activity.typecode.equals(typeCode)){
												map.put("typecode", typeCode);
												map.put("type", "org");
												if (service.exsitFormNews(rootid)) {
													service.updateFormNewsByRootIdAndBroadcast(rootid,map);
												} else {
													service.saveFormNewsAndBroadcast(map);
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						if (e != null && e.getMessage() != null) {
							Log.e("NewsReceiver", e.getMessage());
						}
					}
				}
			}).start();
		}else{
			// A news id takes priority; the message id lookup is only tried when it is null or
			// empty.
			if(!StringUtil.isNull(newsid)){
				//更新单条列表项
				NewsUtils.addOrUpdateItem(activity, newsid, false);
			}else{
				//根据消息ID更新对应的列表项
				String msgId = intent.getExtras().getString("msgId");
				if(msgId != null){
					FormNewsService service = new FormNewsService();
					// A null map means no list row holds that message yet, so nothing is
					// refreshed.
					Map<String, String> map = service.getFormNewsByMsgId(msgId);
					if(map != null){
						NewsUtils.addOrUpdateItem(activity, map.get("id"), false);
					}
					
				}
			}
		}
	}
}

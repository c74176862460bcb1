/*
 * Starts a one-to-one chat with a contact in the background. It builds the sender from the static
 * account fields on QyesApp and the receiver from the passed map, then posts "saveMessage" to the
 * server with retry. When the server answers with a true result, it uses the returned msgIdentity
 * as the key and writes a local message row and a news row, each only if none exists yet.
 * doInBackground returns null on success and an error text otherwise. The fields msgId and newsId
 * carry the ids from the worker thread to onPostExecute, which either shows a toast or opens
 * NewsDetailActivity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一键聊天
 */
public class ToChatAsyncTask extends AsyncTask<Void, Integer, String> {
	private Activity activity;
	private ProgressDialog dialog;
	private Map<String,String> map;
	private String msgId;
	private String newsId;
	/**
	 * The map must hold the receiver's "name", "loginId" and "qyescode". A missing "name" throws
	 * at contains and ends in the last catch block.
	 */
	public ToChatAsyncTask(Activity activity, Map<String,String> map){
		this.activity = activity;
		this.map = map;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected String doInBackground(Void... params) {
		try {
			//构造发送人
			JSONObject createMsgInfo = new JSONObject();
			createMsgInfo.put("loginId", QyesApp.curAccount);
			createMsgInfo.put("qyescode", QyesApp.qyescode);
			createMsgInfo.put("daltavexCompanyId", String.valueOf(QyesApp.daltavexCompanyId));
			createMsgInfo.put("name", QyesApp.employeeName);
			
			// Trims the display name in three steps: cut at the first "-", drop every "<>", then
			// cut at the first "<". For example, "Li Wei<li@x>-Sales" becomes "Li Wei<li@x>" and
			// then "Li Wei".
			String receivers = map.get("name");
			
			if (receivers.contains("-")) {
				receivers = receivers.substring(0, receivers.indexOf("-"));
			}
			if(receivers.contains("<>")){
				receivers = receivers.replace("<>", "");
			}
			if (receivers.contains("<")) {
				receivers = receivers.substring(0, receivers.indexOf("<"));			
			}
			
			//构造接受消息人
			JSONObject receiverInfo = new JSONObject();
			receiverInfo.put("loginId", map.get("loginId"));
			receiverInfo.put("qyescode", map.get("qyescode"));
			receiverInfo.put("name", receivers);
			
			//构造参数 
			Map<String, Object> datas = new HashMap<String, Object>();
			datas.put("sUser", createMsgInfo);
			datas.put("tUser", receiverInfo);
			datas.put("sendType", "chat");
			datas.put("fromType", "1");
			//请求服务端
			HttpResponse httpResponse = ApplicationServiceInvoker.requestSnsWithRetry("saveMessage", datas, QyesApp.qyescode);
			//解析返回数据
			if(HttpUtil.isAvaliable(httpResponse)){
				String result = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(result);
				// Any other result, or a response that is not available, falls through to the
				// generic failure text at the end of the method.
				if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
					jsonObj = jsonObj.getJSONObject("content");
					
					String rootid = jsonObj.getString("msgIdentity");
					String serverCode = jsonObj.getString("serverCode");
					
					MsgService msgService = new MsgService(activity);
					NewsService newsService = new NewsService(activity);	
					
					Map<String,String> msgMap = new HashMap<String,String>();
					Map<String,String> newsMap = new HashMap<String,String>();
					
					// rootid (msgIdentity) is the key for both the message table and the news
					// table, so opening the same chat again reuses the local rows instead of
					// adding duplicates.
					if(msgService.notExist(rootid)){						
						String messageId = jsonObj.getString("msgId");
						
						
						JSONArray receiverInfoJsonArray = new JSONArray();	
						//收件人
						JSONObject  json = new JSONObject();
						json.put("tLoginId", QyesApp.curAccount);
						json.put("tQyescode", QyesApp.qyescode);
						
						//抄送人
						json.put("loginId", QyesApp.curAccount);
						json.put("qyescode", QyesApp.qyescode);
						
						json.put("name", QyesApp.employeeName);
						json.put("deptId", "");
						json.put("type", "1");
						// pyszm is set to the first character of the employee name. An empty name
						// throws here and lands in the last catch block.
						json.put("pyszm", QyesApp.employeeName.subSequence(0, 1));
						json.put("position", "");//职位
						
						receiverInfoJsonArray.put(json);
						
						msgMap.put("receiverInfo", receiverInfoJsonArray.toString());
						msgMap.put("cpcode", serverCode);
	
						msgMap.put("fromType", "1");
						msgMap.put("title", "");
						msgMap.put("location", "");
						msgMap.put("status", "normal");
						msgMap.put("sendStatus", "true");
						msgMap.put("createTime", String.valueOf(System.currentTimeMillis()));
						msgMap.put("username", receivers);
						msgMap.put("summary", "");
						msgMap.put("content", "");
						msgMap.put("createUser",map.get("loginId"));
						msgMap.put("favorite", "false");
						msgMap.put("lock", "false");
						msgMap.put("attachment", new JSONArray().toString());
						msgMap.put("messageId", messageId);
						msgMap.put("rootid", rootid);
						msgMap.put("bizType", activity.getResources().getString(R.string.dialog));
						
						// The id returned by saveMsg is kept as a string. A value of "-1" is
						// checked below before any news row is saved.
						msgId = String.valueOf(msgService.saveMsg(msgMap));
						
					}else{
						msgId = msgService.getMsgByRootMsgIdentity(rootid).get("id");
					}	
					
					if (!newsService.newsExists(rootid)) {
						newsMap.put("sendStatus", "true");
						newsMap.put("status", "normal");
						newsMap.put("unread", "0");
						newsMap.put("reply", "");
						newsMap.put("summary", "");
						newsMap.put("createUserName", receivers);
						newsMap.put("smry", activity.getResources().getString(R.string.dialog));
						newsMap.put("cpcode", map.get("qyescode"));
						newsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
						newsMap.put("createTime", String.valueOf(System.currentTimeMillis()));
						newsMap.put("createUser", map.get("loginId"));
						newsMap.put("external", "2");
						newsMap.put("lock", "false");
						newsMap.put("rootid", rootid);
						newsMap.put("msgId", msgId);
						newsMap.put("serverCode", serverCode);
						
						// When msgId is "-1", no news row is written and the failure text is
						// returned, so no detail screen opens. This check only runs when no news
						// row exists yet.
						if(msgId.equals("-1")){
							return activity.getResources().getString(R.string.failed);
						}else{
							newsId=String.valueOf(newsService.saveNews(newsMap));
						}					
					}else{
						// For an existing conversation, the stored news id is reused, and
						// onPostExecute opens that conversation.
						newsId = newsService.getNewsByRootMsgIdentity(rootid).get("id");
					}
					
					return null;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(getClass().toString(), e.getMessage());
			return e.getMessage();
		} catch (ParseException e) {
			Log.e(getClass().toString(), e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			// An IOException can carry a null message, so it is logged through String.valueOf and
			// the failure text is returned in its place.
			Log.e(getClass().toString(), String.valueOf(e.getMessage()), e);
			return e.getMessage() != null ? e.getMessage() : activity.getResources().getString(R.string.failed);
		} catch (JSONException e) {
			Log.e(getClass().toString(), e.getMessage());
			return e.getMessage();
		} catch (Exception e) {
			if(e != null && e.getMessage() != null){
				Log.e(getClass().toString(), e.getMessage());
				return e.getMessage();	
			}		
		}
		return activity.getResources().getString(R.string.failed);
	}
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);	
    	// A non-null result is always error text for the user.
    	if(result != null){
			Toast.makeText(activity,result, Toast.LENGTH_LONG).show();		
		} else {
			Intent intent = new Intent(activity,NewsDetailActivity.class);
			// When newsId is "-1", nothing opens and no message is shown. The extra flag tells
			// NewsDetailActivity where it was opened from.
			if(!"-1".equals(newsId)){
				intent.putExtra("newsid", newsId);
				intent.putExtra("fromBizcardShowActivity", true);				
				activity.startActivity(intent);
			}
		}	
    }
}

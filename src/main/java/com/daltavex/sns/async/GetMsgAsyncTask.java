/*
 * Fetches the root message of one thread from the server off the UI thread, flattens it into a
 * string map, stores it locally and hands it to whichever screen started the task. A progress
 * dialog is shown in onPreExecute and dismissed in onPostExecute only when the context is a
 * SendNoteActivity. doInBackground makes both network calls and does the database writes. The map
 * field is filled in doInBackground and read in onPostExecute, and the String result links the
 * two: null means the map is complete, and any other value is a message shown as a toast.
 */
package com.daltavex.sns.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.SendNoteActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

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

public class GetMsgAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "GetMsgAsyncTask";
	private Context context;
	private String fQyescode = "";
	private String rootid;
	/**
	 * Holds the flattened message. The same map is passed to MsgService.saveMsg and later read on
	 * the UI thread by the activity that started the task.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	private ProgressDialog dialog;
	
	
	public GetMsgAsyncTask(Context context, String rootid,
			String fQyescode) {
		super();
		this.context = context;
		this.rootid = rootid;
		this.fQyescode = fQyescode;
	}
	protected void onPreExecute(){
		super.onPreExecute();
		// The dialog is created only for SendNoteActivity, and onPostExecute dismisses it under
		// the identical class check, so the two checks must stay in step.
		if(context.getClass().equals(SendNoteActivity.class)){
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.waiting));  
		    dialog.setCancelable(false);
		    dialog.show(); 
		}
	}
	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		// Without a network nothing is requested, the map stays empty and a non-null string is
		// returned, so onPostExecute only shows a toast.
		if(Utils.networkAvailable(context)){
			MsgService msgService = new MsgService(context);
			
			HttpResponse response;
			try {
				// A response that fails HttpUtil.isAvaliable, a result other than "true", or
				// content without "msg" all skip the parsing and reach the generic failure string
				// below.
				response = ApplicationServiceInvoker.getMessageDetail(rootid, -1L,  true, fQyescode,"");
				
				if(HttpUtil.isAvaliable(response)){
				    	
				        result = EntityUtils.toString(response.getEntity());
				        
				        JSONObject jsonObj = new JSONObject(result);
				    	
				    	if("true".equals(jsonObj.getString("result"))){
				    		jsonObj = jsonObj.getJSONObject("content");
				    		if(jsonObj.has("msg")){
				    			JSONObject message = jsonObj.getJSONObject("msg");
				    			String cpcode = message.getString("cpcode");
				    			String fromType = message.getString("fromType");
				    			long createTime = message.getLong("createTime");
				    			String username = message.getString("username");
				    			String bizType = message.getString("bizType");
				    			String summary = message.getString("summary");
				    			// content starts as the empty JSON array string "[]" and is
				    			// replaced below depending on bizType.
				    			String content = new JSONArray().toString();
				    			String modifyTimestamp = "0";
				    			if(message.has("modifyTimestamp")){
				    				modifyTimestamp = message.getString("modifyTimestamp");
				    			} 
				    			// Plain text messages keep their body as it is, falling back to
				    			// the summary when content is JSON null or empty. Every other
				    			// bizType is treated as a form carried in mobileContent.
				    			if("文本消息".equals(bizType)){
				    				if(message.isNull("content") || "".equals(message.getString("content"))){
				    					content = message.getString("summary");
				    				}else{
				    					content = message.getString("content");
				    				}
				    			}else{
				    				if(message.isNull("mobileContent") || "".equals(message.getString("mobileContent"))){
				    					content = new JSONArray().toString();
				    				}else{
				    					content = message.getString("mobileContent");
				    					
				    			        // mobileContent is itself a JSON string. Its topicdataid
				    			        // and topictypeid go into the map as formId and fid, and
				    			        // formModifyTime is copied only when present.
				    			        JSONObject contentJobj = new JSONObject(content);
				    			        String formId = contentJobj.getString("topicdataid");
				    			        String fid = contentJobj.getString("topictypeid");
				    			        
				    			        if(contentJobj.has("formModifyTime")){
				    			        	map.put("formModifyTime", contentJobj.getString("formModifyTime"));
				    			        }
				    			        
				    			        map.put("formId", formId);
				    			        map.put("fid", fid);
				    			        
				    			        // Each form field is reduced to label, value, id and
				    			        // component. type is added only when present, and options
				    			        // only for Spinner and Employee components, where a
				    			        // missing options array throws JSONException and ends the
				    			        // whole task in that branch.
				    			        JSONArray jarry = contentJobj.getJSONArray("content");
				    					JSONArray contentArray = new JSONArray();
				    					for(int i=0;i<jarry.length();i++){
				    							JSONObject jobj = jarry.getJSONObject(i);
				    							JSONObject contentJ = new JSONObject();
				    							contentJ.put("label", jobj.getString("label"));
				    							contentJ.put("value", jobj.getString("value"));
				    							contentJ.put("id", jobj.getString("id"));
				    							contentJ.put("component", jobj.getString("component"));
				    							
											    if(jobj.has("type") && jobj.getString("type") != null){
											    	contentJ.put("type", jobj.getString("type"));
												}
											    if("Spinner".equals(jobj.getString("component"))||"Employee".equals(jobj.getString("component"))){
											    	contentJ.put("options", jobj.getJSONArray("options"));
											    }
												contentArray.put(contentJ);
											
				    					}
				    					content = contentArray.toString();
				    				}
				    			}
				    			// Ids are joined by prefixing each with a comma and then dropping
				    			// the first character: ids a and b give ",a,b", then "a,b". When
				    			// there are no ids, fileids stays empty. Entries without an id are
				    			// skipped, but the full attachment array is still stored.
				    			String fileids = "";
				    			StringBuilder sb = new StringBuilder();
				    			JSONArray attachment = message.getJSONArray("attachment");
				    			for(int j=0;j<attachment.length();j++){
				    				JSONObject jobj = attachment.getJSONObject(j);
				    				if(jobj.has("id")){
				    					String id = jobj.getString("id");
				    					sb.append("," + id);
				    				}
				    			}
				    			if(sb.length() > 0){
				    				fileids = sb.substring(1);
				    			}
				    			long mid = message.getLong("mid");
				    			// favorite stays true unless the second request succeeds and
				    			// reports "true", in which case its boolean content is used. A
				    			// failed favorite check does not fail the task.
				    			boolean favorite = true;
				    			response = ApplicationServiceInvoker.checkMessageFavorite(rootid, fQyescode);
				    	    	if(HttpUtil.isAvaliable(response)){
				    				result = EntityUtils.toString(response.getEntity());
				    				
				    				JSONObject favoriteJson = new JSONObject(result);
				    				
				    				if("true".equals(favoriteJson.getString("result"))){
				    					favorite = favoriteJson.getBoolean("content");
				    				}
				    				
				    			}
				    			JSONArray receiverInfo = new JSONArray();
				    			// receiversInfo arrives as a string holding a JSON array and is
				    			// parsed again; when it is absent or null, the result is an empty
				    			// array.
				    			if(message.has("receiversInfo") && !message.isNull("receiversInfo")){
				    				receiverInfo = new JSONArray(message.getString("receiversInfo"));
				    			}
				    			String user = message.getString("user");
				    			String location = message.getString("location");
				    			// A blank value or the literal text "null" becomes an empty
				    			// location.
				    			if(location==null ||"".equals(location.trim()) || "null".equals(location)){
				    				location = "";
				    			}
				    			String isLock =  "0";
				    			if(message.has("isLock") && !message.isNull("isLock")){
				    				isLock = message.getString("isLock");
				    			}
				    			map.put("isLock", isLock);
				    			map.put("rootid",rootid);
				    			map.put("cpcode", cpcode);
				    			map.put("messageId", String.valueOf(mid));
				    			map.put("fromType", fromType);
				    			map.put("createTime", String.valueOf(createTime));
				    			map.put("username", username);
				    			map.put("bizType", bizType);
				    			map.put("summary", summary);
				    			map.put("content", content);
				    			map.put("favorite", String.valueOf(favorite));
				    			map.put("attachment", attachment.toString());
				    			map.put("createUser",user);
				    			map.put("location", location);
				    			map.put("status", "saved");
				    			map.put("info", "normal");
				    			map.put("fileids", fileids);
				    			map.put("receiverInfo", receiverInfo.toString());
				    			map.put("modifyTimestamp", modifyTimestamp);
				    			map.put("sendStatus", "false");
				    			// The local row id returned by saveMsg is put back into the map
				    			// and linked to the news entry with the same rootid, so this
				    			// update must follow the save.
				    			long msgId = msgService.saveMsg(map);
				    			map.put("id", String.valueOf(msgId));
				    			Map<String,String> newsTmp = new HashMap<String,String>();
				    			newsTmp.put("msgId", String.valueOf(msgId));
				    			new NewsService(context).updateNewsByRootId(rootid, newsTmp);
				    			// Returning null marks success; only this path skips the failure
				    			// string below.
				    			return null;
				    		}
				    	}
				}
				result = "获取失败";
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.getMessage());
				result = e.getMessage();
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
				result = e.getMessage();
				
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				result = e.getMessage();
	
			}catch(JSONException e){
				Log.e(TAG, e.getMessage());
				// This branch also catches a missing required key such as cpcode or mid, not only
				// a malformed body, and it gives such errors their own prefix ahead of the
				// catch-all Exception.
				result = "服务端返回数据异常："+e.getMessage();
			}catch (Exception e) {
				// Log.e throws on a null message, so the message is passed through String.valueOf.
				Log.e(TAG, String.valueOf(e.getMessage()));
				result = "请求异常："+e.getMessage();
			}
		}else{
			result = context.getResources().getString(R.string.waiting);
		}
		return result;
	}
	
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		if(context.getClass().equals(SendNoteActivity.class)){
			dialog.dismiss();
		}
		// A non-null result is an error or offline message, so only a toast is shown and the map
		// is ignored.
		if(result != null){
			Toast.makeText(context, result, Toast.LENGTH_LONG).show();
		}else{
			// The exact runtime class of the context decides the outcome: CreateNoteActivity
			// refills its edit form and receivers, SendNoteActivity renders the message, and any
			// other context gets a broadcast asking listeners to refresh the thread for rootid.
			if(context.getClass().equals(CreateNoteActivity.class)){
				try{
					((CreateNoteActivity)context).initForm4Edit(map);
					((CreateNoteActivity)context).receiverInfo = new JSONArray(map.get("receiverInfo"));
					((CreateNoteActivity)context).setUpReceiverEmpty(map.get("receiverInfo"));
					((CreateNoteActivity)context).initPeopleGrid(((CreateNoteActivity)context).receiverInfo);
					((CreateNoteActivity)context).setReceivers(((CreateNoteActivity)context).peopleList);
				}catch(JSONException e){
					if(QyesApp.debug){
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					Log.e(TAG, e.getMessage());
				}
			}else if(context.getClass().equals(SendNoteActivity.class)){
				try {
					((SendNoteActivity)context).buildMsg(map.get("content"), Boolean.parseBoolean(map.get("favorite")), map.get("messageId"), map.get("attachment"), map.get("location"), map.get("bizType"),map.get("createUser"),map.get("createTime"),map.get("info"), map.get("isLock"));
					String receiverstr = map.get("receivers");
					((SendNoteActivity)context).initPeopleGrid(receiverstr);
				} catch (JSONException e) {
					if(QyesApp.debug){
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					}
					Log.e(TAG, e.getMessage());
				}
			}else{
				Intent intent = new Intent();
				intent.setAction("com.daltavex.sns.comment.receiver");
				intent.putExtra("rootMsgIdentity", rootid);
				intent.putExtra("update", true);
				context.sendBroadcast(intent);
			}
		}
	}

}

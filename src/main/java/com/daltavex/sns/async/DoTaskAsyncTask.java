/*
 * Submits a new form or a workflow step to the server off the UI thread, then stores the outcome
 * in the local message and news tables. onPreExecute shows a progress dialog that the user cannot
 * dismiss. doInBackground takes params[0] either as raw form content, which
 * createSendMessageParams4Create turns into id/value pairs after uploading any files, or as
 * ready-made params, then calls ApplicationServiceInvoker.doTask. It copies rootid, messageId,
 * serverCode, content and formId from the reply into fields. onPostExecute reads those fields only
 * when the result is null; any other string is shown as a toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台提交处理任务
 *fQyescode fromqyescode 查看我的任务的时候才有，流程表单输入完成后才有
 */
public class DoTaskAsyncTask extends AsyncTask<String,Integer,String>{
	
	 private static final String TAG = "DoTaskAsyncTask";
	/** 当前activity */
	private Activity mActivity;
	/** 进度条 */
	private ProgressDialog dialog;
	/** 业务类型ID*/
	private String sendMessageBillTypeId;
	/** 业务ID*/
	private String topicdataid;
	/** 流程当前id*/
	private String current_node;
	/** 流程提交时候的地理位置信息*/
	private String location;
	/** 流程提交时的流程节点保存部分需要传递的节点信息 */
	private String key;
	/** 流程提交时，每个节点提交数据的field标签名和field值 格式为fieldset标签 */
	private String sendMessageParams;
	/** 表单内容 */
	private String formContent;
	/** 新增的时候有值，为rootid*/
	private String rootid;
	/** 新增的时候有值，为messageid*/
	private String messageId;
	/** 业务id*/
	private String formId;
	/**
	 * Filled from the reply's mobileContent by WidgetUtil.getContentFromMobileContent and later
	 * written into msgMap.
	 */
	private String content;
	/**
	 * Passed straight through to doTask.
	 */
	private String title;
	/** 发送的类型 新增或者提交流程 PROCESS-提交流程*/
	private String sendType;
	/** 流程处理时消息的rootid*/
	private String msgIdentity;
	/** 踢出来时候的企业号，如果是查看我的任务的时候处理的就会有值，流程表单输入完成后*/
	private String fQyescode;
	/**
	 * Sent to the server unchanged; never read back.
	 */
	private String assignedEmpsStr;
	/**
	 * Set only when the reply has a non-null chooseEmpsStr, so it can be null when stored in
	 * msgMap.
	 */
	private String chooseEmpsStr;
	//消息中心的map
	private Map<String,String> msgMap;
	//消息中心newsmap
	private Map<String, String> newsMap;
	//我的消息
	private Map<String, String> myNewsMap;
	// 业务的serverCode
	private String serverCode;
	/**
	 * Starts as the caller's value, is sent with the request, and is replaced by the reply's
	 * modifyTimestamp when that key exists, before being saved in msgMap.
	 */
	private String modifyTimestamp = "0";
	// 上传后需要删除的文件
	private List<String> filesToDelete = new ArrayList<String>();
	/**
	 * The three maps are kept by reference, so the keys added in onPostExecute land in the
	 * caller's map objects.
	 */
	public DoTaskAsyncTask(Activity activity, String sendMessageBillTypeId, String topicdataid,
			String location, String key,String current_node,Map<String,String> msgMap,Map<String,String> newsMap,
			Map<String,String> myNewsMap, String title,String sendType,String msgIdentity, String fQyescode, 
			String assignedEmpsStr, String modifyTimestamp) {
		mActivity = activity;
		this.sendMessageBillTypeId = sendMessageBillTypeId;
		this.topicdataid = topicdataid;
		this.location = location;
		this.key = key;
		this.current_node = current_node;
		this.msgMap = msgMap;
		this.newsMap= newsMap;
		this.myNewsMap = myNewsMap;
		this.title = title;
		this.sendType = sendType;
		this.msgIdentity = msgIdentity;
		this.fQyescode = fQyescode;
		this.assignedEmpsStr = assignedEmpsStr;
		this.modifyTimestamp = modifyTimestamp;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Created here and dismissed first thing in onPostExecute, whatever the result.
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		if(params==null){
			return "params is null";
		}
		
		//判断是否是从新建点击而来
		if(mActivity.getClass().equals(CreateNoteActivity.class)){
			// The class must match exactly. From CreateNoteActivity, params[0] is the raw form
			// JSON array and must be converted, with file uploads, before sending; from any other
			// activity it is used as-is.
			formContent = params[0];
			String errorInfo = createSendMessageParams4Create(fQyescode);
			// A conversion error stops the task before any server call; files uploaded so far are
			// not deleted, because deletion happens only after a successful save.
			if(errorInfo!=null){
				return errorInfo;
			}
		}else{
			sendMessageParams = params[0];
		}
		
		
		// On the non-create path params[0] itself may be null.
		if(sendMessageParams==null){
			return "sendMessageParams is null";
		}
		
		// 提交流程的日期格式
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// 流程提交时间
		String create_time = df.format(new Date()).toString();
		
		
		HttpResponse response;
		String result;
		String exInfo = "";
		try {
			// create_time is local device time to the minute.
			response = ApplicationServiceInvoker.doTask(sendMessageBillTypeId, topicdataid,create_time,location,key,sendMessageParams,current_node,title,sendType,msgIdentity,fQyescode, assignedEmpsStr, modifyTimestamp);				
			// An unusable response skips the parsing and falls through to the generic failed
			// string at the end.
			if (HttpUtil.isAvaliable(response)) {
				result = EntityUtils.toString(response.getEntity());
				
				JSONObject retJsonObj = new JSONObject(result);
				
				// Success needs "result" equal to "true" and a "content" object holding
				// msgIdentity, msgId and serverCode. A missing key throws JSONException, which is
				// reported with the fixed prefix below.
				if(retJsonObj.has("result")){
					if("true".equals(retJsonObj.getString("result"))){
						retJsonObj = retJsonObj.getJSONObject("content");
						//将rootid取出来
						rootid = retJsonObj.getString("msgIdentity");
						messageId = retJsonObj.getString("msgId");
						if(retJsonObj.has("modifyTimestamp")){
							modifyTimestamp = retJsonObj.getString("modifyTimestamp");
						}
						
						if(retJsonObj.has("chooseEmpsStr") && !retJsonObj.isNull("chooseEmpsStr")){
							chooseEmpsStr = retJsonObj.getString("chooseEmpsStr");
						}
						
						// 业务的serverCode
						serverCode =  retJsonObj.getString("serverCode");
						// mobileContent may arrive as an object or as a string holding JSON.
						// getJSONObject fails on the string form, so the fallback parses it; if
						// that also fails, the outer catch handles it.
						try {
							JSONObject mobileContentObj = retJsonObj.getJSONObject("mobileContent");
							formId = mobileContentObj.getString("topicdataid");
							content = WidgetUtil.getContentFromMobileContent(mobileContentObj);
						} catch (Exception e) {
							// mobileContent 可能是字符串形式的json
							JSONObject mobileContentObj = new JSONObject(retJsonObj.getString("mobileContent"));
							formId = mobileContentObj.getString("topicdataid");
							content = WidgetUtil.getContentFromMobileContent(mobileContentObj);
						}
						return null;
					}else{
						// msg "1000" maps to task_has_been_finished and "1001" to failed. Any
						// other msg value falls out of this block to the final failed string.
						if(retJsonObj.has("msg")){
							if("1000".equals(retJsonObj.getString("msg"))){
								return mActivity.getResources().getString(R.string.task_has_been_finished);
							}else if("1001".equals(retJsonObj.getString("msg"))){
								return mActivity.getResources().getString(R.string.failed);
							}
						}else{
							return mActivity.getResources().getString(R.string.failed);
						}
					}
				}else{
					return mActivity.getResources().getString(R.string.failed);
				}
			}
		} catch (ClientProtocolException e) {
			// The exception message itself becomes the toast text.
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// Only in debug builds is the error also saved to a file through ExceptionHandler.
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "getAllCards");
			}
			return "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff1a"+e.getMessage();
		} catch (Exception e) {
			// The null checks guard only logging; the returned text still appends the message,
			// which is "null" when there is none.
			if(e!=null && e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "getAllCards");
				}
			}
			return "\u8bf7\u6c42\u5f02\u5e38\uff1a"+e.getMessage();
		}
		
		// Reached when the response is unusable or the server sent an unrecognised msg code.
		return mActivity.getResources().getString(R.string.failed);
		
	}
	
	/**
	 * Converts formContent, a JSON array of {component,id,value}, into sendMessageParams, a JSON
	 * array of {id,value}. For example, a Text item {id:"a",value:"x"} gives
	 * {"id":"a","value":"x"}. For Attachment or Images, value is a JSON array of {path,type};
	 * Record has a single {path,type} object. Each file is uploaded and replaced by the key/value
	 * map returned by the upload, serialised as a string. Returns null on success, or an error
	 * string at the first missing or failed file.
	 */
	private String createSendMessageParams4Create(String fQyescode){
		
		String message = "create sendMessageParams failed";
		Map<String,String> dataMap = null;
		String fileUploadFailedTxt = "file upload failed";
		try {
			//1、将提交的表单内容循环组合一下
			JSONArray contentArray = new JSONArray(formContent);
			JSONArray newContentArray = new JSONArray();
			// Insertion order keeps the form's order in the output; a repeated id keeps its first
			// position but takes the last value.
			dataMap = new LinkedHashMap<String, String>();
			for(int i= 0;i<contentArray.length();i++){
				JSONObject jsonObj = contentArray.getJSONObject(i);
				String component = jsonObj.getString("component");
				if("Attachment".equals(component)||"Images".equals(component)){//处理附件和图片
					
					String value = jsonObj.getString("value");
					//处理文件或者图片的时候value存的时候存的是json字符串
					JSONArray valueArray = new JSONArray(value);
					//在循环外路建立一个valueJson
					JSONArray jsValueArray = new JSONArray();
					for(int j = 0;j<valueArray.length();j++){
						JSONObject valueJsonObj = valueArray.getJSONObject(j);
						String path = valueJsonObj.getString("path");
						String type_attach = valueJsonObj.getString("type");
						
						// Any exception here, including one from the upload, is reported as an
						// upload failure for this path.
						try {
							File file = new File(path);
							if(file.exists()){
								//上传文件
								Map<String, String> fileId = SyncNoteService.uploadFile(path, -1,true,type_attach , filesToDelete, fQyescode);
								// A null map from uploadFile counts as failure. filesToDelete is
								// handed to the upload call, and onPostExecute deletes what it
								// holds only after a successful create.
								if(fileId!=null){
									JSONObject fileJsonObj = new JSONObject();
									Iterator<Map.Entry<String, String>> iterator = fileId.entrySet().iterator();
									while(iterator.hasNext()){
										Map.Entry<String, String> entry = iterator.next();
										fileJsonObj.put(entry.getKey(), entry.getValue());
									}
								
									jsValueArray.put(fileJsonObj);
								}else{
									return "file upload failed path="+path;
								}
							}else{
								return "file,"+path+"is not exsits";
							}
							
						} catch (Exception e) {
							return "file upload failed path="+path;
						}
						
						
					}
					// Two uploaded images give a value like "[{...},{...}]"; an empty value array
					// gives "[]".
					jsonObj.put("value", jsValueArray.toString());
					newContentArray.put(jsonObj);
					dataMap.put(jsonObj.getString("id"), jsValueArray.toString());
					
				}else if("Record".equals(component)){
					String value = jsonObj.getString("value");
					JSONObject valueJsonObj = new JSONObject(value);
					String path = valueJsonObj.getString("path");
					String type_attach = valueJsonObj.getString("type");
					try {
						File file = new File(path);
						if(file.exists()){
							//上传文件
							Map<String, String> fileId = SyncNoteService.uploadFile(path, -1,true,type_attach , filesToDelete, fQyescode);
							if(fileId!=null){
								JSONObject fileJsonObj = new JSONObject();
								Iterator<Map.Entry<String, String>> iterator = fileId.entrySet().iterator();
								while(iterator.hasNext()){
									Map.Entry<String, String> entry = iterator.next();
									fileJsonObj.put(entry.getKey(), entry.getValue());
								}
								jsonObj.put("value", fileJsonObj.toString());
								newContentArray.put(jsonObj);
								dataMap.put(jsonObj.getString("id"), fileJsonObj.toString());
							}else{
								return "file upload failed path="+path;
							}
							
						}else{
							return "file,"+path+"is not exsits";
						}
					} catch (Exception e) {
						return "file upload failed path="+path;
					}
					
				}else{
					newContentArray.put(jsonObj);
					dataMap.put(jsonObj.getString("id"), jsonObj.getString("value"));
				}
			}
			if(dataMap == null){
				return "create sendMessageParams failed";
			}
			
		} catch (JSONException e) {
			// Malformed form JSON also returns the upload-failed text.
			return fileUploadFailedTxt;
		}
		
		// Entries are written in dataMap order as {"id":...,"value":...} objects.
		JSONArray synJsonObj = new JSONArray();
		Iterator<Map.Entry<String, String>> it = dataMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> mapEntry = it.next();

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", mapEntry.getKey());
				jsonObject.put("value", mapEntry.getValue());
				synJsonObj.put(jsonObject);
			} catch (JSONException e) {
				return message;
			}

		}
		if (dataMap != null) {
			// 将上面键值对转成json变成了字符串
			sendMessageParams = synJsonObj.toString();
			// Null signals success to doInBackground.
			message = null;
		}
		
		
		return message;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is dismissed for every result, so it cannot outlive the task.
		dialog.dismiss();
		if(result == null ){
			
			// 如果是从创建处理，保存处理结果
			if(mActivity.getClass().equals(CreateNoteActivity.class)){
				//插入消息实体表中
				MsgService msgService = new MsgService(mActivity);
				// This path requires non-null msgMap and newsMap; myNewsMap is optional.
				NewsService newsService = new NewsService(mActivity);
				// rootid comes from the server reply, linking the local rows to the server
				// message.
				newsMap.put("rootid", rootid);
				msgMap.put("rootid", rootid);
				msgMap.put("content", content);
				msgMap.put("formId", formId);
				msgMap.put("lock", "false");
				msgMap.put("chooseEmpsStr", chooseEmpsStr);
				msgMap.put("messageId", messageId);

				// Either the caller's timestamp or the newer one from the reply.
				msgMap.put("modifyTimestamp", modifyTimestamp);
				if (myNewsMap != null) {
					myNewsMap.put("rootid", rootid);
				}
				// Insert the message first; its row id becomes the news rows' msgId.
				long msgId = msgService.saveMsg(msgMap);
				// When the insert returns -1, nothing else is saved, no files are deleted, no
				// toast is shown and the activity stays open.
				if (msgId != -1) {
					newsMap.put("msgId", String.valueOf(msgId));
					newsMap.put("status", "normal");
					newsService.saveNews(newsMap);
					if (myNewsMap != null) {
						myNewsMap.put("msgId", String.valueOf(msgId));
						myNewsMap.put("status", "normal");
						newsService.saveMyNews(myNewsMap);
					}

					// 删除页面中的附件
					SyncNoteService.deleteFiles(filesToDelete);
					// Cleared so the same paths are not deleted twice.
					filesToDelete.clear();

					// The caller receives taskForm=true and the new rootid.
					Intent intent = new Intent();
					intent.putExtra("taskForm", true);
					intent.putExtra("rootid", rootid);
					// The caller sees a finished task form and its rootid.
					mActivity.setResult(Activity.RESULT_OK, intent);
					// The new message's row id is broadcast to the news list.
					NewsUtils.sendBroadCastToNewsListActivity(mActivity,String.valueOf(msgId));
					
					((CreateNoteActivity)mActivity).recycleBitmap();
					// recycleBitmap runs before finish, while the activity still holds its images.
					mActivity.finish();
				}
			}//如果是从详情中而来则执行下面的方法
			else if(mActivity.getClass().equals(NewsDetailActivity.class)){
				//更新消息实体表
				MsgService msgService = new MsgService(mActivity);
				// Detail path: rows are updated by rootid, and only content and lock are changed
				// in msgMap here.
				NewsService newsService = new NewsService(mActivity);
				msgMap.put("content", content);
				msgMap.put("lock", "false");
				
				msgService.updateMsgByRootid(rootid, msgMap,0);
				newsService.updateNews(rootid,newsMap);
				if(myNewsMap!=null){
					newsService.updateMyNews(rootid, myNewsMap);
				}
				
				// Rebuild the detail view from the new content and hide the task panel.
				try {
					//重新构建下内容
					WidgetUtil.buildTextViewOfMsg4ProcessForm(msgMap.get("content"), null, "\u6d41\u7a0b\u8868\u5355", QyesApp.curAccount, mActivity, ((NewsDetailActivity)mActivity).detailLayout,fQyescode);
					((NewsDetailActivity)mActivity).taskLinearLayout.setVisibility(LinearLayout.GONE);
				} catch (JSONException e) {
					// Debug builds show the raw error; others show data_wrong.
					Log.e(TAG, e.getMessage());
					if(QyesApp.debug){
						Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(mActivity, R.string.data_wrong, Toast.LENGTH_LONG).show();
					}
				}
				
				
			}
		}else{
			// Every failure string from doInBackground is shown as is.
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		}
	}

}

/*
 * Sends one locally stored comment, identified by its row id, to the server and broadcasts the
 * outcome. The constructor loads the comment row and its news row. execute then either sends plain
 * text, or first uploads the attached file through CmtFileHelper and sends the returned file id
 * through CommentHttpHelper. The result goes out as a CmtReceiver broadcast carrying the success
 * flag and the list of local comment ids.
 */
package com.daltavex.sns.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmtTaskHelper{

	private Context context;
	private int timelong;
	private Map<String,String> newsMap;
	private String cmtId;
	private String filepath;
	private String messageContent;
	private String rootMsgIdetity;
	private String location;
	String upLoadedFile = null;
	
	public CmtTaskHelper(){
		
	}
	/**
	 * Reads the comment row once. timeLong falls back to 0 when StringUtil.isNull reports it
	 * empty, while a non-numeric value makes parseInt throw. The news row is looked up by the
	 * comment's rootMId.
	 */
	public CmtTaskHelper(String aCmtId){
		this.context = QYESApplication.getInstance();
		CmtService cmtService = new CmtService(context);
		cmtId = aCmtId;
		Map<String, String> cmtmap = cmtService.getCmtById(aCmtId);
		this.filepath = cmtmap.get("localFilePath");
		String stimelong = cmtmap.get("timeLong");
		if(!StringUtil.isNull(stimelong)) {
			this.timelong = Integer.parseInt(stimelong);
		} else {
			this.timelong = 0;
		}
		this.messageContent = cmtmap.get("summary");
		this.rootMsgIdetity = cmtmap.get("rootMId");
		this.location = cmtmap.get("location");
		NewsService newsservice = new NewsService(context);
		this.newsMap = newsservice.getNewsByRootMsgIdentity(rootMsgIdetity);
		
	}
	
	/**
	 * Static entry point: builds the helper from the row id, then sends.
	 */
	public static boolean doTask(long cmtid, String fQyescode, String sessionId){
		CmtTaskHelper job = new CmtTaskHelper(String.valueOf(cmtid));
		return job.execute(fQyescode, sessionId);
	}
	
	/**
	 * Queues the comment for later sending as a comment-type sync row with status "unhandled",
	 * keyed by cmtId and msgId.
	 */
	public static void addSyncTask(Activity activity, long cmtid, String msgId){
		Map<String,String> task = new HashMap<String,String>();
		task.put("type", "comment");
		task.put("cmtId", String.valueOf(cmtid));
		task.put("status", "unhandled");
		task.put("msgId", msgId);
		NewsService newsService = new NewsService(activity);
		newsService.tryAddSync(task);
	}
	
	/**
	 * Returns true only when CommentHttpHelper gives a non-empty id list. A failed upload marks
	 * the comment row failed before the broadcast and skips sending.
	 */
	public boolean execute(String fQyescode, String sessionId) {
		List<String> cmdIdList;
		if(StringUtil.isNull(filepath)){
			//文本
			cmdIdList = sendCmt(null, fQyescode, sessionId);
		}else {
			//附件
			String type = this.getFileExt(filepath);
			String fileId = upload(context, type, filepath, timelong, cmtId, fQyescode);
			if(StringUtil.isNull(fileId)) {
				setCmtError();
				
				cmdIdList = null;
			} else {
				cmdIdList = sendCmt(fileId, fQyescode, sessionId);
			}
		}
		
		boolean r = true;
		// A null list (upload, network or server failure) and an empty list both count as failure.
		if(cmdIdList == null || cmdIdList.isEmpty()){
			r = false;
		}
		Intent intent = new Intent();   
		intent.setAction("com.daltavex.sns.receiver.CmtReceiver");   
		intent.putExtra("success", r);
		intent.putExtra("rootMsgIdetity", this.rootMsgIdetity);
		intent.putExtra("myCmtId", this.cmtId);
		intent.putExtra("cmtIdList", (Serializable)cmdIdList);
		// Sent on both outcomes, so a receiver learns of failures as well as successes.
		context.sendBroadcast(intent); 
		
		//刷新下动态显示列表
		if(r && newsMap != null) {
			String newsid = newsMap.get("id");
			if (!StringUtil.isNull(newsid)){
				NewsUtils.sendBroadCastToNewsListActivityWithNewsId(context, newsid);
			}
		}
		return r;
	}
	
	/**
	 * Takes the text after the last dot, e.g. "clip.amr" gives "amr"; a path with no dot gives an
	 * empty string.
	 */
	public String getFileExt(String path){
		String ext = "";
		int pos = path.lastIndexOf(".");
		if(pos >= 0) {
			ext = path.substring(pos + 1);
		}
		return ext;
	}
	
	public String upload(Context aContext, String aType, String aFilepath, int aTimeLong, String aCmtId, String fQyescode){
		CmtFileHelper cfh = new CmtFileHelper(aContext, aType, aFilepath, aTimeLong, aCmtId, fQyescode);
		return cfh.execute();
	}
	
	public List<String> sendCmt(String fileid, String fQyescode, String sessionId){
		CommentHttpHelper commentAsyncTask = new CommentHttpHelper(this.context, this.messageContent, "", this.rootMsgIdetity,this.newsMap, fileid, this.location, this.cmtId, fQyescode, sessionId);
		return commentAsyncTask.execute();
	}
	
	/**
	 * Sets only the status column, leaving the rest of the row as stored.
	 */
	private void setCmtError(){
		Map<String, String> cmtMap = new HashMap<String, String>();
		cmtMap.put("status", "failed");
		CmtService cmtService = new CmtService(this.context);
		cmtService.updateCmt(cmtId, cmtMap);
	}
}

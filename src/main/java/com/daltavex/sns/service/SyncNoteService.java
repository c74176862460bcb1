/*
 * Drains a local sync queue of outgoing messages and comments on one worker thread, uploading
 * referenced local files before posting message data to the server. onCreate repairs rows left
 * half-done by an interrupted run, then starts the worker. The worker loops forever: it waits for
 * network, claims the next queue row under the monitor obj and runs it. It then deletes the row
 * and records success or failure on the msg, news, mynews or cmt rows. An empty queue puts the
 * worker to sleep on obj until setHasMessage wakes it. Messages without a rootid are sent as new,
 * others as edits; both upload form files, then attachments, saving rewritten JSON after each
 * stage.
 */
package com.daltavex.sns.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.async.NewsDetailAsyncTask;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.upload.CustomMultiPartEntity;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service with no binding. The service instance is itself the Runnable its worker thread
 * executes, so the thread shares the instance fields created in onCreate.
 */
public class SyncNoteService extends Service implements Runnable{

	private static final String TAG = "SyncNoteService";
	/**
	 * Zero-length array used purely as a monitor. getSync's queue reads, postDoTask's deletes and
	 * status updates, and setHasMessage's wake-up all synchronize on it, so the worker cannot miss
	 * a wake-up between finding the queue empty and starting to wait.
	 */
	public static final byte[] obj = new byte[0];
	/**
	 * Wake-up flag guarded by obj. getSync clears it when the queue is empty and keeps waiting
	 * until setHasMessage sets it again.
	 */
	static boolean hasMessage = true;

	/**
	 * Read by postDoTask and postDoMsgTask on the worker thread, so it must be assigned in
	 * onCreate before the thread starts. run, doTask and doNewsTask build their own instances
	 * instead.
	 */
	NewsService service = null;
	MsgService msgService= null;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		// Order matters here. Both service fields must exist before the worker can reach
		// postDoTask. The repair must also finish before the worker marks any new row handling, or
		// the repair would delete that live row.
		super.onCreate();
		service = new NewsService(this);
		msgService = new MsgService(this);
		maintainErrorTaskWork();
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * 解决异常时中断任务的事件处理情况，如果程序出现异常，出错时的SyncQueue中的任务将无法被处理。
	 * 当此计划重新启动时，进行修复处理。
	 */
	private void maintainErrorTaskWork() {
		//因服务组装数据对象时异常，导致中断与后台交互的数据，故进行状态重置
		// This runs before the worker thread starts, so no task can be legitimately "handling" at
		// this point. Such rows can only be left over from an interrupted run.
		DBHolder.execSQL("delete from syncqueue where status='handling'");
		// News rows stuck in working become failed only when no message-type queue row still names
		// their msgId; rows whose task is still queued stay working for the worker to finish.
		// Because handling rows were deleted just before, messages whose task was interrupted are
		// among those marked failed. mynews and msg follow the same rule, with msg matched on its
		// id column.
		DBHolder.execSQL("update news set status=? where status=? and msgId not in (select msgId from syncqueue where type=?)", 
				new String[] { "failed", "working","message" });
		DBHolder.execSQL("update mynews set status=? where status=? and msgId not in (select msgId from syncqueue where type=?)", 
				new String[] { "failed", "working","message" });
		DBHolder.execSQL("update msg set status=? where status=? and id not in (select msgId from syncqueue where type=?)", 
				new String[] { "failed", "working","message" });
		// Comments use un_send as their in-flight status and are matched against the cmtId column
		// of comment-type queue rows.
		DBHolder.execSQL("update cmt set status=? where status=? and id not in (select cmtId from syncqueue where type=?)", 
				new String[] { "failed", "un_send","comment" });
	}
	
	/**
	 * 文件上传功能
	 * 
	 * @param filepath 上传的文件在本地的路径
	 */
	public static Map<String, String> uploadFile(String filepath, int timeLong, boolean fieldFile, String fieldType,
			List<String> filesToDelete, String fQyescode)
			throws Exception {
		// 分块传送
        CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
			// The progress listener does nothing, so upload progress is not reported anywhere.
			@Override
			public void transferred(long num) {
			}
		});

		File file = new File(filepath);
		FileBody fileBody = new FileBody(file);
		multipartContent.addPart("uploaded_file", fileBody);
		// The upload type is "1" for names ending in .jpg, .png, .gif or .jpeg, compared after
		// lowercasing, and "2" otherwise. For example, Photo.JPEG gives "1" and notes.pdf gives
		// "2". For message attachments the same value is returned as the entry's type.
		String type = "2";
		if (filepath.toLowerCase().endsWith(".jpg") || filepath.toLowerCase().endsWith(".png")
				|| filepath.toLowerCase().endsWith(".gif") || filepath.toLowerCase().endsWith(".jpeg")) {
			type = "1";
		}
		HttpResponse httpResponse = ApplicationFileServiceInvoker.uploadFile(type, multipartContent, fQyescode);
		// 返回结果以逗号分隔，前两项为 cloudFileNum-云服务器文件Id，cloudPath-云服务器文件路径
		if(HttpUtil.isAvaliable(httpResponse)){
			// The whole body is read as text. A body of exactly "1" throws instead of returning
			// null, so the callers' catch blocks, not their null checks, handle that case.
			String result = EntityUtils.toString(httpResponse.getEntity());
			if(result.equals("1")){//token验证失败
				throw new Exception("token is wrong");
			}
			// The body must split into exactly three comma-separated parts. For example,
			// "57,/files/a.jpg,x" yields cloudFileNum 57 and cloudPath /files/a.jpg, while a
			// two-part body returns null before any further request.
			String[] ss = result.split(",");
			if (ss.length != 3) {
				return null;
			}
			String cloudFileNum = result.split(",")[0];
			String cloudPath = result.split(",")[1];

			// The second request registers the stored file as a message attachment. It sends the
			// raw three-part upload body, the local file name and size, and timeLong, which
			// callers pass as -1 when they have none. Only a JSON reply whose result is "true"
			// continues, and its content becomes the attachment id.
			httpResponse = ApplicationServiceInvoker.saveAttachment(result, "message", file.getName(), file.length(), timeLong, fQyescode);
			if(HttpUtil.isAvaliable(httpResponse)){
				result = EntityUtils.toString(httpResponse.getEntity());
				// Parsing here sits outside the inner try, so a malformed or incomplete reply
				// throws to the caller rather than returning null.
				JSONObject jsonId = new JSONObject(result);
				//发送到文件系统信息
				if("true".equals(jsonId.getString("result"))){
					String id = jsonId.getString("content");
					try {
						//拷贝一份文件，生成本地下载目录下的文件
							String newPath = QyesApp.getAppDir()+File.separator+"downloads"+File.separator+
									QyesApp.curAccount;
							if(new File(newPath).exists() || new File(newPath).mkdirs()){
								newPath += File.separator+cloudFileNum+"_"+file.getName();
								if(FileUtil.copyFile(filepath, newPath)){
									String attachSize = String.valueOf(file.length());
									//临时目录下的文件在上传后需要删除
									String tempDir = QyesApp.getAppDir()+File.separator+"downloads"+File.separator+
											QyesApp.curAccount+File.separator+"temp";
									// Temp files are only recorded here. The caller deletes them
									// with deleteFiles after it has saved the rewritten message
									// JSON, so the upload source stays on disk until then.
									if(file.getAbsolutePath().startsWith(tempDir)){
										filesToDelete.add(file.getAbsolutePath());
									}
									Map<String, String> map = new HashMap<String, String>();
								
									// Form-field uploads return fileNum, cloudPath, cloudType (the
									// caller's type) and localPath. Message attachments instead
									// return the full descriptor, including the server attachment
									// id, which uploadMsgAttach appends to attachmentInfo.
									if (fieldFile){
										map.put("fileNum", cloudFileNum);
										map.put("cloudPath", cloudPath);
										map.put("cloudType", fieldType);
										map.put("localPath", newPath);
									}else{
										
										map.put("name", file.getName());
										map.put("type", type);
										map.put("path", cloudPath);
										map.put("fileNum", cloudFileNum);
								
										map.put("attachSize", attachSize);
										map.put("localPath", newPath);
										map.put("id", id);
										map.put("timeLong", String.valueOf(timeLong));
									}
									return map;
								}
							}
						}catch (Exception e) {

					}
				}
			}
		}
		// Null covers several cases: an unavailable response, a body without three parts, a reply
		// whose result is not "true", a failed directory or copy step, or any exception inside the
		// inner try, which is swallowed.
		return null;
	}
	
	@Override
	public void run() {
		// The name identifies the worker in thread listings.
		Thread.currentThread().setName("shangtan_sync__svc");
		// This local NewsService shadows the field and is used only for queue lookups in getSync.
		NewsService service = new NewsService(this);
		Map<String, String> map = null;
		boolean success = false;
		// The loop has no exit, so the worker runs until the process ends.
		while (true) {
			try {
				// Network is awaited before taking a task and again before running it, because
				// getSync may block for a long time on an empty queue.
				Utils.waitTailNetworkAvailable(this);
				map = getSync(service);
				Utils.waitTailNetworkAvailable(this);
				// Any Throwable from fetching or running the task, including runtime errors from
				// malformed stored JSON, counts as a failed task instead of killing the worker.
				success = doTask(map);
			} catch (Throwable e) {
				e.printStackTrace();
				success = false;
			}
			// Runs after both success and failure. The taken row is removed from the queue and its
			// owning rows get a final status; the row is not put back for another attempt here.
			postDoTask(success,map);
		}
	}

	private void postDoTask(boolean success, Map<String, String> map) {
		// With no task map there is nothing to finish.
		if(map !=null){
			// Holding obj keeps the row deletion and status updates from interleaving with getSync
			// claiming the next row. It also means postDoMsgTask's remaining-count check already
			// sees the queue without this task's row.
			synchronized (obj) {
				service.delSync(map.get("id"));
				String taskType = map.get("type");
				if("comment".equals(taskType)){
					postDoCmtTask(success, map);
				}else{
					postDoMsgTask(success, map);
				}
			}
		}
	}

	/**
	 * Comments only record failure, by setting the cmt row to failed; on success the cmt row is
	 * left as it is.
	 */
	private void postDoCmtTask(boolean success,Map<String,String> map) {
		//同步失败时，更新cmt的状态
		String cmtid = map.get("cmtId");
		if (!success) {
			Map<String, String> cmtMap = new HashMap<String, String>();
			cmtMap.put("status", "failed");
			new CmtService(this).updateCmt(cmtid, cmtMap);
		}
	}

	/**
	 * Errors are swallowed so a failed status update never stops the worker loop.
	 */
	private void postDoMsgTask(boolean success, Map<String, String> map) {
		try {
			String msgid = map.get("msgId");
			//更新消息的状态
			if(success){
				Map<String, String> m = new HashMap<String, String>();
				// postDoTask has already deleted this task's row, so a count of zero means this
				// was the message's last pending task. Only then are lock and status released on
				// msg, news and mynews, so a message with several queued tasks stays locked until
				// the last one finishes.
				if(service.getCountOfSyncByMsgId(msgid)<1){
					m.put("lock", "false");
					m.put("status", "normal");
					msgService.updateMsg(msgid, m);
					service.updateNewsByMsgId(msgid, m);
					service.updateMyNewsByMsgId(msgid, m);
				}
				// The send screen is notified on every successful task, even while other tasks for
				// the same message are still queued.
				sendBroadcastToSendActivity(this, msgid);
			}else{
				Map<String, String> m = new HashMap<String, String>();
				// A failure marks msg, news and mynews failed at once, whatever other tasks remain
				// queued for the message.
				m.put("status", "failed");
				msgService.updateMsg(msgid, m);
				service.updateNewsByMsgId(msgid, m);
				service.updateMyNewsByMsgId(msgid, m);
			}
			// The news list is told to refresh after both outcomes.
			NewsUtils.sendBroadCastToNewsListActivity(this, msgid);
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Blocks until a queue row is available and returns it already claimed.
	 */
	private Map<String, String> getSync(NewsService service) {
		while (true) {
			Utils.waitTailNetworkAvailable(this);
			synchronized (obj) {
				Map<String, String> map = service.getSync();
				if (map == null) {
					// Querying and clearing the flag share the lock with setHasMessage, so an
					// enqueuer must insert its row before calling setHasMessage. Then either this
					// query sees the row, or the notify arrives after the wait has begun.
					hasMessage = false;
					// 解决有时无任务时，也会唤醒的问题
					while (!hasMessage) {
						try {
							// wait releases obj while sleeping, and interruptions are ignored.
							// After waking, the outer loop waits for network again and re-queries
							// rather than trusting the flag alone.
							obj.wait();
						} catch (InterruptedException e) {
						}
					}
				} else {
					// The row is marked handling, both in the database and in the map, before the
					// lock is released. If the process dies mid-task, maintainErrorTaskWork
					// deletes such rows on the next start.
					service.updateStatusOfSync(map.get("id"), "handling");
					map.put("status", "handling");
					return map;
				}
			}
		}
	}

	/**
	 * Comment tasks need the owning message's cpcode and sessionId, read from the msg row named by
	 * the task's msgId. A missing msg row raises a NullPointerException that run reports as
	 * failure. Every other task type is handled as a message send or edit.
	 */
	public boolean doTask(Map<String, String> map) {
		String taskType = map.get("type");
		boolean doCmtTask;
		if("comment".equals(taskType)){
			MsgService msgService = new MsgService(this);
			String msgId = map.get("msgId");
			String fQyescode = msgService.getMsgById(msgId).get("cpcode");
			String sessionId = msgService.getMsgById(msgId).get("sessionId");
			doCmtTask = doCmtTask(map, fQyescode, sessionId);
		}else{
			doCmtTask = doNewsTask(map);
		}
		return doCmtTask;
	}
	
	/**
	 * When StringUtil.isNull does not flag cmtId, it must parse as a long; otherwise
	 * Long.parseLong throws and run counts the task as failed. A flagged cmtId is logged and fails
	 * directly.
	 */
	private boolean doCmtTask(Map<String, String> map, String fQyescode, String sessionId) {
		String cmtId = map.get("cmtId");
		boolean doTask;
		if (!StringUtil.isNull(cmtId)) {
			doTask = CmtTaskHelper.doTask(Long.parseLong(cmtId), fQyescode, sessionId);
		} else {
			Log.e(TAG, "cmt is null");
			doTask = false;
		}
		return doTask;
	}

	/**
	 * Chooses new send versus edit from the stored message. When StringUtil.isNull flags rootid
	 * the message is new ("saving"); otherwise it is an edit of the message with that rootid.
	 * Exceptions from either path become false here.
	 */
	private boolean doNewsTask(Map<String, String> map) {
		boolean z = false;
		try {
			NewsService service = new NewsService(this);
			// id is the queue row id, not the message id. It is passed on so the editing path can
			// delete that row.
			String id = map.get("id");
			String msgId = map.get("msgId");
			MsgService msgService = new MsgService(this);
			Map<String, String> msgMap = msgService.getMsgById(msgId);
			String rootid = msgMap.get("rootid");
			String type = StringUtil.isNull(rootid)?"saving":"editing";
			
			if(type.equals("saving")){
				z = doSaving(service, msgService, msgId,msgMap, id,type);
			}else{
				z = doEditing(service, msgService, msgId,msgMap, id,type);
			}

		} catch (Exception e) {
			e.printStackTrace();
			z = false;
		}
		return z;
	}
	
	/**
	 * Edit path: upload form files without building a field map, save the rewritten content,
	 * upload message attachments and save them, then post an update keyed by rootid. Each stage
	 * returns false on an upload failure, leaving the stages already saved in place.
	 */
	private boolean doEditing(NewsService service, MsgService msgService,
			String msgId,  Map<String, String> msgMap,String id, String type) {
		String rootid = msgMap.get("rootid");
		if(rootid==null){
			return false;
		}else{
			List<String> filesToDelete = new ArrayList<String>();
			String fQyescode = msgMap.get("cpcode");
				//post up the form attach first
				List attach_field_list = uploadFormAttach(service, msgId, msgService,msgMap.get("content"),null,filesToDelete,fQyescode);
				if(attach_field_list==null){
					return false;
				}
				msgMap.put("content", JSON.toJSON(attach_field_list).toString());
				Map<String,String> updateMsgMap = new HashMap<String,String>();
				String content = JSON.toJSON(attach_field_list).toString();
				msgMap.put("content", content);
				updateMsgMap.put("content", content);
				// Content is saved before message attachments are uploaded, so already-uploaded
				// form files stay recorded even if a later step returns false. Temp sources are
				// deleted only after this save.
				msgService.updateMsg(msgId, updateMsgMap, 2);
				deleteFiles(filesToDelete);
				
				filesToDelete.clear();
				//post up the messages attachments
				StringBuilder attachment = new StringBuilder();
				StringBuilder keepAttachment = new StringBuilder();
					// attachment collects ids of newly uploaded and ordinary entries, and
					// keepAttachment collects those carrying companyCode. Each id is prefixed with
					// a comma.
					List<Map<String, String>> list_attach = uploadMsgAttach(service, msgId,msgService,  msgMap.get("attachment"),  attachment,keepAttachment,filesToDelete,fQyescode);
					if(list_attach==null){
						return false;
					}else{
						String attachmentJson = JSON.toJSON(list_attach).toString();
						msgMap.put("attachment",attachmentJson);
						Map<String,String> updateMsgMap_1 = new HashMap<String,String>();
						updateMsgMap_1.put("attachment", attachmentJson);
						msgService.updateMsg(msgId,updateMsgMap_1, 2);
						deleteFiles(filesToDelete);
						filesToDelete.clear();
					}

				String formId = msgMap.get("formId");
	            JSONArray synJsonObj = null;
	            try {
	                // The form content sent is the field array with one extra object
	                // {"topicdataid": formId} appended, so [f1, f2] becomes [f1, f2,
	                // {"topicdataid": formId}]. Unparseable content fails the task.
	                synJsonObj = new JSONArray(content);
	                JSONObject jobj = new JSONObject();
	                jobj.put("topicdataid", formId);
	                synJsonObj.put(jobj);
	                content = synJsonObj.toString();
	            } catch (JSONException e1) {
	                return false;
	            }
	        
				String location = msgMap.get("location");
				String alarm = msgMap.get("alarm");
				String fid = msgMap.get("fid");
				String title = msgMap.get("title");
				String summary = msgMap.get("summary");
				
				String receiverInfoStr = msgMap.get("receiverInfo");
				JSONArray reciverArray = new JSONArray();
				try {
					JSONArray receiverInfo = new JSONArray(receiverInfoStr);
					// A parse error in receiverInfo is only logged. That leaves the array empty or
					// partly filled, and an empty array later becomes the receiver string "".
					for (int i = 0; i < receiverInfo.length(); i++) {
						JSONObject json = receiverInfo.getJSONObject(i);
						//有deptId时，以deptId作为id
						if(json.has("deptId")){
							json.put("id", json.getString("deptId"));
						}
						reciverArray.put(json);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Map<String, Object> datas = new HashMap<String, Object>();
				datas.put("messageContent", "");
				// tQyescode is added only when the message's cpcode differs from QyesApp.qyescode.
				// updateSync4SnsAction later checks for it to choose which code refreshes the
				// message.
				if(!QyesApp.qyescode.equals(msgMap.get("cpcode"))){
		    		datas.put("tQyescode", msgMap.get("cpcode"));
				}
		    	datas.put("sendType", "update");
		    	// msgIdentity names the message being updated; the new-send path omits it.
		    	datas.put("msgIdentity", rootid);
		    	datas.put("location", location);
		    	datas.put("alarm", alarm);
		    	datas.put("fromQyescode", QyesApp.qyescode);
		    	datas.put("messageType", "2");
		    	// On edits, receiverInfo is sent only when sendStatus is exactly "true".
		    	if(msgMap.containsKey("sendStatus") && msgMap.get("sendStatus")!=null){
		    		String sendStatus = msgMap.get("sendStatus");
		    		if("true".equals(sendStatus)){
		    			datas.put("receiverInfo",reciverArray.toString());
		    		}
		    	}
		    	// Missing timestamps are sent as "0".
		    	String modifyTimestamp = msgMap.get("modifyTimestamp") == null ? "0" : msgMap.get("modifyTimestamp");
		    	datas.put("modifyTimestamp", modifyTimestamp);
		    	String formModifyTime = msgMap.get("formModifyTime") == null ? "0" : msgMap.get("formModifyTime");
		    	datas.put("formModifyTime", formModifyTime);
		    	datas.put("user", QyesApp.employeeName);
		    	datas.put("formTypeId", fid);
		    	datas.put("fromType", "1");
		    	datas.put("formContent", content);
		    	datas.put("title", title);
		    	// Both id lists are built with a leading comma, which substring(1) drops. For
		    	// example, ",12,15" becomes "12,15", and an empty builder sends "".
		    	datas.put("keepAttachmentInfo", keepAttachment.length() > 0 ? keepAttachment.toString().substring(1) : "");
		    	datas.put("attachmentInfo", attachment.length() > 0 ? attachment.toString().substring(1) : "");
		    	Utils.waitTailNetworkAvailable(this);
		    	// An empty receiver array is passed as "". updateSync4SnsAction then sends no
		    	// send-screen broadcast and, for new sends, sets no external flag.
		    	return updateSync4SnsAction(service, "saveMessage", datas, id, msgId, type, reciverArray.length() == 0 ? "" : reciverArray.toString(), rootid, summary);
		}
	}
	
	
	/**
	 * Deletes each listed file, then tries to delete its parent folder; File.delete removes a
	 * directory only when it is empty, so the folder goes once its last file is gone. Failures are
	 * ignored and the loop continues.
	 */
	public static void deleteFiles(List<String> filesToDelete){
		for(String fullPath:filesToDelete){
			File file = new File(fullPath);
			try{
				file.delete();
				file.getParentFile().delete();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * New-send path. Unlike editing, the form upload here fills dataMap with one id-to-value pair
	 * per field, and the server receives that map rather than the field list.
	 */
	private boolean doSaving(NewsService service, MsgService msgService,String msgId, Map<String, String> msgMap, String id,String type) {
        StringBuilder attachment = new StringBuilder();
        StringBuilder keepAttachment = new StringBuilder();
		
        // LinkedHashMap keeps the form's field order in the array sent as formContent.
        Map<String, String> dataMap = new LinkedHashMap<String, String>();
        List<String> filesToDelete = new ArrayList<String>();
		String fQyescode = msgMap.get("cpcode");
		List attach_field_list = uploadFormAttach(service, msgId, msgService,msgMap.get("content"),dataMap,filesToDelete,fQyescode);
		if(attach_field_list==null){
			return false;
		}
		
        // Each dataMap entry becomes {"id": key, "value": value}. For fields t1 → "hello" and a1 →
        // "[...]" the result is [{"id":"t1","value":"hello"},{"id":"a1","value":"[...]"}].
        JSONArray synJsonObj = new JSONArray();
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", entry.getKey());
                json.put("value", entry.getValue());
                synJsonObj.put(json);
            } catch (JSONException e) {
                return false;
            }
        }
        String sendMessageParams = synJsonObj.toString();
        Map<String,String> updateMsgMap = new HashMap<String,String>();
        // The locally stored content is still the full field list with uploaded values, not the
        // id/value array sent to the server.
        String content = JSON.toJSON(attach_field_list).toString();
        msgMap.put("content", content);
        updateMsgMap.put("content", content);
		msgService.updateMsg(msgId, updateMsgMap, 2);
		deleteFiles(filesToDelete);
		filesToDelete.clear();
		
		//post up the messages attachments
		List<Map<String, String>> list_attach = uploadMsgAttach(service, msgId,msgService,  msgMap.get("attachment"),  attachment,keepAttachment,filesToDelete,fQyescode);
		if(list_attach==null){
			return false;
		}else{
			String attachmentJson = JSON.toJSON(list_attach).toString();
			msgMap.put("attachment",attachmentJson);
			Map<String,String> updateMsgMap_1 = new HashMap<String,String>();
			updateMsgMap_1.put("attachment", attachmentJson);
			msgService.updateMsg(msgId,updateMsgMap_1, 2);
			deleteFiles(filesToDelete);
			filesToDelete.clear();
		}
		
		String location = msgMap.get("location");
		String alarm = msgMap.get("alarm");
		String fid = msgMap.get("fid");
		String title = msgMap.get("title");
		String summary = msgMap.get("summary");
		
		String receiverInfoStr = msgMap.get("receiverInfo");
		JSONArray reciverArray = new JSONArray();
		try {
			JSONArray receiverInfo = new JSONArray(receiverInfoStr);
			for (int i = 0; i < receiverInfo.length(); i++) {
				JSONObject json = receiverInfo.getJSONObject(i);
				//有deptId时，以deptId作为id
				if(json.has("deptId")){
					json.put("id", json.getString("deptId"));
				}
				reciverArray.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	Map<String, Object> datas = new HashMap<String, Object>();
    	datas.put("messageContent", "");
    	// A new send carries no msgIdentity; the server's reply supplies it, and it is stored
    	// locally as rootid.
    	datas.put("sendType", "new");
    	if(!QyesApp.qyescode.equals(msgMap.get("cpcode"))){
    		datas.put("tQyescode", msgMap.get("cpcode"));
		}
    	datas.put("location", location);
    	datas.put("alarm", alarm);
    	datas.put("fromQyescode", QyesApp.qyescode);
    	datas.put("messageType", "2");
    	datas.put("user", QyesApp.employeeName);
    	datas.put("formTypeId", fid);
    	JSONObject senReceivers = new JSONObject();
    	// New sends always carry receiverInfo, whatever sendStatus holds.
    	datas.put("receiverInfo",reciverArray.toString());
    	datas.put("fromType", "1");
    	datas.put("formContent", sendMessageParams);
    	datas.put("title", title);
    	String modifyTimestamp = msgMap.get("modifyTimestamp") == null ? "0" : msgMap.get("modifyTimestamp");
		datas.put("modifyTimestamp", modifyTimestamp);
		datas.put("formModifyTime", msgMap.get("formModifyTime") == null ? "0" : msgMap.get("formModifyTime"));
		// Here both lists are joined before the leading comma is dropped, so ",3" and ",7" give
		// "3,7". No separate keepAttachmentInfo is sent for new messages.
		String str = attachment.toString()+keepAttachment.toString();
    	datas.put("attachmentInfo", str.length() > 0 ? str.substring(1) : "");
    	Utils.waitTailNetworkAvailable(this);
    	// rootid is passed as null because the message has none yet.
    	return updateSync4SnsAction(service, "saveMessage", datas, id, msgId, type, reciverArray.length() == 0 ? "" : reciverArray.toString(), null, summary);
    
	}

	/**
	 * Builds a receiver string under "r" and a sender string under "u". Both are filled only when
	 * sendStatus is "true" and receivers is non-empty. Each comma item is then cut at its first
	 * "-" and loses any "<>", so "12-x,<>34" becomes "12,34". A missing sendStatus is logged and,
	 * with receivers still empty at that point, treated as "false".
	 */
	private HashMap getSendUserAndReceivers(Map<String, String> msgMap) {
		String sendStatus = msgMap.get("sendStatus");
		String receivers = "";
		String sendUsers = "";
		if(sendStatus==null || sendStatus.equals("")){
			Log.e(TAG, "sendstatus should not be null");
			if(receivers!=null &&  ! "".equals(receivers)){
				sendStatus = "true";
			}else{
				sendStatus = "false";
			}
		}
		if(sendStatus.equals("true")){
		
			receivers = msgMap.get("receivers");
			if(receivers==null || "".equals(receivers)) {
			
			}else {
				sendUsers = msgMap.get("sendUsers");
				
				String[] ss = receivers.split(",");
				StringBuilder sb = new StringBuilder();
				for(String s : ss){
					if(s.contains("-")){
						s = s.substring(0,s.indexOf("-"));
					}
					if(s.contains("<>")){
						s = s.replace("<>","");
					}
					sb.append(","+s);
				}
				if(sb.length() >1){
					receivers = sb.substring(1);
				}
			}
		}
		HashMap<String,String>map = new HashMap<String,String>();
		map.put("r", receivers);
		map.put("u", sendUsers);
		return map;
	}
	private List<Map<String, String>> uploadMsgAttach(NewsService service, String msgId, MsgService msgService, String attachmentStr, StringBuilder attachment, StringBuilder keepAttachment,List<String> filesToDelete,String fQyescode) {
		// Entries marked un_upload hold "localId,filePath" in path. They are uploaded and replaced
		// in place by the server descriptor plus _local_uuid, while ordinary entries only
		// contribute their id. Any upload failure returns null, so the caller abandons the whole
		// task.
		List<Map<String, String>> list_attach = JSON.parseObject(attachmentStr, new TypeReference<List<Map<String, String>>>(){});
		for(int i=0;i<list_attach.size();i++){
			Map<String, String> m = list_attach.get(i);
			if(m.containsKey("un_upload")){
				String extendedPath = m.get("path");
				int timeLong = -1;
				if(m.containsKey("timeLong")) {
					// timeLong defaults to -1. A non-numeric value throws outside the try and
					// reaches doNewsTask, which returns false.
					timeLong = Integer.parseInt(m.get("timeLong"));
				}
				// The path must split into exactly two parts, so a file path that itself contains
				// a comma is dropped along with malformed entries.
				String[] patharr = extendedPath.split(",");
				if(patharr.length!=2){
					// Removing an entry during index iteration shifts the next entry into slot i,
					// so the index is stepped back to visit that entry.
					list_attach.remove(m);
					i--;
					continue;
				}
				String fileLocalID = patharr[0];
				String path = patharr[1];
				File f = null;
				try{
					f = new File(path);
					// Entries whose local file no longer exists are dropped rather than failing
					// the task.
					if(!f.exists()){
						list_attach.remove(m);
						i--;
						continue;
					}
					Map<String, String> resultMap = uploadFile(path, timeLong, false, null,filesToDelete,fQyescode);
					if(resultMap==null){
						return null;
					}
					resultMap.put("_local_uuid", fileLocalID);
					// Clearing and refilling m keeps its position in list_attach, so the returned
					// list keeps its original order.
					m.clear();
					m.putAll(resultMap);
					// After upload the entry's id is the server attachment id from saveAttachment.
					attachment.append(","+m.get("id"));
				}catch(Exception e){
					return null;
				}
			}else {
				// Entries carrying companyCode go to keepAttachment, and all others to attachment.
				if(m.containsKey("companyCode")){
					keepAttachment.append(","+m.get("id"));
				}else{
					attachment.append(","+m.get("id"));
				}
			}
		}
		return list_attach;
	}

	/**
	 * Walks the form's field list and uploads pending files in Attachment, Images and Record
	 * fields, rewriting each field's value in place; the returned list is that same parsed list.
	 * When dataMap is non-null, it is also filled with field id → value string for the server. Any
	 * upload or JSON failure returns null.
	 */
	private List uploadFormAttach(NewsService service, String msgId, MsgService msgService,String content, Map<String, String> dataMap,List<String> filesToDelete,String fQyescode) {
		List attach_field_list = JSON.parseObject(content, new TypeReference<List>(){});
		for(int i=0;i<attach_field_list.size();i++){
			Map attach_map = (Map) attach_field_list.get(i);
			// A field without component throws on the comparison below, and doNewsTask turns that
			// into a failed task.
			String component = (String) attach_map.get("component");
		
			// Attachment and Images fields hold a JSON array string of file entries. Values that
			// Utils.isEmpty rejects are skipped and get no dataMap entry.
			if(component.equals("Attachment") || component.equals("Images")){
				String str = attach_map.get("value").toString();
				if(Utils.isEmpty(str)){
					continue;
				}
				List<Map> list_2 = JSON.parseArray(str,Map.class);
				JSONArray valueJsonArray = new JSONArray();
				for(int j=0;j<list_2.size();j++){
					Map<String, String> m = list_2.get(j);
					if(m.containsKey("un_upload")){
						// As with message attachments, path must be "localId,filePath". Malformed
						// entries and missing files are removed from the field's list, with the
						// index stepped back.
						String[] patharr = m.get("path").split(",");
						if(patharr.length!=2){
							list_2.remove(m);
							j--;
							continue;
						}			
						String fileLocalID = patharr[0];
						String path = patharr[1];
						String type_attach = m.get("type");
						File f = null;
						try{
								f = new File(path);
								if(!f.exists()){
									list_2.remove(m);
									j--;
									continue;
								}
								Map<String, String> resultMap = uploadFile(path, -1,true, type_attach,filesToDelete, fQyescode);
								if(resultMap==null){
									return null;
								}
								resultMap.put("_local_uuid", fileLocalID);
								m.clear();
								m.putAll(resultMap);
								// Without dataMap nothing more is needed for this entry, since the
								// rewritten list is serialized into the field after the loop.
								if(dataMap==null){
									continue;
								}
								JSONObject json = new JSONObject();
								for (Map.Entry<String, String> entry : resultMap
										.entrySet()) {
									json.put(entry.getKey(), entry.getValue());
								}
								valueJsonArray.put(json);
								
						}catch(Exception e){
							return null;
						}
					}else{
						if(dataMap==null){
							continue;
						}
						try {
							JSONObject json = new JSONObject();
							for (Map.Entry<String, String> entry : m
									.entrySet()) {
								json.put(entry.getKey(), entry.getValue());
							}
							valueJsonArray.put(json);
						} catch (JSONException e) {
							return null;
						}
					}
				}
				// dataMap receives the array of server descriptors and kept entries. The field's
				// own value receives the rewritten list, without the removed entries.
				if (dataMap != null) {
					dataMap.put(attach_map.get("id").toString(),
							valueJsonArray.toString());
				}
				    str = JSON.toJSONString(list_2);
				attach_map.put("value",  str);
			
			}else if(component.equals("Record")){//record
				// Record fields hold a single JSON object string.
				String str  = attach_map.get("value").toString() ;
				if(Utils.isEmpty(str)){
					continue;
				}
				Map<String, String> m = JSON.parseObject(str, Map.class);
				if(m.containsKey("un_upload")){
					String[] patharr = m.get("path").split(",");
					if(patharr.length!=2){
						// A malformed path empties the record to "{}" but keeps the field.
						attach_map.put("value","{}");
						continue;
					}
					
					String fileLocalID = patharr[0];
					String path = patharr[1];
					String type_attach = m.get("type").toString();
					File f = null;
					try{
							f = new File(path);
							if(!f.exists()){
								// A missing record file removes the whole field from the form
								// list. i is stepped back so the field that moved into its slot is
								// still visited.
								attach_field_list.remove(attach_map);
								i--;
								continue;
							}
							Map<String, String> resultMap = uploadFile(path, -1, true, type_attach,filesToDelete,fQyescode);
							if(resultMap==null){
								return null;
							}
							resultMap.put("_local_uuid", fileLocalID);
							attach_map.put("value", JSON.toJSONString(resultMap));
							if(dataMap==null){
								continue;
							}
							JSONObject json = new JSONObject();
							for (Map.Entry<String, String> entry : resultMap
									.entrySet()) {
								json.put(entry.getKey(), entry.getValue());
							}
							dataMap.put(attach_map.get("id").toString(), json.toString());
							
					}catch(Exception e){
						return null;
					}
				}else{
					if(dataMap==null){
						continue;
					}
					try {
						JSONObject json = new JSONObject();
						for (Map.Entry<String, String> entry : m
								.entrySet()) {
							json.put(entry.getKey(), entry.getValue());
						}
						dataMap.put(attach_map.get("id").toString(), json.toString());
					} catch (JSONException e) {
						return null;
					}
				}
			}else{
				// Other components pass their value to dataMap unchanged, as a string.
				if(dataMap==null){
					continue;
				}
				dataMap.put(attach_map.get("id").toString(),
						attach_map.get("value").toString());
			}
		}
		return attach_field_list;
	}

	/**
	 * Posts the assembled data under the action name, using the sender code in fromQyescode, then
	 * applies the server reply to local rows. Returns true only for a "true" reply processed
	 * without JSON errors, or for a 61.105/51.105 reply whose message refresh succeeds.
	 */
	private boolean updateSync4SnsAction(NewsService service, String action, Map<String, Object> datas, String id,
			String msgId, String type, String receivers,String rootid, String summary) {

		HttpResponse response;
		try {
			Utils.waitTailNetworkAvailable(this);
			response = ApplicationServiceInvoker.requestSnsWithRetry(action, datas, datas.get("fromQyescode").toString());
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			return false;
		}
		// An unavailable response falls through to the final false.
		if (HttpUtil.isAvaliable(response)) {
			String exInfo = "";
            JSONObject jsonObj = null;
            String result2;
            try {
                // A body that is not JSON, or has no result, fails the task.
                exInfo = EntityUtils.toString(response.getEntity());
                jsonObj = new JSONObject(exInfo);
                result2 = jsonObj.getString("result");
            } catch (JSONException e1) {
            	Log.e(TAG, e1.getMessage());
                return false;
            } catch (ParseException e) {
            	Log.e(TAG, e.getMessage());
            	return false;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				return false;
			}
            // For a "false" result the msg code decides the outcome. 201.101 and 201.102 broadcast
            // a status text to the msgstatus receiver and fail. 61.105 and 51.105 refresh the
            // message and succeed only if the refresh does. Any other code, or a reply without
            // msg, fails.
            if ("false".equals(result2)) {
                try {
                    Intent intent_ = new Intent();
                    intent_.setAction("com.daltavex.sns.msgstatus.receiver");
                    String msg = jsonObj.getString("msg");
                    if (msg.equals("201.101")) {
                        intent_.putExtra("text", "事情类型所属组织已解散");
                        sendBroadcast(intent_);
                    } else if (msg.equals("201.102")) {
                        intent_.putExtra("text", "你已经不是事情类型所属组织的成员");
                        sendBroadcast(intent_);
                    }else if(msg.equals("61.105") || msg.equals("51.105")){
                    	String fQyescode = null;
						if(datas.containsKey("tQyescode")){
							fQyescode = datas.get("tQyescode").toString();
 						}else{
 							fQyescode = QyesApp.qyescode;
 						}
						// The refresh uses tQyescode when the message belongs to another code,
						// otherwise the account's own. The handler message carries arg1 -300 and
						// obj "rootid,summary".
						boolean b = NewsDetailAsyncTask.updateMsg(rootid,this,fQyescode,rootid);
                		if(b){
                			Message message = new Message();
        					message.arg1 = -300;
        					message.obj = rootid+","+summary;
        					QYESApplication.getGlobalHandler().sendMessage(message);
        					return true;
                		}else{
                			return false;
                		}
                    }
                    return false;
                } catch (JSONException e) {

                }
            } else if ("true".equals(result2)) {
                try {
                    // On success, content describes the stored message; its msgIdentity and msgId
                    // are written back locally.
                    JSONObject jsonObj1 = jsonObj.getJSONObject("content");
                    if (type.equals("saving")) {//发送
                    	Map<String, String> m = new HashMap<String, String>();
                        Map<String, String> m2 = new HashMap<String, String>();
                        String rootid2 = jsonObj1.getString("msgIdentity");
                    	String messageId = jsonObj1.getString("msgId");
                    	m.put("rootid",rootid2);
                    	m2.put("rootid",rootid2);
                        // external is set only when there are receivers. An existing "4" on the
                        // news row is kept, and anything else becomes "1".
                        if (!receivers.equals("") && msgId!=null) {
                        	String external = service
									.getNewsByMsgId(msgId).get("external");
                        	if(external!=null && "4".equals(external)){
                        		m.put("external", "4");
                        	}else{
                        		m.put("external", "1");
                        	}
                        }
                        
                        m2.put("info", "normal");
                        m2.put("messageId", messageId);
                        JSONObject mobileContentJobj = null;
                        // mobileContent may arrive as a nested object or as a JSON string.
                        // getJSONObject throws on a string, and the fallback parses it.
                        try {
                             mobileContentJobj = jsonObj1.getJSONObject("mobileContent");
                        } catch (Exception e) {
                             mobileContentJobj = new JSONObject(jsonObj1.getString("mobileContent"));
                        }
                        m2.put("formId", mobileContentJobj.getString("topicdataid"));
                        MsgService msgService = new MsgService(this);
                        JSONArray fileArray = jsonObj1.getJSONArray("messageFiles");
                        JSONArray array1 = new JSONArray(((msgService.getMsgById(msgId)).get("attachment")));
                        JSONArray array = new JSONArray();
                        StringBuilder sb = new StringBuilder();
                        String str ="";
                        // Each server file is matched to a local attachment by concatenating name,
                        // path, type, timeLong and attachSize; for a.jpg, /f/57.jpg, 1, -1, 2048
                        // the key is "a.jpg/f/57.jpg1-12048". A match with localPath has its local
                        // copy renamed to <fileNum>_<name> in the same folder. fileManagerUrl is
                        // dropped from each stored entry.
                        for (int n = 0; n < fileArray.length(); n++) {
                            JSONObject jobj = fileArray.getJSONObject(n);
                            sb.append("," + jobj.getString("id"));
                            jobj.remove("fileManagerUrl");
                            String s1 = jobj.getString("name") + jobj.getString("path") + jobj.getString("type") + jobj.getString("timeLong") + jobj.getString("attachSize");
                            for (int j = 0; j < array1.length(); j++) {
                                JSONObject jobj2 = array1.getJSONObject(j);
                                String s2 = jobj2.getString("name") + jobj2.getString("path") + jobj2.getString("type") + jobj2.getString("timeLong") + jobj2.getString("attachSize");
                                if (s1.equals(s2) && jobj2.has("localPath")) {
                                		String localPath = jobj2.getString("localPath");
                                		File f = new File(localPath);
                                		if(f.exists()){
                                			File destFile = new File(f.getParentFile(),jobj.getString("fileNum")+"_"+jobj2.getString("name"));
                                			// If the rename fails, localPath is not set on the
                                			// server entry.
                                			if(f.renameTo(destFile)){
                                				jobj.put("localPath", destFile.getAbsolutePath());
                                			}
                                		}
                                    break;
                                }
                            }
                            array.put(jobj);
                        }
                        // Ids join into a comma list, so ",5,9" gives "5,9", which is stored as
                        // fileids.
                        if (sb.length() > 1) {
                            str = sb.substring(1);
                        }
                        m2.put("fileids", str);
                        m2.put("attachment", array.toString());
                        
                        String modifyTimestamp = "0";
                        String formModifyTime = "0";
                        if(jsonObj1.has("modifyTimestamp")){
                        	modifyTimestamp = jsonObj1.getString("modifyTimestamp");
                        }
                        if(mobileContentJobj.has("formModifyTime")){
                        	formModifyTime = mobileContentJobj.getString("formModifyTime");
                        }
                        m2.put("modifyTimestamp", modifyTimestamp);
                        m2.put("formModifyTime", formModifyTime);
                        // news and mynews get m (rootid and external), and the msg row gets m2.
                        // Lists are then refreshed, and the send screen is notified only when
                        // there were receivers.
                        service.updateNewsByMsgId(msgId, m);
                        service.updateMyNewsByMsgId(msgId, m);
                        msgService.updateMsg(msgId, m2, 2);
                        NewsUtils.sendBroadCastToNewsListActivity(this, msgId);
                        if (!receivers.equals("")) {
                        	sendBroadcastToSendActivity(this, msgId);
                            Log.e("ffff", "发送消息成功");
                        } else {
                            Log.e("ffff", "保存消息成功");
                        }
					
                        Map<String, String> map = msgService.getMsgById(msgId);
                        String receiverInfo = map.get("receiverInfo");
                        String alarm = map.get("alarm");
                        // Alarms are registered only for a message with a non-empty receiverInfo
                        // array and a reply carrying alarmContent. Every stored alarm then takes
                        // that text as its content and is scheduled under the new rootid.
                        if (!(receiverInfo == null || "".equals(receiverInfo
                                .trim()) || "null".equals(receiverInfo))) {
                            if (new JSONArray(receiverInfo).length() > 0) {
                                if (jsonObj1.has("alarmContent")) {
                                    JSONArray alarmArray = new JSONArray(alarm);
	                                for (int i = 0; i < alarmArray.length(); i++) {
										JSONObject json = alarmArray
												.getJSONObject(i);
										json.put("content", jsonObj1
												.getString("alarmContent"));
									}
	                                TimeUtils.setAlarms(alarmArray.toString(),
											rootid2, QyesApp.employeeName, this);
                                }
                            }
                        }
                    }
                    if(type.equals("editing")){//编辑消息
                    	// Edits remove their queue row here as well as in postDoTask.
                    	service.delSync(id);
                    	
                    	Map<String, String> m = new HashMap<String, String>();
                    	Map<String, String> m2 = new HashMap<String, String>();
						if (!receivers.equals("")) {
							m.put("external", "1");
						}
						MsgService msgService = new MsgService(this);
						JSONArray fileArray = jsonObj1.getJSONArray("messageFiles");
						JSONArray array1 = null;
						// With a rootid, external is looked up through it, keeping "4" and
						// otherwise setting "1". The local attachment list is read from the same
						// message.
						if(rootid!=null){//如果rootid不为空
							String external = service.getNewsByRootMsgIdentity(rootid).get("external");
							if(external!=null && "4".equals(external)){
								m.put("external", "4");
							}else{
								m.put("external", "1");
							}
							array1 = new JSONArray(((msgService.getMsgByRootMsgIdentity(rootid)).get("attachment")));
						}else {
							String external = service.getNewsByMsgId(msgId)
									.get("external");
							if(external!=null && "4".equals(external)){
								m.put("external", "4");
							}else{
								m.put("external", "1");
							}
							array1 = new JSONArray(((msgService.getMsgById(msgId))
									.get("attachment")));
						}
						if(!m.isEmpty()){
							service.updateNewsByRootId(rootid, m);
							service.updateMyNewsByRootId(rootid, m);
						}
						JSONArray array = new JSONArray();
						StringBuilder sb = new StringBuilder();
						String str = "";
						for (int n = 0; n < fileArray.length(); n++) {
							JSONObject jobj = fileArray.getJSONObject(n);
							sb.append("," + jobj.getString("id"));
							jobj.remove("fileManagerUrl");
							String s1 = jobj.getString("name")
									+ jobj.getString("path")
									+ jobj.getString("type")
									+ jobj.getString("timeLong")
									+ jobj.getString("attachSize");
						
							// Edits match attachments with the same five-part key as new sends,
							// but copy localPath over instead of renaming files. Local entries
							// lacking any key field are skipped.
							for (int j = 0; j < array1.length(); j++) {
								JSONObject jobj2 = array1.getJSONObject(j);
								if(!( jobj2.has("name") 
										&& jobj2.has("path")
										&& jobj2.has("type")
										&& jobj2.has("timeLong")
										&& jobj2.has("attachSize"))){
									continue;
								}
								String s2 = jobj2.getString("name")
										+ jobj2.getString("path")
										+ jobj2.getString("type")
										+ jobj2.getString("timeLong")
										+ jobj2.getString("attachSize");
								if (s1.equals(s2) && jobj2.has("localPath")) {
									jobj.put("localPath",
											jobj2.getString("localPath"));
									break;
								}
							}
							array.put(jobj);
						}
						
						//把上传失败的附件加入到创建的bodyContent.attachment中（缓冲的数据，用于显示到界面）
						for (int j = 0; j < array1.length(); j++) {
							JSONObject jobj2 = array1.getJSONObject(j);
							if(jobj2.has("un_upload") && jobj2.has("path")){
								 array.put(jobj2);
							}
						}
						
						m2.put("fileids", str);
						m2.put("attachment", array.toString());
						
						String modifyTimestamp = "0";
						String formModifyTime = "0";
						if (jsonObj1.has("modifyTimestamp")) {
							modifyTimestamp = jsonObj1
									.getString("modifyTimestamp");
						}
						JSONObject mobileContentJobj = null;
						try {
							mobileContentJobj = jsonObj1
									.getJSONObject("mobileContent");
						} catch (Exception e) {
							mobileContentJobj = new JSONObject(
									jsonObj1.getString("mobileContent"));
						}
						if (mobileContentJobj.has("formModifyTime")) {
							formModifyTime = mobileContentJobj
									.getString("formModifyTime");
						}
						m2.put("modifyTimestamp", modifyTimestamp);
						m2.put("formModifyTime", formModifyTime);
						// The msg update is keyed by rootid, as is the alarm lookup below.
						msgService.updateMsgByRootid(rootid, m2, 2);
						NewsUtils.sendBroadCastToNewsListActivity(this, msgId);
						if (!receivers.equals("")) {
							sendBroadcastToSendActivity(this, msgId);
							Log.e("ffff", "发送消息成功");
						} else {
							Log.e("ffff", "编辑消息成功");
						}
					
                        Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootid);
                        String receiverInfo = msgMap.get("receiverInfo");
                        String alarm = msgMap.get("alarm");
                        if (!(receiverInfo == null || "".equals(receiverInfo
                                .trim()) || "null".equals(receiverInfo))) {
                            if (new JSONArray(receiverInfo).length() > 0) {
                                if (jsonObj1.has("alarmContent")) {
                                	JSONArray alarmArray = new JSONArray(alarm);
	                                for (int i = 0; i < alarmArray.length(); i++) {
										JSONObject json = alarmArray
												.getJSONObject(i);
										json.put("content", jsonObj1
												.getString("alarmContent"));
									}
	                                TimeUtils.setAlarms(alarmArray.toString(),
											rootid, QyesApp.employeeName, this);
                                }
                            }
                        }
                    }
                    return true;
                } catch (JSONException e) {
                	Log.e(TAG, e.getMessage());
                    if (QyesApp.debug) {
                        Intent intent_ = new Intent();
                        intent_.setAction("com.daltavex.sns.msgstatus.receiver");
                        intent_.putExtra("text", type + "--服务端返回数据异常：" + e.getMessage());
                        sendBroadcast(intent_);
                        ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "");
                    }
                }
                return false;
            }else {
            	return false;
            }
        }
        return false;
	}

	private String getNewsIdFromMsgId(NewsService service, String msgId) {
		return null;
	}

	/**
	 * Called after a row is added to the sync queue, to wake the worker if it is waiting in
	 * getSync. The flag is set under obj, so the wake-up cannot be lost.
	 */
	public static void setHasMessage() {
		synchronized (obj) {
			hasMessage = true;
			obj.notifyAll();
		}
	}

	/**
	 * Fires only when a news row exists for the message, sending msgId and that row's id to the
	 * MsgSentReceiver action.
	 */
	private void sendBroadcastToSendActivity(Context context, String msgid) {
		Map<String, String> newsMap = new NewsService(context)
				.getNewsByMsgId(msgid);
		if (newsMap != null) {
			Intent data = new Intent();
			data.putExtra("msgHasSent", true);
			data.putExtra("msgId", msgid);
			data.putExtra("newsid", newsMap.get("id"));
			data.setAction("com.daltavex.sns.receiver.MsgSentReceiver");
			context.sendBroadcast(data);
		}
	}
}

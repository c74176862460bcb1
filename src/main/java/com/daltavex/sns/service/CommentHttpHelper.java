/*
 * Posts a comment to the application server and mirrors the reply into the local comment and news
 * tables. execute runs three steps in order on the calling thread: onPreExecute does nothing, and
 * doInBackground sends the request and stores the body in resultStr. onPostExecute parses
 * resultStr only when doInBackground returned null. The returned list holds local comment ids:
 * this comment's own cmtId once matched, plus ids of other comments newly saved from the reply. A
 * network or HTTP failure, or a reply without result "true", returns null; malformed JSON throws a
 * RuntimeException.
 */
package com.daltavex.sns.service;

import android.content.Context;
import android.util.Log;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentHttpHelper{
	private static final String TAG = "CommentAsyncTask";
	
	private Context context;
	private String messageContent;
	private String parentMsgIdentity;
	private String rootMsgIdetity;
	/**
	 * Written by doInBackground and read by onPostExecute; it is set only on the success path, the
	 * only path on which onPostExecute reads it.
	 */
	private String resultStr;
	private String attach;
	private String location;
	private Map<String, String> newsmap;
	private String cmtId;
	private String fQyescode;
	private String sessionId;

	public CommentHttpHelper(Context ctx, String messageContent, 
			String parentMsgIdentity,
			String rootMsgIdetity,
			Map<String, String> newsmap,
			String attach,
			String location,
			String cmtId,
			String fQyescode,
			String sessionId
) {
		super();
		this.context = ctx;
		this.messageContent = messageContent;
		this.parentMsgIdentity = parentMsgIdentity;
		this.rootMsgIdetity = rootMsgIdetity;
		this.newsmap = newsmap;
		this.attach = attach;
		this.location = location;
		this.cmtId = cmtId;
		this.fQyescode = fQyescode;
		this.sessionId = sessionId;
	}
	
	/**
	 * doInBackground's return works as an error flag: null means success, and any string is an
	 * error message that onPostExecute logs before returning null.
	 */
	public List<String> execute() {
		String result;
		onPreExecute();
		result = doInBackground();
		return onPostExecute(result);
	}

	protected void onPreExecute() {
	}

	/**
	 * messageContent must be non-null, since URLEncoder.encode runs before the try block and would
	 * throw out of execute. Without a network the check_network text is returned and no request is
	 * made.
	 */
	protected String doInBackground(Void... arg0) {
		if(!Utils.networkAvailable(context)) {
			return context.getResources().getString(R.string.check_network);
		}
		CmtService cmtService = new CmtService(context);
		long lastCmtId = cmtService.getLastCmtId(this.rootMsgIdetity);
		final Map<String,Object> datas = new HashMap<String,Object>();
		// Only the content is URL-encoded; the other values go into the map as given, and
		// lastCmtId stays a long.
		datas.put("messageContent", URLEncoder.encode(messageContent));
		datas.put("parentMsgIdentity", parentMsgIdentity);
		datas.put("msgIdentity", rootMsgIdetity);
		datas.put("fromType", "1");
		datas.put("user", QyesApp.employeeName);
		datas.put("fromQyescode", QyesApp.qyescode);
		datas.put("attachmentInfo", attach);
		datas.put("location", location);
		datas.put("lastCmtId", lastCmtId);
		datas.put("fQyescode", fQyescode);
		datas.put("sessionId", sessionId);
		datas.put("creatorName", QyesApp.employeeName);
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.saveComment(datas, fQyescode);
			// 当正常服务请求时，我们最好检查一下HTTP状态码。
			if(HttpUtil.isAvaliable(httpResponse)){
				resultStr = EntityUtils.toString(httpResponse.getEntity());
				return null;
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			// The three specific catches behave alike: log, then return the exception message, or
			// the generic failed text when there is none.
			return e.getMessage() != null ? e.getMessage() : context.getResources().getString(R.string.failed);
		} catch (ParseException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : context.getResources().getString(R.string.failed);
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			return e.getMessage() != null ? e.getMessage() : context.getResources().getString(R.string.failed);
		} catch (Exception e) {
			if(e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				return e.getMessage();
			}
			return context.getResources().getString(R.string.failed);
		}
		// Reached when HttpUtil.isAvaliable rejects the response; resultStr stays unset.
		return context.getResources().getString(R.string.failed);
	}

	/**
	 * Each server comment carrying a mid is either matched to this comment or stored as a new row.
	 * For example, with msgId 42 and cmt mids [40, 42], mid 40 is saved and its new row id added,
	 * and mid 42 updates cmtId, giving [newId, cmtId].
	 */
	protected List<String> onPostExecute(String result) {

		List<String> cmtIdList = new ArrayList<String>();
		CmtService cmtService = new CmtService(context);

		if (result != null) {
			Log.e(TAG, result);
			return null;
		} else {
			NewsService newsService = new NewsService(context);
			try {
				JSONObject jsonObject = new JSONObject(resultStr);
				if (jsonObject.getString("result").equals("true")) {
					
					jsonObject = jsonObject.getJSONObject("content");
					
					// Get and update the msg sessionId
					if(jsonObject.has("sessionId")) {
						// A sessionId in the reply is passed to updateMsgByRootid for this root
						// message.
						String sessionId = jsonObject.getString("sessionId");
						MsgService msgService = new MsgService(context);
						Map<String, String> msgSessionMap = new HashMap<String,String>();
						msgSessionMap.put("sessionId", sessionId);
						msgService.updateMsgByRootid(rootMsgIdetity, msgSessionMap);
					}
					
					// The server id of the comment just posted, compared as a string with each
					// item's integer mid.
					String getMid = jsonObject.getString("msgId");
					
					JSONArray jsonArray = jsonObject.getJSONArray("cmt");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						// Items without mid are neither updated nor saved, but if one is last it
						// still feeds the news header below.
						if (item.has("mid")) {
							// If the mIds are equal, update this comment, otherwise save the comment to db. 
							if (getMid.equals(String.valueOf(item.getInt("mid")))) {
								cmtService.getCmtById(cmtId);
								
								Map<String,String> values = new HashMap<String,String>();
								values.put("mid", String.valueOf(item.getInt("mid")));
								// The list gets the caller's local cmtId, not the mid, so
								// receivers see local ids.
								cmtIdList.add(cmtId);
								values.put("createTime", item.getString("createTime"));
								
								//更改附件的在本地的文件名
								final JSONArray ia = item.getJSONArray("attachment");
								for(int ai = 0; ai < ia.length(); ai++) {
									JSONObject i1 = ia.getJSONObject(ai);
									// fileNum
									String tmpname = i1.getString("path");
									// For path "x/y/123.jpg" this gives "123"; a path without a
									// dot gives the whole last segment.
									String baseName = tmpname.substring(tmpname.lastIndexOf("/") + 1);
									final String fileNumStr = baseName.lastIndexOf(".") >= 0 ? baseName.substring(0, baseName.lastIndexOf(".")) : baseName;
									
									// The same downloads/account directory into which
									// CmtFileHelper copies uploads under a number-and-underscore
									// prefix.
									String path = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount;
									if(new File(path).exists()) {
										File f = new File(path);
										// Any file whose name starts with fileNumStr matches; only
										// the first entry returned by listFiles is renamed.
										FilenameFilter filter = new FilenameFilter()
										{
											public boolean accept(File dir, String filename)
											{
												if (filename.startsWith(fileNumStr)) {
													return true;
												} else {
													return false;
												}
											}
										};
										File[] files = f.listFiles(filter);
										
										// 文件名重命名
										if(files.length > 0) {
											File oldName = files[0];
											// 文件名
											String tmpname1 = i1.getString("name");
											// fileNum
											String tmpname2 = i1.getString("fileNum");
											// The new name is fileNum_name from the reply, e.g.
											// fileNum 123 and name a.jpg give 123_a.jpg. Both
											// parts come from the server, so the rename happens
											// only if the target resolves inside the directory.
											String newFilePath = path + File.separator + tmpname2 + "_" + tmpname1;
											File f2 = new File(newFilePath);
											if (isInsideDir(f, f2)) {
												oldName.renameTo(f2);
											}
										}
									}
								}
								// Stores the attachment array as raw JSON text; status "sent"
								// replaces the pending state of this row.
								values.put("attachment", item.getString("attachment"));
								
								values.put("status", "sent");
								cmtService.updateCmt(cmtId, values);
							} else {
								// Comments by others in the reply become new rows under the same
								// root message; article is copied only when present and not JSON
								// null.
								Map<String,String> cmt = new HashMap<String, String>();
								cmt.put("rootMId", rootMsgIdetity);
								cmt.put("cpcode", item.getString("companycode"));
								cmt.put("createUser", item.getString("createUser"));
								cmt.put("mid", String.valueOf(item.getInt("mid")));
								cmt.put("summary", item.getString("summary"));
								cmt.put("location", item.getString("location"));
								cmt.put("username", item.getString("username"));
								cmt.put("createTime", item.getString("createTime"));
								cmt.put("fromType", item.getString("fromType"));
								cmt.put("attachment", item.getJSONArray("attachment").toString());
								if(item.has("article") && !item.isNull("article")) {
									cmt.put("article", item.getString("article"));
								}
								String newCmtId = String.valueOf(cmtService.saveCmt(cmt));
								cmtIdList.add(newCmtId);
							}
							
						}
						// The last item of cmt, whatever its mid, becomes the news header: its
						// username and summary form reply as "name:text", with unread reset to 0.
						if(i == jsonArray.length() - 1) {
							Map<String,String>  headMap = new HashMap<String, String>();
							headMap.put("updateTime",item.getString("createTime"));
							headMap.put("username", item.getString("username"));
							// An existing news row is updated. Otherwise the news map loaded by
							// the caller is filled and saved, and when that map is null no news
							// row is written.
							if(newsService.newsExists(rootMsgIdetity)){
								String reply = item.getString("username") + ":"
										+ item.getString("summary");
								headMap.put("reply", reply);
								headMap.put("updateTime",item.getString("createTime"));
								headMap.put("username", item.getString("username"));
								headMap.put("unread", "0");
								newsService.updateNews(rootMsgIdetity, headMap);
							} else if(newsmap != null){
								newsmap.put("updateTime",item.getString("createTime"));
								newsmap.put("username", item.getString("username"));
								newsmap.put("unread", "0");
								String reply = item.getString("username") + ":"
										+ item.getString("summary");
								newsmap.put("reply", reply);
								newsService.saveNews(newsmap);
							}
							//更新我的动态状态
							if(newsService.myNewsExists(rootMsgIdetity)){
								String reply = item.getString("username") + ":"
										+ item.getString("summary");
								headMap.put("reply", reply);
								headMap.put("updateTime",item.getString("createTime"));
								headMap.put("username", item.getString("username"));
								headMap.put("unread", "0");
								newsService.updateMyNews(rootMsgIdetity, headMap);
							}
						}						
					}					
				} else {
					// The server refused the comment: the row is read but not changed, and null
					// reports failure.
					cmtService.getCmtById(cmtId);
					return null;
				}
			} catch (JSONException e) {
				// A malformed or incomplete reply becomes a RuntimeException with no message;
				// CmtTaskHelper.execute does not catch it, so it propagates out of doTask.
				throw new RuntimeException();
			}
		}
		return cmtIdList;
	}

	/**
	 * Same canonical-prefix check as in CmtFileHelper; resolution errors count as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}

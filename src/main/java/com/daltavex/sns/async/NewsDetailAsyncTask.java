/*
 * Fetches one message and its comments on a background thread, stores them in the local message
 * and comment tables, then rebuilds the detail screen from what was stored. doInBackground chooses
 * between a paged request and an incremental one. It hands the response's "msg" object to
 * handleMSg and its "cmt" array to handleCmt, and it calls updateMsg when a comment summary
 * records a change but no message came back. It returns null on success or a user-facing string on
 * failure, and onPostExecute branches on that value. On success the screen is rebuilt from the
 * database rows rather than the parsed JSON. The three static helpers take a Context so other
 * callers can reuse them, and they write fields on the activity only when its class is exactly
 * NewsDetailActivity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailAsyncTask extends AsyncTask<Object, Integer, String> {

	private static final String TAG = "NewsDetailAsyncTask";
	
	/**
	 * The activity's public fields and resources are read from doInBackground as well as from
	 * onPostExecute, so the background work reads them outside the UI thread.
	 */
	private NewsDetailActivity mActivity;
	private ProgressBar mProgressBar;
	private String rootMsgIdentity;
	private FrameLayout mFrameLayout;
	private PullToRefreshBase pullToRefreshBase;
	private LinearLayout contentLayout;
	/**
	 * Passed unchanged to pageBuildingCmt when onPostExecute takes the paging path.
	 */
	private int cmt_potion;
	private String fQyescode;
	private String jsonStr = null;
	/**
	 * Set in doInBackground to the newest stored comment id for this root message. onPostExecute
	 * uses it to read back only the comments stored after it.
	 */
	private long cmtId;
	/**
	 * Decides whether the server is asked for the message body. The same flag decides later
	 * whether buildMsg runs.
	 */
	private boolean returnMsg = true;
	/**
	 * Taken from params[0]. When it is true and this run saved new comments, the activity is left
	 * to lay out the comments page by page.
	 */
	private boolean isPageBuildingCmt = false;
	
	/**
	 * Collects only the comments that handleCmt newly saved during this run. Its size is what
	 * selects the paging path in onPostExecute.
	 */
	private List<Map<String,String>> cmtList = new ArrayList<Map<String,String>>();

	/**
	 * Only stores the views and arguments; all network and database work starts in execute.
	 */
	public NewsDetailAsyncTask(NewsDetailActivity _activity,
			ProgressBar _progressBar, String _rootMessageId,
			FrameLayout _frameLayout,
			PullToRefreshBase _pullToRefreshBase,LinearLayout _contentLayout,int _cmt_potion,String _fQyescode) {
		mActivity = _activity;
		mProgressBar = _progressBar;
		rootMsgIdentity = _rootMessageId;
		mFrameLayout = _frameLayout;
		pullToRefreshBase = _pullToRefreshBase;
		contentLayout = _contentLayout;
		cmt_potion = _cmt_potion;
		fQyescode=_fQyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The favorite button stays disabled until a successful load re-enables it near the end of
		// onPostExecute; failure paths leave it disabled.
		mFrameLayout.setVisibility(View.VISIBLE);
		mActivity.favoriteBtn.setEnabled(false);
	}

	@Override
	protected String doInBackground(Object... params) {
		// The params layout is: [0] paging flag, [1] returnMsg, [2] pull-up flag. Slots 1 and 2
		// are read only when more than two params are passed, so shorter calls keep returnMsg true
		// and isPullUp false.
		if (params != null && params[0] instanceof Boolean) {
			isPageBuildingCmt = (Boolean) params[0];
		}
		String result = null;
		// When offline, no request is made and the check_network text becomes the result that
		// onPostExecute shows as a toast.
		if (!Utils.networkAvailable(mActivity)) {
			result = mActivity.getResources().getString(R.string.check_network);
		} else {
			MsgService msgService = new MsgService(mActivity);
			returnMsg = true;
			String lock = "false";
			CmtService cmtService = new CmtService(mActivity);
			// Both values are taken from the local comment table before the request. The id drives
			// a normal refresh, and the count drives pull-up loading.
			cmtId = cmtService.getLastCmtId(rootMsgIdentity);
			int cmtNum = cmtService.exsitCmtCount(rootMsgIdentity); //目前页面已有评论数量
			String jsonStr = "";
			try {
				boolean isPullUp = false;
				if (params.length > 2) {
					if (params[1] instanceof Boolean) {
						returnMsg = (Boolean) params[1];
					}
					if (params[2] instanceof Boolean) {
						isPullUp = (Boolean) params[2];
					}
				}
				HttpResponse response = null;
				// Pull-up sends the number of comments already stored, as a string, through the
				// overload that takes no comment id. Any other load sends the last stored comment
				// id through the other overload.
				if(isPullUp){//上拉加载评论
					response = ApplicationServiceInvoker.getMessageDetail(rootMsgIdentity, returnMsg,fQyescode,String.valueOf(cmtNum),mActivity.sessionId);
				}else{//正常获取或刷新获取评论
					response = ApplicationServiceInvoker.getMessageDetail(rootMsgIdentity, cmtId, returnMsg,fQyescode,mActivity.sessionId);
				}
				if (HttpUtil.isAvaliable(response)) {
					jsonStr = EntityUtils.toString(response.getEntity());
					JSONObject node = new JSONObject(jsonStr);
					// Anything other than the string "true" in "result" falls to the failure
					// branch below.
					if ("true".equals(node.getString("result"))) {
						node = node.getJSONObject("content");
						// The message is parsed and saved only when the server sent it and it was
						// asked for. A missing or null sessionId is stored as an empty string.
						if (node.has("msg") && returnMsg) {
							// 组装各类通知信息
							String sessionId_n = "";
							if(node.has("sessionId") && !node.isNull("sessionId")){
								sessionId_n = node.getString("sessionId");
							}
							// The string returned here replaces the local jsonStr, which from then
							// on only feeds the exception handler.
							jsonStr = handleMSg(node, mActivity, fQyescode, rootMsgIdentity, sessionId_n);	
						}

						// 当前节点信息：currentNode
						if (node.has("currentNode")) {
							// The whole currentNode object is stored as text under "current",
							// which onPostExecute later reads back and passes to buildCurrent.
							JSONObject currentJson = node.getJSONObject("currentNode");
							Map<String, String> currentMap = new HashMap<String, String>();
							currentMap.put("current", currentJson.toString());
							msgService.updateMsgByRootid(rootMsgIdentity, currentMap);
						}
						
						JSONArray cmtArray = new JSONArray();
						if (node.has("cmt")) {
							cmtArray = node.getJSONArray("cmt");
						}

						
						// timein holds the createTime of each newly saved comment. After sorting,
						// cmt_ren is rebuilt in time order by matching each time against the
						// createTime strings in cmtList. For example, times [300,100] sort to
						// [100,300], and each picks the first map whose createTime equals "100"
						// and then "300". Two comments with the same time both resolve to the
						// first matching map.
						List<Long> timein = new ArrayList<Long>();
						boolean isUpdateMsg = handleCmt(lock, cmtArray, timein, mActivity, cmtList);
						Collections.sort(timein);
						List<Map<String, String>> cmt_ren = new ArrayList<Map<String, String>>();
						for (long tin : timein) {
							for (Map<String, String> m1 : cmtList) {
								if (m1.get("createTime").equals(String.valueOf(tin))) {
									cmt_ren.add(m1);
									break;
								}
							}
						}
						// 如果锁定或者解锁,更新锁状态
						if(!node.has("msg")){
							if(isUpdateMsg){
								updateMsg(rootMsgIdentity, mActivity, fQyescode, rootMsgIdentity);	
							}
						}
					} else {
						// 处理未设置权限异常 start
						if (node.has("msg") && "10.105".equals(node.get("msg"))) {
							result = mActivity.getResources().getString(R.string.no_permission_for_msg_content);
							return result;
						}
						// end
						result = mActivity.getResources().getString(R.string.request_failed);
					}
				} else {
					result = mActivity.getResources().getString(R.string.request_failed);
				}
			} catch (Exception e) {
				// Any parsing, database or network exception becomes whatever string the handler
				// returns, and the last raw body is passed along with it.
				result = ExceptionHandler.handle(mActivity, TAG, e, jsonStr);
			}
		}
		return result;
	}
	
	/**
	 * Parses the "msg" object, checks the favorite state and, for some root ids, the praise list
	 * over the network, schedules alarms, and then inserts or updates the stored message row. It
	 * returns the raw body of the favorite check, or an empty string when that response was not
	 * available. Missing required keys throw JSONException to the caller.
	 */
	public static String handleMSg(JSONObject node, Context mActivity, String fQyescode, String rootMsgIdentity, String _sessionId) throws JSONException, Exception, IOException{
		MsgService msgService = new MsgService(mActivity);
		String jsonStr = "";
		JSONObject message = node.getJSONObject("msg");

		// The message's own cpcode goes only into the activity field below. The stored row gets
		// the fQyescode argument under "cpcode" instead.
		String cpcode = message.getString("cpcode");

		// 修改creatorQyescode start
		if (mActivity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
			((NewsDetailActivity) mActivity).creatorQyescode = cpcode;
		}
		// 修改creatorQyescode end

		String fromType = message.getString("fromType");
		String companyName = "";
		if (message.has("companyName")) {
			companyName = message.getString("companyName");
		}
		String mobileSummary = "";
		if (message.has("mobileSummary")) {
			mobileSummary = message.getString("mobileSummary");
		}
		long createTime = message.getLong("createTime");
		String username = message.getString("username");
		String bizType = message.getString("bizType");
		String summary = message.getString("summary");
		String content = "";
		JSONArray element_array = new JSONArray();
		String isLock = "0";
		String sessionId = _sessionId;
		if(message.has("isLock") && !message.isNull("isLock")){
			isLock = message.getString("isLock");
		}
		String article = "";
		// A non-blank "article" must be a JSON object, because it is read again with getJSONObject
		// and stored as serialized text.
		if(message.has("article") && !message.isNull("article") && !"".equals(message.getString("article").trim())){
			article = message.getJSONObject("article").toString();
		}

		Map<String, String> extraMap = new HashMap<String, String>();

		// Text messages use "content" and fall back to "summary" when it is null or empty. Other
		// types parse "mobileContent" as JSON to take the form ids, then derive the display
		// content through WidgetUtil. An empty mobileContent is stored as "[]".
		if ("文本消息".equals(bizType)) {
			if (message.isNull("content") || "".equals(message.getString("content"))) {
				content = message.getString("summary");
			} else {
				content = message.getString("content");
			}
		} else {
			if (message.isNull("mobileContent") || "".equals(message.getString("mobileContent"))) {
				content = element_array.toString();
			} else {
				content = message.getString("mobileContent");

				JSONObject contJobj = new JSONObject(content);

				String formId = contJobj.getString("topicdataid");
				String fid = contJobj.getString("topictypeid");

				if (contJobj.has("formModifyTime")) {
					extraMap.put("formModifyTime", contJobj.getString("formModifyTime"));
				}
				extraMap.put("formId", formId);
				extraMap.put("fid", fid);
				content = WidgetUtil.getContentFromMobileContent(contJobj);
			}

		}

		long messageId = message.getLong("mid");

		
		// Favorite defaults to true and is replaced only by a successful check whose result is
		// "true".
		boolean favorite = true;
		HttpResponse response1 = ApplicationServiceInvoker.checkMessageFavorite(rootMsgIdentity, fQyescode);
		if (HttpUtil.isAvaliable(response1)) {
			jsonStr = EntityUtils.toString(response1.getEntity());
			JSONObject node1 = new JSONObject(jsonStr);
			if ("true".equals(node1.getString("result"))) {
				favorite = node1.getBoolean("content");
			}
		}
		
		JSONArray attachment = message.getJSONArray("attachment");
		String fileids = "";
		StringBuilder _fileids = new StringBuilder();
		String file_id = "";
		// 拼接附件 id
		for (int j = 0; j < attachment.length(); j++) {
			JSONObject jobj = attachment.getJSONObject(j);
			if (jobj.has("id")) {
				file_id = jobj.getString("id");
				_fileids.append("," + file_id);
			}
		}
		if (_fileids.length() > 0) {
			fileids = _fileids.substring(1);
		}
		JSONArray receiverInfo = new JSONArray();

		if (message.has("receiversInfo") && !message.isNull("receiversInfo") && !"".equals(message.getString("receiversInfo"))) {
			receiverInfo = new JSONArray(message.getString("receiversInfo"));

			// Receivers of type "2" or "4" get a deptId copied from their id. The modified array
			// is the one serialized into receiverInfo.
			for (int k = 0; k < receiverInfo.length(); k++) {
				JSONObject obj = receiverInfo.getJSONObject(k);
				if (obj.has("type") && ("2".equals(obj.getString("type")) || "4".equals(obj.getString("type")))) {
					obj.put("deptId", obj.getString("id"));
				}
			}
		}
		String user = message.getString("user");

		String location = message.getString("location");
		// Blank values and the literal text "null" are both stored as an empty location.
		if (location == null || "".equals(location.trim()) || "null".equals(location)) {
			location = "";
		}
		// 解析设置闹铃信息
		String alarm = "[]";
		// A missing, null, blank or "null" alarm becomes an empty array. Every alarm entry then
		// gets the message's alarmContent as "content" before the non-empty list is handed to
		// TimeUtils.
		if (message.has("alarm")) {
			alarm = message.getString("alarm");
			if (alarm == null || message.isNull("alarm") || "".equals(alarm.trim()) || "null".equals(alarm)) {
				alarm = "[]";
			}
		}
		JSONArray alarmJsonArray = new JSONArray(alarm);
		
		for(int i=0;i<alarmJsonArray.length();i++){
			JSONObject alarmJsonObj = alarmJsonArray.getJSONObject(i);
			if(message.has("alarmContent")){
				alarmJsonObj.put("content", message.getString("alarmContent"));
			}
		}
		if (alarmJsonArray.length() > 0) {
			TimeUtils.setAlarms(alarmJsonArray.toString(), rootMsgIdentity, username, mActivity);
		}
		
		extraMap.put("rootid", rootMsgIdentity);
		extraMap.put("cpcode", fQyescode);
		extraMap.put("messageId", String.valueOf(messageId));
		extraMap.put("fromType", fromType);
		extraMap.put("createTime", String.valueOf(createTime));
		extraMap.put("username", username);
		extraMap.put("bizType", bizType);
		extraMap.put("companyName", companyName);
		extraMap.put("mobileSummary", mobileSummary);
		extraMap.put("summary", summary);
		extraMap.put("content", content);
		extraMap.put("isLock", isLock);
		extraMap.put("sessionId", sessionId);
		extraMap.put("article", article);
		extraMap.put("favorite", String.valueOf(favorite));
		extraMap.put("attachment", attachment.toString());
		extraMap.put("receiverInfo", receiverInfo.toString());
		extraMap.put("createUser", user);
		extraMap.put("location", location);
		// Rows written here are always marked "normal".
		extraMap.put("status", "normal");
		extraMap.put("fileids", fileids);
		extraMap.put("alarm", alarmJsonArray.toString());
		String modifyTimestamp = "0";
		if (message.has("modifyTimestamp")) {
			modifyTimestamp = message.getString("modifyTimestamp");
		}
		extraMap.put("modifyTimestamp", modifyTimestamp);
		
		if(message.has("chooseEmpsStr") && !message.isNull("chooseEmpsStr")){
			String chooseEmpsStr = message.getString("chooseEmpsStr");
			extraMap.put("chooseEmpsStr", chooseEmpsStr);
		}
		
		// sendStatus is "true" only when at least one receiver was parsed.
		if(receiverInfo.length() > 0){
			extraMap.put("sendStatus", "true");
		}else{
			extraMap.put("sendStatus", "false");
		}
		
		//如果是示圈，获取赞过的人 start
		if(rootMsgIdentity.startsWith("MSG-SQ")){
			HttpResponse response2 = WebsiteServiceInvoker.listPraiseMessage(rootMsgIdentity);
			if (HttpUtil.isAvaliable(response2)) {
				String praiseStr = EntityUtils.toString(response2.getEntity());
				JSONObject praiseJSON = new JSONObject(praiseStr);
				if ("true".equals(praiseJSON.getString("result"))) {
					JSONArray jsonArray = praiseJSON.getJSONArray("content");
					StringBuffer praiseSB = new StringBuffer();
					for(int i=0;i<jsonArray.length();i++){
						JSONObject jobj = jsonArray.getJSONObject(i);
						String username1 = jobj.getString("name");
						praiseSB.append(","+username1);
					}
					if(praiseSB.length() >1){
						String praiseListStr = praiseSB.substring(1);
						extraMap.put("praiseListStr", praiseListStr);
					}
				}
			}
		}
		//end
		
		if (msgService.notExist(rootMsgIdentity)) {
			// save data
			msgService.saveMsg(extraMap);
		} else {
			msgService.updateMsgByRootid(rootMsgIdentity, extraMap, 0);
		}
		return jsonStr;
	}
	
	/**
	 * 处理评论
	 * @param lock
	 * @param cmtArray
	 * @param timein
	 * @param mActivity
	 * @param cmtList
	 * @throws JSONException
	 */
	public static boolean handleCmt(String lock, JSONArray cmtArray, List<Long> timein, Activity mActivity, List<Map<String,String>> cmtList) throws JSONException{
		CmtService cmtService = new CmtService(mActivity);
		boolean isUpdateMsg = false;
		// Each comment is parsed into a map. A location that is absent or the literal "null" is
		// stored as null.
		for (int i = 0; i < cmtArray.length(); i++) {
			JSONObject c = cmtArray.getJSONObject(i);
			
			String companycode = c.getString("companycode");
			String createUser = c.getString("createUser");
			String location = null;
			if (c.has("location")) {
				if ("null".equals(c.getString("location"))) {
					location = null;
				} else {
					location = c.getString("location");
				}
			}

			String rootMid = c.getString("rootMid");
			long mid = c.getLong("mid");
			String summary = c.getString("summary");

			// 去掉末尾的 ~~## 标记及其前面的逗号 start
			if (summary != null) {
				if (summary.endsWith("~~##")) {
					summary = summary.substring(0, summary.length() - 4);
					if (summary.endsWith(",")) {
						summary = summary.substring(0, summary.length() - 1);
					}
				}
			}
			// 去掉末尾的 ~~## 标记及其前面的逗号 end

			String username = c.getString("username");

			String createTime = c.getString("createTime");

			JSONArray cmt_attachArray = c.getJSONArray("attachment");
			String fromType = c.getString("fromType");
			Map<String, String> cmt_map = new HashMap<String, String>();
			cmt_map.put("rootMId", rootMid);
			cmt_map.put("cpcode", companycode);
			cmt_map.put("createUser", createUser);
			cmt_map.put("mid", String.valueOf(mid));
			// 摘要形如 由"…"改成了"…" 时,更新锁状态
			if (summary.contains("由") && summary.contains("改成了") && summary.contains("\"")) {
				if (lock.equals("true")) {
					isUpdateMsg = false;
				} else {
					isUpdateMsg = true;
				}
			}

			cmt_map.put("summary", summary);
			cmt_map.put("username", username);
			cmt_map.put("location", location);
			
			cmt_map.put("createTime", createTime);
			if (c.has("name_ver") && c.has("avatar_ver")) {
				cmt_map.put("name_ver", c.getString("name_ver"));
				cmt_map.put("avatar_ver", c.getString("avatar_ver"));
			}
			if(c.has("article") && !c.isNull("article")){
				cmt_map.put("article", c.getString("article"));
			}
			cmt_map.put("attachment", cmt_attachArray.toString());
			cmt_map.put("fromType", fromType);
			// Only comments not already in the table are saved, added to cmtList and timed. A
			// createTime that does not parse is replaced by the current clock.
			if (!cmtService.exsitCmt(cmt_map)) {
				cmtService.saveCmt(cmt_map);

				cmtList.add(cmt_map);

				try {
					timein.add(Long.parseLong(createTime));
				} catch (Exception e1) {
					timein.add(System.currentTimeMillis());
				}
				
				// lastCmtId moves only when the final array element was new, and only on an exact
				// NewsDetailActivity.
				if (i == cmtArray.length() - 1 && mActivity.getClass().toString().equals(NewsDetailActivity.class.toString())) {
					((NewsDetailActivity) mActivity).lastCmtId = mid;
				}
			}
		}
		return isUpdateMsg;
	}
	
	/**
	 * 更新消息
	 * @param rootid
	 * @param mActivity
	 * @param fQyescode
	 * @param rootMsgIdentity
	 */
	public static boolean updateMsg(String rootid, Context mActivity, String fQyescode, String rootMsgIdentity){
		MsgService msgService = new MsgService(mActivity);
		String jsonStr = "";
		try {
			// A comment id of -1 and an empty session id are passed. The stored message is updated
			// only when the response's content has "msg", and true is returned only in that case.
			HttpResponse response = ApplicationServiceInvoker.getMessageDetail(rootid, -1L, true, fQyescode, "");
			if (HttpUtil.isAvaliable(response)) {
				jsonStr = EntityUtils.toString(response.getEntity());
				JSONObject node = new JSONObject(jsonStr);
				// A body without content.msg leaves the row untouched and falls through to return
				// false. Exceptions are also reported and end in false.
				if (node.has("content") && node.getJSONObject("content").has("msg")) {
					JSONObject message = null;
					String cpcode = null;
					String fromType = null;
					long createTime = -1;
					String username = null;
					String bizType = null;
					String summary = null;
					String content = null;
					JSONArray element_array = null;
					JSONArray attachment = null;
					String fileids = "";
					StringBuilder _fileids = null;
					String user = "";
					String location = null;
					String alarm = null;
					long messageId = -1;
					Map<String, String> extraMap = null;
					extraMap = new HashMap<String, String>();
					node = node.getJSONObject("content");
					message = node.getJSONObject("msg");
					cpcode = message.getString("cpcode");
					fromType = message.getString("fromType");
					createTime = message.getLong("createTime");
					username = message.getString("username");
					bizType = message.getString("bizType");
					summary = message.getString("summary");
					// 动态表单
					content = "";
					element_array = new JSONArray();

					if ("文本消息".equals(bizType)) {
						if (message.isNull("content") || "".equals(message.getString("content"))) {
							content = message.getString("summary");
						} else {
							content = message.getString("content");
						}
					} else {
						if (message.isNull("mobileContent") || "".equals(message.getString("mobileContent"))) {
							content = element_array.toString();
						} else {
							content = message.getString("mobileContent");
							JSONObject contJobj = new JSONObject(content);
							String formId = contJobj.getString("topicdataid");
							String fid = contJobj.getString("topictypeid");

							if (contJobj.has("formModifyTime")) {
								extraMap.put("formModifyTime", contJobj.getString("formModifyTime"));
							}
							extraMap.put("formId", formId);
							extraMap.put("fid", fid);

							// Each form field is cut down to label, value, id and component, plus
							// type when present. Spinner and Employee fields also keep their
							// options, so an entry with extra keys is stored with only these.
							JSONArray jarry = contJobj.getJSONArray("content");
							JSONArray contentArray = new JSONArray();
							for (int i = 0; i < jarry.length(); i++) {
								JSONObject jobj = jarry.getJSONObject(i);
								JSONObject contentJ = new JSONObject();
								contentJ.put("label", jobj.getString("label"));
								contentJ.put("value", jobj.getString("value"));
								contentJ.put("id", jobj.getString("id"));
								contentJ.put("component", jobj.getString("component"));
								if (jobj.has("type") && jobj.getString("type") != null) {
									contentJ.put("type", jobj.getString("type"));
								}
								if ("Spinner".equals(jobj.getString("component"))
										|| "Employee".equals(jobj.getString("component"))) {
									contentJ.put("options", jobj.getJSONArray("options"));
								}
								contentArray.put(contentJ);
							}

							content = contentArray.toString();
						}
					}

					attachment = message.getJSONArray("attachment");
					_fileids = new StringBuilder();
					String file_id = "";
					// 拼接附件 id
					for (int j = 0; j < attachment.length(); j++) {
						JSONObject jobj = attachment.getJSONObject(j);
						if (jobj.has("id")) {
							file_id = jobj.getString("id");
							_fileids.append("," + file_id);
						}
					}
					if (_fileids.length() > 0) {
						fileids = _fileids.substring(1);
					}
					messageId = message.getLong("mid");
					user = message.getString("user");
					location = message.getString("location");
					if (location == null || "".equals(location.trim()) || "null".equals(location)) {
						location = "";
					}

					// 解析设置闹铃信息
					alarm = "[]";
					if (message.has("alarm")) {
						alarm = message.getString("alarm");
						if (alarm == null || message.isNull("alarm") || "".equals(alarm.trim()) || "null".equals(alarm)) {
							alarm = "[]";
						}
					}

					// Unlike handleMSg, alarms are scheduled without copying alarmContent into
					// them, and they are keyed by rootMsgIdentity while the row is keyed by
					// rootid.
					JSONArray alarmJsonArray = new JSONArray(alarm);
					if (alarmJsonArray.length() > 0) {
						TimeUtils.setAlarms(alarmJsonArray.toString(), rootMsgIdentity, username, mActivity);
					}
					extraMap.put("rootid", rootid);
					extraMap.put("cpcode", cpcode);
					extraMap.put("messageId", String.valueOf(messageId));
					extraMap.put("fromType", fromType);
					extraMap.put("createTime", String.valueOf(createTime));
					extraMap.put("username", username);
					extraMap.put("bizType", bizType);
					extraMap.put("summary", summary);
					extraMap.put("content", content);
					extraMap.put("attachment", attachment.toString());
					extraMap.put("createUser", user);
					extraMap.put("location", location);
					extraMap.put("fileids", fileids);
					extraMap.put("alarm", alarmJsonArray.toString());
					String modifyTimestamp = "0";
					if (message.has("modifyTimestamp")) {
						modifyTimestamp = message.getString("modifyTimestamp");
					}

					extraMap.put("modifyTimestamp", modifyTimestamp);
					// Only the fields gathered here are written; favorite, receivers, lock and
					// session values already stored are not set by this call.
					msgService.updateMsgByRootid(rootid, extraMap);
					return true;
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(mActivity, TAG, e, jsonStr);
		}
		return false;
	}
	

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A non-null result always means failure. The "SystemError" marker is not shown as a
		// toast, and the no-permission text also returns RESULT_OK with a flag before finishing
		// the activity.
		if (result != null) {
			if (!"SystemError".equals(result)) {
				Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
			}
			if(result.equals(mActivity.getResources().getString(R.string.no_permission_for_msg_content))){
				Intent data = new Intent();
				data.putExtra("no_permission_for_msg_content", true);
				mActivity.setResult(Activity.RESULT_OK, data);
				mActivity.finish();
			}
		} else {
			MsgService msgService = new MsgService(mActivity);
			// The success path rebuilds the screen from the stored row written by doInBackground,
			// not from the response itself.
			Map<String, String> msgMap = msgService.getMsgByRootMsgIdentity(rootMsgIdentity);
			
			try {
				if (returnMsg) {
					mActivity.buildMsg(msgMap.get("content"), Boolean.parseBoolean(msgMap.get("favorite")), msgMap.get("messageId"),
							msgMap.get("attachment"), msgMap.get("location"), msgMap.get("bizType"), msgMap.get("createUser"),
							msgMap.get("createTime"), msgMap.get("fid"), msgMap.get("id"), msgMap.get("isLock"),
							msgMap.get("alarm"), msgMap.get("cpcode"), msgMap.get("sessionId"));
				}
				
				String current = msgMap.get("current");
				String chooseEmpsStr = msgMap.get("chooseEmpsStr");
				// current is drawn only when it holds real text, not empty or the literal "null".
				if (current != null && !"".equals(current) && !"null".equals(current)) {
					mActivity.buildCurrent(current, msgMap.get("formId"), msgMap.get("cpcode"), chooseEmpsStr);
				}
				mProgressBar.setVisibility(View.INVISIBLE);

				// 分页加载评论
				if (isPageBuildingCmt && cmtList.size() > 0) {
					mActivity.pageBuildingCmt(cmt_potion, null);
				} else {
					// 评论设置
					CmtService cmtService = new CmtService(mActivity);
					// This local list shadows the field and holds every stored comment after
					// cmtId, not just this run's new ones.
					List<Map<String, String>> cmtList = cmtService.getCmtsFromId(cmtId, rootMsgIdentity);
					for (int i = 0; i < cmtList.size(); i++) {
						Map<String, String> cmt_map1 = cmtList.get(i);
						long createTime = Utils.getLong(cmt_map1.get("createTime"), 0l);
						int count = mActivity.linearLayout.getChildCount();
						boolean isBuildCmt = true;
						int k = 1;
						// Finds the insert position k by walking children whose tag starts with
						// "cmt@". Children without a tag or with another tag are skipped. An equal
						// tag means the comment is already shown. Otherwise k counts the newer
						// comments before the first one that is not newer. For example, with shown
						// times 500, 400, 200 and a new time 300, k goes from 1 to 3, and the loop
						// stops at 200.
						for (int j = 0; j < count; j++) {
							if (mActivity.linearLayout.getChildAt(j).getTag() == null) {
								continue;
							}
							String tag = mActivity.linearLayout.getChildAt(j).getTag().toString();
							if (tag.startsWith("cmt@")) {
								if (tag.equals(mActivity.getCmtTag(cmt_map1.get("id"), cmt_map1.get("createUser"),
										cmt_map1.get("createTime"), cmt_map1.get("summary")))) {
									isBuildCmt = false;
									break;
								}
								Log.d("compareCreateTime", "tag=" + tag);
								long cmtCreateTime = mActivity.getCreateTimeFromTag(tag);
								Log.d("compareCreateTime", "createTime=" + createTime + ":cmtCreateTime=" + cmtCreateTime);
								if (createTime >= cmtCreateTime) {
									break;
								}
								k++;
							}
						}
						if (isBuildCmt) {
							NewsCmtUtil.buildCmt(cmt_map1.get("createUser"), cmt_map1.get("cpcode"),
									cmt_map1.get("username"), cmt_map1.get("summary"), cmt_map1.get("attachment"), createTime + "",
									Long.parseLong(cmt_map1.get("mid")), null, k, cmt_map1.get("location"),
									cmt_map1.get("timeLong"), "sent", cmt_map1.get("id"), "success", mActivity,
									cmt_map1.get("name_ver"), cmt_map1.get("avatar_ver"), cmt_map1.get("article"));
						}
						// The last comment read back becomes the activity's lastCmtId, whether or
						// not it was drawn.
						if (i == cmtList.size() - 1) {
							mActivity.lastCmtId = Long.parseLong(cmt_map1.get("mid"));
						}
					}

					// Posting defers the measurement until after layout, so the heights are real.
					// The view scrolls past the first message only when it is taller than the
					// frame.
					mActivity.mScrollView.post(new Runnable() {
						@Override
						public void run() {
							int first_layout_h = mActivity.first_mst_layout.getHeight();
							int frame_layout_h = mActivity.frame_layout.getHeight();
							if (first_layout_h > frame_layout_h) {
								mActivity.mScrollView.scrollTo(0, first_layout_h);
							}
						}

					});
				}
			} catch (JSONException e) {
				// A JSONException hides the progress bar, shows the raw message in debug builds or
				// a generic text otherwise, and returns early. The favorite button therefore stays
				// disabled and the news count is not reset.
				mProgressBar.setVisibility(View.INVISIBLE);
				if(QyesApp.debug){
					Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(mActivity, R.string.data_wrong, Toast.LENGTH_LONG).show();
				}
				Log.e(TAG, e.getMessage());
				if (pullToRefreshBase != null) {
					pullToRefreshBase.dataLoaded();
				}
				return;
			}

			mActivity.favoriteBtn.setEnabled(true);

			contentLayout.invalidate();
			
			NewsService newsService = new NewsService(mActivity);
			// The news count is set to "0" and loadSucessful is called only after a complete
			// successful rebuild.
			newsService.updateCountOfNews(rootMsgIdentity, "0");
			mActivity.loadSucessful(rootMsgIdentity);
			
		}

		// Both the failure path and the success path end here, so the pull-to-refresh view is
		// always told that loading finished.
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}
		mProgressBar.setVisibility(View.INVISIBLE);
		mFrameLayout.setVisibility(View.VISIBLE);
	}
}

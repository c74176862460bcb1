/*
 * Loads one business-circle post and its reply sessions, stores them in the local database, then
 * rebuilds the ShangquanRepliesActivity view from that data. doInBackground fetches the message
 * view, saves the post through NewsDetailAsyncTask.handleMSg, and stores the parsed sessions after
 * calling delShangquanSession. The sessions list and the praised flag are fields so onPostExecute
 * can reuse them. onPostExecute stops the pull-to-refresh indicator or dialog, toasts any error,
 * and otherwise reads the post back by rootMsgIdentity and draws it together with the replies.
 */
package com.daltavex.sns.async;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.ShangquanRepliesActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取商圈发布(rootMsgIdentity)及其回复会话，刷新ShangquanRepliesActivity。
 * execute(serverCode)。返回的content中msg与商谈详情的msg相同，存入msg表；sessions为各回复会话
 * {sessionId, serverCode, lastUser, lastUserName, lastContent, createTime}，存入shangquan_session表。
 */
public class ShangquanRepliesAsyncTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = "ShangquanRepliesAsyncTask";

	private ShangquanRepliesActivity mActivity;
	private PullToRefreshBase pullToRefreshBase;
	private ProgressDialog dialog;
	/**
	 * Only the first constructor sets this. The pull-to-refresh constructor leaves it false and
	 * takes an existing dialog instead.
	 */
	private boolean showDialog;
	private String rootMsgIdentity;
	private String sessionId;
	/**
	 * Whether the current user has praised the post; false when the server omits the key.
	 */
	private boolean praised;
	/**
	 * Filled in doInBackground and read on the UI thread in onPostExecute after the task has
	 * finished.
	 */
	private List<Map<String, String>> sessions = new ArrayList<Map<String, String>>();

	public ShangquanRepliesAsyncTask(ShangquanRepliesActivity activity, boolean showDialog, String rootMsgIdentity,
			String sessionId) {
		this.mActivity = activity;
		this.showDialog = showDialog;
		this.rootMsgIdentity = rootMsgIdentity;
		this.sessionId = sessionId;
	}

	/**
	 * Used for pull-to-refresh. The given dialog, which may be null, is only dismissed here and
	 * never shown.
	 */
	public ShangquanRepliesAsyncTask(ShangquanRepliesActivity activity, PullToRefreshBase pullToRefreshBase,
			String rootMsgIdentity, ProgressDialog dialog, String sessionId) {
		this.mActivity = activity;
		this.pullToRefreshBase = pullToRefreshBase;
		this.rootMsgIdentity = rootMsgIdentity;
		this.dialog = dialog;
		this.sessionId = sessionId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showDialog) {
			dialog = new ProgressDialog(mActivity);
			dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		if (!Utils.networkAvailable(mActivity)) {
			return mActivity.getResources().getString(R.string.check_network);
		}
		// params[0] is the serverCode passed to execute; it is only used when saving the post.
		String serverCode = params[0];
		String jsonStr = "";
		try {
			HttpResponse response = WebsiteServiceInvoker.getMessageView(rootMsgIdentity, 0, 999);
			if (!HttpUtil.isAvaliable(response)) {
				return mActivity.getResources().getString(R.string.request_failed);
			}
			jsonStr = EntityUtils.toString(response.getEntity());
			JSONObject node = new JSONObject(jsonStr);
			// result is read as a string and compared with "true", so a JSON boolean true also
			// matches because org.json's getString converts it.
			if (!"true".equals(node.getString("result"))) {
				return mActivity.getResources().getString(R.string.shangquan_not_exist);
			}
			node = node.getJSONObject("content");
			JSONObject message = node.getJSONObject("msg");
			praised = message.has("praised") && message.getBoolean("praised");
			// 发布内容存入msg表(同商谈详情)，界面从msg表读取
			NewsDetailAsyncTask.handleMSg(node, mActivity, serverCode, rootMsgIdentity, sessionId);

			// A missing or null sessions key leaves the list empty, and the save below still runs.
			if (node.has("sessions") && !node.isNull("sessions")) {
				JSONArray array = node.getJSONArray("sessions");
				for (int i = 0; i < array.length(); i++) {
					JSONObject s = array.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("sessionId", s.getString("sessionId"));
					map.put("serverCode", s.getString("serverCode"));
					map.put("lastUser", s.getString("lastUser"));
					map.put("lastUserName", s.getString("lastUserName"));
					map.put("lastContent", s.getString("lastContent"));
					map.put("createTime", s.getString("createTime"));
					// Every row is tagged with the root post id so the saved sessions can be tied
					// back to this post.
					map.put("msgId", rootMsgIdentity);
					sessions.add(map);
				}
			}
			ShangquanService service = new ShangquanService(mActivity);
			// Runs only after the request and parsing have succeeded, so a failure anywhere above
			// leaves the stored sessions untouched.
			service.delShangquanSession();
			service.batchSaveShangquanSession(sessions);
		} catch (Exception e) {
			// The string ExceptionHandler.handle returns, given the raw body read so far, becomes
			// the task result and is shown as a toast.
			return ExceptionHandler.handle(mActivity, TAG, e, jsonStr);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The indicator and dialog are stopped before the finishing check, so neither keeps
		// spinning while the activity is closing.
		if (pullToRefreshBase != null) {
			pullToRefreshBase.dataLoaded();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		// All view work is skipped once the activity is going away.
		if (mActivity.isFinishing()) {
			return;
		}
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// The post is read back from the msg table that handleMSg wrote, not taken from the
			// response.
			Map<String, String> map = new MsgService(mActivity).getMsgByRootMsgIdentity(rootMsgIdentity);
			mActivity.linearLayout.removeAllViews();
			// The view this builds is kept in the activity's cover field.
			mActivity.cover = ShangquanRepliesActivity.createShangquan(map.get("companyName"), map.get("mobileSummary"),
					map.get("createTime"), map.get("content"), map.get("location"), map.get("attachment"), mActivity,
					map.get("cpcode"), map.get("rootid"), map.get("praiseListStr"), map.get("username"));
			// 点赞按钮的tag供praise(View)判断是点赞还是取消
			ImageView goodBtn = (ImageView) mActivity.linearLayout.findViewById(R.id.good);
			if (goodBtn != null) {
				goodBtn.setTag(praised ? "praised" : "unpraised");
				goodBtn.setImageResource(praised ? R.drawable.good2 : R.drawable.good);
			}
			// Replies are drawn from the in-memory list, not read back from the database.
			mActivity.createItemOfReplies(sessions);
		} catch (Exception e) {
			// Errors while rebuilding the view become a toast instead of propagating.
			Toast.makeText(mActivity, ExceptionHandler.handle(mActivity, TAG, e, ""), Toast.LENGTH_SHORT).show();
		}
	}
}

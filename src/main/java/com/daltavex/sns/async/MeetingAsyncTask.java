/*
 * Posts a video-meeting notice as a comment on a news item and, on success, opens the meeting the
 * server created. onPreExecute shows a progress dialog. doInBackground checks the network, reads
 * the last local comment id, builds the comment map and sends it, keeping the response body in
 * resultStr. onPostExecute dismisses the dialog and either parses that body or toasts the returned
 * text, because a null return is the success signal and any non-null string is the message to
 * show.
 */
package com.daltavex.sns.async;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.ErrorCode;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

public class MeetingAsyncTask extends AsyncTask<Void, Integer, String>{
	private static final String TAG = "MeetingAsyncTask";
	private ProgressDialog dialog;
	private NewsDetailActivity mActivity;
	private String resultStr;
	
	private String parentMsgIdentity;
	private String rootMsgIdetity;

	public MeetingAsyncTask(NewsDetailActivity activity, String parentMsgIdentity, String rootMsgIdetity) {
		this.mActivity = activity;
		this.parentMsgIdentity = parentMsgIdentity;
		this.rootMsgIdetity = rootMsgIdetity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		String waiting = mActivity.getResources().getString(R.string.waiting);
		dialog.setMessage(waiting+"...");
		// Not cancelable, so the user stays on this screen until onPostExecute dismisses the
		// dialog.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		if (!Utils.networkAvailable(mActivity)) {
			return mActivity.getResources().getString(R.string.check_network);
		}
		
		CmtService cmtService = new CmtService(mActivity);
		// Sent as cmtId with the new comment; it comes from the local comment store for the root
		// message.
		long cmtId = cmtService.getLastCmtId(rootMsgIdetity);
		
		Map<String, Object> datas = new HashMap<String, Object>();
		datas.put("messageContent", QyesApp.employeeName+" 开启了视频会议,");
		datas.put("parentMsgIdentity", parentMsgIdentity);//评论的parentMsgIdentity
		datas.put("rootMsgIdetity", rootMsgIdetity);//评论的rootMsgIdentity
		// msgIdentity reuses the root message identity rather than the parent one.
		datas.put("msgIdentity", rootMsgIdetity);
		datas.put("fromType", "1");//评论的fromType
		datas.put("user", QyesApp.employeeName);//评论发表人
		datas.put("fromQyescode", QyesApp.qyescode);//评论发表人的qyescode
		datas.put("attachment", "");//评论里发的表情
		datas.put("sendUsers", "");//发送给特指的一类人，这里为空字符串就行
		datas.put("location", "");//评论里带的位置
		datas.put("cmtId",cmtId);
		// The same serverCode from the activity's newsMap goes into the body and is also passed to
		// the invoker as a separate argument.
		datas.put("fQyescode", mActivity.newsMap.get("serverCode"));
		
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.saveCommentMeeting(datas,mActivity.newsMap.get("serverCode"));
			if (HttpUtil.isAvaliable(httpResponse)) {
				// Only this path sets resultStr and reaches the final return null, which
				// onPostExecute relies on before it parses the body.
				resultStr = EntityUtils.toString(httpResponse.getEntity());
			}else {
				return mActivity.getResources().getString(R.string.failed);
			}
		} catch (ClientProtocolException e) {
			return errorText(e);
		} catch (ParseException e) {
			return errorText(e);
		} catch (IOException e) {
			return errorText(e);
		}catch(Exception e){
			if(e!=null&&e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				return e.getMessage();
			}
			else
				return mActivity.getResources().getString(R.string.failed);
		}
		return null;
	}

	/**
	 * Falls back to the generic failure text when the exception has no message, so a failure is
	 * never returned as null, which onPostExecute would read as success.
	 */
	private String errorText(Exception e) {
		String msg = e.getMessage();
		if (msg == null) {
			msg = mActivity.getResources().getString(R.string.failed);
		}
		Log.e(TAG, msg);
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (result == null) {
			JSONObject obj = JSON.parseObject(resultStr);
			boolean bool = obj.getBoolean("result");
			if (!bool) {
				String msg = obj.getString("msg");
				Toast.makeText(mActivity, ErrorCode.getErrorDetails(msg), Toast.LENGTH_SHORT).show();
			} else {

				// content is read as text and parsed, then its videoMeeting field is read as text
				// and parsed again; meeting_id and createCode both come from that innermost
				// object.
				JSONObject objchild = JSON.parseObject(JSON.parseObject(obj.getString("content")).getString("videoMeeting"));
				String meeting_id = objchild.getString("meeting_id");
				// Stored in QyesApp before goMeeting is called, so it is already set when the
				// meeting starts.
				QyesApp.zhumuUserCode=objchild.getString("createCode");

				mActivity.goMeeting(meeting_id);

			}
		} else {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		}
	}

}

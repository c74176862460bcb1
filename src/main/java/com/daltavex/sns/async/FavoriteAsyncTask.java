/*
 * Marks or unmarks one message as a favourite on the server, then mirrors the change locally. An
 * operation of "add" sends "true"; any other value sends "false". doInBackground returns null on
 * success or a message to show. On null, onPostExecute updates NewsDetailActivity's button and
 * fields when that is the host, then writes the flag through MsgService and shows a toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台执行收藏或取消收藏
 */
public class FavoriteAsyncTask extends AsyncTask<Void,Integer,String>{
	
	/**
	 * A null result means the change was saved; any other result is the failure shown to the user.
	 */
	private static final String TAG = "FavoriteAsyncTask";
	/** 当前页面的activity */
	private Activity mActivity;
	/** 进度条 */
	private ProgressDialog dialog;
	/** 操作标志位，add为收藏，否则为取消收藏*/
	private String operation;
	/** 消息的rootid*/
	private String msgIdentity;
	private String tag;
	
	/**
	 * The msgId argument is stored as msgIdentity, the message's rootid.
	 */
	public FavoriteAsyncTask(Activity activity,String msgId,String tag,String operation) {
		mActivity = activity;
		this.msgIdentity = msgId;
		this.tag = tag;
		this.operation = operation;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Non-cancelable until onPostExecute dismisses it.
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Without a network no request is sent and a fixed message is returned.
		if(!Utils.networkAvailable(mActivity)){
			return "\u8bf7\u68c0\u67e5\u7f51\u7edc";
		}
		
		HttpResponse response;
		String result;
		String exInfo = "";
		try {
			if(operation.equals("add")){
				response = ApplicationServiceInvoker.favoriteMessage(msgIdentity, "true",QyesApp.qyescode);
			}else{//如果取消收藏的话
				response = ApplicationServiceInvoker.favoriteMessage(msgIdentity, "false",QyesApp.qyescode);
			}
			// An unusable response returns the failure text for the chosen operation.
			if(HttpUtil.isAvaliable(response)){
				
				result = EntityUtils.toString(response.getEntity());
				// Kept so debug dumps include the raw reply body.
				exInfo = result;
				JSONObject retJsonObj = new JSONObject(result.toString());
				// A missing "result" key throws JSONException, handled below.
				boolean flag = retJsonObj.getBoolean("result");
				if(!flag){
					if(operation.equals("add")){
						return "\u6536\u85cf\u5931\u8d25";
					}else{
						return "\u53d6\u6d88\u5931\u8d25";
					}
				}
			} else if(operation.equals("add")){
				return "\u6536\u85cf\u5931\u8d25";
			} else {
				return "\u53d6\u6d88\u5931\u8d25";
			}
			
		} catch (ClientProtocolException e) {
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
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, operation+"Fav");
			}
			return "\u670d\u52a1\u7aef\u8fd4\u56de\u6570\u636e\u5f02\u5e38\uff1a"+e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, operation+"Fav");
			}
			return "\u8bf7\u6c42\u5f02\u5e38\uff1a"+e.getMessage();
		}
		// Null means the server accepted the change.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if(result!=null){
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
		}else{
			// Compared null-safely here; any value other than "add" takes the unfavourite branch.
			if("add".equals(operation)) {
				if (mActivity.getClass().equals(NewsDetailActivity.class)) {
					//更新状态
					((NewsDetailActivity) mActivity).setFavoriteBtn(1);
					((NewsDetailActivity) mActivity).favorite = true;
					((NewsDetailActivity) mActivity).setFavoriteOfOperate(R.string.favorite_cancel);
					((NewsDetailActivity) mActivity).flag = false;

				}
				// The local flag is updated for every host activity, not only the detail screen.
				MsgService msgService = new MsgService(mActivity);
				msgService.updateFavorite(msgIdentity, true);
				Toast.makeText(mActivity, R.string.collect_success_in_msg_deatail, Toast.LENGTH_SHORT).show();
			}else{
				if (mActivity.getClass().equals(NewsDetailActivity.class)) {
					//更新状态
					((NewsDetailActivity) mActivity).setFavoriteBtn(0);
					((NewsDetailActivity) mActivity).favorite = false;
					((NewsDetailActivity) mActivity).setFavoriteOfOperate(R.string.favorite);
					((NewsDetailActivity) mActivity).flag = false;

				}
				// Clears the local favourite flag after a confirmed server unfavourite.
				MsgService msgService = new MsgService(mActivity);
				msgService.updateFavorite(msgIdentity, false);
				Toast.makeText(mActivity, R.string.collect_cancel_in_msg_deatail, Toast.LENGTH_SHORT).show();
			}
		}
	}

}

/*
 * Requests a verification code for an account from the website service while a non-cancelable
 * progress dialog is shown. If "result" is "true", the optional "content" is kept as registerCode
 * and null is returned. Any other outcome returns a text for a toast. onPostExecute dismisses the
 * dialog, then uses fromWhatsClass to hand the code to either RegisterActivity1.code or
 * ToBindActivity's map under "validCode", and starts that screen's countdown timer.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.RegisterActivity1;
import com.daltavex.sns.activity.ToBindActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ErrorCode;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信获取验证码
 */
public class WeiXinGetVerifyCodeAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "WeiXinGetVerifyCodeAsyncTask";
	private Activity activity;
	private ProgressDialog dialog;
	private String account;
	private String registerCode;
	private int type;
	private String fromWhatsClass;
	
	/**
	 * With this constructor fromWhatsClass stays null, so onPostExecute casts the activity to
	 * RegisterActivity1. The caller must pass that activity type.
	 */
	public WeiXinGetVerifyCodeAsyncTask(Activity activity, int type,String account) {
		this.type = type;
		this.account = account;
		this.activity = activity;
	}
	
	/**
	 * Passing "ToBindActivity" as fromWhatsClass routes the code into ToBindActivity's map
	 * instead.
	 */
	public WeiXinGetVerifyCodeAsyncTask(Activity activity, int type,String account,String fromWhatsClass) {
		this.type = type;
		this.account = account;
		this.activity = activity;
		this.fromWhatsClass = fromWhatsClass;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		// 用于异常信息记录到文件中
		String exInfo = "";
		try {
			 //微信绑定
			HttpResponse httpResponse = WebsiteServiceInvoker.sendValidCodeWX(account, type,"");
			// 返回消息处理
			if (HttpUtil.isAvaliable(httpResponse)) {
				String resultStr = EntityUtils.toString(httpResponse.getEntity());
				// 记录返回结果，异常时用
				exInfo = resultStr;
				// 消息为对象,封闭了请求结果和异常消息两部分
				JSONObject jsonObj = new JSONObject(resultStr);
				// getString throws JSONException when "result" is missing; that case is handled by
				// the JSON catch block below.
				if (jsonObj.getString("result").equals("true")) {
					/*
					 * 返回值如下： {"result":"true","content":"839927"} 或者
					 * {"msg":"015-2","result":"false"} 或者 {"result":"true"}返回结果没有关系
					 */
					registerCode = jsonObj.optString("content");
					return null;
				} else {
					if (jsonObj.has("message")) {
						// The message code "17" maps to the localized "account already registered"
						// text. Other "message" values are shown as they are, and "msg" codes are
						// translated through ErrorCode.getErrorDetails.
						if("17".equals(jsonObj.getString("message"))){
							return activity.getResources().getString(R.string.account_was_registered);
						}else{
							return jsonObj.getString("message");
						}
					} else if(jsonObj.has("msg")) {
						return ErrorCode.getErrorDetails(jsonObj.getString("msg"));
					}
				}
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
			// Only when QyesApp.debug is set is the failure saved to a file, along with the
			// response body and a description of the call.
			if(QyesApp.debug==true){
				// 记录到文件里面
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server", exInfo, "registerUser(" + type + "," + account +")");
			}
			return "服务端返回数据异常：" + e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug==true){
				// 记录到文件里面
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server", exInfo, "registerUser(" + type + "," + account +")");
			}
			return "服务端返回数据异常：" + e.getMessage();
		}
		// Reached when the response is not available, or when a false result has neither "message"
		// nor "msg".
		return "注册失败";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is created in onPreExecute, which AsyncTask runs before the background work,
		// so it exists here.
		dialog.dismiss();
		if (result != null) {
			Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
		} else {
			if(!"ToBindActivity".equals(fromWhatsClass)){
				// 注册验证码
				((RegisterActivity1)activity).code = registerCode;
				// 开始倒计时
				((RegisterActivity1)activity).time.start();
			}else{
				((ToBindActivity)activity).map.put("validCode", registerCode);
				// 开始倒计时
				((ToBindActivity)activity).time.start();
			}
		}
	}
}

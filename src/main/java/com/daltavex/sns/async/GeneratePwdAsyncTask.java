/*
 * Sends the account, the password verification code, the new password and the user name to the
 * website service on a background thread, while a progress dialog that cannot be cancelled covers
 * the screen. doInBackground returns null on success, after keeping the returned login id in a
 * field. On failure it returns a message or a numeric code string. onPostExecute closes the
 * dialog, then either shows the failure as a toast or passes account, password and login id back
 * to the registration screen.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.RegisterActivity3;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 注册密码异步请求
 */
public class GeneratePwdAsyncTask extends AsyncTask<Void, Integer, String> {
	
	private final static String TAG = "GeneratePwdAsyncTask";

	private Activity activity;
	
	private ProgressDialog dialog;
	
	private String password;
	
	private String account;
	
	private String userName;
	
	private String pwdRegisterCode;
	
	private String loginId;
	
	/**
	 * @description 构造函数。
	 * @param _activity 上下关联Activity
	 * @param _pwdRegisterCode 密码验证码
	 * @param _account 需要登录的账号
	 * @param _password 需要执行密码设置的密码
	 * @param _userName 用户名
	 */
	public GeneratePwdAsyncTask(Activity _activity, String _pwdRegisterCode,
			String _account, String _password, String _userName) {
		this.password = _password;
		this.account = _account;
		this.activity = _activity;
		this.pwdRegisterCode = _pwdRegisterCode;
		this.userName = _userName;
	}

	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false); 
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... arg0) { 
		// Default failure text, returned when the response is not usable or the server reports
		// failure without an "other" or "message" entry.
		String resultMsg = "注册失败";
		String exInfo = "";
		try{
			HttpResponse httpResponse = WebsiteServiceInvoker.generateUserPassword(account, pwdRegisterCode, password, userName);
			if(HttpUtil.isAvaliable(httpResponse)){
				String resultStr = EntityUtils.toString(httpResponse.getEntity());
				exInfo = resultStr;
				JSONObject jsonObj = new JSONObject(resultStr);
				if(jsonObj.getString("result").equals("true")){
					if(jsonObj.has("content")){
						// Written on the background thread and read later by onPostExecute; it
						// stays null when the success reply has no "content".
						loginId = jsonObj.getString("content");
					}
					// A null result is the success signal that onPostExecute checks for.
					return null;
				} else {
					// "other" takes precedence over "message" when the server sends both.
					if(jsonObj.has("other")){
						resultMsg = jsonObj.getString("other");
					} else if(jsonObj.has("message")){
						resultMsg = jsonObj.getString("message");
					}
				}
			}
		} catch(ClientProtocolException e){
			Log.e(TAG, e.getMessage());
			// Protocol, parse and I/O failures return the exception message at once instead of the
			// default text.
			return e.getMessage();
		} catch(ParseException e){
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch(IOException e){
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch(JSONException e){
			Log.e(TAG, e.getMessage());
			// In debug builds the raw server body kept in exInfo is written to a file, so the
			// reply that failed to parse can be inspected.
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "generateUserPassword");
			}
			return "服务端返回数据异常：" + e.getMessage();
		} catch(Exception e){
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "generateUserPassword");
			}
			// Other exceptions fall through to the final return with this prefixed message.
			resultMsg = "请求异常：" + e.getMessage(); 
		}
		return resultMsg;
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if(result != null){
			try{
				// Code strings such as "313" pick a localized toast. Text such as a server message
				// makes parseInt throw, and the catch below shows that text itself. A numeric
				// string outside 311–321 matches no case, so no toast appears.
				int code = Integer.parseInt(result);
				switch(code){
				case 311:
					Toast.makeText(activity, R.string.register_fail_311,Toast.LENGTH_LONG).show();
					break;
				case 312:
					Toast.makeText(activity, R.string.register_fail_312,Toast.LENGTH_LONG).show();
					break;
				case 313:
					Toast.makeText(activity, R.string.register_fail_313,Toast.LENGTH_LONG).show();
					break;
				case 314:
					Toast.makeText(activity, R.string.register_fail_314,Toast.LENGTH_LONG).show();
					break;
				case 315:
					Toast.makeText(activity, R.string.register_fail_315,Toast.LENGTH_LONG).show();
					break;
				case 316:
					Toast.makeText(activity, R.string.register_fail_316,Toast.LENGTH_LONG).show();
					break;
				case 317:
					Toast.makeText(activity, R.string.register_fail_317,Toast.LENGTH_LONG).show();
					break;
				case 318:
					Toast.makeText(activity, R.string.register_fail_318,Toast.LENGTH_LONG).show();
					break;
				case 319:
					Toast.makeText(activity, R.string.register_fail_319,Toast.LENGTH_LONG).show();
					break;
				case 320:
					Toast.makeText(activity, R.string.register_fail_320,Toast.LENGTH_LONG).show();
					break;
				case 321:
					Toast.makeText(activity, R.string.register_fail_321,Toast.LENGTH_LONG).show();
					break;	
				}
			} catch(Exception e){
				Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
			}
		} else {
			// The exact class is compared, so a subclass of RegisterActivity3 does not receive the
			// result.
			if(activity.getClass().equals(RegisterActivity3.class)) {
				((RegisterActivity3) activity).setRegisterResult(account, password, loginId);
			}
		}
	}
}

/*
 * Moves one member out of a department on the server while a non-cancelable progress dialog blocks
 * the screen. doInBackground returns null on success or a message string on failure. onPostExecute
 * then either shows that message as a toast or passes the member and department ids back to
 * DepartmentInfoActivity. Start the task from the UI thread so the dialog made in onPreExecute
 * exists when onPostExecute dismisses it.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MoveDepartmentMemberAsyncTask extends AsyncTask<Void, Integer, String>{

	private static final String TAG = "MoveDepartmentMemberAsyncTask";
	// 部门不存在
	private static final String ERROR_CODE_NO_DEPARTMENT = "21.102";
	//没有权限
	private static final String ERROR_CODE_NO_AUTHORITY = "10.101";
	private Activity mActivity;
	private ProgressDialog dialog;
	
	private String fLoginId;
	private String fDepId;
	private String tQyescode;
	
	public MoveDepartmentMemberAsyncTask(Activity mActivity,String fLoginId,String fDepId,String tQyescode) {
		this.mActivity = mActivity;
		this.fLoginId = fLoginId;
		this.fDepId = fDepId;
		this.tQyescode = tQyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
    	dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
    	dialog.setCancelable(false);
    	dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Keeps the raw response body so the IOException and generic handlers can save it with the
		// error; it stays empty if the failure comes before the body is read.
		String exInfo = "";
		try{
			HttpResponse httpResponse = ApplicationServiceInvoker.moveDepartmentMember(fDepId,fLoginId,tQyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String tmp = EntityUtils.toString(httpResponse.getEntity());
				exInfo = tmp;
				JSONObject jsonObj = new JSONObject(tmp);
				// Null is the only success signal for onPostExecute; every non-null string,
				// including the final "失败", is shown as an error.
				if(jsonObj.getBoolean("result")){
					return null;
				}else{
					// Only these two msg codes get their own text; any other code falls through to
					// the final return.
					if(jsonObj.getString("msg").equals(ERROR_CODE_NO_AUTHORITY)){
						return  "没有权限作此操作";
					}
					if(jsonObj.getString("msg").equals(ERROR_CODE_NO_DEPARTMENT)){
						return  "部门不存在";
					}
				}
			}
		}catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug) {
	        	ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
	        }
			return "服务端返回数据异常："+ e.getMessage();
		}  catch (Exception e) {
			if(e != null && e.getMessage() != null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug) {
		        	ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
		        }
				return "请求异常："+e.getMessage();
			}
			return "请求异常：";
		}
		return "失败";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if(result != null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			// This compares exact classes, so a subclass of DepartmentInfoActivity would not
			// receive the result.
			if(mActivity.getClass().equals(DepartmentInfoActivity.class)){
				((DepartmentInfoActivity)mActivity).setMoveMemberFromDepResult(fLoginId,fDepId);
			}
		}
	}

}

/*
 * Removes one or more members (fLoginIds) from a team on the server while a non-cancelable
 * progress dialog is shown. The background step turns the JSON reply into one value: null on
 * success, otherwise a message for the user. onPostExecute shows that message as a toast, or hands
 * the stored TeamMemberInfo back to TeamInfoActivity so the member can be removed from its
 * display. The dialog is created in onPreExecute and dismissed in onPostExecute, so both run on
 * the UI thread around the request.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.teammember.TeamMemberInfo;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MoveTeamMemberAsyncTask extends AsyncTask<Void, Integer, String>{

	private static final String TAG = "MoveTeamMemberAsyncTask";
	// team不存在
	private static final String ERROR_CODE_NO_TEAM = "31.101";
	//没有权限
	private static final String ERROR_CODE_NO_AUTHORITY = "10.101";
	private Activity mActivity;
	private ProgressDialog dialog;
	
	private String tQyescode;
	private String teamId;
	private String fLoginIds;
	/**
	 * This object is not sent to the server; it is only returned to TeamInfoActivity after a
	 * successful call.
	 */
	private TeamMemberInfo teamMember;//要删除的team成员对象
	
	public MoveTeamMemberAsyncTask(Activity mActivity,String tQyescode,String teamId,String fLoginIds, TeamMemberInfo teamMember) {
		this.mActivity = mActivity;
		this.tQyescode = tQyescode;
		this.teamId = teamId;
		this.fLoginIds = fLoginIds;
		this.teamMember = teamMember;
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
		// Filled with the response body once it is read, so a later parse or IO failure can be
		// saved together with what the server returned.
		String exInfo = "";
		try{
			HttpResponse httpResponse = ApplicationServiceInvoker.moveTeamMember(tQyescode, teamId, fLoginIds);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String tmp = EntityUtils.toString(httpResponse.getEntity());
				exInfo= tmp;
				JSONObject jsonObj = new JSONObject(tmp);
				// Returning null here is what tells onPostExecute the move succeeded.
				if(jsonObj.getBoolean("result")){
					return null;
				}else{
					// An unrecognised msg code skips both checks and ends at the final "失败".
					if(jsonObj.getString("msg").equals(ERROR_CODE_NO_AUTHORITY)){
						return  "没有权限作此操作";
					}
					if(jsonObj.getString("msg").equals(ERROR_CODE_NO_TEAM)){
						return  "小组不存在";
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
			// This is an exact class match, so subclasses of TeamInfoActivity are skipped and no
			// result is delivered.
			if(mActivity.getClass().equals(TeamInfoActivity.class)){
				((TeamInfoActivity)mActivity).setMoveTeamMemberResult(teamMember);
			}
		}
	}

}

/*
 * Creates a team on the server from a background thread and reports the new team to
 * CreateTeamActivity. The progress dialog shown in onPreExecute stays up until onPostExecute,
 * which either toasts the non-null message returned by doInBackground or, on a null return, passes
 * teamInfo to the activity. teamInfo is built only from a successful reply with a content object,
 * combining the server's id with the requested name.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.department.CreateTeamActivity;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.team.TeamInfoBean;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CreateTeamAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "CreateOrgAnsycTask";
	private Activity mActivity;
	private ProgressDialog dialog;
	/**
	 * Set in doInBackground and read in onPostExecute; it is only handed on after a null return.
	 */
	private TeamInfoBean teamInfo = null;
	private String tLoginId;
	private String tCompanyId;
	private String teamName;
	private String tQyescode;
	/**
	 * All four values are forwarded unchanged to ApplicationServiceInvoker.createTeam, and
	 * teamName is also kept as the new team's name.
	 */
	public CreateTeamAsyncTask(Activity activity, String tLoginId,
			String tCompanyId, String teamName, String tQyescode) {
		super();
		this.mActivity = activity;
		this.teamName = teamName;
		this.tLoginId = tLoginId;
		this.tCompanyId = tCompanyId;
		this.tQyescode = tQyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting)+"...");
		dialog.setCancelable(false);
		// Non-cancelable, so the dialog stays until onPostExecute dismisses it.
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		// Holds the raw reply for the debug-mode exception log; empty if reading the body never
		// completed.
		String exInfo = "";
		try{
			HttpResponse httpResponse = ApplicationServiceInvoker.createTeam(tLoginId, tCompanyId, teamName, tQyescode);
			if(HttpUtil.isAvaliable(httpResponse)){
				String responseStr  = EntityUtils.toString(httpResponse.getEntity());
				exInfo = responseStr;
				JSONObject jsonObj = new JSONObject(responseStr);
				boolean result = jsonObj.getBoolean("result");
				if (result) {
					// A true result without content falls through to the final fallback message.
					if(jsonObj.has("content")){
						JSONObject obj = jsonObj.getJSONObject("content");
						teamInfo = new TeamInfoBean();
						// A missing id makes getString throw, which ends in the generic exception
						// message instead of a null return.
						teamInfo.setTeamid(obj.getString("id"));
						teamInfo.setTeamname(teamName);
						return null;
					}
				} else {
					// Only two refusal codes are mapped: "10.101" gives a fixed permission message
					// and "31.102" the change_team_name_repeat resource text; any other code falls
					// through to the final fallback message.
					if(jsonObj.getString("msg").equals("10.101")){
						return "该用户无权做此操作！";
					}else if(jsonObj.getString("msg").equals("31.102")){
						return mActivity.getResources().getString(R.string.change_team_name_repeat);
					}
				}
			}
		}catch(ClientProtocolException e){
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		}catch(ParseException e){
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				return e.getMessage();
			}
		}catch(IOException e){
			Log.e(TAG, e.getMessage());
			if(QyesApp.debug){
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
			}
			return "服务端返回数据异常："+e.getMessage();
		}catch(Exception e){
			if(e!=null && e.getMessage()!=null){
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
				}
				return "请求异常："+e.getMessage();
			}else{
				return "请求异常：";
			}
		}
		// Reached when HttpUtil.isAvaliable rejects the response, on unmapped refusal codes, or on
		// protocol and parse errors in non-debug builds.
		return "无法连接到服务器";
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		
		if(result != null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			// Exact class match, so subclasses of CreateTeamActivity are not given the result.
			if(mActivity.getClass().equals(CreateTeamActivity.class)){
				((CreateTeamActivity)mActivity).setCreateTeamResult(teamInfo);
			}
		}
	}

}

/*
 * Creates an organization through the website service off the UI thread, with a non-cancelable
 * progress dialog shown meanwhile. doInBackground returns null on success, after filling orgInfo
 * from the reply's content object, and otherwise returns a text to show. onPostExecute dismisses
 * the dialog, then either toasts that text or passes orgInfo to the calling activity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CreateOrgAnsycTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "CreateOrgAnsycTask";
	
	private Activity mActivity;
	
	private ProgressDialog dialog;
	
	private String key;
	/**
	 * Filled only on success; key becomes the organization name and every other field comes from
	 * the server's content object.
	 */
	private OrgInfoBean orgInfo = null;
	private String orgType = null;
	
	
	public CreateOrgAnsycTask(Activity mActivity,String key, String orgType ){
		
		this.mActivity = mActivity;
		this.key = key;
		this.orgType = orgType;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting)+"...");
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		String result = "";
		
			try {
				HttpResponse httpResponse = WebsiteServiceInvoker.createOrg(key,orgType);			
				if(HttpUtil.isAvaliable(httpResponse)){
					
					result = EntityUtils.toString(httpResponse.getEntity());
					
					JSONObject jsonObj = new JSONObject(result);
					
					boolean res = jsonObj.getBoolean("result");
					
					if(res){
						
						if (jsonObj.has("content")) {
							JSONObject obj = jsonObj.getJSONObject("content");
							orgInfo = new OrgInfoBean();
							orgInfo.setOrgname(key);
							// These getString calls require each field; a missing one throws
							// JSONException, which the generic handler turns into the
							// request-error text with its message.
							orgInfo.setQyescode(obj.getString("qyescode"));						
							orgInfo.setBrmurl(obj.getString("brmurl"));
							orgInfo.setBrmfileurl(obj.getString("brmfileurl"));
							orgInfo.setCompanyId(obj.getString("brmcomid"));
							orgInfo.setAllowSeePhone(obj.getString("allowSeePhone"));
							orgInfo.setAllowSeeMember(obj.getString("allowSeeMember"));
							
							// orgType and isEc are optional and stay unset when absent.
							if (obj.has("orgType")) {
								orgInfo.setOrgType(obj.getString("orgType"));
							}						
							if(obj.has("isEc")){
								orgInfo.setIsEc(obj.getString("isEc"));							
							}
							
							result = null;
						}else{
							result = "无法连接到服务器";
						}
												
					}else	//后台逻辑错误
					{
						// When result is false, the raw reply body is returned and toasted as is;
						// a missing or non-integer msg makes getInt throw, and the generic
						// handler's text is returned instead.
						System.out.println("CreateOrgAnsycTask error code : "+jsonObj.getInt("msg"));
						return result;
					}
				}else
					return"无法连接到服务器";
				
				
					
			}catch(ClientProtocolException e){
				
				Log.e(TAG, e.getMessage());
				if(QyesApp.debug)
				{
					result = e.getMessage();
				}
				else
				{
					result = "无法连接到服务器";
				}
			}catch(ParseException e){
				Log.e(TAG, e.getMessage());
				
				if(QyesApp.debug)
				{
					result = e.getMessage();
				}
				else
				{
					result = "无法连接到服务器";
				}
			}catch(IOException e){
				Log.e(TAG, e.getMessage());
				
				if(QyesApp.debug)
				{
					// result here is either the empty start value or the reply body read before
					// the failure, and that is what gets saved.
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", result,"createOrg");
				}
				
				result ="服务端返回数据异常：" + e.getMessage();				
				
			}catch(Exception e){
				
				if(e != null && e.getMessage() != null)
				{
					Log.e(TAG, e.getMessage());
					
					if(QyesApp.debug)
					{
						ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", result,"createOrg");
					}
					
					result ="请求异常：" + e.getMessage();
				}
				else
					result ="请求异常：";
			}	
			
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		dialog.dismiss();
		
		if(result !=null){
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		}else{
			// Uses class equality rather than instanceof, so only a CreateOrgActivity itself
			// receives orgInfo.
			if(mActivity.getClass().equals(CreateOrgActivity.class))
			{
				((CreateOrgActivity)mActivity).setWebData(orgInfo);
			}
		}
	
	}
	
	
}

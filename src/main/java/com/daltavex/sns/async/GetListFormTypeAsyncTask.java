/*
 * Shows a blocking progress dialog and downloads the form types of one company. It checks that the
 * requested sourcecode is among them, and only then replaces all stored form types for that
 * company and records the server's lastTime. onPostExecute always dismisses the dialog. On success
 * it lets CreateNoteActivity show the form for sourcecode. On any error it shows a toast and
 * finishes that activity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.ErrorCode;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台获取表单的线程
 * 表单的查询逻辑：
 * 拉取数据后调用 deleteAllFormTypeByQyescode(qyescode) 清空该企业号下所有表单。
 * 插入新表单
 * 
 */
public class GetListFormTypeAsyncTask extends AsyncTask<Void, Integer, String> {
	private String TAG = "GetListFormTypeAsyncTask";
	private String qyescode;
	private Activity activity;
	private String sourcecode;
	/**
	 * Becomes true when any downloaded form's sourcecode equals the requested one; the stored list
	 * is replaced only after it is set.
	 */
	private boolean flag = false;
	private ProgressDialog dialog;
	
	public GetListFormTypeAsyncTask(Activity activity, String qyescode, String sourcecode) {
		this.activity = activity;
		this.qyescode = qyescode;
		this.sourcecode = sourcecode;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getResources().getString(R.string.waiting) + "...");
		// A non-cancelable dialog keeps the user from leaving the wait while the request runs.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String errMsg = null;
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.listFormType(qyescode, null, "1", "0");
			if (HttpUtil.isAvaliable(httpResponse)) {
				String resultStr = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				// A missing "result" key throws JSONException, whose message then becomes the
				// result.
				if ("true".equals(jsonObj.getString("result"))) {
					if(jsonObj.has("content") && !jsonObj.isNull("content")) {
						// When content is present, "extra" must be present too, or a JSONException
						// ends the task with its message.
						String hasNewData = jsonObj.getJSONObject("extra").getString("hasNewData");
						// When hasNewData is not "true", nothing is stored and null is returned,
						// so onPostExecute treats it as success and opens the form from existing
						// local data.
						if("true".equals(hasNewData)){
							// A substring pre-check on the raw body. If neither the sourcecode nor
							// "新发布" occurs anywhere in it, the task stops before parsing. A
							// sourcecode of "ab" passes when the body holds "abc", so the exact
							// check after the loop still decides.
							if(!resultStr.contains(sourcecode) && !resultStr.contains("新发布")){
								return "没有该表单";
							}
							String lastTime = jsonObj.getJSONObject("extra").getString("lastTime");
							JSONArray formArray = jsonObj.getJSONArray("content");
							List<Map<String, String>> list = new ArrayList<Map<String, String>>();
							for (int i = 0; i < formArray.length(); i++) {
								Map<String, String> map = new HashMap<String, String>();
								// Reusing jsonObj for each element is possible because lastTime
								// was already read from the top-level object.
								jsonObj = formArray.getJSONObject(i);
								// This local shadows the field, so the comparison reaches the
								// requested code through this.sourcecode.
								String sourcecode = jsonObj.getString("sourcecode");
								if(this.sourcecode.equals(sourcecode)){
									flag = true;
								}
								map.put("fid", jsonObj.getString("id"));
								map.put("name", jsonObj.getString("name"));
								map.put("flag", "0");
								// The type is "0" only when isFlow is exactly "0"; any other value
								// maps to "1".
								map.put("type", "0".equals(jsonObj.getString("isFlow")) ? "0"  : "1");
								map.put("qyescode", qyescode);
								map.put("updateTime", jsonObj.getString("lastTime"));
								if(jsonObj.has("iscolumns")){
									map.put("iscolumns", jsonObj.getString("iscolumns"));
								}
								if(jsonObj.has("typecode")){
									map.put("typecode", jsonObj.getString("typecode"));
								}
								if(jsonObj.has("systemcode")){
									map.put("systemcode", jsonObj.getString("systemcode"));
								}
								if(jsonObj.has("sourcecode")){
									map.put("sourcecode", jsonObj.getString("sourcecode"));
								}
								if(jsonObj.has("formPermission")){
									map.put("formPermission", jsonObj.getString("formPermission"));
								}
								list.add(map);
							}
							// Returning here leaves the stored form types untouched; the non-null
							// result makes onPostExecute toast and finish the activity.
							if(!flag){
								return "没有该表单";
							}else{
								FormService formService = new FormService(activity);
								// Deleting the company's forms before the batch save makes the
								// stored set equal the downloaded one.
								formService.deleteAllFormTypeByQyescode(qyescode);
								formService.batchSavingFormType(list);
								// 保存最近更新时间
								new TimeStampUtil().saveTimeStamp(activity, QyesApp.curAccount, "listFormType", qyescode, "", lastTime);
							}
						}
					}
				} else {
					errMsg = activity.getResources().getString(R.string.failed);
				}
			} else {
				errMsg = activity.getResources().getString(R.string.failed);
			}
		} catch (org.apache.http.ParseException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (Resources.NotFoundException e) { 
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (Exception e) {
			if(e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
				errMsg = e.getMessage();
			} else {
				errMsg = activity.getResources().getString(R.string.failed);
			}
		}
		return errMsg;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog is dismissed before either branch, so it closes on success and on failure
		// alike.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (result == null) {
			// For activities other than CreateNoteActivity, both outcomes end with only the dialog
			// dismissed.
			if(activity instanceof CreateNoteActivity) {
				// 如果创建日志时同步
				((CreateNoteActivity)activity).heardFormShow(sourcecode);
			}
		} else {
			if (activity instanceof CreateNoteActivity) {
				// The result text is passed through ErrorCode.getErrorDetails before display, and
				// the activity is closed afterwards.
				Toast.makeText(activity, ErrorCode.getErrorDetails(result), Toast.LENGTH_SHORT).show();
				activity.finish();
			}
		}
	}
}

/*
 * Parses a JSON response describing the children of one department or group of an organization
 * into lists of maps, then passes them to the calling activity. The type field selects which keys
 * are read: "0" reads the department and employee arrays, and "1" reads the group and employee
 * arrays. The three lists are fields filled in doInBackground and read in onPostExecute. There,
 * after the modal progress dialog is dismissed, a null result means success and any other string
 * is shown as a toast.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.ChildDeptGroupActivity;
import com.daltavex.sns.activity.CompanyOrgActivity;
import com.daltavex.sns.exception.ExceptionHandler;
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
 * 获取组织结构下的部门,组以及人
 * 
 */
public class GetCompanyOrgAsyncTask extends AsyncTask<Void, Integer, String> {

	private static final String TAG = "GetCompanyOrgAsyncTask";

	private ProgressDialog dialog;
	private Activity mActivity;
	private String type; // 类型：0 部门；1 小组
	private String id;

	/**
	 * Each map holds one child's fields as strings under the JSON key names; an AsyncTask runs
	 * only once, so these lists are never appended to twice.
	 */
	private List<Map<String, String>> deptlist = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> grouplist = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> emplist = new ArrayList<Map<String, String>>();

	public GetCompanyOrgAsyncTask(Activity activity, String type, String id) {
		this.mActivity = activity;
		this.type = type;
		this.id = id;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		dialog = new ProgressDialog(mActivity);
		dialog.setMessage(mActivity.getResources().getString(R.string.waiting));
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		String result = null;
		// Declared outside the try so the raw response text, or an empty string if none was read,
		// reaches ExceptionHandler.handle.
		String jsonData = "";

		if (!Utils.networkAvailable(mActivity)) {
			result = mActivity.getResources().getString(R.string.check_network);
		} else {
			try {
				HttpResponse httpResponse = null;
				if (HttpUtil.isAvaliable(httpResponse)) {
					jsonData = EntityUtils.toString(httpResponse.getEntity());
					// 解析结果
					JSONObject jsonObj = new JSONObject(jsonData);

					// Any type other than "0" or "1" parses nothing and leaves all three lists
					// empty.
					if (type.equals("0")) {
						if (jsonObj.has("department") && !jsonObj.isNull("department")) {
							JSONArray deptarray = jsonObj.getJSONArray("department");
							for (int i = 0; i < deptarray.length(); i++) {
								JSONObject jobj = deptarray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("name", jobj.getString("name"));
								map.put("departmentId", jobj.getString("departmentId"));
								map.put("id", jobj.getString("id"));
								map.put("capital", jobj.getString("capital"));
								deptlist.add(map);
							}
						}

						if (jsonObj.has("employee") && !jsonObj.isNull("employee")) {
							JSONArray emparray = jsonObj.getJSONArray("employee");
							for (int i = 0; i < emparray.length(); i++) {
								JSONObject jobj = emparray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("loginId", jobj.getString("loginId"));
								map.put("name", jobj.getString("name"));
								// Department employees carry a memo field and group employees do
								// not, so code reading the maps must not expect memo on the group
								// path.
								map.put("memo", jobj.getString("memo"));
								map.put("id", jobj.getString("id"));
								map.put("capital", jobj.getString("capital"));
								emplist.add(map);
							}
						}
					}
					if (type.equals("1")) {
						if (jsonObj.has("group") && !jsonObj.isNull("group")) {
							JSONArray deptarray = jsonObj.getJSONArray("group");
							for (int i = 0; i < deptarray.length(); i++) {
								JSONObject jobj = deptarray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("name", jobj.getString("name"));
								map.put("groupId", jobj.getString("groupId"));
								map.put("id", jobj.getString("id"));
								map.put("capital", jobj.getString("capital"));
								grouplist.add(map);
							}
						}
						if (jsonObj.has("employee") && !jsonObj.isNull("employee")) {
							JSONArray emparray = jsonObj.getJSONArray("employee");
							for (int i = 0; i < emparray.length(); i++) {
								JSONObject jobj = emparray.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								map.put("loginId", jobj.getString("loginId"));
								map.put("name", jobj.getString("name"));
								map.put("id", jobj.getString("id"));
								map.put("capital", jobj.getString("capital"));
								emplist.add(map);
							}
						}
					}
				}
			} catch (Exception e) {
				// Every failure, including a missing key in any entry, goes through this one
				// clause. The handler's return value becomes the result, which is shown as a toast
				// when non-null.
				result = ExceptionHandler.handle(mActivity, TAG, e, jsonData);
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		dialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
		} else {
			if (mActivity.getClass().equals(CompanyOrgActivity.class)) {
				// Any type other than "0" falls to the group branch here, so an unknown type
				// passes the empty group list.
				if (type.equals("0"))
					((CompanyOrgActivity) mActivity).createItemOfDept(deptlist, emplist);
				else
					((CompanyOrgActivity) mActivity).createItemOfGroup(grouplist, emplist);
			}
			// Exact class checks: subclasses of these activities, or any other activity, receive
			// nothing.
			if (mActivity.getClass().equals(ChildDeptGroupActivity.class)) {
				if (type.equals("0")) {

					((ChildDeptGroupActivity) mActivity).createItem(deptlist, emplist);
				} else {
					((ChildDeptGroupActivity) mActivity).createItem(grouplist, emplist);

				}
			}
		}
	}
}

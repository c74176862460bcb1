/*
 * Loads the sub-departments and members of one department incrementally. It first reads a stored
 * timestamp for this account, operation and department, then sends it so the server can report
 * through extra.hasNewData whether anything changed. When there is new data, depList and
 * memberList are parsed into two lists and the server's new lastTime is saved under the same key;
 * onPostExecute then passes both lists to DepartmentInfoActivity. No dialog is shown, and a
 * successful reply without new data triggers neither a toast nor a callback.
 */
package com.daltavex.sns.department;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetDepAndMemberListAsyncTask extends AsyncTask<Void, Integer, String> {

    private List<DepartmentInfoBean> departments = new ArrayList<DepartmentInfoBean>();
    private List<OrgMemberInfoBean> orgMembers = new ArrayList<OrgMemberInfoBean>();
    private Activity mActivity;
    private String tCompanyId;
    private String tQyescode;
    private String depId;
    /**
     * Set only when "result" is true. It stays false after any failure, and onPostExecute needs it
     * true as well as a null result before it delivers the lists.
     */
    private boolean hasNewData;

    private static final String TAG = "GetDepAndMemberListAsyncTask";
    private static final String ERROR_CODE_NO_DEP = "21.102";

    public GetDepAndMemberListAsyncTask(Activity mActivity, String tCompanyId, String depId, String tQyescode) {
        this.mActivity = mActivity;
        this.tCompanyId = tCompanyId;
        this.depId = depId;
        this.tQyescode = tQyescode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String exInfo = "";
        try {
            // 获取部门及部门成员列表
            // 获得部门列表信息
            TimeStampUtil ts = new TimeStampUtil();
            // The key joins three strings with no separator: for example, tQyescode "A1",
            // tCompanyId "C2" and depId "D3" give "A1C2D3". The save call below builds the same
            // expression, so the next run reads back the time saved here.
            String lastTime = ts.getTimeStamp(mActivity, QyesApp.curAccount, "listDepartmentAndMember",
                    tQyescode, tQyescode + tCompanyId + depId);
            HttpResponse httpResponse = ApplicationServiceInvoker
                    .listDepartmentAndMember(tQyescode, tCompanyId, depId, lastTime);
            if (HttpUtil.isAvaliable(httpResponse)) {
                exInfo = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObj = new JSONObject(exInfo);
                boolean result = jsonObj.getBoolean("result");
                if (result) {
                    // If "extra" or its "hasNewData" field is missing, getJSONObject or getBoolean
                    // throws, and the generic handler turns that into an error message.
                    hasNewData = jsonObj.getJSONObject("extra").getBoolean("hasNewData");
                    if (hasNewData) {
                        if (jsonObj.has("content")) {
                            JSONObject jobj = jsonObj.getJSONObject("content");
                            JSONArray jdepList = jobj.getJSONArray("depList");
                            int i = 0;
                            for (i = 0; i < jdepList.length(); i++) {
                                JSONObject jdep = jdepList.getJSONObject(i);
                                DepartmentInfoBean department = new DepartmentInfoBean();
                                department.setDepartmentid(jdep.getString("id"));
                                // The parent of each sub-department is set to the requested depId,
                                // not to a value from the response; likewise, every member below
                                // is tagged with that depId.
                                department.setPartentorgid(depId);
                                department.setQyescode(tQyescode);
                                department.setDepartmentname(jdep.getString("name"));
                                department.setDepartmentMemCount(jdep.getInt("count"));
                                departments.add(department);
                            }
                            JSONArray jmemberList = jobj.getJSONArray("memberList");
                            for (i = 0; i < jmemberList.length(); i++) {
                                JSONObject jmember = jmemberList.getJSONObject(i);
                                OrgMemberInfoBean orgMember = new OrgMemberInfoBean();
                                orgMember.setDepartmentId(depId);
                                orgMember.setLogidid(jmember.getString("loginId"));
                                orgMember.setMemberName(jmember.getString("name"));
                                orgMember.setPinyin(jmember.getString("pyszm"));
                                orgMember.setQyescode(jmember.getString("qyescode"));
                                orgMember.setStatus(1);
                                orgMember.setTloginid(jmember.getString("tLoginId"));
                                orgMember.setTqyescode(tQyescode);
                                // If a version field is absent, the string "0" is stored, so later
                                // code always sees a non-null value.
                                if (jmember.has("name_ver")) {
                                    String name_ver = jmember.getString("name_ver");
                                    orgMember.setName_ver(name_ver);
                                } else {
                                    orgMember.setName_ver("0");
                                }
                                if (jmember.has("avatar_ver")) {
                                    String avatar_ver = jmember.getString("avatar_ver");
                                    orgMember.setAvatar_ver(avatar_ver);
                                } else {
                                    orgMember.setAvatar_ver("0");
                                }

                                orgMember.setPosition(jmember.getString("position"));
                                // Rank follows a precedence: isCompanyAdmin 1 gives 1, otherwise
                                // isAdmin 1 gives 2, otherwise 3. For example, isCompanyAdmin 0
                                // with isAdmin 1 gives 2, and both set to 1 gives 1. isAdmin is
                                // read only when isCompanyAdmin is not 1.
                                if (jmember.getInt("isCompanyAdmin") == 1) {
                                    orgMember.setRank(1);
                                } else if (jmember.getInt("isAdmin") == 1) {
                                    orgMember.setRank(2);
                                } else {
                                    orgMember.setRank(3);
                                }
                                orgMembers.add(orgMember);
                            }
                        }

                        // Reached only when both arrays parsed without an exception, or when
                        // "content" was absent. An exception earlier skips this save, so the old
                        // timestamp stays and the next run asks again from the same point.
                        String lastTime1 = jsonObj.getJSONObject("extra").getString("lastTime");
                        new TimeStampUtil().saveTimeStamp(mActivity, QyesApp.curAccount, "listDepartmentAndMember",
                                tQyescode, tQyescode + tCompanyId + depId, lastTime1);
                    }
                    return null;
                } else {
                    // getString throws if "msg" is absent. A code equal to ERROR_CODE_NO_DEP is
                    // mapped to the localized "department does not exist" string, and any other
                    // code returns the raw body.
                    String msg = jsonObj.getString("msg");
                    if (msg.equals(ERROR_CODE_NO_DEP)) {
                        return mActivity.getResources().getString(R.string.dep_not_exist);
                    }
                    return exInfo;
                }
            } else {
                return "无法连接到服务器";
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug)
                return e.getMessage();
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug)
                return e.getMessage();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug)
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
                        "Server", exInfo, "createOrg");
            return "服务端返回数据异常：" + e.getMessage();
        } catch (Exception e) {
            if (e != null && e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
                if (QyesApp.debug)
                    ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
                            "Server", exInfo, "createOrg");
                return "请求异常：" + e.getMessage();
            } else {
                return "请求异常：";
            }
        }
        return "无法连接到服务器";
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result != null) {
            Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
        } else {
            // Both conditions are required: the exact activity class, not a subclass, and
            // hasNewData. A successful reply without changes therefore leaves the activity's
            // current data untouched.
            if (mActivity.getClass().equals(DepartmentInfoActivity.class) && hasNewData) {
                ((DepartmentInfoActivity) mActivity).setDepsAndMembersResult(departments, orgMembers);
            }
        }
    }
}

/*
 * Fetches every member of one organization from the server on a background thread while a progress
 * dialog that cannot be cancelled blocks the screen. doInBackground parses the JSON "content"
 * array into two lists built in step: plain member beans, and UI wrappers that hold the same bean
 * plus a selection flag and a membership value. It returns null on success or a message string
 * otherwise. onPostExecute dismisses the dialog and either shows that message as a toast or passes
 * one of the two lists to the calling activity, chosen by its exact class.
 */
package com.daltavex.sns.department;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.invite.InviteFromOrgActivity;
import com.daltavex.sns.invite.OrgMemberInfoUI;
import com.daltavex.sns.orgmember.OrgMemberInfoBean;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllOrgMemberAsyncTask extends AsyncTask<Void, Integer, String> {

    /**
     * Filled in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * both lists are complete before delivery, and entry i of each list refers to the same bean.
     */
    private List<OrgMemberInfoBean> orgMembers = new ArrayList<OrgMemberInfoBean>();
    private List<OrgMemberInfoUI> members = new ArrayList<OrgMemberInfoUI>();
    private Activity mActivity;
    private String tQyescode;
    /**
     * Stays null when the two-argument constructor is used, and is passed to listAllMember as it
     * is.
     */
    private String fQyescode;
    private ProgressDialog dialog;

    private static final String TAG = "GetAllOrgMemberAsyncTask";
    private static final String ERROR_CODE_NO_DEP = "21.102";

    public GetAllOrgMemberAsyncTask(Activity mActivity, String tQyescode) {
        this.mActivity = mActivity;
        this.tQyescode = tQyescode;
        this.fQyescode = null;
    }

    public GetAllOrgMemberAsyncTask(Activity mActivity, String tQyescode, String fQyescode) {
        this.mActivity = mActivity;
        this.tQyescode = tQyescode;
        this.fQyescode = fQyescode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here on the UI thread before any background work, and dismissed in
        // onPostExecute; because setCancelable(false) is set, the user cannot close it before
        // then.
        dialog = new ProgressDialog(mActivity);
        dialog.setMessage(mActivity.getResources().getString(R.string.waiting) + "...");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        String exInfo = "";
        try {
            HttpResponse httpResponse = ApplicationServiceInvoker
                    .listAllMember(tQyescode, fQyescode);
            if (HttpUtil.isAvaliable(httpResponse)) {
                exInfo = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObj = new JSONObject(exInfo);
                boolean result = jsonObj.getBoolean("result");
                // When "result" is false, the whole raw response body is returned, so the toast
                // shows the JSON text itself. A missing "content" key still counts as success and
                // delivers empty lists.
                if (result) {
                    if (jsonObj.has("content")) {
                        JSONArray jobj = jsonObj.getJSONArray("content");
                        for (int i = 0; i < jobj.length(); i++) {
                            // If any member lacks one of these keys, getString throws and the
                            // generic handler returns a message. Members parsed before that point
                            // stay in the lists but are never delivered, because onPostExecute
                            // only delivers on a null result.
                            JSONObject jmember = jobj.getJSONObject(i);
                            OrgMemberInfoBean orgMember = new OrgMemberInfoBean();
                            orgMember.setTloginid(jmember.getString("tLoginId"));
                            orgMember.setLogidid(jmember.getString("loginId"));
                            orgMember.setQyescode(jmember.getString("qyescode"));
                            orgMember.setMemberName(jmember.getString("name"));
                            orgMember.setPinyin(jmember.getString("pyszm"));
                            orgMember.setPosition(jmember.getString("position"));
                            // Every parsed member gets status 1, and its team code comes from the
                            // constructor argument rather than from the response.
                            orgMember.setStatus(1);
                            orgMember.setTqyescode(tQyescode);
                            orgMembers.add(orgMember);

                            OrgMemberInfoUI orgMemberInfoUI = new OrgMemberInfoUI();
                            orgMemberInfoUI.setSelected(false);
                            orgMemberInfoUI.setIsMember(jmember.getInt("isMember"));
                            orgMemberInfoUI.setOrgMember(orgMember);
                            members.add(orgMemberInfoUI);
                        }
                    }
                    return null;
                } else
                    return exInfo;
            } else {
                return "无法连接到服务器";
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage());
            // In non-debug builds this handler and the next one return nothing, so control falls
            // through to the fixed message at the end of the method.
            if (QyesApp.debug)
                return e.getMessage();
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug)
                return e.getMessage();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // This branch always returns a message. Only debug builds write the details to a file,
            // and exInfo then holds whatever body text was read before the failure, or stays empty
            // if reading itself failed.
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
        dialog.dismiss();
        if (result != null) {
            Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
        } else {
            // The match is exact class equality, so a subclass of either activity receives
            // nothing. SelectMemberActivity gets the plain beans and InviteFromOrgActivity gets
            // the UI wrappers.
            if (mActivity.getClass().equals(SelectMemberActivity.class)) {
                ((SelectMemberActivity) mActivity).setAllMembersResult(orgMembers);
            } else if (mActivity.getClass().equals(InviteFromOrgActivity.class)) {
                ((InviteFromOrgActivity) mActivity).setAllMembersResult(members);
            }
        }
    }
}

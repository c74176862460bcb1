/*
 * Deletes a reply: it sends cancelComment to the server, and only after the server confirms does
 * it hide the reply's row and delete the local copy. doInBackground returns null on success, the
 * server's "msg" on rejection, and a fixed failure text on any error. On success onPostExecute
 * reads the comment from CmtService, rebuilds the row tag with NewsCmtUtil.getCmtTag, hides the
 * matching view in NewsDetailActivity.linearLayout and removes the stored comment by its
 * cmtIdentity. A non-null result only dismisses the dialog, with no message to the user.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsCmtUtil;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.db.CmtService;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CancelCommentAsyncTask extends AsyncTask<Void, Integer, String> {


    /**
     * Server code, message identity and comment identity are sent unchanged to cancelComment.
     */
    private String fQyescode;


    private String msgIdentity;


    private String cmtIdentity;


    private Activity activity;


    private ProgressDialog dialog;


    private LinearLayout mlinearLayout;
    /**
     * Local key used after success to look up the comment's fields and its cmtIdentity.
     */
    private String cmtId;


    /**
     * 构造
     *
     * @param fQyescode
     * @param msgIdentity
     * @param cmtIdentity
     * @param activity
     * @param cmtId
     */
    public CancelCommentAsyncTask(String fQyescode,
                                  String msgIdentity, String cmtIdentity, Activity activity,
                                  String cmtId) {
        super();
        this.fQyescode = fQyescode;
        this.msgIdentity = msgIdentity;
        this.cmtIdentity = cmtIdentity;
        this.activity = activity;
        this.cmtId = cmtId;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
        // dismisses it.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getResources().getString(R.string.cancelCommenting));
        dialog.setCancelable(false);
        dialog.show();
    }


    @Override
    protected String doInBackground(Void... arg0) {
        try {
            // Runs on the background thread. Any exception from the call or from parsing ends in
            // the fixed failure text below.
            HttpResponse httpResponse = ApplicationServiceInvoker
                    .cancelComment(fQyescode, msgIdentity,
                            cmtIdentity);    // 网络调用
            if (HttpUtil.isAvaliable(httpResponse)) {
                // 网络可用
                String resultStr = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObject = new JSONObject(resultStr);
                // Null means deleted on the server; otherwise the server's "msg" is returned. A
                // body without those keys throws and ends in the fixed text.
                return jsonObject.getString("result").equals("true") ? null
                        : jsonObject.getString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned both when the response is unavailable and when any step above threw.
        return "删除回复失败";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // Any exception from dismissing is swallowed so the result is still handled.
            dialog.dismiss();
        } catch (Exception e) {
        }
        // Only a confirmed deletion changes the screen or the database. Other results leave both
        // untouched.
        if (result == null) {

            // 隐藏回复
            CmtService cmtService = new CmtService(activity);
            // Read before deletion because the row's tag is built from these fields; a comment
            // missing locally has nothing to hide or delete.
            Map<String, String> cmtMap = cmtService.getCmtById(cmtId);
            if (!cmtMap.isEmpty()) {
                // 评论的相关信息
                String createUser = cmtMap.get("createUser");
                String createTime = cmtMap.get("createTime");
                String summary = cmtMap.get("summary");
                // The host activity must be NewsDetailActivity; its linearLayout holds the comment
                // rows searched below.
                mlinearLayout = ((NewsDetailActivity) activity).linearLayout;
                // The tag is built from the id, author, creation time and summary, and it must
                // equal the tag given to the row when it was built.
                LinearLayout cmtLayout = (LinearLayout) mlinearLayout.findViewWithTag(NewsCmtUtil
                        .getCmtTag(cmtId, createUser, createTime,
                                summary));

                // No view carries a matching tag if the comment fields changed since the row
                // was built.
                if (cmtLayout != null) {
                    cmtLayout.setVisibility(View.GONE);
                }

                // 删除回复
                String cmtIdentity = cmtMap.get("cmtIdentity");
                // The local row is deleted only when the server confirmed.
                cmtService.delCmtByCmtIdentity(cmtIdentity);
            }

            // Shown after every confirmed deletion, even when the comment was not stored locally.
            Toast.makeText(activity, activity.getResources().getString(R.string.hasCancel), Toast.LENGTH_LONG).show();
        }
    }


}

/*
 * Asks the server to cancel pinning a comment on a message, behind a progress dialog the user
 * cannot cancel. doInBackground returns null on success, the server's "msg" when the server
 * rejects the request, and the check_network text when the request or parsing fails. onPostExecute
 * dismisses the dialog and shows a toast for one specific server message only. Success and every
 * other failure show nothing, and the pinned row is hidden by the caller when it starts this task.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CancelAppendComToMsgAsyncTask extends AsyncTask<Void, Integer, String> {
    private String fQyescode;
    private String msgIdentity;
    private String cmtIdentity;
    private Activity activity;
    private ProgressDialog dialog;
    private LinearLayout mlinearLayout;
    private String cmtId;

    /**
     * Only stores the identifiers; the request is sent once execute() runs.
     */
    public CancelAppendComToMsgAsyncTask(String fQyescode,
                                         String msgIdentity, String cmtIdentity, Activity activity) {
        super();
        this.fQyescode = fQyescode;
        this.msgIdentity = msgIdentity;
        this.cmtIdentity = cmtIdentity;
        this.activity = activity;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getResources().getString(R.string.waiting));
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        try {

            HttpResponse httpResponse = ApplicationServiceInvoker
                    .cancelAppendCommentToMessage(fQyescode, msgIdentity,
                            cmtIdentity);
            if (HttpUtil.isAvaliable(httpResponse)) {
                String resultStr = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObject = new JSONObject(resultStr);
                // Null means success; any other value is the server's "msg". A missing key ends in
                // the network-error text.
                return jsonObject.getString("result").equals("true") ? null
                        : jsonObject.getString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity.getResources().getString(R.string.check_network);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // Any exception from dismissing is swallowed so the result is still checked.
            dialog.dismiss();
        } catch (Exception e) {
        }

        // A null result needs no action here, because the caller has already hidden the row.
        if (result != null) {
            if (result.equals("51.608")) {
                Toast.makeText(activity, "已经置顶", Toast.LENGTH_LONG).show();
            }
        }

    }
}

/*
 * Sends the edited organisation bean to the server on a background thread while a progress dialog
 * the user cannot cancel covers the screen, then reports the outcome on the UI thread.
 * doInBackground returns null only when the server's JSON "result" flag is true, and returns a
 * message string for every other outcome. onPostExecute branches on that null or non-null value: a
 * message is shown as a toast, and null hands the bean to OrgInfoActivity.saveOrgInfo when the
 * host is exactly that class.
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
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 更新组织信息
 *
 */
public class UpdateOrgInfoAsyncTask extends AsyncTask<Void, Integer, String> {

    private static final String TAG = "UpdateOrgInfoAsyncTask";
    private Activity mActivity;
    private ProgressDialog dialog;
    /**
     * The same bean is sent to the server and, on success, passed back to the host activity.
     */
    private OrgInfoBean orgInfo;


    public UpdateOrgInfoAsyncTask(Activity activity, OrgInfoBean orgInfo) {
        super();
        this.mActivity = activity;
        this.orgInfo = orgInfo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(mActivity);
        dialog.setMessage(mActivity.getResources().getString(R.string.waiting)
                + "...");
        // The dialog cannot be cancelled by the user, so it stays up until onPostExecute dismisses
        // it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        // Holds the raw response body once it has been read, so the debug exception file can
        // include it; it stays empty if the failure comes before the body is read.
        String exInfo = "";
        try {
            HttpResponse httpResponse = WebsiteServiceInvoker
                    .updateOrgInfo(orgInfo);
            if (HttpUtil.isAvaliable(httpResponse)) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                exInfo = result;
                JSONObject jsonObj = new JSONObject(result);
                // A missing "result" key throws JSONException, which lands in the generic
                // Exception handler and returns the request-error text.
                boolean saveSuccess = jsonObj.getBoolean("result");
                if (!saveSuccess) {
                    // When the flag is false, the whole raw JSON body is returned and shown to the
                    // user as is.
                    return result;
                }
                return null;
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, e.getMessage());
            // Protocol and parse failures return their message only in debug; otherwise control
            // falls through to the final cannot-connect message.
            if (QyesApp.debug) {
                return e.getMessage();
            }
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                return e.getMessage();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
                        "Server", exInfo, "createOrg");
            }
            // IOException always returns a fixed prefix plus the message; the debug flag only
            // decides whether it is also written to file.
            return "服务端返回数据异常：" + e.getMessage();
        }  catch (Exception e) {
            // The null check runs before Log.e, so a missing message yields just the bare prefix
            // text.
            if (e == null || e.getMessage() == null) {
                return "请求异常：";
            }
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(),
                        "Server", exInfo, "createOrg");
            }
            return "请求异常：" + e.getMessage();
        }
        // Reached when the response is not available, or after a protocol or parse failure outside
        // debug.
        return "无法连接到服务器";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dialog.dismiss();
        if (result != null) {
            Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
        } else {
            // The class match is exact, so a subclass of OrgInfoActivity would not receive
            // saveOrgInfo, and other hosts get no feedback on success.
            if(mActivity.getClass().equals(OrgInfoActivity.class)){
                ((OrgInfoActivity)mActivity).saveOrgInfo(orgInfo);
            }
        }
    }
}

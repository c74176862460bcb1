/*
 * Sends a request to withdraw a pending organization application, identified by key, and reports
 * the outcome to OrgInfoActivity. doInBackground returns null whenever the server answered, for
 * success and for refusal alike. The outcome travels in isSuccess and resultStr. A non-null return
 * is an error text for a toast. onPostExecute either shows that toast or, for a null return,
 * passes isSuccess and resultStr to the activity.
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
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CancelApplyOrgAsyncTask extends AsyncTask<Void, Integer, String> {
    private static final String TAG = "CancelApplyOrgAsyncTask";
    private String key;
    private Activity mActivity;
    private ProgressDialog dialog;
    /**
     * Message for a refused cancel; it stays null on success and for any refusal code other than
     * ERROR_CODE_ISMEMBER.
     */
    private String resultStr;
    /**
     * Set on the background thread and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    private boolean isSuccess=false;
    /**
     * Compared with the server's "msg" field to choose the R.string.org_ismember text.
     */
    private static final String ERROR_CODE_ISMEMBER = "11.104";
    
    public CancelApplyOrgAsyncTask(Activity mActivity, String key) {
        this.mActivity=mActivity;
        this.key=key;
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
    protected String doInBackground(Void... args) {
      // Never assigned, so both branches where the server answered return null and let the fields
      // carry the outcome.
      String msg = null;
      String exInfo = "";
      try {
        HttpResponse httpResponse = WebsiteServiceInvoker.cancelApplyOrg(key);
        if (HttpUtil.isAvaliable(httpResponse)) {
            String str = EntityUtils.toString(httpResponse.getEntity());
            // Kept so the debug file logging below can record the raw body that failed to parse.
            exInfo = str;
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.getBoolean("result")) {
                isSuccess = true;
                resultStr=null;
                return msg;
            } else {
                isSuccess = false;
                // Any other msg value leaves resultStr null, so the activity receives false with
                // no message.
                if(jsonObj.getString("msg").equals(ERROR_CODE_ISMEMBER)){
                  resultStr=mActivity.getResources().getString(R.string.org_ismember);
                }
                    return msg;
            }
        }else{
            return "失败";
        }
      } catch (ClientProtocolException e) {
          Log.e(TAG, String.valueOf(e.getMessage()));
          // Outside debug mode nothing is returned here, and control falls to the fixed failure
          // text at the end.
          if(QyesApp.debug){
            return e.getMessage();
          }
      } catch (ParseException e) {
          Log.e(TAG, String.valueOf(e.getMessage()));
          if(QyesApp.debug){
            return e.getMessage();
          }
      } catch (IOException e) {
          Log.e(TAG, String.valueOf(e.getMessage()));
          if(QyesApp.debug){
            // Only debug builds write to the file; the user gets the message in every mode.
            ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "createOrg");
          }
          return "服务端返回数据异常："+e.getMessage();
      } catch (Exception e) {
          // Covers JSON errors too, for example a body without "result". A null message returns
          // the bare prefix at the next return.
          if (e != null && e.getMessage() != null) {
            Log.e(TAG, e.getMessage());
            if(QyesApp.debug){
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
      if(result!=null){
             Toast toast = Toast.makeText(mActivity, result, Toast.LENGTH_LONG);
             toast.show();
      }else{
        // An exact class match, so a subclass of OrgInfoActivity does not receive the result.
        if (mActivity.getClass().equals(OrgInfoActivity.class)) {
            ((OrgInfoActivity) mActivity).setCancelApplyOrgResult(isSuccess,resultStr);
        }
      }
    }

}

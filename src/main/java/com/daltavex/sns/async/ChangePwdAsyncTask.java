/*
 * Submits a new password for an account together with the verification code, pwdUpdateCode, on a
 * background thread. doInBackground returns null when the server's "result" is "true", the
 * server's "message" when it is not, and a non-null error text for every failure. onPostExecute
 * maps the codes "61", "62" and "64" to string resources, shows any other text as it is, and on
 * success opens GetPwdActivity4 for a result. The account and the new password are passed to it as
 * extras.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.GetPwdActivity4;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdAsyncTask extends AsyncTask<Void, Integer, String> {
    private static final String TAG = "ChangePwdAsyncTask";
    private String pwdUpdateCode;
    private String password;
    private String account;
    private Activity activity;
    private ProgressDialog dialog;
    
    public ChangePwdAsyncTask(Activity activity,String pwdUpdateCode,String account,String password) {
        this.pwdUpdateCode=pwdUpdateCode;
        this.account=account;
        this.activity=activity;
        this.password=password;
    }
    
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      dialog = new ProgressDialog(activity);
      dialog.setMessage(activity.getResources().getString(R.string.help_text_waitting));
      dialog.setCancelable(false);
      dialog.show();
    }

    @Override
    protected String doInBackground(Void... args) {
      String exInfo = "";
      String result = null;
      try {
            HttpResponse httpResponse = WebsiteServiceInvoker.updateUserPassword(account,pwdUpdateCode, password);
            if(HttpUtil.isAvaliable(httpResponse)) {
                String resultStr = EntityUtils.toString(httpResponse.getEntity());
                exInfo = resultStr;
                JSONObject jsonObj = new JSONObject(resultStr);
                // Compared as a string, so both a JSON boolean true and the text "true" count as
                // success.
                if(jsonObj.getString("result").equals("true")) {
                    return null;
                } else {
                    // This message may be one of the short codes that onPostExecute translates.
                    return jsonObj.getString("message");
                }
            } else {
                // Fixed text used when the HTTP response is not available.
                return "注册失败";
            }
      } catch (ClientProtocolException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            // String.valueOf turns a null message into "null", so result stays non-null and
            // onPostExecute reports an error rather than success.
            result = String.valueOf(e.getMessage());
        } catch (ParseException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            result = String.valueOf(e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            result = String.valueOf(e.getMessage());
        } catch (JSONException e) {
            if(QyesApp.debug){
                // The password and the code are masked in the recorded call label; only the
                // account appears.
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "updateUserPassword("+account+", ******, ******)");
            }
            Log.e(TAG, e.getMessage());
            // Reached when the body is not JSON or lacks "result" or "message".
            result = "服务端返回数据异常："+e.getMessage();
        } catch (Exception e) {
            if(QyesApp.debug){
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "updateUserPassword("+account+", ******, ******)");
            }
            Log.e(TAG, String.valueOf(e.getMessage()));
            // String concatenation also keeps this non-null when the message is null.
            result = "请求异常："+e.getMessage();
        }
      return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dialog.dismiss();
        if(result != null) {
            // Known server codes get localized texts; anything else, including exception texts, is
            // shown unchanged.
            if(result.equals("61")){
                Toast.makeText(activity, activity.getResources().getString(R.string.settting_result_61), Toast.LENGTH_LONG).show();
            }else if(result.equals("62")){
                Toast.makeText(activity, activity.getResources().getString(R.string.settting_result_62), Toast.LENGTH_LONG).show();
            }else if(result.equals("64")){
                Toast.makeText(activity, activity.getResources().getString(R.string.settting_result_64), Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent = new Intent(activity,GetPwdActivity4.class);
            intent.putExtra("account", account);
            intent.putExtra("pwd", password);
            // Request code 100 identifies this launch in the calling activity's onActivityResult.
            activity.startActivityForResult(intent, 100);
        }
    }

}

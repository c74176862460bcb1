/*
 * Checks a verification code for the password-change flow against the server in the background,
 * and on success opens GetPwdActivity3 carrying the account and a server-issued pwdUpdateCode.
 * doInBackground stores that code in a field and returns null on success, or returns a message
 * string on failure. onPostExecute branches on null versus text and reads the field that
 * doInBackground wrote, which is safe to read because AsyncTask runs onPostExecute only after
 * doInBackground has finished. The progress dialog shown in onPreExecute is dismissed in
 * onPostExecute on every path.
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
import com.daltavex.sns.activity.GetPwdActivity3;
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

/**
 * 修改密码时校验验证码的异步任务
 */
public class VerifyCheckCodeAsyncTask extends AsyncTask<Void, Integer, String> {

    private static final String TAG = "VerifyCheckCodeAsyncTask";

    private ProgressDialog dialog;  // 进度条控件
    private Activity activity;      // Activity对象
    private String account;        // 帐号
    private String validCode;

    /**
     * Set only when the server accepts the code; it is read only on the success path of
     * onPostExecute.
     */
    private String pwdUpdateCode;

    /**
     * 构造方法
     *
     * @param activity Activity对象
     * @param account 帐号
     * @param validCode 验证码
     */
    public VerifyCheckCodeAsyncTask(Activity activity, String account, String validCode) {
        this.account = account;
        this.activity = activity;
        this.validCode = validCode;
    }

    // 异步任务开始之前
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        //显示进度
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getResources().getString(R.string.help_text_waitting));
        // The dialog cannot be cancelled by the user, so the screen stays blocked until the check
        // finishes.
        dialog.setCancelable(false);
        dialog.show();
    }

    // 拉取数据
    @Override
    protected String doInBackground(Void... arg0) {
        String exInfo = "";
        try {
            HttpResponse httpResponse = WebsiteServiceInvoker.checkValidCodeWhenModifyPassword(account, validCode);
            if (HttpUtil.isAvaliable(httpResponse)) {   // 检查返回是否为空
                String resultStr = EntityUtils.toString(httpResponse.getEntity());
                // Keeps the raw body so the debug exception file can record what the server sent.
                exInfo = resultStr;
                JSONObject jsonObj = new JSONObject(resultStr);
                // The flag is compared as the text "true"; any other value takes the failure
                // branch and returns the server's message field.
                if(jsonObj.getString("result").equals("true")){
                    pwdUpdateCode = jsonObj.getString("pwdUpdateCode");
                    return null;
                }else{
                    // The message may be one of the codes that onPostExecute translates, or any
                    // other text, which is shown as is.
                    return jsonObj.getString("message");
                }
            }
        } catch (ClientProtocolException e) {
            // Protocol, parse and IO failures return the bare exception message in both debug and
            // release.
            Log.e(TAG, e.getMessage());
            return e.getMessage();
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            return e.getMessage();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return e.getMessage();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                // Only JSON and generic failures are written to the exception file, and only in
                // debug builds.
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "checkValidCodeWhenModifyPassword");
            }
            return "服务端返回数据异常：" + e.getMessage();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (QyesApp.debug) {
                ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", exInfo, "checkValidCodeWhenModifyPassword");
            }
            return "请求异常：" + e.getMessage();
        }
        // Reached when the response is not available, so that case is reported to the user as a
        // wrong code rather than a network error.
        return activity.getResources().getString(R.string.verify_checkcode_wrong);
    }

    // 数据加载完毕之后
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dialog.dismiss();
        if (result != null) {    // 校验未通过
            // The strings "51" and "53" are matched exactly and mapped to their own string
            // resources; any other text is shown raw.
            if(result.equals("51")){
                Toast.makeText(activity, activity.getResources().getString(R.string.input_checkcode_error_for_gewpwd),
                        Toast.LENGTH_LONG).show();
            }else if(result.equals("53")){
                Toast.makeText(activity, activity.getResources().getString(R.string.check_code_timeout),
                        Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent = new Intent(activity, GetPwdActivity3.class);
            intent.putExtra("pwdUpdateCode", pwdUpdateCode);
            intent.putExtra("account", account);
            // Request code 100 lets the host recognise the result of GetPwdActivity3 in its
            // onActivityResult.
            activity.startActivityForResult(intent, 100);
        }
    }

}

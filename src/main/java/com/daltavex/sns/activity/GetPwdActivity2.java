/*
 * Second step of password recovery: the user enters the verification code sent to the account
 * given in the intent extra account. A new code can be requested only after a 60-second countdown,
 * which runs as a chain of delayed Handler messages started by sendMessage4Seconds; when it
 * reaches 1, the resend button replaces the tip. resendValidCode asks the server for a new code
 * off the UI thread and restarts the countdown only on success. next checks the code locally and
 * hands it to VerifyCheckCodeAsyncTask, and a result for request 100 flagged fromRegOrGet is
 * passed on to this activity's caller.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.VerifyCheckCodeAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPwdActivity2 extends DaltavexActivity {
    private static final String TAG = "RegisterActivity2";
    private EditText codeEditText;
    private String account;
    private TextView countTextView;

    private String resend_valid_code_in_sixty_seconds_tip;
    private int seconds = 60;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // arg1 == 1 ends the chain: no further message is posted, the resend button appears
            // and the tip is hidden.
            if (msg.arg1 == 1) {
                findViewById(R.id.resendBtn).setVisibility(View.VISIBLE);
                findViewById(R.id.tipRelativeLayout).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.resendBtn).setVisibility(View.INVISIBLE);
                findViewById(R.id.tipRelativeLayout).setVisibility(View.VISIBLE);
                // The tip resource is a format string that receives the remaining seconds as text;
                // each tick shows it and schedules the next tick.
                String tip = String.format(resend_valid_code_in_sixty_seconds_tip, String.valueOf(msg.arg1));
                countTextView.setText(tip);
                sendMessage4Seconds();
            }
        }
    };

    /**
     * Posts the current seconds value one second later, then decrements it. Trace from onCreate:
     * 60 is posted and seconds becomes 59; a second later the handler shows 60 and posts 59.
     * Counting goes on until the message carrying 1 arrives, about 60 seconds after the start, and
     * that message switches the screen to the resend button.
     */
    public void sendMessage4Seconds() {
        Message msg = new Message();
        msg.arg1 = seconds;
        handler.sendMessageDelayed(msg, 1000);
        seconds--;
    }

    /** 重新发送验证码 */
    public void resendValidCode(View v) {
        // Reset before the request; the countdown itself restarts only in onPostExecute, when the
        // server accepted the resend.
        seconds = 60;
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog dialog;

            protected void onPreExecute() {
                super.onPreExecute();
                // A non-cancelable dialog blocks the screen until onPostExecute dismisses it.
                dialog = new ProgressDialog(GetPwdActivity2.this);
                dialog.setMessage(GetPwdActivity2.this.getResources().getString(R.string.waiting));
                dialog.setCancelable(false);
                dialog.show();
            }

            // Returns null for success and an error text for anything else; onPostExecute tells
            // the two apart by null alone.
            @Override
            protected String doInBackground(Void... params) {
                try {
                    HttpResponse httpResponse = WebsiteServiceInvoker.sendValidCode(account, 2, "");

                    // 调用服务成功
                    if (HttpUtil.isAvaliable(httpResponse)) {
                        String resultStr = EntityUtils.toString(httpResponse.getEntity());
                        JSONObject jsonObj = new JSONObject(resultStr);
                        // 发送验证码成功
                        if (jsonObj.getString("result").equals("true")) {
                            return null;
                        } else {
                            // 发送验证码失败
                            if (jsonObj.has("message")) {
                                // Server message codes 17 and 51 are turned into local strings,
                                // and any other message text is shown as sent. A false result
                                // without a message, or an unavailable response, falls through to
                                // the generic failed text.
                                return "17".equals(jsonObj.getString("message")) ? getResources().getString(
                                        R.string.account_was_registered) : "51".equals(jsonObj.getString("message")) ? getResources()
                                        .getString(R.string.verify_code_wrong) : jsonObj.getString("message");
                            }
                        }
                    }
                } catch (ClientProtocolException e) {
                    Log.e(GetPwdActivity2.TAG, String.valueOf(e.getMessage()));
                    return e.getMessage() != null ? e.getMessage() : GetPwdActivity2.this.getResources().getString(R.string.failed);
                } catch (ParseException e) {
                    Log.e(GetPwdActivity2.TAG, String.valueOf(e.getMessage()));
                    return e.getMessage() != null ? e.getMessage() : GetPwdActivity2.this.getResources().getString(R.string.failed);
                } catch (IOException e) {
                    Log.e(GetPwdActivity2.TAG, String.valueOf(e.getMessage()));
                    return e.getMessage() != null ? e.getMessage() : GetPwdActivity2.this.getResources().getString(R.string.failed);
                } catch (JSONException e) {
                    Log.e(GetPwdActivity2.TAG, String.valueOf(e.getMessage()));
                    return e.getMessage() != null ? e.getMessage() : GetPwdActivity2.this.getResources().getString(R.string.failed);
                } catch (Exception e) {
                    // An exception with no message is not returned here and also ends with the
                    // generic failed text below.
                    if (e != null && e.getMessage() != null) {
                        Log.e(GetPwdActivity2.TAG, e.getMessage());
                        return e.getMessage();
                    }
                }
                return GetPwdActivity2.this.getResources().getString(R.string.failed);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                dialog.dismiss();
                if (result != null) {
                    Toast.makeText(GetPwdActivity2.this, result, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(GetPwdActivity2.this, R.string.sucessful, Toast.LENGTH_LONG).show();
                    // The countdown restarts from 60 only after a successful resend.
                    sendMessage4Seconds();
                }
            }

        }.execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getpwd2);
        resend_valid_code_in_sixty_seconds_tip = getResources().getString(R.string.resend_valid_code_in_sixty_seconds_tip);
        String tip = String.format(resend_valid_code_in_sixty_seconds_tip, String.valueOf(seconds));
        this.countTextView = (TextView) findViewById(R.id.countTextView);
        this.countTextView.setText(tip);
        this.codeEditText = (EditText) findViewById(R.id.code);
        this.account = getIntent().getStringExtra("account");

        ImageView statusImg = (ImageView) findViewById(R.id.loadingImg);
        statusImg.setBackgroundResource(R.anim.animation_loading);
        AnimationDrawable draw = (AnimationDrawable) statusImg.getBackground();
        draw.start();
        // The first countdown starts as soon as the screen opens, without any request from this
        // screen.
        sendMessage4Seconds();
    }

    public void next(View v) {
        String checkCode = this.codeEditText.getText().toString().trim();
        if (WidgetUtil.isEditTextNull(codeEditText)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if (checkCode.length() != 6) {
            Toast.makeText(this, getResources().getString(R.string.input_checkcode), Toast.LENGTH_SHORT).show();
        } else {
            if (Utils.networkAvailable(this)) {// 网络是否可用
                VerifyCheckCodeAsyncTask task = new VerifyCheckCodeAsyncTask(this, account, checkCode);
                task.execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 with fromRegOrGet set forwards the same intent upward and closes this
        // screen, so the result keeps travelling back to this screen's caller.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            boolean fromRegOrGet = data.getBooleanExtra("fromRegOrGet", false);
            if (fromRegOrGet) {
                setResult(Activity.RESULT_OK, data);
                this.finish();
            }
        }
    }
}

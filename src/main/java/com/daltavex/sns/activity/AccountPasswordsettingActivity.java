/*
 * Shows the signed-in user's bound phone, email and QQ on a settings screen, and sends taps on the
 * phone, password and pay-password rows to other screens. onCreate builds the views, then starts
 * an asynchronous GET for the user's card info. Its callback fills the row hints and stores the
 * bound phone, which the password row needs before it can open its screen. The activity registers
 * with MyActivityManager on create and asks it to finish the activity on destroy. A successful
 * result from the phone-change screen is passed back to this activity's caller and closes it.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.ShangpiaoHangwebsiteServiceInvoker;
import com.daltavex.sns.util.base.AppConfigUtil;
import com.daltavex.sns.util.base.MyActivityManager;
import com.daltavex.sns.view.SettingLinearLayout;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号密码 设置
 */
public class AccountPasswordsettingActivity extends Activity implements
SettingLinearLayout.OnClickListener {
    /**
     * Request code for the phone-change screen, and the only code onActivityResult reacts to; the
     * password screen is started with 100, so its result passes through untouched.
     */
    final protected static int TO_SET_SUPER_MANAGER_REQUEST_CODE = 101;
    private SettingLinearLayout phone_sl,email_sl,qq_sl,password_sl,paypassword_sl;
    /**
     * Stays null until the card-info request succeeds; while it is null, the password row shows a
     * retry toast instead of navigating.
     */
    private String bindPhone;
    FinalHttp fh = QYESApplication.getFinalHttp("UTF-8");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must come first, because it sets the content view and assigns the row fields
        // that initListener and the request callback both dereference.
        initView();
        initDada();
        initListener();
        // Paired with finishActivity in onDestroy, so the manager only holds this activity while
        // it is alive.
        MyActivityManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyActivityManager.getAppManager().finishActivity(this);
    }

    private void initListener() {
        // Only three of the five rows get this listener; the email and QQ rows only show hints.
        phone_sl.setOnClickListener(this);
        password_sl.setOnClickListener(this);
        paypassword_sl.setOnClickListener(this);

    }

    private void initDada() {
        // The URL is built from the account and qyescode held statically on QyesApp.
        String url_MyuserCardInfo= ShangpiaoHangwebsiteServiceInvoker.getUserCardInfoURL(QyesApp.curAccount, QyesApp.qyescode);
        getUserCardInfo(url_MyuserCardInfo);
    }

    private void initView(){
        this.setContentView(R.layout.activity_accuntpassword_layout);
        phone_sl= (SettingLinearLayout) findViewById(R.id.phone_sl);
        email_sl= (SettingLinearLayout) findViewById(R.id.email_sl);
        qq_sl= (SettingLinearLayout) findViewById(R.id.qq_sl);
        password_sl= (SettingLinearLayout) findViewById(R.id.password_sl);
        paypassword_sl= (SettingLinearLayout) findViewById(R.id.paypassword_sl);
        //设置顶部颜色
        findViewById(R.id.title_ll).setBackgroundColor(
                AppConfigUtil.getAppColor(this, 1));
    }

    /**
     * 用户详情的网路请求
     * @param url
     */
    private void getUserCardInfo(String url){
        // Only onSuccess is overridden, so a failed request leaves every hint unset and bindPhone
        // null.
        fh.get(url,new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                Log.d("MyuserCardInfo", s);
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    // The response must carry "result" equal to the string "true"; anything else
                    // is ignored silently. The "content" value is itself a JSON string and is
                    // parsed a second time, e.g.
                    // {"result":"true","content":"{\"bindPhone\":...,\"email\":...,\"qq\":...}"}.
                    if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
                        String contentStr = jsonObj.getString("content");
                        JSONObject contentJson = new JSONObject(contentStr);
                        // getString throws on a missing key, and the catch below swallows it, so
                        // fields after that key stay unset. For example, with no "email" key, the
                        // phone hint and bindPhone are set but the email and QQ hints are not.
                        phone_sl.setRightHint(contentJson.getString("bindPhone"));
                        bindPhone=contentJson.getString("bindPhone");
                        email_sl.setRightHint(contentJson.getString("email"));
                        qq_sl.setRightHint(contentJson.getString("qq"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

    }


    /**
     * 重写弹出的activity调回请求的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            case TO_SET_SUPER_MANAGER_REQUEST_CODE:
                // On RESULT_OK the result is forwarded and this screen closes, returning control
                // to whoever started it.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.phone_sl:
                Intent intent1 = new Intent();
                // The "mobile" actionType extra is the only data handed to
                // MailMobileChangeOneActivity.
                intent1.putExtra("actionType", "mobile");
                intent1.setClass(AccountPasswordsettingActivity.this, MailMobileChangeOneActivity.class);
                startActivityForResult(intent1, TO_SET_SUPER_MANAGER_REQUEST_CODE);

                break;
            case R.id.password_sl:
                if(bindPhone!=null){
                    Intent intent_to_changepassWord = new Intent();
                    intent_to_changepassWord.setClass(AccountPasswordsettingActivity.this, GetPwdActivity1.class);
                    // The bound phone from the card-info response is passed as the "account"
                    // extra.
                    intent_to_changepassWord.putExtra("account", bindPhone);
                    startActivityForResult(intent_to_changepassWord, 100);
                }else
                    Toast.makeText(AccountPasswordsettingActivity.this,"再试一次",Toast.LENGTH_SHORT).show();
                break;
            case R.id.paypassword_sl:
                Intent intent_to_SecurityActivity = new Intent();
                intent_to_SecurityActivity.setClass(AccountPasswordsettingActivity.this, SecurityActivity.class);
                // Started without a request code, so nothing comes back from this screen.
                startActivity(intent_to_SecurityActivity);
                break;
        }

    }
}

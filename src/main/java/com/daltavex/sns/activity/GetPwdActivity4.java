/*
 * Confirmation screen after a password change. It returns the account and new password to its
 * caller with fromRegOrGet set, whether the user taps the login button or presses Back.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.daltavex.sns.R;

public class GetPwdActivity4 extends DaltavexActivity {
    private String account;
    private String pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getpwd4);
        this.pwd = getIntent().getStringExtra("pwd");
        this.account = getIntent().getStringExtra("account");
    }

    public void toLogin(View v) {
        Intent intent = new Intent();
        intent.putExtra("fromRegOrGet", true);
        intent.putExtra("account", this.account);
        intent.putExtra("pwd", this.pwd);
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // toLogin ignores its view, so a new View is passed only to satisfy the signature;
            // consuming Back makes the screen return the result instead of cancelling.
            toLogin(new View(this));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Final input step of password recovery: takes a new password of at least six characters and sends
 * it to ChangePwdAsyncTask together with the update code and account from the intent. Results for
 * request 100 carrying fromRegOrGet are forwarded to this screen's caller and close it.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.ChangePwdAsyncTask;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

/**
 * 修改密码页面
 */

public class GetPwdActivity3 extends DaltavexActivity {
    private EditText pwdEditText;
    private String pwdUpdateCode;
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getpwd3);
        this.pwdUpdateCode = getIntent().getStringExtra("pwdUpdateCode");
        this.account = getIntent().getStringExtra("account");
        pwdEditText = (EditText) findViewById(R.id.pwd);
        pwdEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips a trailing space as it is typed. Deleting inside afterTextChanged fires
                // the watcher again, so a run of trailing spaces is removed one by one, while
                // spaces elsewhere in the text stay.
                if (s.length() > 0 && s.charAt(s.length() - 1) == ' ') {
                    s.delete(s.length() - 1, s.length());
                }
            }
        });
    }

    public void next(View v) {
        String password = this.pwdEditText.getText().toString().trim();
        if (WidgetUtil.isEditTextNull(pwdEditText)) {
            Toast.makeText(this, getResources().getString(R.string.input_new_password), Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6) {
            Toast.makeText(this, getResources().getString(R.string.input_new_password), Toast.LENGTH_SHORT).show();
        } else {
            if (Utils.networkAvailable(this)) {// 网络是否可用
                ChangePwdAsyncTask task = new ChangePwdAsyncTask(this, pwdUpdateCode, account, password);
                task.execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Same forwarding rule as the code-entry step: a result for request 100 with fromRegOrGet
        // is handed up unchanged.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            boolean fromRegOrGet = data.getBooleanExtra("fromRegOrGet", false);
            if (fromRegOrGet) {
                setResult(Activity.RESULT_OK, data);
                this.finish();
            }
        }
    }
}

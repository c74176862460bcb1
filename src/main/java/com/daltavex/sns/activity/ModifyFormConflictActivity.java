/*
 * Shows a title-less dialog telling the user that the named form was modified, reading the form
 * name from the launching intent. Its ok button broadcasts the root message identity and closes
 * the screen. The back key is consumed, so ok is the only way out.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.daltavex.sns.R;

public class ModifyFormConflictActivity extends DaltavexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.logout_dialog);
		// The form_has_been_modified string is formatted with the "formName" extra; a missing
		// extra gives null as the format argument.
		String str = getResources().getString(R.string.form_has_been_modified,getIntent().getStringExtra("formName"));
		TextView t = (TextView) findViewById(R.id.tip);
		t.setText(str);
	}
	public void ok(View v) {
	    Intent intent = new Intent();
	    // The "rootMsgIdentity" extra is passed through unchanged, so the receiver gets the same
	    // value this screen was started with.
	    intent.setAction("com.daltavex.sns.comment.receiver");
    	intent.putExtra("rootMsgIdentity", getIntent().getStringExtra("rootMsgIdentity"));
	    sendBroadcast(intent);
	    finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//不允许返回
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows the installed version name and lets the user start a version check by hand. The check only
 * starts when the network is available; otherwise a toast asks the user to check the connection.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;
import com.daltavex.sns.async.CheckVersionTask;
import com.daltavex.sns.util.Utils;

/**
 * 版本更新：显示当前版本，手动检查新版本
 */
public class UpdateActivity extends BaseActivity {

	private TextView appVersionText = null;
	private Button checkUpdateBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		appVersionText = (TextView) findViewById(R.id.appVersionText);
		// The version name comes from the application object, not from this screen's intent.
		appVersionText.setText(QYESApplication.getInstance().getVersionName());

		checkUpdateBtn = (Button) findViewById(R.id.checkUpdateBtn);
		checkUpdateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network is checked before the task is created, so an offline tap only shows
				// the toast.
				if (Utils.networkAvailable(UpdateActivity.this)) {
					// "Y"：已是最新版本时只提示，不跳转
					new CheckVersionTask(UpdateActivity.this, "Y").execute();
				} else {
					Toast.makeText(UpdateActivity.this, getResources().getString(R.string.check_network),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}

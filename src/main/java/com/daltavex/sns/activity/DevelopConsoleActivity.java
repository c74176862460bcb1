/*
 * Developer screen for switching the backend environment and viewing a log file. A spinner lists
 * the environment keys, and picking one calls EnvironmentManager.switchEnvironment. Unless
 * QyesApp.devMode is "release", the resulting current key is also saved as "currentEnv" in the
 * "shangtan_cn" preferences. After the listener is attached, the spinner is moved to the entry
 * matching the current environment.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.service.environment.EnvironmentManager;

import java.io.File;

public class DevelopConsoleActivity extends DaltavexActivity {

	/**
	 * Order matters: spinner position i shows keys[i], and onItemSelected looks up the key by that
	 * position.
	 */
	private String[] keys = { "stest", "dev", "product", "america", "upgradeTest","simulate" };
	private Spinner changeEnvironment = null;
	private Button openLogFile = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.develop_console);

		this.changeEnvironment = (Spinner) this.findViewById(R.id.changeEnvironment);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				this.keys);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.changeEnvironment.setAdapter(adapter);
		this.changeEnvironment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
				EnvironmentManager.getInstance().switchEnvironment(keys[position]);
				if(!"release".equals(QyesApp.devMode)){
					//记录当前切换的环境
					SharedPreferences sharedPref = DevelopConsoleActivity.this.getSharedPreferences("shangtan_cn",
							MODE_PRIVATE);
					// The saved value is read back from EnvironmentManager after the switch rather
					// than taken from keys[position].
					String currentEnvironmentKey = EnvironmentManager.getInstance().getCurrentEnvironmentKey();
					sharedPref.edit().putString("currentEnv", currentEnvironmentKey).commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}

		});
		// Preselects with endsWith against the current key. If several entries match, the last one
		// wins. If none match, the spinner stays at its default first position.
		int len = this.keys.length;
		for (int i = 0; i < len; i++) {
			String temp = this.keys[i];
			if (temp.endsWith(EnvironmentManager.getInstance().getCurrentEnvironmentKey())) {
				this.changeEnvironment.setSelection(i);
			}
		}

		this.openLogFile = (Button) this.findViewById(R.id.openLogFile);
		this.openLogFile.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens ademo/log.txt under external storage with a text/plain VIEW intent, using
				// a file URI and NEW_TASK.
				File file = new File(Environment.getExternalStorageDirectory() + "/ademo/log.txt");
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.fromFile(file);
				intent.setDataAndType(uri, "text/plain");
				startActivity(intent);
			}
		});
	}
}

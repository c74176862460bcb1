/*
 * Collects a feedback text of at most 300 characters, posts it on a background thread together
 * with the current account, and closes the screen once the server reply contains "true". The text
 * watcher keeps the counter and the limit in step with typing. The click handler checks the
 * network and the input, then fills the shared datas map. The worker thread hands the reply text
 * back to the main-thread handler inside a Message bundle. help opens a web page that introduces
 * the app's functions.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HelpActivity extends BaseActivity {

	private EditText contentText = null;

	private TextView textTip = null;

	private Button submitBtn = null;

	/**
	 * Request fields for the feedback post. The same map is reused across clicks, so each submit
	 * overwrites the same three keys.
	 */
	private Map<String, Object> datas = new HashMap<String, Object>();

	private ProgressDialog progressDialog = null;
	
	/**
	 * Created on the main thread, so it can show a toast and finish the activity. A reply without
	 * the substring "true" leaves the screen open with no message.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String responseText = msg.getData().getString("responseText");
			if(responseText.indexOf("true") > -1){
				Toast.makeText(HelpActivity.this,HelpActivity.this.getResources().getString(R.string.help_text_submit_success),Toast.LENGTH_LONG).show();
				HelpActivity.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		textTip = (TextView) findViewById(R.id.feedBackTextTip);
		contentText = (EditText) findViewById(R.id.feedBackText);
		contentText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String temp = s.toString();
				// Pasting 305 characters trims the text to the first 300. setText then fires
				// afterTextChanged again with exactly 300, which takes the else branch and shows
				// 300/300.
				if (temp.length() > 300) {
					Toast.makeText(HelpActivity.this,HelpActivity.this.getResources().getString(R.string.help_text_limit),Toast.LENGTH_SHORT).show();
					temp = temp.substring(0, 300);
					contentText.setText(temp);
				} else {
					textTip.setText(temp.length() + "/300");
				}

			}
		});
		submitBtn = (Button) findViewById(R.id.submitFeedbackBtn);
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 网络状态判断
				if (!Utils.networkAvailable(HelpActivity.this)) {
					Toast.makeText(HelpActivity.this,HelpActivity.this.getResources().getString(R.string.check_network),Toast.LENGTH_LONG).show();
					return;
				}
				
				// The text is trimmed, so input of only spaces counts as empty and is rejected.
				// The trimmed text is what gets sent as neirong.
				String temp = contentText.getText().toString().trim();
				if (temp.length() == 0) {
					Toast.makeText(HelpActivity.this,HelpActivity.this.getResources().getString(R.string.help_text_not_null),Toast.LENGTH_SHORT).show();
					return;
				}

				datas.put("loginid", QyesApp.curAccount);
				datas.put("fankuibt", "Android客户端用户反馈");
				datas.put("neirong", temp);
				
				progressDialog = new ProgressDialog(HelpActivity.this);
				String wait = HelpActivity.this.getResources().getString(R.string.help_text_waitting);
				progressDialog.setMessage(wait);
				progressDialog.show();
				
				// Network I/O runs off the main thread. Only the reply text is passed back,
				// through handler, to touch the UI.
				new Thread(new Runnable() {
					public void run() {
						HttpResponse response = null;
						try {
							response = WebsiteServiceInvoker.postFeedback(datas);
							// A null response or an exception sends no message. The activity then
							// stays open and only the progress dialog goes away.
							if (response != null) {
								HttpEntity entity = response.getEntity();
								String responseText = EntityUtils.toString(entity);
								Message message = new Message();
								Bundle bundle = new Bundle();
								bundle.putString("responseText", responseText);
								message.setData(bundle);
								HelpActivity.this.handler.sendMessage(message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally{
							// Runs on every path out of run: success, a null response or an
							// exception.
							HelpActivity.this.progressDialog.dismiss();
						}
					}
				}).start();
			}
		});
	}
	
	/**
	 * Opens the function introduction page under the website base URL in TuwenWebViewActivity,
	 * with an extra marking this screen as the source.
	 */
	public void help(View view){
		Intent intent = new Intent(this, TuwenWebViewActivity.class);
		intent.putExtra("fromHelpActivity", true);
		String url = WebsiteServiceInvoker.getWebsiteBaseURL() + "/intro/function_intro.html";
		intent.putExtra("url", url);
		startActivity(intent);
	}

}

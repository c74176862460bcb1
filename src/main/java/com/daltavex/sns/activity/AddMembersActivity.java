/*
 * Offers three ways to add members to a conversation identified by the qyescode, msgIdentity and
 * sessionId extras: picking from a contact list, showing a QR code, or sharing a link to WeChat.
 * onCreate fetches the share URL on a background thread and stores it in ssString through setUrl.
 * The WeChat button reads ssString when tapped, so a tap before the fetch completes shares an
 * empty URL. Members picked from the list come back through onActivityResult and are forwarded to
 * this activity's caller.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AddMembersActivity extends BaseActivity {
	private String fQyescode;
	private String msgIdentity;
	private String sessionId;
	private String summary;
	private String mobileSummary;
	/**
	 * Starts empty and is replaced by whatever getShareUrl returns once the task finishes.
	 */
	private String ssString = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_receiver);
		fQyescode = getIntent().getStringExtra("qyescode");
		msgIdentity = getIntent().getStringExtra("msgIdentity");
		sessionId = getIntent().getStringExtra("sessionId");
		summary= getIntent().getStringExtra("summary");
		mobileSummary = getIntent().getStringExtra("mobileSummary");
		// getShareUrl runs in doInBackground; onPostExecute runs on the main thread, so ssString
		// is written there.
		new AsyncTask<Void, Void, String>(){
		    @Override
		    protected String doInBackground(Void... params) {
		   		String geturlString = WebsiteServiceInvoker
							.getShareUrl(msgIdentity,
									fQyescode, sessionId);
		   		return geturlString;
		    }
		    
			@Override
			protected void onPostExecute(String result) {
				setUrl(result);

			}


	    }.execute();
		// initView runs right after the task is started, not after it completes, so the buttons
		// are live before the URL exists.
		initView();
	}
	
	private void initView() {
		findViewById(R.id.addFromShangtan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddMembersActivity.this, ReceiverIndexableActivity.class);
				intent.putExtra("qyescode", fQyescode);
				intent.putExtra("msgIdentity", msgIdentity);
				intent.putExtra("sessionId", sessionId);
				// Request code 100 is the one onActivityResult checks to forward the picked
				// members.
				startActivityForResult(intent, 100);
			}
		});

		findViewById(R.id.fromQrcode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddMembersActivity.this, ShowQrCodeActivity.class);
				intent.putExtra("titleId", R.string.qrcode);
				// These extras are passed as fixed literals alongside the conversation
				// identifiers.
				intent.putExtra("value", "value");
				intent.putExtra("key", "loginid");
				intent.putExtra("type", "card");
				intent.putExtra("joinProject", "joinProject");
				intent.putExtra("msgIdentity", msgIdentity);
				intent.putExtra("fQyescode", fQyescode);
				intent.putExtra("sessionId", sessionId);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.fromWeChat).setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				    // 初始化一个WXWebpageObject对象
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = ssString;
			        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
			        WXMediaMessage msg = new WXMediaMessage(webpage);
			        // mobileSummary becomes the WeChat card title and summary becomes its
			        // description.
			        msg.title = mobileSummary;
			        msg.description = summary;
			        // 构造一个Req
			        SendMessageToWX.Req req = new SendMessageToWX.Req();
			        req.transaction = buildTransaction("webpage");
			        req.message = msg;
			        // WXSceneSession sends the page to a WeChat chat rather than to another WeChat
			        // scene.
			        req.scene = SendMessageToWX.Req.WXSceneSession;
			        // 调用api接口发送数据到微信
			        QYESApplication.getInstance().api.sendReq(req);
	
			}
		});

		
	}
	
	/**
	 * Builds the transaction id as the type followed by the current millisecond timestamp digits,
	 * e.g. "webpage" plus the digits; a null type yields the digits alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private void setUrl(String result) {
		ssString = result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 100 is handled. The "set" list is copied into a
		// fresh intent, returned with RESULT_OK, and this screen closes.
		if (resultCode == RESULT_OK && requestCode == 100) {
			List<Map<String, String>> set = (List<Map<String, String>>) data.getSerializableExtra("set");
			Intent intent = new Intent();
			intent.putExtra("set", (Serializable) set);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}

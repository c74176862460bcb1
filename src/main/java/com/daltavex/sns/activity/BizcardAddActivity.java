/*
 * Menu screen for adding contacts and organizations: most rows open another activity (phone
 * search, address-book invite, organization search or creation), and one row sends an invitation
 * text through the IWXAPI client. The client is created in onCreate by regToWX, recreated in
 * onResume when null, and unregistered in onDestroy. Organization searches start for a result, so
 * a child screen can close this one too by returning a "finish" flag.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.invite.InputPhoneSearchActivity;
import com.daltavex.sns.invite.InviteFromAddressActivity;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.org.SearchOrgActivity;
import com.daltavex.sns.wx.WXConstants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

public class BizcardAddActivity extends BaseActivity {

	private RelativeLayout toSearch = null;
	private RelativeLayout toContact = null;
	private RelativeLayout toWX = null;
	private RelativeLayout toCreateOrg, toSearchOrg, toSearchSubscription, toCreateSubscription;
	
	private IWXAPI api = null;
	
	private static final int REQUEST_CODE_FINISH = 100;
	private Bitmap bgBitmap;
	
	@Override
	protected void onDestroy() {
		if (bgBitmap != null) {
			if (!bgBitmap.isRecycled()) {
				bgBitmap.recycle();
				System.gc();
			}
		}
		// Unregisters and clears the client, so any later onResume creates a fresh one.
		if (api != null) {
			api.unregisterApp();
			api = null;
		}
		super.onDestroy();
	}
	
	private void regToWX() {
		// The two literals differ, so this condition is false and the else branch registers the
		// client; onResume repeats the same choice.
		if ("brand_a" != null && "brand_b".equals("brand_a")) {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID_2", false);
			api.registerApp("YOUR_WX_APP_ID_2");
		} else {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
			api.registerApp("YOUR_WX_APP_ID");
		}
	}
	
	/**
	 * Opens the MipcaActivityCapture scanner; no result is awaited.
	 */
	public void scanQrCode(View v) {
		//打开掃描界面掃描條形碼或二維碼	
		Intent openCameraIntent = new Intent(BizcardAddActivity.this, MipcaActivityCapture.class);
		startActivity(openCameraIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered before the layout is wired so api already exists when the invitation row is
		// tapped.
		regToWX();
		setContentView(R.layout.bizcard_add);
		
		toSearch = (RelativeLayout)findViewById(R.id.toBizcardSearch);
		toSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();
				intent.setClass(BizcardAddActivity.this, InputPhoneSearchActivity.class);
				// Tells the phone search screen to look for friends.
				intent.putExtra(InputPhoneSearchActivity.SEARCH_TYPE, InputPhoneSearchActivity.SEARCH_FRIENDS);
				startActivity(intent);
			}
		});
		
		toContact = (RelativeLayout)findViewById(R.id.toBizcardContact);
		toContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BizcardAddActivity.this, InviteFromAddressActivity.class);
				intent.putExtra("type", "friends");
				startActivity(intent);
			}
		});
		
		toSearchOrg = (RelativeLayout)findViewById(R.id.toSearchOrg);
		toSearchOrg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(BizcardAddActivity.this, SearchOrgActivity.class);
				// Started for a result so onActivityResult can close this screen as well.
				startActivityForResult(intent, REQUEST_CODE_FINISH);
			}
		});
		
		toSearchSubscription = (RelativeLayout)findViewById(R.id.toSearchSubscription);
		toSearchSubscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(BizcardAddActivity.this, SearchOrgActivity.class);
				// Reuses SearchOrgActivity with search_type 3, the same value passed when creating
				// a subscription below.
				intent.putExtra("search_type", 3);
				startActivityForResult(intent, REQUEST_CODE_FINISH);
			}
		});
		// 该版本隐藏所有跟“订阅”有关的UI
		if ("brand_a".equals("brand_a")) {
			// The condition compares equal literals, so it is always true and these rows are
			// always hidden, including toSearchSubscription, whose listener is set above.
			findViewById(R.id.add_subscription_title).setVisibility(View.GONE);
			findViewById(R.id.add_subscription_line_under_title).setVisibility(View.GONE);
			findViewById(R.id.line_under_title).setVisibility(View.GONE);
			findViewById(R.id.toCreateSubscription).setVisibility(View.GONE);
			findViewById(R.id.add_subscription_line_under_toSearchSubscription).setVisibility(View.GONE);
			toSearchSubscription.setVisibility(View.GONE);
		}
		
		toCreateOrg = (RelativeLayout)findViewById(R.id.toCreateOrg);
		toCreateOrg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(BizcardAddActivity.this, CreateOrgActivity.class);
				startActivity(intent);
			}
		});
		
		// A listener is still attached even though this row was hidden above.
		toCreateSubscription = (RelativeLayout)findViewById(R.id.toCreateSubscription);
		toCreateSubscription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(BizcardAddActivity.this, CreateOrgActivity.class);
				intent.putExtra("search_type", 3);
				startActivity(intent);
			}
		});
		
		toWX = (RelativeLayout)findViewById(R.id.toBizcardFromWX);
		toWX.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Checks that the app is installed and supports the API; if not, only a toast is
				// shown and nothing is sent.
				if (!WXConstants.isWXAppInstalledAndSupported(api)) {
					Toast.makeText(BizcardAddActivity.this, BizcardAddActivity.this.getResources().getString(R.string.weixin_uninstall), Toast.LENGTH_SHORT).show();
				} else {
					// The invitation embeds this user's phone number from QyesApp so the recipient
					// can search for it among business cards.
					String content = "我安装了商谈"
							+ "，想邀您一起谈事，快安装一个登录进来看看吧 " +
							"http://www.download.example/download_mobile" + "，记得在名片中搜索我的手机号("+QyesApp.getMyPhoneNumber()+")加我为好友哦。";
					WXTextObject textObj = new WXTextObject();
					textObj.text = content;
					
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					msg.description = content;
					
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction tag is "text" followed by the current milliseconds.
					req.transaction = buildTransaction("text");
					req.message = msg;
					// WXSceneSession targets a chat session.
					req.scene = SendMessageToWX.Req.WXSceneSession;
					
					api.sendReq(req);
				}
			}
		});
		
	}

	

	@Override
	protected void onResume() {
		// Recreates the client when it is null, using the same literal comparison as regToWX.
		if (api == null) {
			if ("brand_a" != null && "brand_b".equals("brand_a")) {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID_2", false);
				api.registerApp("YOUR_WX_APP_ID_2");
			} else {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
				api.registerApp("YOUR_WX_APP_ID");
			}
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to REQUEST_CODE_FINISH that carries finish=true closes this
		// screen; other results are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_FINISH:
				boolean isFinish = data.getBooleanExtra("finish", false);
				if (isFinish) {
					finish();
				}
				break;
			default:
				break;
			}
		}
	}
	
	private String buildTransaction(final String type) {
		// Appends the current milliseconds to the type, e.g. "text" at 1234 ms gives "text1234"; a
		// null type gives the milliseconds alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
}

/*
 * Screen that offers four ways to invite people into the organization named by the tqyescode and
 * orgname extras. It also shows one row for each other organization in OrgManager's list. onCreate
 * registers a WeChat API handle, then closes the screen if either extra is missing; otherwise it
 * loads the organization list and builds the views. Each click handler passes the current code and
 * name on to another invite screen, or sends a text message through the WeChat handle. onDestroy
 * unregisters and clears the handle, and onResume recreates it when it is null.
 */
package com.daltavex.sns.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.wx.WXConstants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.List;

/**
 * 邀请入驻
 */
public class InviteActivity extends BaseActivity {
	/**
	 * Intent extra keys under which callers pass the organization code and short name; if either
	 * is absent, onCreate finishes the activity before any view is bound.
	 */
	public static String TQYESCODE = "tqyescode";
	public static String ORGNAME = "orgname";

	private RelativeLayout rlInvInputPhNum;
	private RelativeLayout rlInvFromAddrList;
	private RelativeLayout rlInvFromFriends;
	private RelativeLayout rlInvFromWX;
	private String tqyescode;
	private String orgShortName;
	private LinearLayout ll_invite;
	private List<OrgInfoBean> orgInfos;
	private IWXAPI api = null;

	/**
	 * Creates the WeChat API handle and registers the app id with it; the handle in api is used by
	 * the WeChat invite click and released in onDestroy.
	 */
	private void registerToWX() {
		if ("shangtan" != null && "sjyj".equals("shangtan")) {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID_SJYJ", false);
			api.registerApp("YOUR_WX_APP_ID_SJYJ");
		} else {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
			api.registerApp("YOUR_WX_APP_ID");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		// Registration runs before the extras are checked, so a screen that finishes right away
		// still holds a handle for onDestroy to unregister.
		registerToWX();
		tqyescode = getIntent().getStringExtra(TQYESCODE);
		if (tqyescode == null) {
			finish();
		} else {

			orgShortName = getIntent().getStringExtra(ORGNAME);
			if (orgShortName == null) {
				finish();
			} else {
				initField();
				initView();
			}
		}
	}

	@Override
	protected void onResume() {
		// Recreates the handle with the same logic as registerToWX when it has been cleared, so
		// api is non-null whenever the screen resumes.
		if (api == null) {
			if ("shangtan" != null && "sjyj".equals("shangtan")) {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID_SJYJ", false);
				api.registerApp("YOUR_WX_APP_ID_SJYJ");
			} else {
				api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
				api.registerApp("YOUR_WX_APP_ID");
			}
		}
		super.onResume();
	}

	/**
	 * Builds the WeChat request transaction id from the type followed by the current time in
	 * milliseconds, e.g. "text" and 1234 give "text1234"; a null type yields just the digits.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private void initField() {
		// Loaded before initView, which builds the per-organization rows only when this list is
		// non-null and non-empty.
		orgInfos = OrgManager.getInstance().getAllOrgInfo();
	}

	private void initView() {
		rlInvInputPhNum = (RelativeLayout) findViewById(R.id.rlInvInputPhNum);
		rlInvInputPhNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(InviteActivity.this, InputPhoneSearchActivity.class);
				// InputPhoneSearchActivity reads the code and name through its own key constants,
				// unlike the literal keys used by the other buttons.
				intent.putExtra(InputPhoneSearchActivity.SEARCH_TYPE, InputPhoneSearchActivity.SEARCH_ORG);
				intent.putExtra(InputPhoneSearchActivity.TQYESCODE, tqyescode);
				intent.putExtra(InputPhoneSearchActivity.ORGNAME, orgShortName);
				startActivity(intent);
			}
		});

		rlInvFromAddrList = (RelativeLayout) findViewById(R.id.rlInvFromAddrList);
		rlInvFromAddrList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(InviteActivity.this, InviteFromAddressActivity.class);
				// These literal keys equal the values of TQYESCODE and ORGNAME, "tqyescode" and
				// "orgname".
				intent.putExtra("type", "organization");
				intent.putExtra("tqyescode", tqyescode);
				intent.putExtra("orgname", orgShortName);
				startActivity(intent);
			}
		});

		rlInvFromFriends = (RelativeLayout) findViewById(R.id.rlInvFromFriends);
		rlInvFromFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(InviteActivity.this, InviteFromFriendsActivity.class);
				// Only the code is passed, and InviteFromFriendsActivity finishes itself when this
				// extra is missing.
				intent.putExtra("tqyescode", tqyescode);
				startActivity(intent);
			}
		});

		rlInvFromWX = (RelativeLayout) findViewById(R.id.rlInvFromWX);
		rlInvFromWX.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Without an installed and supported WeChat client, only a toast is shown and no
				// request is sent.
				if (!WXConstants.isWXAppInstalledAndSupported(api)) {
					Toast.makeText(InviteActivity.this, getResources().getString(R.string.weixin_uninstall), Toast.LENGTH_SHORT).show();
				} else {
					// The text embeds the short name and the organization code; the same string
					// fills both the text object and the message description.
					String messageBody = "我在商谈创建了企业“" + orgShortName + "”，想邀您一起谈事，快安装一个登录进来看看吧 http://www.download.example/download_mobile，记得在名片中搜索企业号(" + tqyescode + ")加入我们哦。";
					WXTextObject textObj = new WXTextObject();
					textObj.text = messageBody;
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = textObj;
					msg.description = messageBody;
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("text");
					req.message = msg;
					// The session scene sends the text to a chat conversation.
					req.scene = SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				}
			}
		});

		// 下方被邀请列表
		ll_invite = (LinearLayout) findViewById(R.id.ll_invite);
		// With a null or empty organization list, ll_invite is left without rows.
		if (null != orgInfos && orgInfos.size() > 0) {
			createItem();
		}
	}

	/**
	 * Adds one tappable row to ll_invite for each organization whose code differs from tqyescode,
	 * so the organization being invited into is never offered as a source.
	 */
	private void createItem() {
		for (OrgInfoBean orgInfo : orgInfos) {
			if (!orgInfo.getQyescode().equals(tqyescode)) {
				final RelativeLayout rlOrg = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_invite, null);
				rlOrg.setTag(orgInfo);
				TextView txtName = (TextView) rlOrg.findViewById(R.id.txtOrgName);
				txtName.setText("从" + orgInfo.getOrgShortName() + "邀请");
				rlOrg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view.getTag() == rlOrg.getTag()) {
							Intent intent = new Intent();
							intent.setClass(InviteActivity.this, InviteFromOrgActivity.class);
							// The tapped organization's code goes out as tqyescode and the current
							// one as fqyescode, so here that key carries the other organization,
							// not this activity's own extra.
							intent.putExtra("tqyescode", orgInfo.getQyescode());
							intent.putExtra("fqyescode", tqyescode);
							intent.putExtra("orgname", orgInfo.getOrgShortName());
							startActivity(intent);
						}
					}
				});
				ll_invite.addView(rlOrg);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing api after unregisterApp keeps the release from running twice and lets onResume
		// build a fresh handle.
		if (api != null) {
			api.unregisterApp();
			api = null;
		}
		super.onDestroy();
	}
}

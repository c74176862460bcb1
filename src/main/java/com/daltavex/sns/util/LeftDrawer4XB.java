/*
 * Wires a second variant of the sliding side menu in which every row starts its own screen instead
 * of calling back into the host. init fills the header from QyesApp as the other drawer does, then
 * finds six rows and gives each an anonymous listener that builds an Intent, starts the target
 * activity and toggles the menu. Header views come from ll_left inside the SlidingMenu, but the
 * clickable rows come from mActivity.findViewById, so they must be in the activity's view tree
 * when init runs.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.BrowingActivity;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.ShangtanShowByGroupActivity;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.view.SlidingMenu;

import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class LeftDrawer4XB implements View.OnClickListener{
	
	/**
	 * @Fields mActivity : 布局中的Activity
	 */
	private Activity mActivity;
	/**
	 * @Fields mView : 布局
	 */
	private SlidingMenu mView;
	
	/**
	 * @Fields menu_item_my_fav : "收藏"按钮
	 */
	private LinearLayout menu_item_my_fav;
	private LinearLayout menu_item_header_id;
	/**
	 * @Fields menu_item_my_chat : "聊天"按钮
	 */
	private LinearLayout menu_item_my_chat;
	private LinearLayout my_order;
	private LinearLayout liulanjilu;
	private LinearLayout qrcode;
	/**
	 * @Fields mDrawerListView : 左导航栏的总列表
	 */
	private LinearLayout mDrawerListView;
	
	/**
	 * Stores references only; init must be called before the rows respond to taps.
	 */
	public LeftDrawer4XB(Activity activity, SlidingMenu v) {
		this.mActivity = activity;
		this.mView = v;
	}
	/**
	 * 初始化左导航栏操作
	 */
	public void init() {
		mDrawerListView = (LinearLayout) mView.findViewById(R.id.ll_left);
		ImageView imgView= (ImageView) mDrawerListView.findViewById(R.id.st_user_icon);
		// Same cache settings as the other drawer: 2 MB and 20 MB size arguments, myhead as
		// placeholder and failure image, 42 by 42 display.
		FinalBitmap fb = FinalBitmap.create(mActivity, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount);
		fb.display(imgView, head_url, 42, 42);
        
		((TextView)mDrawerListView.findViewById(R.id.st_header_name)).setText(QyesApp.employeeName);
		((TextView)mDrawerListView.findViewById(R.id.st_header_phone)).setText(QyesApp.getMyPhoneNumber());
		// These rows are looked up from the activity, not from mDrawerListView, unlike the header
		// text above.
		menu_item_header_id=(LinearLayout)mActivity.findViewById(R.id.menu_item_header_id);
		my_order=(LinearLayout)mActivity.findViewById(R.id.my_order);
		menu_item_my_fav=(LinearLayout)mActivity.findViewById(R.id.menu_item_my_fav);
		menu_item_my_chat=(LinearLayout)mActivity.findViewById(R.id.menu_item_my_chat);
		liulanjilu=(LinearLayout)mActivity.findViewById(R.id.liulanjilu);
		qrcode=(LinearLayout)mActivity.findViewById(R.id.qrcode);
		// Opens the user's own card: both login and company extras come from the current session,
		// with bizcard_type "person_bizcard".
		menu_item_header_id.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, BizcardShowActivity.class);
				intent.putExtra("fLoginId", QyesApp.curAccount);
				intent.putExtra("fQyescode", QyesApp.qyescode);
				intent.putExtra("qyescode", QyesApp.qyescode);
				intent.putExtra("bizcard_type","person_bizcard");
				mActivity.startActivity(intent);
				mView.toggle();
			}
		});
		
		my_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, TuwenWebViewActivity.class);
				// Class.toString() yields "class " plus the fully qualified name, here "class
				// com.daltavex.sns.org.OrganizationActivity".
				intent.putExtra("from", OrganizationActivity.class.toString());
				AppRouteService service = new AppRouteService(mActivity);
				// The order page address is the "sc:app" route plus a fixed path and query; a
				// route "R" gives "R/order/?orderStatus=-1&mtn=<token>&loginId=<account>".
				String url = service.getRoute("sc:app") + "/order/?orderStatus=-1&mtn=" + QyesApp.token + "&loginId="
						+ QyesApp.curAccount;
				intent.putExtra("url", url);
				mActivity.startActivity(intent);
				mView.toggle();
		}
		});
		menu_item_my_fav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Starts NewsActivity afresh with only the flag_from marker, which that screen can
				// use to show favourites.
				Intent intent = new Intent();
				intent.putExtra("flag_from", "fromBizcardshowActivityfavbtn");
				intent.setClass(mActivity, NewsActivity.class);
				mActivity.startActivity(intent);
				mView.toggle();
			}
		});
		menu_item_my_chat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the same extras as the chat branch of LeftDrawer's type rows: group "chats"
				// and thingType "聊天", owned by the user's own qyescode.
				Intent intent = new Intent(mActivity, ShangtanShowByGroupActivity.class);
				intent.putExtra("ownerQyescode", QyesApp.qyescode);
				intent.putExtra("typeName", "聊天");
				intent.putExtra("thingType", "聊天");
				intent.putExtra("group", "chats");
				mActivity.startActivity(intent);
				mView.toggle();
			}
		});
		liulanjilu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, BrowingActivity.class);
				intent.putExtra("fromVisitorLogsBtn", true);
				mActivity.startActivity(intent);
				mView.toggle();
			
			}
		});
		qrcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String my_head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(
						QyesApp.qyescode,QyesApp.curAccount);
				FriendService friendService = new FriendService(mActivity);
				Map<String, String> map = friendService
						.getPersonalBizcardInfo(QyesApp.curAccount);
				// gender stays "0" unless the personal bizcard map exists and has a gender key.
				String gender = "0";
				if (map != null) {
					if (map.containsKey("gender")) {
						gender = map.get("gender");
					} else {

						gender = "0";
					}
				}
				Intent intent = new Intent(mActivity, ShowQrCodeActivity.class);
				intent.putExtra("titleId", R.string.my_qrcode);
				intent.putExtra("tipId",
						R.string.scan_qrcode_for_being_friend);
				// The QR payload is the login id under key "loginid"; phone is always sent empty
				// and the title and tip are passed as string resource ids.
				intent.putExtra("value", QyesApp.curAccount);
				intent.putExtra("key", "loginid");
				intent.putExtra("icon_url", my_head_url);

				intent.putExtra("type", "card");
				intent.putExtra("name", QyesApp.employeeName);
				intent.putExtra("phone", "");
				intent.putExtra("gender", gender);
				mActivity.startActivity(intent);
				mView.toggle();
			

			}
		});

	}
	@Override
	public void onClick(View v) {
		
		
	}

}

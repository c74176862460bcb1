/*
 * Builds the contents of a sliding side menu hosted by a NewsActivity and routes its taps. init
 * finds the fixed rows inside the ll_left container, fills the header from QyesApp and registers
 * this object as the listener for eight rows. onClick casts the activity and calls the matching
 * NewsActivity method, mostly closing the menu afterwards. initCompanyList separately fills a
 * collapsible list from the local ShangtanTypesService store: one header row per company, each
 * with child rows that open a form, a news detail or a grouped list depending on what the row's
 * map holds.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.ShangtanShowByGroupActivity;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.db.ShangtanTypesService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.view.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * Holds only what init looks up; the constructor does no lookups, so init must run before any
 * click can reach onClick.
 */
public class LeftDrawer implements View.OnClickListener {
	/**
	 * @Fields mActivity : 布局中的Activity
	 */
	private Activity mActivity;
	/**
	 * @Fields mView : 布局
	 */
	private SlidingMenu mView;
	/**
	 * @Fields mDrawerListView : 左导航栏的总列表
	 */
	private LinearLayout mDrawerListView;

	/**
	 * Fixed menu rows, each set in init and given this object as listener; onClick dispatches on
	 * the tapped view's id, not on these references.
	 */
	private View mMenu_item_home_index;
	private View mMenu_item_task;
	private View mMenu_item_task_pre;
	private View mMenu_item_daibai;
	private View mMenu_item_my_fav;
	private View mMenu_item_my_chat;
	private View mMenu_item_contact;
	private View mMenu_item_setting;

	/**
	 * Found from the whole SlidingMenu rather than ll_left, these resolve the same ids as
	 * mMenu_item_setting and mMenu_item_contact.
	 */
	private View menu_item_setting_ln;
	private View menu_item_biscard;
	/**
	 * Reassigned for every child row built in initCompanyList, so after that call it refers to the
	 * icon of the last child built.
	 */
	private ImageView menu_item_img;
	private TextView tv_nightView;

	public LeftDrawer(Activity activity, SlidingMenu v) {
		this.mActivity = activity;
		this.mView = v;
	}

	/**
	 * 初始化左导航栏操作
	 */
	public void init() {
		mDrawerListView = (LinearLayout) mView.findViewById(R.id.ll_left);

		mMenu_item_task = mDrawerListView.findViewById(R.id.menu_item_task);
		mMenu_item_task_pre = mDrawerListView.findViewById(R.id.menu_item_task_pre);
		mMenu_item_my_fav = mDrawerListView.findViewById(R.id.menu_item_my_fav);
		// The settings row is found by id menu_item_setting_ln, the id the settings case in
		// onClick matches.
		mMenu_item_setting = mDrawerListView.findViewById(R.id.menu_item_setting_ln);

		// The contact field holds the row with id menu_item_theme, which onClick routes to
		// new_contacts.
		mMenu_item_contact = mDrawerListView.findViewById(R.id.menu_item_theme);
		mMenu_item_home_index = mDrawerListView.findViewById(R.id.menu_item_home_index);
		mMenu_item_daibai = mDrawerListView.findViewById(R.id.menu_item_daibai);
		mMenu_item_my_chat = mDrawerListView.findViewById(R.id.menu_item_my_chat);

		menu_item_setting_ln = (View) mView.findViewById(R.id.menu_item_setting_ln);
		menu_item_biscard = (View) mView.findViewById(R.id.menu_item_theme);
		// GONE removes the theme row from layout entirely; since it is the same view as
		// mMenu_item_contact, the contacts entry vanishes when isShangTan() is false.
		if (!QyesApp.isShangTan()) {
			menu_item_biscard.setVisibility(View.GONE);
		}
		tv_nightView = (TextView) mDrawerListView.findViewById(R.id.tv_night);
		ImageView imgView = (ImageView) mDrawerListView.findViewById(R.id.st_user_icon);

		// The two size arguments work out to 2 MB (2,097,152 bytes) and 20 MB (20,971,520 bytes).
		FinalBitmap fb = FinalBitmap.create(mActivity, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		// The same myhead drawable shows while the icon loads and if loading fails, and the icon
		// is requested at 42 by 42.
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount);
		fb.display(imgView, head_url, 42, 42);

		((TextView) mDrawerListView.findViewById(R.id.st_header_name)).setText(QyesApp.employeeName);
		((TextView) mDrawerListView.findViewById(R.id.st_header_phone)).setText(QyesApp.getMyPhoneNumber());

		mMenu_item_task.setOnClickListener(this);
		mMenu_item_task_pre.setOnClickListener(this);
		mMenu_item_my_fav.setOnClickListener(this);
		mMenu_item_setting.setOnClickListener(this);
		mMenu_item_contact.setOnClickListener(this);
		mMenu_item_home_index.setOnClickListener(this);
		mMenu_item_daibai.setOnClickListener(this);
		mMenu_item_my_chat.setOnClickListener(this);
		// Only the label changes here; the tv_night view keeps whatever else the layout gives it.
		if (QyesApp.isDlkHeart()) {
			tv_nightView.setText(R.string.heart_groupp);
		}
	}

	@Override
	public void onClick(View v) {
		// Precondition: the host must be a NewsActivity, otherwise this cast throws
		// ClassCastException on the first tap.
		NewsActivity ac = (NewsActivity) mActivity;

		switch (v.getId()) {
		case R.id.menu_item_home_index:
			ac.my_homePage(v);
			// toggle flips the menu; as the tap came from the open menu, this closes it after
			// starting the navigation.
			mView.toggle();
			break;
		case R.id.menu_item_daibai:
			ac.home_taskTodo(v);
			mView.toggle();
			break;

		case R.id.menu_item_task:
			// Hides the hulue_img marker in the activity before showing handled messages;
			// delay_img is hidden the same way for pending ones below.
			mActivity.findViewById(R.id.hulue_img).setVisibility(View.INVISIBLE);
			ac.home_msghandled(v);
			mView.toggle();
			break;

		case R.id.menu_item_task_pre:
			mActivity.findViewById(R.id.delay_img).setVisibility(View.INVISIBLE);
			ac.home_msgpending(v);
			mView.toggle();
			break;

		case R.id.menu_item_my_fav:
			ac.my_favorties(v);
			mView.toggle();
			break;

		case R.id.menu_item_setting_ln:
			ac.new_settings(v);
			mView.toggle();
			break;

		case R.id.menu_item_theme:
			ac.new_contacts(v);
			mView.toggle();
			break;

		// Unlike every other case, the chat row does not toggle the menu.
		case R.id.menu_item_my_chat:
			ac.last_chat_go(v);
			break;
		default:
			break;

		}

	} // end onClick

	/**
	 * 初始化公司列表
	 * 
	 * @param mDrawerListView2
	 */
	public void initCompanyList(View mDrawerListView2) {
		LinearLayout parent = (LinearLayout) mDrawerListView2.findViewById(R.id.menu_item_company_list);
		// Clearing first means a repeated call rebuilds the list instead of appending duplicate
		// company rows.
		parent.removeAllViews();

		ShangtanTypesService service = new ShangtanTypesService(mActivity);
		List<Map<String, String>> companyList = service.getCompaniesByType("1");

		// Entries whose name exactly equals one of three fixed strings are dropped through
		// iterator.remove, which changes the list during iteration without a
		// ConcurrentModificationException.
		Iterator it = companyList.iterator();
		while (it.hasNext()) {
			Map<String, String> mapItem = (Map<String, String>) it.next();
			if (mapItem.get("name").equals("中实交易")) {
				it.remove();
			}
			if (mapItem.get("name").equals("微纱")) {
				it.remove();
			}
			if (mapItem.get("name").equals("上海维鲨实业有限公司")) {
				it.remove();
			}
		}
		for (int i = 0; i < companyList.size(); i++) {
			boolean isSubscription = false;
			final Map<String, String> company = companyList.get(i);

			// An orgType of exactly "3" sets the flag that every child listener of this company
			// later copies.
			if (company.get("orgType") != null && "3".equals(company.get("orgType"))) {
				isSubscription = true;
			}
			// Each header is inflated without a parent and attached below, with its child list
			// starting collapsed.
			View view = mActivity.getLayoutInflater().inflate(R.layout.org_me, null);// 作为item的标题
			final LinearLayout orgRoot = (LinearLayout) view.findViewById(R.id.menu_org_me_list_st);// item二级列表
			orgRoot.setVisibility(View.GONE);// 隐藏
			TextView tv = (TextView) view.findViewById(R.id.menu_item_txt_more);// item标题名字
			tv.setText(company.get("name"));// 列表名称

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The child list is found inside the tapped header, so each header only
					// expands or collapses its own children, swapping the arrow to st_left_down
					// when opened and st_left_up when closed.
					View orgSt = v.findViewById(R.id.menu_org_me_list_st);
					ImageView iv = (ImageView) v.findViewById(R.id.menu_company_icon_id);
					if (orgSt.getVisibility() == View.GONE) {
						orgSt.setVisibility(View.VISIBLE);
						iv.setBackgroundResource(R.drawable.st_left_down);
					} else {
						orgSt.setVisibility(View.GONE);
						iv.setBackgroundResource(R.drawable.st_left_up);
					}
				}
			});

			parent.addView(view);

			// A null or empty result leaves the company header with no children to expand.
			List<Map<String, String>> list = service.getShangtanTypesByQyescode(company.get("qyescode"));
			if (list != null && list.size() > 0) {
				for (final Map<String, String> cm : list) {
					View view1 = mActivity.getLayoutInflater().inflate(R.layout.org_me_list, null);
					TextView tv1 = (TextView) view1.findViewById(R.id.menu_item_txt_list);
					menu_item_img = (ImageView) view1.findViewById(R.id.menu_item_img);
					tv1.setText(cm.get("name"));
					String sourcecode = cm.get("sourcecode");
					String mWebsiteURL = WebsiteServiceInvoker.getWebsiteServerURL();
					// The icon address is the website server URL plus "/form_picpath/" plus the
					// sourcecode plus ".png"; sourcecode "abc" gives
					// "<server>/form_picpath/abc.png".
					String imgUrl = mWebsiteURL + "/form_picpath/" + sourcecode + ".png";
					// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving memory
					// for these icons, which are cached in memory and on disk.
					DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
							.bitmapConfig(Bitmap.Config.RGB_565).build();
					ImageLoader.getInstance().displayImage(imgUrl, menu_item_img, options);

					// The anonymous listener can only capture effectively final locals, and
					// isSubscription is reassigned, so its value is copied here.
					final boolean tmpIsSubscription = isSubscription;

					orgRoot.addView(view1);
					view1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// A map holding nothing but a non-null qyescode opens
							// BusinessFormActivity for that code with request code 2002.
							if (cm.size() == 1 && cm.get("qyescode") != null) {
								String qyescode = cm.get("qyescode");
								Intent intent = new Intent(mActivity, BusinessFormActivity.class);
								intent.putExtra("tQyescode", qyescode);
								mActivity.startActivityForResult(intent, 2002);
							} else if (cm.containsKey("rootid") && cm.get("rootid") != null) {
								String rootid = cm.get("rootid");
								NewsService newsService = new NewsService(mActivity);
								Map<String, String> mm = newsService.getNewsByRootMsgIdentity(rootid);
								String id;
								if (mm == null) {
									cm.remove("count");
									cm.remove("qyescode");
									cm.remove("name");
									cm.remove("sourcecode");
									cm.remove("formstyle");
									cm.remove("typecode");
									cm.remove("type");
									cm.remove("fid");
									cm.remove("isFlow");

									cm.put("unread", "0");
									long temp = newsService.saveNews(cm);
									id = String.valueOf(temp);
								} else {
									id = mm.get("id");
									newsService.updateCountOfNews(rootid, "0");
								}
								Intent intent = new Intent(mActivity, NewsDetailActivity.class);
								intent.putExtra("newsid", id);
								mActivity.startActivityForResult(intent, NewsActivity.DETAIL_REQUEST_CODE);
							} else {
								// The fallback opens the grouped list; formTypeId and formType are
								// only added when their keys exist.
								String type = cm.get("type");
								String name = cm.get("name");
								String qyescode = cm.get("qyescode");

								Intent intent = new Intent();
								intent.putExtra("ownerQyescode", qyescode);
								intent.putExtra("typeName", name);
								if (cm.containsKey("fid")) {
									intent.putExtra("formTypeId", cm.get("fid"));
								}
								if (cm.containsKey("type")) {
									intent.putExtra("formType", type);
								}
								// type "org" groups by the company's qyescode, "聊天" uses group
								// "chats" and any other type uses "other", with thingType set from
								// the name except for chat.
								if (type.equals("org")) {
									intent.putExtra("thingType", name);
									intent.putExtra("typecode", cm.get("typecode"));
									intent.putExtra("group", qyescode);
								} else if (type.equals("聊天")) {
									intent.putExtra("thingType", "聊天");
									intent.putExtra("group", "chats");
								} else {
									intent.putExtra("thingType", name);
									intent.putExtra("group", "other");
								}
								// hideAdd is sent only for companies with the flag set, and never
								// for a type named "通告".
								if (tmpIsSubscription && !name.equals("通告")) {
									intent.putExtra("hideAdd", true);
								}
								intent.setClass(mActivity, ShangtanShowByGroupActivity.class);
								mActivity.startActivityForResult(intent, NewsActivity.TO_SHANTAN_SHOW_BY_GROUP_REQUEST_CODE);
							}
						}
					}); // end setOnClickListener

				}

			}
		}

	}

}// end class

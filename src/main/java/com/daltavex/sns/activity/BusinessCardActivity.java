/*
 * Builds the contacts tab inside a pull-to-refresh scroll view: a header of entry points and the
 * user's own card, a disease section, an organizations section, a friends title with a count, and
 * friends grouped under letter headings. onCreate first fills everything from the local
 * FriendService database and OrgManager, then starts GetBusinessCardAsyncTask to sync with the
 * server. The public methods redraw single sections in place. The toChat flag, read once from the
 * intent, hides the header and organizations and turns a tap on a friend into starting a chat. The
 * unread new-friend badge comes from the "bizcardNewsCount" shared preference.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.qrcode.MipcaActivityCapture;
import com.daltavex.sns.async.GetBusinessCardAsyncTask;
import com.daltavex.sns.async.SearchBusinessCardAsyncTask;
import com.daltavex.sns.async.ToChatAsyncTask;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.RefreshBizcardReceiver;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.CacheUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * 名片夹(主界面的联系人标签页)：通讯录匹配、新的好友、名片收藏三个入口，我的名片，我的组织，
 * 以及按拼音首字母分组的好友名片。先显示本地数据，再与服务器同步(GetBusinessCardAsyncTask)。
 * 带extra fromToChat(true)打开时用来选择聊天对象：只列好友，点击即与其开始聊天。
 */
public class BusinessCardActivity extends AbsSubActivity {

	/**
	 * Intent extra key; when true, the screen works as a chat-partner picker.
	 */
	public static final String fromToChat = "fromToChat";

	/**
	 * Request code for BizcardNewsActivity, matched in onActivityResult.
	 */
	protected static final int TO_BIZCARD_NEWS_REQUEST_CODE = 100;

	private boolean toChat;
	private EditText searchEditText;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private LinearLayout linearLayout;
	private TextView newsCountTextView;
	private LinearLayout diseaseLayout;
	private LinearLayout orgLayout;
	private TextView friendsTitle;
	private LinearLayout friendsLayout;
	private RefreshBizcardReceiver receiver;
	/**
	 * Guards unregisterReceiver in onDestroy so the receiver is released only once.
	 */
	private boolean isRegisted = false;

	/**
	 * Heading order for the friends list; "other" collects friends whose pyszm matches no letter
	 * tag.
	 */
	private static final String[] CAPITALS = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "other" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.biscard);
		toChat = getIntent().getBooleanExtra(fromToChat, false);

		// 在标签页中没有返回按钮，单独打开时才有
		View back = findViewById(R.id.back);
		// getParent() is non-null when this activity is embedded in the tab group, which has its
		// own navigation, so the back button is hidden there.
		if (getParent() == null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			back.setVisibility(View.GONE);
		}
		findViewById(R.id.scanQrCodeBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BusinessCardActivity.this, MipcaActivityCapture.class));
			}
		});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BusinessCardActivity.this, BizcardAddActivity.class));
			}
		});

		searchEditText = (EditText) findViewById(R.id.search_edittext);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes every editor action, so the keyboard's action key always
				// runs the search and hides the keyboard.
				search(v.getText().toString().trim());
				if (getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return true;
			}
		});

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		// A ScrollView takes a single child, so one vertical LinearLayout holds every section,
		// added in display order.
		ScrollView mScrollView = mPullRefreshScrollView.getRefreshableView();
		linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		mScrollView.addView(linearLayout);

		// In picker mode initHeader never runs, so newsCountTextView stays null and setCountText
		// does nothing.
		if (toChat) {
			// 选择聊天对象时不需要其它入口
			findViewById(R.id.scanQrCodeBtn).setVisibility(View.GONE);
			findViewById(R.id.add).setVisibility(View.GONE);
		} else {
			initHeader();
		}
		// The sections are created empty in a fixed order and later refilled in place by removing
		// their children, so redraws never move them.
		diseaseLayout = new LinearLayout(this);
		diseaseLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(diseaseLayout);
		orgLayout = new LinearLayout(this);
		orgLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(orgLayout);
		View friendsTitleLayout = getLayoutInflater().inflate(R.layout.capital, null);
		friendsTitle = (TextView) friendsTitleLayout.findViewById(R.id.captitalTextView);
		linearLayout.addView(friendsTitleLayout);
		friendsLayout = new LinearLayout(this);
		friendsLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(friendsLayout);

		receiver = new RefreshBizcardReceiver(this);
		registerReceiver(receiver, new IntentFilter(RefreshBizcardReceiver.REFRESH_BIZCARD_RECEIVER_NAME));
		isRegisted = true;

		// 先显示本地的名片和组织，再从服务器同步；本地没有名片时显示等待框
		List<Map<String, String>> cards = new FriendService(this).getAllBisCards();
		// Passing false means an empty local list shows no "no this man" text, only hidden letter
		// headings.
		createItemOfFriend(cards, false);
		setMyOrganizations();
		refreshAllCount();
		new GetBusinessCardAsyncTask(this, null, cards.isEmpty()).execute();
	}

	/**
	 * 通讯录匹配、新的好友(带未读数)、名片收藏，以及我的名片
	 */
	private void initHeader() {
		// The header and own card are added before the section layouts, which puts them at the
		// top.
		View header = getLayoutInflater().inflate(R.layout.item_biscard, null);
		header.findViewById(R.id.fromContactLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BusinessCardActivity.this, BizcardContactActivity.class));
			}
		});
		header.findViewById(R.id.newWorkersLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started for a result so the badge and a possible resync can be handled in
				// onActivityResult.
				startActivityForResult(new Intent(BusinessCardActivity.this, BizcardNewsActivity.class),
						TO_BIZCARD_NEWS_REQUEST_CODE);
			}
		});
		header.findViewById(R.id.coolectLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(BusinessCardActivity.this, BizcardFavActivity.class));
			}
		});
		newsCountTextView = (TextView) header.findViewById(R.id.count);
		linearLayout.addView(header);

		View myself = getLayoutInflater().inflate(R.layout.item_myself_biscard, null);
		// Here and in each list below, a separate FinalBitmap is created per image with the same
		// cache settings; loading and failure both show the default head image.
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display((ImageView) myself.findViewById(R.id.myhead),
				ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount), 42, 42);
		((TextView) myself.findViewById(R.id.name)).setText(QyesApp.employeeName);
		// Tapping the own card opens BizcardShowActivity with the current account and organization
		// code, the same extras a friend's card uses.
		myself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BusinessCardActivity.this, BizcardShowActivity.class);
				intent.putExtra("fLoginId", QyesApp.curAccount);
				intent.putExtra("fQyescode", QyesApp.qyescode);
				intent.putExtra("bizcard_type", "person_bizcard");
				startActivity(intent);
			}
		});
		linearLayout.addView(myself);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setCountText();
		// 推送说名片有变化(界面不在时)，回来时再同步一次
		SharedPreferences sp = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		// The flag is only read here, not reset, so it keeps triggering a sync on each resume
		// until something else clears it.
		if (sp.getBoolean("bizcardChange", false)) {
			new GetBusinessCardAsyncTask(this, null, false).execute();
		}
	}

	/**
	 * 下拉刷新：与服务器同步
	 */
	public void pullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
		// Unlike the other sync calls, this one passes the pull view to the task; like onResume,
		// it passes false as the third argument.
		new GetBusinessCardAsyncTask(this, pullToRefreshBase, false).execute();
	}

	/**
	 * 空的关键字显示全部名片，否则在本地名片中按名字搜索
	 */
	private void search(String key) {
		// The caller trims the text, so whitespace-only input also restores the full list.
		if ("".equals(key)) {
			createItemOfFriend(new FriendService(this).getAllBisCards(), false);
		} else {
			new SearchBusinessCardAsyncTask(this, key, searchEditText).execute();
		}
	}

	/**
	 * 好友名片按拼音首字母(pyszm)分组显示；isSearchResult为true时是搜索结果，没有时提示查无此人
	 */
	public void createItemOfFriend(List<Map<String, String>> list, boolean isSearchResult) {
		// Each call rebuilds the friends section from scratch, so the given list replaces what is
		// shown rather than adding to it.
		friendsLayout.removeAllViews();
		// An empty list that is not a search result falls through and leaves all 27 headings
		// hidden.
		if (list.size() == 0 && isSearchResult) {
			TextView tv = new TextView(this);
			tv.setText(R.string.no_this_man);
			friendsLayout.addView(tv);
			return;
		}
		// All headings are added hidden first, and one becomes visible only when a friend is
		// placed under it, so letters without friends never show.
		for (String s : CAPITALS) {
			LinearLayout capitalLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.capital, null);
			capitalLayout.setTag(s);
			((TextView) capitalLayout.findViewById(R.id.captitalTextView)).setText(s);
			capitalLayout.setVisibility(View.GONE);
			friendsLayout.addView(capitalLayout);
		}
		for (final Map<String, String> m : list) {
			final String loginId = m.get("loginId");
			final String qyescode = m.get("qyescode");
			String name = m.get("name");
			// The cached name is used only when both version fields are present; otherwise the
			// name stored with the card is shown.
			if (m.get("name_ver") != null && m.get("avatar_ver") != null) {
				name = CacheUtil.getNameCache(loginId, m.get("name_ver"), name, m.get("avatar_ver"), qyescode, this);
			}
			// Cards are matched to headings by view tag with exact equality, so a pyszm matching
			// no heading, such as a lowercase letter, falls back to "other".
			LinearLayout capitalLayout = (LinearLayout) friendsLayout.findViewWithTag(m.get("pyszm"));
			if (capitalLayout == null) {
				capitalLayout = (LinearLayout) friendsLayout.findViewWithTag("other");
			}
			capitalLayout.setVisibility(View.VISIBLE);
			View item = getLayoutInflater().inflate(R.layout.item_friend, null);
			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display((ImageView) item.findViewById(R.id.head),
					ApplicationFileServiceInvoker.getUserHeadIconSmall(qyescode, loginId), 42, 42);
			((TextView) item.findViewById(R.id.name)).setText(name);
			item.findViewById(R.id.cpname).setVisibility(View.GONE);
			// Captured so a chat started from this row uses the name as displayed, including a
			// cached one.
			final String showName = name;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// toChat is checked at click time, but it is set only once, in onCreate.
					if (toChat) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("name", showName);
						map.put("loginId", loginId);
						map.put("qyescode", qyescode);
						new ToChatAsyncTask(BusinessCardActivity.this, map).execute();
					} else {
						Intent intent = new Intent(BusinessCardActivity.this, BizcardShowActivity.class);
						intent.putExtra("fLoginId", loginId);
						intent.putExtra("fQyescode", qyescode);
						intent.putExtra("bizcard_type", "person_bizcard");
						startActivity(intent);
					}
				}
			});
			// Items go into their heading's own layout, so within each letter friends keep the
			// order of the input list.
			capitalLayout.addView(item);
		}
	}

	/**
	 * 我加入的组织(orgType为1)，点击进入组织
	 */
	public void setMyOrganizations() {
		orgLayout.removeAllViews();
		// In picker mode the section is cleared and left empty.
		if (toChat) {
			return;
		}
		// Only organizations of type "1" are listed; a null or empty result leaves the section
		// without even its title.
		List<OrgInfoBean> orgs = OrgManager.getInstance().getEnterprisesByOrgType("1");
		if (orgs == null || orgs.isEmpty()) {
			return;
		}
		LinearLayout titleLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.capital, null);
		((TextView) titleLayout.findViewById(R.id.captitalTextView)).setText(R.string.my_organizations);
		orgLayout.addView(titleLayout);
		for (final OrgInfoBean org : orgs) {
			View item = getLayoutInflater().inflate(R.layout.item_mycompany_biscard, null);
			// 优先显示简称
			if (org.getOrgShortName() != null && !"".equals(org.getOrgShortName())) {
				((TextView) item.findViewById(R.id.cpname)).setText(org.getOrgShortName());
			} else {
				((TextView) item.findViewById(R.id.cpname)).setText(org.getOrgname());
			}
			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
			fb.configLoadfailImage(R.drawable.companytree);
			fb.configLoadingImage(R.drawable.companytree);
			fb.display((ImageView) item.findViewById(R.id.mycompany),
					ApplicationFileServiceInvoker.getOrgHeadIconSmall(org.getQyescode()), 80, 80);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BusinessCardActivity.this, OrganizationActivity.class);
					intent.putExtra("qyescode", org.getQyescode());
					startActivity(intent);
				}
			});
			orgLayout.addView(item);
		}
	}

	/**
	 * 病种列表(心脏版)，点击查看该病种的患者
	 */
	public void setListDisease(List<HosInfo> list) {
		// Replaces the whole disease section; an empty list leaves it blank with no title.
		diseaseLayout.removeAllViews();
		for (final HosInfo hos : list) {
			View item = getLayoutInflater().inflate(R.layout.item_mycompany_biscard, null);
			((TextView) item.findViewById(R.id.cpname)).setText(hos.getName());
			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
			fb.configLoadfailImage(R.drawable.companytree);
			fb.configLoadingImage(R.drawable.companytree);
			// The icon URL comes straight from HosInfo, whereas organization rows build theirs
			// from the organization code.
			fb.display((ImageView) item.findViewById(R.id.mycompany), hos.getLogo(), 80, 80);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BusinessCardActivity.this, PatientInDiseaseActivity.class);
					intent.putExtra("hosId", hos.getId());
					intent.putExtra("hosName", hos.getName());
					startActivity(intent);
				}
			});
			diseaseLayout.addView(item);
		}
	}

	/**
	 * 新的好友未读数(推送时累加，打开新的好友后清零)
	 */
	public void setCountText() {
		// newsCountTextView exists only when initHeader ran, that is, outside picker mode.
		if (newsCountTextView == null) {
			return;
		}
		int count = getSharedPreferences("shangtan_cn", MODE_PRIVATE).getInt("bizcardNewsCount", 0);
		// A stored count of zero or less hides the badge.
		if (count > 0) {
			newsCountTextView.setText(String.valueOf(count));
			newsCountTextView.setVisibility(View.VISIBLE);
		} else {
			newsCountTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * 新的好友未读数和好友名片数
	 */
	public void refreshAllCount() {
		setCountText();
		// The count comes from FriendService rather than from the views, so it stays the total
		// even while search results are shown.
		friendsTitle.setText(getResources().getString(R.string.my_friends) + "("
				+ new FriendService(this).getBisCardCount() + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The badge is reread for any result code; a resync runs only when the news screen reports
		// a change.
		if (requestCode == TO_BIZCARD_NEWS_REQUEST_CODE) {
			setCountText();
			// 在新的好友中处理过申请，名片可能有变化
			if (resultCode == RESULT_OK && data != null
					&& data.getBooleanExtra(BizcardNewsActivity.NEW_FRIENDS_HAS_CHANGED, false)) {
				new GetBusinessCardAsyncTask(this, null, false).execute();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 在标签页中由主界面处理按键
		if (getParent() != null) {
			// Forwards the key to the host and returns its answer, so this activity's default
			// handling, such as finishing on Back, is skipped.
			return getParent().onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (isRegisted) {
			unregisterReceiver(receiver);
			isRegisted = false;
		}
		super.onDestroy();
	}
}

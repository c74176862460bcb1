/*
 * Loads a tag-filtered message list into the local ShangquanService store and shows it in a
 * pull-to-refresh list, with a header built from a configuration cached in shared preferences.
 * onCreate first applies per-variant query defaults. It then adds a radio-group header, whose
 * selection sets the tag and reloads, and draws the configured header. Next it starts the first
 * load and fills the adapter at once from already stored rows. Pulling down or up calls loadData
 * with 0 or 1. Its worker thread upserts each fetched row with the current tag attached, refreshes
 * the cached configuration on the first page, and posts the stored rows to the handler.
 */
package com.daltavex.sns.autolistview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.adapter.SqureZiDingYiAdapter;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.org.MySubscriptionActivity;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.SPUtils;
import com.daltavex.sns.util.SPUtilsForCommon;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity2 extends Activity implements AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {

	/**
	 * Static page offset shared by all instances; getParameters sends it with each request.
	 */
	public static int start = 0;
	public static int count = 10;
	public String type = "all";
	public String pteamNo = "";
	/**
	 * Read from QyesApp.ownerCompany when the activity object is constructed; initParameters may
	 * replace it.
	 */
	public String fQyescode = QyesApp.ownerCompany;
	public String createUser = "";
	public String key = "";
	public String spName = "";
	public String tag = "";
	public String spId = "";

	private PullToRefreshListView mPullRefreshListView;
	private ListView listView;
	private Activity mActivity;
	private RadioGroup topLanmuRadioGroup;
	private LinearLayout doulaikan_ll;
	private LinearLayout shangquan_head;
	private TextView dlk_name;
	private LinearLayout doulaikan_scroll;
	private ViewPager viewPager;
	private LinearLayout viewPager1;
	/**
	 * Match the codes that loadData and the handler understand.
	 */
	private final int refresh = 0;
	private final int loadMore = 1;

	private List<Map<String, String>> listData = new ArrayList<Map<String, String>>();
	private ListViewAdapter adapter;
	/**
	 * Runs on the main thread; code 0 rebuilds the header because a first-page load may have
	 * replaced the cached configuration, and both codes stop the pull indicator.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<Map<String, String>> result = (List<Map<String, String>>) msg.obj;
			switch (msg.what) {
			case 0:
				listData.clear();
				listData.addAll(result);
				initCustomView(listView);
				break;

			case 1:
				listData.clear();
				listData.addAll(result);
				break;
			}
			mPullRefreshListView.onRefreshComplete();

			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_for_autolistview);
		mActivity = this;
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);// 设置上拉下拉刷新
		listView = mPullRefreshListView.getRefreshableView();
		shangquan_head = (LinearLayout) findViewById(R.id.shangquan_head);
		doulaikan_ll = (LinearLayout) findViewById(R.id.doulaikan_ll);
		dlk_name = (TextView) findViewById(R.id.app_doulaikan_name);
		// initParameters must run before the first request because getParameters reads type and
		// fQyescode.
		initParameters();
		initTop(shangquan_head);
		initCustomView(listView);
		// The load runs in the background while getData reads rows already stored under the
		// current tag, so the list first shows cached rows and is replaced when the handler
		// message arrives.
		loadData(0);
		listData = getData();
		adapter = new ListViewAdapter(this, listData);
		mPullRefreshListView.setAdapter(adapter);

		// 设置刷新
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.e("TAG", "onPullDownToRefresh");
						loadData(refresh);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.e("TAG", "onPullUpToRefresh");
						loadData(loadMore);

					}

				});

	}

	/**
	 * 0为refresh，1为loadmore
	 * 
	 * @param what
	 */
	private void loadData(final int what) {
		if (what == 0) {
			start = 0;
		} else if (what == 1) {
			start += count;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					((TestActivity2) mActivity).getParameters();
					// getParameters is called on the worker thread and carries the current tag,
					// start and count.
					HttpResponse response = WebsiteServiceInvoker
							.listMessage(((TestActivity2) mActivity)
									.getParameters());
					if (HttpUtil.isAvaliable(response)) {
						String str = EntityUtils.toString(response.getEntity());
						String resultStr = new String(str.getBytes("UTF-8"));
						ShangquanService service = new ShangquanService(
								mActivity);
						JSONObject jsonObj = new JSONObject(resultStr);
						if ("true".equals(jsonObj.getString("result"))) {
							// Rows are wiped only for the first page with no tag, so a refresh
							// under a tag keeps rows stored for other tags.
							if (start == 0 && tag.equals("")) {
								service.delAllShangquan();
							}
							String content = jsonObj.getString("content");
							JSONArray contentArray = new JSONArray(content);
							for (int i = 0; i < contentArray.length(); i++) {
								JSONArray msgFiles = new JSONArray();
								JSONObject json = contentArray
										.getJSONObject(i);
								if (json.has("msgFiles")
										&& !json.isNull("msgFiles")) {
									msgFiles = json.getJSONArray("msgFiles");
								}
								Map map = JSON.parseObject(
										json.toString(),
										new TypeReference<Map>() {
										});
								// With no tag the stored value is the empty string, which getData
								// then uses to match untagged loads.
								map.put("parameters",
										((TestActivity2) mActivity).tag);// 额外插入一个tag作为查询条件，用来过滤查找
								// Rows are upserted by msgId; an element without msgId throws a
								// NullPointerException, which skips the rest of the page but still
								// posts the message.
								service.updateIncrement(map, map.get("msgId")
										.toString());
							}
						}
					}

					// 首次加载时同步服务器的广场配置
					if (start == 0) {
						// The configuration is saved in shared preferences under
						// QyesApp.squrearrayforshangquan, where initCustomView reads it.
						String url = WebsiteServiceInvoker.getIndustryConfig();
						HttpResponse sresponse = HttpUtil.postDataOfGet(url);
						if (HttpUtil.isAvaliable(sresponse)) {
							String squreresult = EntityUtils
									.toString(sresponse.getEntity());
							JSONObject jsonObj = new JSONObject(squreresult);
							if (jsonObj.getBoolean("result")
									&& jsonObj.has("content")) {
								JSONObject obj = jsonObj
										.getJSONObject("content");
								squreresult = obj.getString("square");
								// An empty array or empty string leaves the previously saved
								// configuration in place.
								if (!squreresult.equals("[]") && !"".equals(squreresult)) {
									SPUtilsForCommon.put(mActivity,QyesApp.squrearrayforshangquan, squreresult);
								}
							}
						}
					}
				
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Posted even after an exception, so the list always shows what is stored under
				// the current tag.
				Message msg = handler.obtainMessage();
				msg.what = what;
				msg.obj = getData();
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Returns only the rows whose stored "parameters" value matches the current tag.
	 */
	public List<Map<String, String>> getData() {
		ShangquanService service = new ShangquanService(this);
		List<Map<String, String>> result = service
				.getShangquanByParameters(tag);
		return result;
	}

	public void initTop(LinearLayout shangquan_head) {
		// The layout depends on the app variant, and the WeiSha check comes before the DlkHeart
		// check.
		if (QyesApp.isWeiSha()) {
			doulaikan_scroll = (LinearLayout) getLayoutInflater().inflate(
					R.layout.doulaikan_scroll_weisha, null);
		} else if (QyesApp.isDlkHeart()) {
			doulaikan_scroll = (LinearLayout) getLayoutInflater().inflate(
					R.layout.doulaikan_scroll, null);
		}

		shangquan_head.addView(doulaikan_scroll);
		topLanmuRadioGroup = (RadioGroup) doulaikan_scroll
				.findViewById(R.id.lanmuLayout_top);
		topLanmuRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// Without a network, the toast is the only effect: the tag is unchanged
						// and nothing reloads.
						if (!Utils.networkAvailable(TestActivity2.this)) {
							Toast.makeText(TestActivity2.this,
									R.string.check_network, Toast.LENGTH_SHORT)
									.show();
						} else {
							RadioButton rbtn = (RadioButton) group
									.findViewById(checkedId);
							String spName = rbtn.getText().toString();

							if ("shangtan".equals("dlk_heart")) {
								if (!"全部".equals(spName)) {
									setTag(spName);
								} else {
									setTag("");
								}
								setType("all");
								loadData(0);
							} else {
								// The label "全部" clears the tag, "只看买" and "只看卖" map to the tags
								// "我要买" and "我要卖", and any other label is used as the tag. Because
								// a non-empty tag skips the wipe, switching tabs keeps the other
								// tabs' rows.
								if (!"全部".equals(spName)) {
									if (spName.equals("只看买")) {
										setTag("我要买");
									} else if (spName.equals("只看卖")) {
										setTag("我要卖");
									} else {
										setTag(spName);
									}

								} else {
									setTag("");
								}
								loadData(0);
							}
						}

					}
				});

		// Variant-specific styling of the title bar and the label.
		if (QyesApp.isXianBei()) {
			findViewById(R.id.shanguan_title).setBackgroundColor(
					getResources().getColor(R.color.xianbeiicon));
			findViewById(R.id.chihuoyu).setVisibility(View.VISIBLE);
			dlk_name.setText("吃遍天下");
		}

		if (QyesApp.isShangPiaoHang()) {
			findViewById(R.id.shanguan_title)
					.setBackgroundColor(
							this.getResources().getColor(R.color.shangpiaotitle));

		}
	}

	/**
	 * Removes the header added by the previous call, then rebuilds it from the cached
	 * configuration. The default "" makes the JSONArray constructor throw, and the outer catch
	 * then leaves the list without a header.
	 */
	void initCustomView(ListView listview) {
		listview.removeHeaderView(viewPager1);
		String squre = (String) SPUtilsForCommon.get(mActivity,
				QyesApp.squrearrayforshangquan, "");
		try {
			JSONArray squreArray = new JSONArray(squre);
			if (squreArray.length() > 0) {
				for (int i = 0; i < squreArray.length(); i++) {
					try {
						JSONObject object = squreArray.getJSONObject(i);

						String type = object.getString("type");
						if (type != null && type.equals("banner")) {
						} else if (type != null && type.equals("2")) {
						}
						// Only elements of type "3" add a header; if several do, each adds one and
						// viewPager1 keeps the last.
						if (type != null && type.equals("3")) {
							viewPager1 = (LinearLayout) getLayoutInflater()
									.inflate(R.layout.squre_zidingyi3, null);
							listview.addHeaderView(viewPager1);
							viewPager = (ViewPager) viewPager1
									.findViewById(R.id.viewpager);
							JSONArray groupsAry = object
									.getJSONArray("groups");
							viewPager.setAdapter(new SqureZiDingYiAdapter(this,
									groupsAry));

						} else if (type != null && type.equals("4")) {
						} else if (type != null && type.equals("5")) {

						} else if (type != null && type.equals("6")) {
						}
					} catch (JSONException e) {
						// A malformed element is skipped, and the remaining elements are still
						// processed.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Loading is driven by the pull-to-refresh listener set in onCreate, not by these callbacks.
	 */
	@Override
	public void onLoad() {
	}

	@Override
	public void onRefresh() {
	}

	/**
	 * Unlike TestActivity, this also sends spId, start and count; unset fields become the text
	 * "null".
	 */
	String getParameters() {
		return "&type=" + type + "&pteamNo=" + pteamNo + "&fQyescode="
				+ fQyescode + "&createUser=" + createUser + "&key=" + key
				+ "&spName=" + spName + "&tag=" + tag + "&spId=" + spId
				+ "&_vt=shangtan&start=" + start + "&count=" + count;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPteamNo(String pteamNo) {
		this.pteamNo = pteamNo;
	}

	public void setFQyescode(String fQyescode) {
		this.fQyescode = fQyescode;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setSpName(String spName) {
		this.spName = spName;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	/**
	 * 按应用版本初始化查询参数
	 */
	private void initParameters() {

		// The type is reset to "all", then overridden per variant. If both the WeiSha and XianBei
		// checks pass, XianBei's fQyescode wins because it runs last.
		this.type = "all";
		if (QyesApp.isWeiSha()) {
			this.type = "industry";
			if ("".equals(fQyescode) || fQyescode == null) {
				fQyescode = "78626";
			}
		}

		if (QyesApp.isXianBei()) {
			this.type = "industry";
			// Replaces fQyescode with the stored value, or with "" when none is stored.
			String defaultOwnerCompany = (String) SPUtils.get(
					getApplicationContext(), "mainOwnerCompany", "");
			fQyescode = defaultOwnerCompany;
		}
	}

	public void searchPublicMsg(View v) {
		Intent intent = new Intent(this, MySubscriptionActivity.class);
		startActivity(intent);
	}

}

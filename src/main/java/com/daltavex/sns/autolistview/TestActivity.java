/*
 * Pages a message listing from the remote service into the local ShangquanService store on a
 * worker thread, then shows the stored rows in the list. onCreate calls initData, and the refresh
 * and load-more callbacks call loadData with 0 or 1. Before its thread starts, loadData moves the
 * shared static offset. The thread fetches and saves the page, then posts every stored row back
 * through the handler, which replaces the list on the main thread and refreshes the adapter.
 */
package com.daltavex.sns.autolistview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TestActivity extends Activity implements AutoListView.OnRefreshListener,
		AutoListView.OnLoadListener {

	/**
	 * Static, so it is shared by every instance and read by the worker thread; for example, a
	 * refresh followed by two load-mores leaves it at 20.
	 */
	public static int start = 0;
	public static int count = 10;
	private String type;
	private String pteamNo;
	private String fQyescode;
	private String createUser;
	private String key;
	private String spName;
	private String tag;
	private Activity mActivity;
	private AutoListView lstv;
	private ListViewAdapter adapter;
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	/**
	 * Built on the thread that creates the activity, so handleMessage runs there; both codes
	 * replace the whole list, because getData returns every stored row and not just the new page.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<Map<String, String>> result = (List<Map<String, String>>) msg.obj;
			switch (msg.what) {
			case 0:
				lstv.onRefreshComplete();// 下拉刷新完成
				list.clear();
				list.addAll(result);
				break;

			case 1:
				list.clear();
				list.addAll(result);
				break;
			}

			// Receives the size of the whole stored list, not the number of rows in the last page.
			lstv.setResultSize(result.size());
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_for_autolistview);
		mActivity = this;
		lstv.setLayoutAnimation(getAnimationController());
		lstv.setAdapter(adapter);
		lstv.setOnRefreshListener(this);// 监听下拉刷新
		lstv.setOnLoadListener(this);// 监听加载更多
		initData();// 加载刚开始的数据
	}

	private void initData() {
		loadData(0);
	}

	/**
	 * 0为refresh，1为loadmore
	 * 
	 * @param what
	 */
	private void loadData(final int what) {
		// The offset changes before the thread starts; a code other than 0 or 1 re-requests the
		// current offset.
		if (what == 0) {
			start = 0;
		} else if (what == 1) {
			start += count;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// fQyescode comes from QyesApp.mainCompany, and spId, tag and key are sent
					// empty.
					String parameters = "&type=industry&start=" + start
							+ "&count=" + count
							+ "&spId=&fQyescode=" + QyesApp.mainCompany
							+ "&_vt=shangtan&tag=&key=";
					HttpResponse response = WebsiteServiceInvoker
							.listMessage(parameters);
					if (HttpUtil.isAvaliable(response)) {
						String str = EntityUtils.toString(response.getEntity());
						String resultStr = new String(str.getBytes("UTF-8"));
						ShangquanService service = new ShangquanService(
								mActivity);
						JSONObject jsonObj = new JSONObject(resultStr);
						// The store is changed only when "result" is the string "true"; on any
						// other value or an exception it is left as it was.
						if ("true".equals(jsonObj.getString("result"))) {
							// Clearing before the first page is saved makes a refresh replace the
							// stored rows instead of adding to them.
							if (start == 0) {
								service.delAllShangquan();
							}
							String content = jsonObj.getString("content");
							JSONArray contentArray = new JSONArray(content);
							for (int i = 0; i < contentArray.length(); i++) {
								JSONArray msgFiles = new JSONArray();
								JSONObject json = contentArray.getJSONObject(i);
								if (json.has("msgFiles")
										&& !json.isNull("msgFiles")) {
									msgFiles = json.getJSONArray("msgFiles");
								}
								// Each element is converted to a map with fastjson and saved as
								// one row.
								Map map = JSON.parseObject(json
										.toString(),
										new TypeReference<Map>() {
										});

								service.saveShangquan(map);

							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Runs whether the request succeeded or threw, so the UI always receives the
				// current store contents.
				Message msg = handler.obtainMessage();
				msg.what = what;
				msg.obj = getData();
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onLoad() {
		loadData(1);
	}

	@Override
	public void onRefresh() {
		loadData(0);
	}

	/**
	 * Opens a new ShangquanService on each call, and loadData calls it from the worker thread.
	 */
	public List<Map<String, String>> getData() {
		ShangquanService service = new ShangquanService(this);
		List<Map<String, String>> result = service.getAllShangquan();
		return result;
	}

	/**
	 * Each row fades in from transparent while sliding down one row height into place over 300 ms.
	 */
	protected LayoutAnimationController getAnimationController() {
		int duration = 300;
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);

		// A delay of 0.5 starts each next row 150 ms (0.5 × 300) after the previous one, and
		// ORDER_NORMAL animates rows from top to bottom.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		return controller;
	}

	/**
	 * Unset fields are concatenated as the text "null".
	 */
	String getParameters() {
		return "&type=" + type + "&pteamNo=" + pteamNo + "&fQyescode="
				+ fQyescode + "&createUser=" + createUser + "&key=" + key
				+ "&spName=" + spName + "&tag=" + tag + "&_vt=shangtan";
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

}

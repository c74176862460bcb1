/*
 * Loads one page of messages from the server, merges it into the local message tables through
 * NewsService, and builds one View per message to place in linearLayout. The constructor decides
 * from the query string whether this is a search-like query. That flag, together with the
 * pull-down flag, controls which rows are deleted, stored and finally shown.
 * NewsActivity.pullupRowNumers is shared paging state: queryFromShangtanServer reads it as the
 * start row before getUIMaintainNewsList updates it with the new page size. A single view tagged
 * "error" is how a failed fetch reaches onPostExecute, which then shows a toast instead of
 * touching the list.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.NewsActivity;
import com.daltavex.sns.activity.NewsUtils;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询消息列表并构建消息视图的异步任务
 */
public class NewsAsyncTask extends AsyncTask<String, Integer, List<View>> { 
	private static final String TAG = "NewsAsyncTask";
	private Activity mActivity;
	private RelativeLayout progressLayout;
	/**
	 * Raw response body, kept as a field so ExceptionHandler can see it when parsing fails.
	 */
	private String resultStr;
	private LinearLayout linearLayout;
	private PullToRefreshBase pullToRefreshBase;
	/**
	 * 是否为下拉刷新
	 */
	private boolean PULL_DOWN_TO_REFRESH = true;
	private String parameters;
	private Integer startNum = 0;
	private boolean isSearchAction = false;
	/**
	 * Page size passed to listMessage.
	 */
	private int count ;
	/**
	 * 是否为刷新所有消息
	 */
	private boolean refreshAllNews;
	private String fQyescode;
	
	public NewsAsyncTask(Activity activity, RelativeLayout progressLayout, 
			String parameters, LinearLayout linearLayout, boolean pullDownToRefresh, 
			PullToRefreshBase pullToRefreshBase, int count, boolean refreshAllNews, String fQyescode) {
		mActivity = activity;
		this.parameters = parameters;
		// For example, "type=chat" or "type=all&key=x" counts as a search, while a plain
		// "type=all" or "type=pubmsg" does not.
		if(parameters.indexOf("&key=") != -1 || (!parameters.contains("type=all") && !parameters.contains("type=pubmsg"))){
			//搜索查询或者查询type不是：全部或者我的动态时
			isSearchAction = true;
		}
		this.linearLayout = linearLayout;
		this.PULL_DOWN_TO_REFRESH = pullDownToRefresh;
		this.pullToRefreshBase = pullToRefreshBase;
		this.progressLayout = progressLayout;
		this.count = count;
		this.refreshAllNews = refreshAllNews;
		this.fQyescode = fQyescode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The progress overlay is shown only for non-pull loads; a pull gesture shows its own
		// indicator.
		if(progressLayout != null && pullToRefreshBase == null){
			progressLayout.setVisibility(LinearLayout.VISIBLE);
		}
	}
	
	@Override
	protected List<View> doInBackground(String... args) {
		List<View> list = new ArrayList<View>();
		// The error view's Reload button calls NewsActivity.load again with the same parameters
		// and pull direction.
		final View errorView = mActivity.getLayoutInflater().inflate(R.layout.error, null);
		errorView.setTag("error");
		Button reload = (Button)errorView.findViewById(R.id.reload);
		reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				errorView.setVisibility(LinearLayout.GONE);
				((NewsActivity) mActivity).load(parameters, PULL_DOWN_TO_REFRESH, null, false, progressLayout);
			}
		});

		if(pullToRefreshBase != null && !PULL_DOWN_TO_REFRESH){
			//上拉加载更多
			startNum = linearLayout.getChildCount() + 1;
		} 
		String jsonStr = queryFromShangtanServer();
		if(jsonStr == null){
			list.clear();
			list.add(errorView);
		} else {
			List<Map<String, String>> newsList ;
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// A "result" other than the string "true" is treated like a failed fetch.
				if(!"true".equals(jsonObj.getString("result"))){
					list.clear();
					list.add(errorView);
					return list;
				} else {
					newsList = getUIMaintainNewsList(jsonObj.getJSONArray("content").toString());
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				list.clear();
				list.add(errorView);
				return list;
			}
			// Every map must carry an id by now; a missing one throws a RuntimeException that this
			// method does not catch.
			for(Map<String, String> map : newsList) {
				String newsid = map.get("id");
				if(StringUtil.isNull(newsid)) {
					Log.e(TAG, "NEWSID is null!!");
					throw new RuntimeException("news is is null!!!!!");
				}
				View v = NewsUtils.buildNews(map, (NewsActivity)mActivity, true);
				list.add(v);
			}
		}
		return list;
	}

	/**
	 * @description 获得需要UI界面维护的新闻列表
	 * @param jsonArrayStr
	 * @throws JSONException
	 */
	private List<Map<String, String>> getUIMaintainNewsList(String jsonArrayStr) throws JSONException {
		List<Map<String,String>> newsList = new ArrayList<Map<String, String>>();

		JSONArray jsonArray = new JSONArray(jsonArrayStr);

		/*******************************************分页设置：记录服务器返回的rootid数，如果为下拉刷新，则页码为刷新创建
		 * 如果为上拉加载更多，则在页码追加数据 ********************************************/
		if (PULL_DOWN_TO_REFRESH) {
			((NewsActivity) mActivity).pullupRowNumers = jsonArray.length();
		} else {
			((NewsActivity) mActivity).pullupRowNumers = ((NewsActivity) mActivity).pullupRowNumers
					+ jsonArray.length();
		}

		NewsService newsService = new NewsService(mActivity);
		//当非搜索查询和下拉刷新的情况下，删除标识为未被控制的和被控制的
		if (!isSearchAction && PULL_DOWN_TO_REFRESH) {
			if(parameters.contains("type=all")){
				//	删除所有消息中已经同步的消息
				newsService.delSynchronizedNews();
			}
			if(parameters.contains("type=pubmsg")){
				//	删除我的动态中已经同步的消息
				newsService.delSynchronizedMyNews();
			}
		}
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject msg = jsonArray.getJSONObject(i);

			String rootid = msg.getString("rootid");
			//将返回的结果并装为map对象
			Map<String, String> map = newJson2Map(msg);
			newsList.add(map);
			// "My news" rows are kept in a second table, and rows whose lock is "true" are not
			// overwritten.
			if (parameters.contains("type=pubmsg") && !isSearchAction) {
				Map<String, String> oldMyNews = newsService.getMyNewsByRootMsgIdentity(rootid);
				if(oldMyNews == null){
					//根据rootId查询本地记录，没有保存本地
					newsService.saveMyNews(map);
				} else {
					if(!"true".equals(oldMyNews.get("lock"))){
						//更新为最新消息
						newsService.updateMyNewsByRootId(rootid, map);
					}
				}
			}
			//将取的数据存入数据库
			Map<String, String> oldNews = newsService.getNewsByRootMsgIdentity(rootid);
			// A new row gets the id returned by saveNews, and an existing row keeps its local id,
			// so views always refer to local rows.
			if(oldNews == null) {
				//没有保存本地
				map.put("id", String.valueOf(newsService.saveNews(map)));
			} else {
				if(!"true".equals(oldNews.get("lock"))){
					//如果没有被人为控制
					//则更新为最新的消息
					newsService.updateNewsByRootId(rootid, map);
					//更新最新的消息为map对象
					// The map keeps the new values and takes the local row's id.
					map.put("id", oldNews.get("id"));
				} else {
					//要显示的消息的id
					map.put("id", oldNews.get("id"));
				}
			}
		}
		
		List<Map<String, String>> uiMaintainNewsList;
		// For non-search all and pubmsg queries the whole local table is shown, not just this
		// page; other queries show only the server rows.
		if(parameters.contains("type=all") && !isSearchAction){
			//查询所有消息
			uiMaintainNewsList = newsService.getAllNews();
		} else if (parameters.contains("type=pubmsg") && !isSearchAction){
			//查询我的动态中的所有消息
			uiMaintainNewsList = newsService.getAllNewsInMyNews();
		} else {
			//直接返回所有的
			uiMaintainNewsList = newsList;
		}
		return uiMaintainNewsList;
	}

	/**
	 * Converts one server message into the flat string map used for storage and view building.
	 * Keys read with getString, getInt or getLong are required and throw JSONException when
	 * absent. username, reply, summary, cpcode, createTime, name_ver, avatar_ver and lastUser are
	 * optional with defaults. For example, username "Li" with a null reply gives reply "Li:". The
	 * map always starts with lock "false" and msgId "-1".
	 */
	public static Map<String, String> newJson2Map(JSONObject msg) throws JSONException {
		int unread = msg.getInt("unread");//是否已读
		String rootid = msg.getString("rootid");
		String username = msg.isNull("username") ? "" : msg.getString("username");//最后回复人name
		
		String reply = username+":"+(msg.isNull("reply") ? "" : msg.getString("reply"));//最后回复人name和回复信息
		String summary = "";
		if(msg.has("summary")) {
			summary = msg.getString("summary");//回复信息
		}
		
		String smry = msg.getString("smry");//摘要
		String external = msg.getString("external");//消息类型
		String companycode = msg.isNull("cpcode") ? "" : msg.getString("cpcode");
		
		Long updateTime = msg.getLong("updateTime");
		Long createTime = msg.isNull("createTime") ? System.currentTimeMillis() : msg.getLong("createTime");
		String createUser = msg.getString("createUser");
		
		Map<String, String> map = new HashMap<String, String>();
		if(msg.has("name_ver")){
			map.put("name_ver", msg.getString("name_ver"));
		}else{
			map.put("name_ver", "0");
		}
		if(msg.has("avatar_ver")){
			map.put("avatar_ver", msg.getString("avatar_ver"));
		}else{
			map.put("avatar_ver", "0");
		}
		String createUserName = msg.getString("createUserName");//创建人姓名
		String lastUser = "";
		if(msg.has("lastUser")){
			lastUser = msg.getString("lastUser");//最后回复人loginId
		}
		map.put("lastUser", lastUser);
		map.put("createUserName", createUserName);//创建人姓名
		map.put("cpcode", companycode);//cpcode
		map.put("createUser", createUser);//创建人
		map.put("rootid", rootid);
		map.put("external", external);//消息类型
		// Only external "2" gives sendStatus "false".
		if(external != null && !external.equals("2")){//2是系统消息
			map.put("sendStatus", "true");//发送状态
		} else {
			map.put("sendStatus", "false");//发送状态
		}
		map.put("status", "normal");//状态
		map.put("smry", smry);//smry摘要
		map.put("reply", Utils.replaceHTMLChars(reply));//当前人名字+回复内容
		map.put("summary", Utils.replaceHTMLChars(summary));//回复的内容
		map.put("msgId", "-1");
		map.put("unread", String.valueOf(unread));//是否为已读
		map.put("username", username);//最后回复人姓名
		map.put("ownerQyescode", msg.getString("ownerQyescode"));//拥有者企业圈id
		map.put("serverCode", msg.getString("serverCode"));//服务器标识
		map.put("updateTime", String.valueOf(updateTime));//更新时间
		map.put("createTime", String.valueOf(createTime));//创建时间
		map.put("lock", "false");//是否被人为控制
		return map;
	}

	/**
	 * @description 从服务器查询数据,此方法一定是放在异步线程执行的
	 */
	private String queryFromShangtanServer() {
		String result = null;
		try {
			int startRowNumber;
			// A pull-down refresh always restarts at row 0, and a pull-up continues after the rows
			// already counted.
			if (PULL_DOWN_TO_REFRESH) {
				startRowNumber = 0;
			} else {
				startRowNumber = ((NewsActivity) mActivity).pullupRowNumers;
			}

			HttpResponse httpResponse ;
			// Chat queries use the overload that takes an extra argument.
			if(this.parameters.contains("type=chat")) {
				httpResponse = ApplicationServiceInvoker.listMessage(startRowNumber, count, this.parameters, fQyescode,"聊天");
			} else {
				httpResponse = ApplicationServiceInvoker.listMessage(startRowNumber, count, this.parameters,fQyescode);
			}
			
			if (HttpUtil.isAvaliable(httpResponse)) {
				resultStr = EntityUtils.toString(httpResponse.getEntity());

				String jsonStr = resultStr.toString();
				result = new String(jsonStr.getBytes("UTF-8"));
			} else {
				// A null return is turned into the error view by doInBackground.
				Log.e(TAG, "网上返回值不是200");
			}
		} catch (Exception e) {
			ExceptionHandler.handle(mActivity, TAG, e, resultStr);
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<View> result) {
		super.onPostExecute(result);

		if(pullToRefreshBase != null){
			pullToRefreshBase.dataLoaded();
		}
		if(progressLayout != null){
			progressLayout.setVisibility(LinearLayout.INVISIBLE);
		}
		// A refresh of all messages finishing while the activity shows another type leaves the
		// list untouched.
		if (refreshAllNews && !((NewsActivity) mActivity).type.equals("all")) {
			//在当前界面如果刷新所有，但是当前界面显示的type不为all，则直接返回
			return;
		}
		if(result.size() == 1){
			View v = result.get(0);
			if(v.getTag() != null && "error".equals(v.getTag().toString())){
				Toast.makeText(mActivity, R.string.request_failed, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		if (PULL_DOWN_TO_REFRESH) {
			// Only a pull-down refresh clears the list; a pull-up appends.
			linearLayout.removeAllViews();
		}
		if(result.size()==0){
			Toast.makeText(mActivity, "没有数据", Toast.LENGTH_SHORT).show();
		}
		for (View v : result) {
			// An existing child with the same tag is replaced rather than duplicated.
			View oldView = linearLayout.findViewWithTag(v.getTag());
			if(oldView != null) {
				linearLayout.removeView(oldView);
			}
			linearLayout.addView(v);
		}
		linearLayout.invalidate();
		// 重绘
		((ScrollView) linearLayout.getParent().getParent()).invalidate();
		if (pullToRefreshBase != null) {
			if (!PULL_DOWN_TO_REFRESH) {
				// 上拉加载更多后滚动到原有内容的底部
				if (mActivity.getClass().equals(NewsActivity.class)) {
					((NewsActivity) mActivity).scrollTo(linearLayout
							.getHeight());
				}

			} else {
				if (mActivity.getClass().equals(NewsActivity.class)) {
					((NewsActivity) mActivity).scrollTo(0);
				}
			}
		}

	}
	
}

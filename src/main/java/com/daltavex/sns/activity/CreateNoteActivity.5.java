package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.DoTaskAsyncTask;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for composing a note from a form: it gathers the receivers, alarms, attachments, images
 * and audio shown in its layouts and either saves them locally or, for process forms, hands them
 * to DoTaskAsyncTask.
 */
public class CreateNoteActivity extends DaltavexActivity implements
		OnOptionsSelectedLinstener, SensorEventListener {

	public LinearLayout alarmLayout;
	public LinearLayout attachImgLayout;
	public LinearLayout attachmentLayout;
	public ImageButton audioBtn;
	private LinearLayout ll_rootlayout;
	private boolean shareFromMySelf;
	private String title;
	private TextView titleTextView;
	public List<Bitmap> recycleBitmapList = new ArrayList<Bitmap>();
	private String modifyTimestamp = "0";
	private String formModifyTime = "0";

	public PopupWindow selectPopupWindow = null;
	public String formName;// 当前节点对应的表单名称
	// 接收者信息
	public JSONArray receiverInfo = new JSONArray();
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();
	private boolean isOriginalReceiverEmpty = true;//接收者是否是空的，默认是空的
	// 是否从别的应用分享过来的。
	public boolean fromOtherApps = false;


	public String fid;// 表单id
	public String msgId;// 如果是草稿则会带过来msgid
	public String qyescode;
	public String formType;
	private String assignedEmpsStr = "";
	Map<String, String> syncMap = null;// 保存到同步表中,传过去产生消息
	private String rootid;
	private String typecode;

	/**
	 * 
	 * @param recentContact
	 *            是否将选中人记录到最近联系人
	 * @param processassembly
	 *            流程子节点名
	 * @param current_node
	 *            当前流程已执行到那个节点了
	 */
	private void saveDataToDatabase(JSONArray contentValue, String state,
			boolean notifyMode, boolean recentContact, String processassembly,
			String current_node) {
		Map<String, String> msgMap = new HashMap<String, String>();
		Map<String, String> newsMap = new HashMap<String, String>();
		Map<String, String> myNewsMap = new HashMap<String, String>();

		msgMap.put("receiverInfo", receiverInfo.toString());
		msgMap.put("cpcode", qyescode);
		msgMap.put("fromType", "1");
		msgMap.put("fid", fid);
		msgMap.put("title", title);
		msgMap.put("location", state);
		msgMap.put("modifyTimestamp", modifyTimestamp);
		msgMap.put("formModifyTime", formModifyTime);
		// 处理提醒信息
		int count = alarmLayout.getChildCount();
		JSONArray alarmJsonArray = new JSONArray();
		// Each alarm row keeps its data as JSON text in its tag; rows whose tag does not parse are
		// dropped without notice.
		for (int i = 0; i < count; i++) {
			try {
				JSONObject jobj = new JSONObject(alarmLayout.getChildAt(i)
						.getTag().toString());
				alarmJsonArray.put(jobj);
			} catch (JSONException e) {
			}
		}
		msgMap.put("alarm", alarmJsonArray.toString());

		msgMap.put("status", "working");
		newsMap.put("status", "working");
		myNewsMap.put("status", "working");
		if (!notifyMode)
		{
			msgMap.put("sendStatus", "true");
			newsMap.put("sendStatus", "true");
			myNewsMap.put("sendStatus", "true");
		} else {

			// Only a brand-new draft (no msgId, or "-1") gets sendStatus "false"; re-saving an
			// existing draft leaves sendStatus out of all three maps.
			if (msgId == null || "-1".equals(msgId))// 新创建的草稿
			{
				msgMap.put("sendStatus", "false");
				newsMap.put("sendStatus", "false");
				myNewsMap.put("sendStatus", "false");
			}

			// In notify (draft) mode the receivers are stored as an empty list when the post has
			// no rootid or started with no receivers, so a draft never carries receivers it did
			// not begin with.
			if (StringUtil.isNull(rootid) || isOriginalReceiverEmpty)//说明是发表的原贴，同时是草稿，则接收人是空
				msgMap.put("receiverInfo", "[]");
		}

		msgMap.put("createTime", String.valueOf(System.currentTimeMillis()));
		msgMap.put("username", QyesApp.employeeName);
		msgMap.put("summary", titleTextView.getText().toString());// 表单类型
		msgMap.put("content", contentValue.toString());
		msgMap.put("createUser", QyesApp.curAccount);

		msgMap.put("favorite", "false");
		msgMap.put("lock", "true");
		JSONArray attarr = new JSONArray();
		try {
			int attach_count = attachmentLayout.getChildCount();
			for (int i = 0; i < attach_count; i++) {
				Object obj = attachmentLayout.getChildAt(i).getTag();
				if (obj != null) {
					// A String tag is a local file path not yet uploaded; a Map tag is an
					// attachment already described and is copied as JSON.
					if (obj instanceof String) {
						JSONObject jobj = new JSONObject();
						jobj.put("un_upload", true);
						jobj.put("path", obj.toString());
						attarr.put(jobj);
					} else if (obj instanceof Map) {
						JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
						attarr.put(jobj);
					}
				}
			}
			int img_count = attachImgLayout.getChildCount();
			for (int i = 0; i < img_count; i++) {
				Object obj = attachImgLayout.getChildAt(i).getTag();
				if (obj != null) {
					if (obj instanceof String) {
						JSONObject jobj = new JSONObject();
						jobj.put("un_upload", true);
						jobj.put("path", obj.toString());
						attarr.put(jobj);
					} else if (obj instanceof Map) {
						JSONObject jobj = new JSONObject(JSON.toJSONString(obj));
						attarr.put(jobj);
					}
				}
			}

			Object s = audioBtn.getTag();
			if (s != null) {
				if (s instanceof String) {
					JSONObject jobj = new JSONObject();
					jobj.put("un_upload", true);
					String str = s.toString();
					// The audio tag holds "path,duration", e.g. "/sdcard/a.amr,12" gives path
					// "/sdcard/a.amr" and timeLong "12"; a tag with no comma makes indexOf return
					// -1 and substring throw.
					jobj.put("path", str.substring(0, str.indexOf(",")));
					jobj.put("timeLong",str.substring(str.indexOf(",") + 1));
					attarr.put(jobj);
				} else if (s instanceof Map) {
					JSONObject jobj = new JSONObject(JSON.toJSONString(s));
					attarr.put(jobj);
				}
			}

		} catch (JSONException e) {
			Log.e("CreateNoteActivity", e.getMessage());
			Toast.makeText(this, "创建附件JSONArray失败", Toast.LENGTH_SHORT).show();
			// Leaving here means no msg, news or sync row is written for this attempt.
			return;
		}
		String theNewsSummary = title;
		msgMap.put("attachment", attarr.toString());
		// --------------- for news table ----------
		newsMap.put("unread", "0");
		// Only a top-level post (no rootid) gets a reply line, e.g. "Alice:Weekly report".
		if (rootid == null || "".equals(rootid))// 如果是在表单列表发表的帖子则要置reply信息
		{
			newsMap.put("reply", QyesApp.employeeName + ":" + theNewsSummary);
			myNewsMap.put("reply", QyesApp.employeeName + ":" + theNewsSummary);
		}

		newsMap.put("summary", theNewsSummary);
		newsMap.put("createUserName", QyesApp.employeeName);
		newsMap.put("smry", titleTextView.getText().toString());
		newsMap.put("cpcode", QyesApp.qyescode);
		newsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
		newsMap.put("createTime", String.valueOf(System.currentTimeMillis()));
		newsMap.put("createUser", QyesApp.curAccount);
		newsMap.put("serverCode", qyescode);
		// 在myNewsMap中添加记录
		myNewsMap.put("unread", "0");
		myNewsMap.put("summary", theNewsSummary);
		myNewsMap.put("createUser", QyesApp.curAccount);
		myNewsMap.put("createUserName", QyesApp.employeeName);
		myNewsMap.put("smry", titleTextView.getText().toString());
		myNewsMap.put("cpcode", QyesApp.qyescode);
		myNewsMap.put("updateTime", String.valueOf(System.currentTimeMillis()));
		myNewsMap.put("createTime", String.valueOf(System.currentTimeMillis()));
		myNewsMap.put("createUser", QyesApp.curAccount);
		myNewsMap.put("serverCode", qyescode);
		MsgService msgService = new MsgService(this);
		NewsService newsService = new NewsService(this);

		// Form type "0" is a plain form saved locally; any other type is a process form, sent
		// through DoTaskAsyncTask and not written locally by this method.
		if (formType.equals("0"))// 非流程表单
		{
			newsMap.put("external", "2");
			myNewsMap.put("external", "2");
			// The TUWEN form overrides the plain-form external value "2" with "4".
			if (formName.equals(QyesApp.TUWEN)) {
				newsMap.put("external", "4");
				myNewsMap.put("external", "4");

			}
			newsMap.put("lock", "true");
			myNewsMap.put("lock", "true");
			syncMap = new HashMap<String, String>();
			syncMap.put("type", "message");
			// A msgId other than null or "-1" means the note came from a draft, so its existing
			// msg and news rows are updated instead of inserted.
			if (msgId != null && !("-1".equals(msgId)))// 如果是草稿而来的则要更新消息
			{
				msgService.getMsgById(msgId);
				msgService.updateMsg(msgId, msgMap);
				newsMap.put("msgId", String.valueOf(msgId));
				newsService.updateNewsByMsgId(msgId, newsMap);
				myNewsMap.put("msgId", String.valueOf(msgId));
				newsService.updateMyNewsByMsgId(msgId, myNewsMap);
			} else {

				long temp = msgService.saveMsg(msgMap);
				// saveMsg returns -1 on insert failure; stopping here keeps news rows from
				// pointing at a message that does not exist.
				if (temp == -1) {
					Toast.makeText(this, "保存失败,插入时发生数据库错误",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The new row id becomes msgId so that the sync entry and both broadcasts refer to
				// the saved message.
				msgId = String.valueOf(temp);
				newsMap.put("msgId", String.valueOf(msgId));
				newsService.saveNews(newsMap);
				myNewsMap.put("msgId", String.valueOf(msgId));
				newsService.saveMyNews(myNewsMap);
				// Form news is kept only for new messages that have a typecode, and it copies the
				// news columns plus typecode.
				if(typecode!=null){
				    FormNewsService formNewsService = new FormNewsService();
				    Map<String,String> map = new HashMap<String, String>();
                    map.putAll(newsMap);
                    map.put("typecode",typecode);
                    formNewsService.saveFormNews(map);
				}
			}
			// The sync entry starts as "unhandled" so the home page can pick it up and turn it
			// into a message.
			syncMap.put("msgId", String.valueOf(msgId));
			syncMap.put("status", "unhandled");
			newsService.tryAddSync(syncMap);// 尝试增加主页同步事件

			// Recent contacts are recorded only for group sends (more than one entry) and only for
			// entries marked selected; the empty placeholder entry for group selection is skipped.
			if (peopleList.size() > 1 && recentContact)// 如果是群发需要将接收人列表作为最近联系人保存起来
			{
				List<Map<String, String>> recentList = new ArrayList<Map<String, String>>();
				Iterator<Map<String, String>> ite = peopleList.iterator();
				while (ite.hasNext()) {
					Map<String, String> map = ite.next();
					if (map.isEmpty()
							|| !map.containsKey("selected")
							|| !"true".equals(map.get("selected")))// 集合中可能有一个空元素就是群发选择人员
						continue;
					// Every selected contact gets the same save time as its last-used time.
					map.put("usedTime",
							String.valueOf(System.currentTimeMillis()));// 设置一个最近联系时间
					recentList.add(map);
				}
				FriendService friendService = new FriendService(this);
				friendService.batchUpdatingFriend(recentList);
			}
			// The result and broadcasts go out before bitmaps are recycled and the screen closes,
			// so listeners see the saved msgId.
			setResult(Activity.RESULT_OK);
			NewsUtils.sendBroadCastToNewsListActivity(this, msgId);
			Intent intent2 = new Intent();
			intent2.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
			intent2.putExtra("msgId", msgId);
			sendBroadcast(intent2);

			recycleBitmap();
			if (fromOtherApps) {
				// Shared from inside this app: the share flag is cleared and the app's own launch
				// screen is brought to the front.
				if(shareFromMySelf){
					SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		        	sharedPref.edit().remove("shareFromMySelf").commit();
		        	Intent i = getBaseContext().getPackageManager()
		            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
		        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	startActivity(i);
		        	finish();
				}else{
					// Shared from another app: the user chooses between going back to that app and
					// staying in this one.
					final Dialog dialog = new Dialog(this,
							R.style.confirm_dialog);
					LinearLayout layout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.dialog_from_del_or_update, null);
					((TextView) layout.findViewById(R.id.modify_form_type))
							.setText(R.string.go_back_to_other_app);
					((TextView) layout.findViewById(R.id.delete_form_type))
							.setText(R.string.stay_in_thingtalk);
					dialog.setContentView(layout);
					dialog.show();
					layout.findViewById(R.id.modify_form_type)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									SharedPreferences sharedPref = CreateNoteActivity.this
											.getSharedPreferences(
													"shangtan_cn", MODE_PRIVATE);
									// Marks the session as logged in before finishing so that
									// returning to the other app does not ask for login again.
									sharedPref.edit()
											.putBoolean("logined", true)
											.commit();
									CreateNoteActivity.this.finish();
								}
							});
					layout.findViewById(R.id.delete_form_type)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Intent i = getBaseContext()
											.getPackageManager()
											.getLaunchIntentForPackage(
													getBaseContext()
															.getPackageName());
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);
									CreateNoteActivity.this.finish();
								}
							});
				}
			} else
				finish();
		} else // 流程表单处理
		{
			newsMap.put("external", "3");// 流程
			myNewsMap.put("external", "3");// 流程
			newsMap.put("lock", "false");// 流程可以修改
			myNewsMap.put("lock", "false");// 流程可以修改
			msgMap.put("bizType", "流程表单");
			msgMap.put("lock", "false");// false为可修改.
			// Process forms need the network; offline, only a toast is shown and nothing is saved.
			if (Utils.networkAvailable(this)) {
				DoTaskAsyncTask doTask = new DoTaskAsyncTask(this,
						fid, null, state, processassembly, current_node, msgMap,
						newsMap, myNewsMap, title, "new", null, qyescode,
						assignedEmpsStr, "0");
				doTask.execute(new String[] { contentValue.toString() });
			} else {
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}



	/**
	 * Recycles every tracked bitmap that is still live; the list itself is kept, and recycling
	 * twice is avoided by the isRecycled check.
	 */
	public void recycleBitmap() {
		for (Bitmap bm : recycleBitmapList) {
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
		System.gc();
	}


	/**
	 * Uses the value of the first content item, cut to 30 characters, e.g. a 45-character value
	 * gives its first 30; an empty array or missing key yields "".
	 */
	private String getSmaryFromContent(JSONArray arr) {
		String string = "";
		try {
			string = arr.getJSONObject(0).getString("value");
			if (string.length() >= 30) {
				string = string.substring(0, 30);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Maps each content item's id to its value; if an id appears twice, the later value wins, and
	 * an item that is not a JSONObject throws ClassCastException.
	 */
	private HashMap<String, String> getContentMap(JSONArray contentValue)
			throws JSONException {
		HashMap<String, String> contentMap = new HashMap<String, String>();
		for (int i = 0; i < contentValue.length(); i++) {
			JSONObject o = (JSONObject) contentValue.get(i);
			contentMap.put(o.getString("id"), o.getString("value"));
		}
		return contentMap;
	}

	/**
	 * The keyboard is hidden first so it does not cover the template popup, which is shown at the
	 * top of the root layout.
	 */
	public void typeClick(View v) {
		if (getCurrentFocus() != null)
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		createSelectPopwindow();
		selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
		titleTextView.setText(R.string.choose_note_template);
		// The type button is hidden while the template list is open.
		findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
		rebuildContentViewOfFormTypePopWindow();
		expandListView(qyescode);
	}

}

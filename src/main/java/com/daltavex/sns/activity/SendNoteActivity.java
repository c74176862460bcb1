/*
 * Shows one outgoing note and its delivery state. onCreate takes a news id from the launching
 * Intent and loads that news row. It then loads the matching message row, by its root identity
 * when the news row has a rootid and by msgId otherwise. buildMsg renders the body, the
 * attachments (split into an image grid, one audio button and a list of file rows), the creation
 * time and a tappable location. initPeopleGrid fills the receiver grid. operate re-queues a failed
 * send. A MsgSentReceiver is registered in onCreate and unregistered in onDestroy, with isRegisted
 * guarding the pair.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.adapter.PeopleGridViewAdapter;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.receiver.MsgSentReceiver;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.AttachUUIDUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendNoteActivity extends DaltavexActivity {

	/**
	 * Message id copied from the news row's msgId column. operate uses it to look up the message
	 * row and to update the message, news and my-news rows.
	 */
	public String msgId;
	/**
	 * When non-null, onCreate loads the message by its root identity instead of by msgId.
	 */
	private String rootid;
	private String title = "";
	private TextView titleTextView;
	private Button operateBtn;
	private TextView createTimeTextView;
	private TextView locationTextView;
	private String location;
	private WrapContentGridView wrapGridView;

	private PicturesGridViewAdapter picturesGriview;

	private PeopleGridViewAdapter peopleGridViewAdapter;
	private WrapContentGridView peopleGridView;
	private LinearLayout layout;
	
	private LinearLayout attachmentLayout;
	private LinearLayout detailLayout;
	private MsgSentReceiver receiver;
	/**
	 * The news row loaded in onCreate. buildMsg and its click listeners read serverCode from it,
	 * so it is assigned before either lookup branch calls buildMsg.
	 */
	private Map<String, String> m;
	private ImageButton audioBtn;
	private Button favoriteBtn;
	/**
	 * Favorite state kept as the text "true" or "false". It is toggled by the popup's favorite row
	 * and by the favorite button, separately from the boolean that onCreate passes to buildMsg.
	 */
	private String favorite = "false";
	private Button saveBtn;
	
	private static final String TAG = "SendNoteActivity";

	private List<String> files = new ArrayList<String>();

	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	protected int currentFontStyle = 0;
	/**
	 * Width of operateBtn, captured each time the options popup is built.
	 */
	private int pwidth = 0;

	/**
	 * False means the options popup must be (re)built on the next initOperateOptionsWindow call.
	 */
	private boolean flag = false;
	protected int currentBackImageId = 0;
	private View optionwindow;
	/**
	 * Set after registerReceiver so that onDestroy unregisters the receiver at most once.
	 */
	private boolean isRegisted = false;

	private List<Bitmap> listBm = new ArrayList<Bitmap>();

	protected int getFontStyle() {
		// Font style id is read from the "shangtan_cn" preferences. R.style.normal_font_style is
		// the fallback when no value has been stored.
		SharedPreferences setting = getSharedPreferences("shangtan_cn",
				Context.MODE_PRIVATE);
		return setting.getInt("fontStyle", R.style.normal_font_style);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated
		// send_note views pick up the chosen font style.
		currentFontStyle = getFontStyle();
		setTheme(currentFontStyle);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_note);

		MsgService msgService = new MsgService(this);

		NewsService newsService = new NewsService(this);

		// 获取传递过来的newsid
		String paraNewsId = this.getIntent().getStringExtra("newsid");
		// 根据paraNewsId在news表中获取对应字段信息
		Map<String, String> news = newsService.getNewsById(paraNewsId);

		peopleGridView = (WrapContentGridView) findViewById(R.id.people_gridview);
		detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
		favoriteBtn = (Button) findViewById(R.id.favorite);
		saveBtn = (Button) findViewById(R.id.save_btn);
		layout = (LinearLayout) findViewById(R.id.layout);

		operateBtn = (Button) findViewById(R.id.operate);
		wrapGridView = (WrapContentGridView) layout
				.findViewById(R.id.pictures_gridview);
		// Builds the title as the news summary plus the sending label in parentheses. For example,
		// "Report" and "Sending" give "Report(Sending)". buildMsg overwrites it with the
		// sent_failed text when the status is "failed".
		title = news.get("smry")
				+ "("
				+ this.getResources().getString(R.string.sending) + ")";

		audioBtn = (ImageButton) findViewById(R.id.audioBtn);
		attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLayout);
		
		locationTextView = (TextView) findViewById(R.id.location);
		createTimeTextView = (TextView) findViewById(R.id.createTime);

		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(title);

		msgId = news.get("msgId");
		// m must be set here, before buildMsg runs, because buildMsg reads serverCode from it.
		m = news;
		rootid = news.get("rootid");

		if (rootid != null) {
			// 根据rootid获取消息体
			Map<String, String> map = msgService
					.getMsgByRootMsgIdentity(rootid);
			location = map.get("location");
			// An empty map means no message row was found; the screen then keeps only the title
			// and empty views.
			if (map.size() != 0) {
			try {
				// In this branch the status argument comes from the "status" column, as in the msgId
				// branch below.
				buildMsg(map.get("content"),
						Boolean.parseBoolean(map.get("favorite")),
						map.get("messageId"), map.get("attachment"),
						map.get("location"), map.get("bizType"),
						map.get("createUser"), map.get("createTime"),
						map.get("status"), map.get("isLock"));
				// Receivers are rendered only after buildMsg succeeds. A JSONException from
				// buildMsg skips the receiver grid and shows the error as a toast.
				String receiverstr = map.get("receiverInfo");
				initPeopleGrid(receiverstr);
			} catch (JSONException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, e.getMessage());
			}
			}
		} else {
			// 根据msgId获取消息体
			Map<String, String> map = msgService.getMsgById(msgId);
			if (map.size() != 0) {
				try {
					buildMsg(map.get("content"),
							Boolean.parseBoolean(map.get("favorite")),
							map.get("messageId"), map.get("attachment"),
							map.get("location"), map.get("bizType"),
							map.get("createUser"), map.get("createTime"),
							map.get("status"), map.get("isLock"));
					String receiverstr = map.get("receiverInfo");
					initPeopleGrid(receiverstr);
				} catch (JSONException e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
					Log.e(TAG, e.getMessage());
				}
			}
		}

		// The receiver is given this activity and listens for the custom MsgSentReceiver action.
		receiver = new MsgSentReceiver(this);
		IntentFilter intentFilter = new IntentFilter(
				"com.daltavex.sns.receiver.MsgSentReceiver");
		registerReceiver(receiver, intentFilter);
		isRegisted = true;
	}

	/**
	 * Retry path. It marks the message, news and my-news rows "working", queues a sync entry of
	 * type "message" with status "unhandled" for msgId, then closes the screen.
	 */
	public void operate(View v) {
		Map<String, String> syncMap = new HashMap<String, String>();
		syncMap.put("msgId", String.valueOf(msgId));
		MsgService msgService = new MsgService(this);
		Map<String, String> parentMap = msgService.getMsgById(msgId);
		String rootid = parentMap.get("rootid");

		syncMap.put("type", "message");
		syncMap.put("status", "unhandled");

		Map<String, String> map = new HashMap<String, String>();
		map.put("status", "working");
		// The same one-entry map ({status: working}) is reused for all three row updates.
		msgService.updateMsg(msgId, map);

		NewsService svc = new NewsService(this);
		svc.updateNewsByMsgId(msgId, map);
		svc.updateMyNewsByMsgId(msgId, map);

		NewsService newsService = new NewsService(this);
		newsService.tryAddSync(syncMap);
		finish();
	}

	// --------------更多的下拉列表-------------------
	private PopupWindow selectPopupWindow = null;

	/**
	 * 初始化操作选项菜单
	 */
	private void initOperateOptionsWindow() {
		// Runs initWedget at most once per call. The favorite click in the popup resets flag, so
		// the next call rebuilds the popup and its label reflects the new favorite value.
		while (!flag) {
			initWedget();
			flag = true;
		}
	}

	private void initWedget() {
		int width = operateBtn.getWidth();
		pwidth = width;
		initPopuWindow();
	}

	/**
	 * 获取PopupWindow实例
	 * 
	 */
	private void initPopuWindow() {
		optionwindow = this.getLayoutInflater()
				.inflate(R.layout.operate, null);
		optionwindow.findViewById(R.id.favoriteLayout).setVisibility(View.VISIBLE);
		optionwindow.findViewById(R.id.modifyLayout).setVisibility(View.VISIBLE);

		optionwindow.findViewById(R.id.modifyLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPopupWindow.dismiss();
					}
				});

		// The favorite row's label is fixed when the popup is built: the cancel text if favorite
		// is "true", the plain favorite text otherwise.
		if (favorite != null && favorite.equals("true")) {
			((TextView) optionwindow.findViewById(R.id.favorite))
					.setText(R.string.favorite_cancel);
		} else {
			((TextView) optionwindow.findViewById(R.id.favorite))
					.setText(R.string.favorite);
		}

		optionwindow.findViewById(R.id.favoriteLayout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPopupWindow.dismiss();

						// Clearing flag forces initOperateOptionsWindow to rebuild the popup,
						// because the label set above is now stale.
						SendNoteActivity.this.flag = false;
						if (favorite != null && favorite.equals("true")) {
							favorite = "false";
						} else {
							favorite = "true";
						}

					}
				});

		// The popup is focusable. With outside touches enabled and a background drawable set, a
		// tap outside the popup dismisses it.
		selectPopupWindow = new PopupWindow(optionwindow,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		selectPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {

			}
		});
		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Rebuilds the message body area from one message row. It throws JSONException when
	 * attachments is not a valid JSON array text, and onCreate's callers turn that into a toast.
	 */
	public void buildMsg(String content, boolean favorite, String messageId,
			String attachments, String location, String bizType,
			String createUser, String createTime, String status,
			String isLock) throws JSONException {

		// Clearing both containers first keeps a repeated call from duplicating text blocks and
		// attachment rows.
		detailLayout.removeAllViews();
		attachmentLayout.removeAllViews();

		// Only "failed" shows the failure title and the operate button used to retry. Any other
		// status, including null, shows the sending indicator.
		if ("failed".equals(status)) {
			titleTextView.setText(R.string.sent_failed);
			operateBtn.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sending).setVisibility(View.VISIBLE);
		}

		audioBtn.setVisibility(View.GONE);

		WidgetUtil.buildTextViewOfMsg(this, detailLayout, content, location,
				bizType, createUser, m.get("serverCode"));
		JSONArray attachment = new JSONArray(attachments);
		if (attachment.length() == 0) {
			wrapGridView.setVisibility(View.GONE);
		}
		if (attachment.length() > 0) {
			final List<String> imgList = new ArrayList<String>();
			for (int i = 0; i < attachment.length(); i++) {
				final JSONObject attach = attachment.getJSONObject(i);
				String name;
				// Entries flagged un_upload carry a local path, so their name is its last segment.
				// For example, "/sdcard/x/a.JPG" gives "a.JPG", which then matches ".jpg" after
				// lowercasing.
				if (attach.has("un_upload")) {
					String path = attach.getString("path");
					name = path.substring(path.lastIndexOf(File.separator) + 1);
				} else {
					name = attach.getString("name");
				}
				// Classification is by file suffix only: jpg, png, jpeg and gif go to the image
				// grid, amr to the audio button, and everything else to a file row.
				if (name.toLowerCase().endsWith(".jpg")
						|| name.toLowerCase().endsWith(".png")
						|| name.toLowerCase().endsWith(".jpeg")
						|| name.toLowerCase().endsWith(".gif")) {
					if (attach.has("un_upload")) {
						String path = AttachUUIDUtil.getFilePath(attach.getString("path"));
						imgList.add(path);
					} else {
						String fileName = attach.getString("path");
						// A localPath is preferred over building a server image URL from
						// serverCode and the stored path.
						if (attach.has("localPath")) {
							imgList.add(attach.getString("localPath"));
						} else {
							imgList.add(ApplicationFileServiceInvoker
									.getImagePath(m.get("serverCode"), fileName));
						}
					}
				} else if (name.toLowerCase().endsWith(".amr")) {
					// There is a single audio button, so each later .amr attachment rebinds it and
					// the last one wins.
					if (attach.has("un_upload")) {
						audioBtn.setVisibility(View.VISIBLE);
						((View) audioBtn.getParent())
								.setVisibility(View.VISIBLE);
						Utils.bindAudioPlayer(audioBtn, AttachUUIDUtil.getFilePath(attach.getString("path")),
								this);
					} else {
						String displayName = attach.getString("name");
						audioBtn.setVisibility(View.VISIBLE);
						((View) audioBtn.getParent())
								.setVisibility(View.VISIBLE);
						if (attach.has("localPath")) {
							Utils.bindAudioPlayer(audioBtn,
									attach.getString("localPath"), this);
						} else {
							// Without a local copy, the audio is fetched by fileNum from the
							// server identified by serverCode and bound to the button.
							Utils.downloadAmr(attach.getString("fileNum"),
									displayName, audioBtn, this,
									m.get("serverCode"));
						}
					}
				} else {
					// A file that has not been uploaded opens directly from its resolved local
					// path when its name is tapped.
					if (attach.has("un_upload")) {
						final String path = AttachUUIDUtil.getFilePath(attach.getString("path"));
						String displayName = path.substring(path
								.lastIndexOf(File.separator) + 1);
						LinearLayout itemLayout = (LinearLayout) this
								.getLayoutInflater().inflate(
										R.layout.item_attachment, null);
						itemLayout.findViewById(R.id.del).setVisibility(
								View.GONE);

						TextView tv = (TextView) itemLayout
								.findViewById(R.id.name);
						tv.setText(displayName);
						tv.setTextSize(12);
						tv.setClickable(true);
						tv.setTextColor(getResources().getColor(
								R.color.shangtan_c1));
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Utils.openFile(path, SendNoteActivity.this);
							}
						});
						attachmentLayout.addView(itemLayout);

					} else {
						// A server-side file is tracked by fileNum and display name. Both are
						// captured as final fields for the click listener.
						final String displayName = attach.getString("name");
						final String fileName = attach.getString("path");
						final String fileNum = attach.getString("fileNum");
						LinearLayout itemLayout = (LinearLayout) this
								.getLayoutInflater().inflate(
										R.layout.item_attachment, null);
						itemLayout.findViewById(R.id.del).setVisibility(
								View.GONE);

						TextView tv = (TextView) itemLayout
								.findViewById(R.id.name);
						tv.setText(displayName);
						tv.setTextSize(12);
						tv.setClickable(true);
						tv.setTextColor(getResources().getColor(
								R.color.shangtan_c1));
						tv.setTag(ApplicationFileServiceInvoker.getImagePath(
								fileName, m.get("serverCode")));
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// Order of lookup: an existing localPath first, then the
									// download cache. The cache path is
									// appDir/downloads/<account>/fileNum_displayName; for example,
									// fileNum "42" and "plan.pdf" give ".../42_plan.pdf". The file
									// is downloaded only when neither exists.
									if (attach.has("localPath")
											&& new File(
													attach.getString("localPath"))
													.exists()) {
										Utils.openFile(
												attach.getString("localPath"),
												SendNoteActivity.this);
									} else {
										String path = QyesApp.getAppDir()
												+ File.separator + "downloads"
												+ File.separator
												+ QyesApp.curAccount
												+ File.separator + fileNum
												+ "_" + displayName;

										File f = new File(path);
										if (!f.exists()) {
											Utils.downloadAttachment(
													fileNum,
													displayName,
													SendNoteActivity.this,
													m.get("serverCode"));
										} else {
											Utils.openFile(path,
													SendNoteActivity.this);
										}
									}
								} catch (JSONException e) {
									Toast.makeText(SendNoteActivity.this,
											e.getMessage(), Toast.LENGTH_LONG)
											.show();
									Log.e(TAG, e.getMessage());
								}
							}
						});
						attachmentLayout.addView(itemLayout);
					}
				}
			}
			// The image grid is shown only when at least one attachment was classified as an
			// image.
			if (imgList.size() > 0) {
				wrapGridView.setVisibility(View.VISIBLE);
				picturesGriview = new PicturesGridViewAdapter(this, imgList);
				wrapGridView.setAdapter(picturesGriview);
				wrapGridView
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int index, long id) {
								// Only grid items whose view carries a tag open the image viewer,
								// starting at the tapped position.
								if (view.getTag() != null) {
									final int position = index;
									Intent intent = new Intent(
											SendNoteActivity.this,
											StandardImageXML.class);
									List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
									for (String path1 : imgList) {
										Map<String, String> map = new HashMap<String, String>();
										if (path1.startsWith("http")) {
											map.put("large", path1);
											int i = path1.lastIndexOf('.');
											String smallUrl = path1.substring(0,
													i)
													+ "_middle"
													+ path1.substring(i);
											map.put("small", smallUrl);
										} else {
											map.put("large", path1);
										}
										pathes.add(map);
									}
									// The list is an ArrayList of HashMaps, which lets it travel
									// as a Serializable extra.
									intent.putExtra("pathes",
											(Serializable) pathes);
									intent.putExtra("position", position);

									startActivity(intent);
								}
							}
						});
			} else {
				wrapGridView.setVisibility(View.GONE);
			}
		}
		// createTime is expected as a decimal count of milliseconds since the epoch, shown in the
		// pattern's date and time form.
		SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd HH:mm");
		createTimeTextView.setVisibility(View.VISIBLE);
		createTimeTextView.setText(format.format(new Date(Long
				.parseLong(createTime))));

		// Location counts as absent when it is null, blank, or the literal text "null". In that
		// case the row and its parent are hidden.
		if (location != null && !"".equals(location.trim())
				&& !"null".equals(location)) {
			locationTextView.setVisibility(View.VISIBLE);
			((View) locationTextView.getParent()).setVisibility(View.VISIBLE);
			// Only the first element from parseLocationValue is displayed. It is HTML-escaped and
			// then underlined so it reads as a link.
			final String locationValue = WidgetUtil
					.parseLocationValue(location)[0];
			locationTextView.setText(Html.fromHtml("<u>"
					+ TextUtils.htmlEncode(String.valueOf(locationValue))
					+ "</u>"));
			locationTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// QyesApp.american selects the map screen. LocateAddressActivity receives the
					// parsed value, while AMapActivity receives the raw location string.
					if (QyesApp.american) {
						Intent intent = new Intent(SendNoteActivity.this,
								LocateAddressActivity.class);
						intent.putExtra("address", locationValue);
						startActivity(intent);
					} else {
						Intent intent = new Intent(SendNoteActivity.this,
								AMapActivity.class);
						intent.putExtra("address", location);
						startActivity(intent);
					}
				}
			});
		} else {
			locationTextView.setText("");
			locationTextView.setVisibility(View.GONE);
			((View) locationTextView.getParent()).setVisibility(View.GONE);
		}

	};

	private String receivers;
	private String sendUsers;

	/**
	 * Opens the receiver picker with request code 300 and passes sendUsers as the current
	 * selection.
	 */
	public void addpeople(View v) {
		Intent intent = new Intent(this, ReceiverActivity.class);
		intent.putExtra("selected", sendUsers);
		startActivityForResult(intent, 300);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any audio started from the audio button when the screen leaves the foreground.
		Utils.stopPlayAudio();
	}

	/**
	 * 收藏/取消
	 * 
	 * @param v
	 */
	public void favorite(View v) {
		// The view's tag must hold integer text. Tag "1" marks the item as favorite, switches to
		// the selected drawable and sets the tag to "2"; any other number clears the favorite and
		// sets the tag back to "1".
		if (Integer.parseInt(v.getTag().toString()) == 1) {
			favorite = "true";
			((Button) v).setBackgroundResource(R.drawable.favorite_selected);
			v.setTag("2");
		} else {
			favorite = "false";
			((Button) v).setBackgroundResource(R.drawable.favorite);
			v.setTag("1");
		}
	}

	/**
	 * receiverstr is the msg's receiverInfo JSON array, or a comma-separated list of
	 * "text-loginId-cpcode-value" entries. Each entry needs at least four dash-separated parts. A
	 * null or blank string gives an empty grid.
	 */
	public void initPeopleGrid(String receiverstr) {
		List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();

		if (receiverstr != null && receiverstr.trim().startsWith("[")) {
			// Text starting with "[" is parsed by fastjson as a list of string maps and used
			// as-is.
			peopleList.addAll(JSON.parseObject(receiverstr, new TypeReference<List<Map<String, String>>>() {}));
		} else if (receiverstr != null && !"".equals(receiverstr.trim())) {
			// Each comma-separated entry is split on "-". For example, "Sales-u01-c9-17" gives
			// text "Sales", loginId "u01", cpcode "c9" and value "17"; parts after the fourth are
			// ignored.
			String[] ss = receiverstr.split(",");
			for (String s : ss) {
				String[] parts = s.split("-");
				Map<String, String> map = new HashMap<String, String>();
				map.put("text", parts[0]);
				map.put("loginId", parts[1]);
				map.put("cpcode", parts[2]);
				map.put("value", parts[3]);
				peopleList.add(map);
			}
		}
		// A new adapter replaces any previous one, so the grid shows only the latest receiver
		// list.
		peopleGridViewAdapter = new PeopleGridViewAdapter(this, peopleList);
		peopleGridView.setAdapter(peopleGridViewAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering only when the flag is set keeps a second onDestroy path from unregistering
		// a receiver that is no longer registered.
		if (isRegisted) {
			unregisterReceiver(receiver);
			isRegisted = false;
		}
		if (wrapGridView != null) {
			for (int i = 0; i < wrapGridView.getChildCount(); i++) {
				// Each grid child is treated as an ImageView. Bitmaps are recycled only for images
				// whose tag does not start with "http".
				ImageView imgview = (ImageView) wrapGridView.getChildAt(i);
				if (imgview.getTag() != null
						&& !imgview.getTag().toString().startsWith("http")) {
					Utils.recycle(imgview);
				}
			}
		}
	}
}

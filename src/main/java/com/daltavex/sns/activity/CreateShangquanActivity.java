/*
 * Lets the user compose a post and publish it to a chosen column: a title, a body, pictures,
 * files, an attached article, a location and a linked product. The static helpers also serve other
 * activities. popupChooseScopeDialog fetches organizations and their columns, and
 * createItemOfCompany builds the rows. selectedColumn writes the chosen scope, spId, column and
 * company back into the calling activity's fields, picking the activity by comparing class names.
 * Admins can open a custom-column dialog to add, edit or delete columns, and each of those flows
 * ends by reopening the chooser. addResult records uploaded files in attachList, which save()
 * reads before it fetches the column's form template, posts saveMessage and stores the message
 * locally through MsgService. Drafts are written to SharedPreferences on Back and cleared after a
 * successful publish.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HttpMultipartPost;
import com.daltavex.sns.upload.HttpMultipartPost4batch;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Uploader;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state lives in instance fields that the static dialog helpers reach by casting the Activity
 * they are given. Those helpers therefore work only when the exact runtime class matches one of
 * the class-name checks.
 */
public class CreateShangquanActivity extends DaltavexActivity {
	/**
	 * Request codes are passed to startActivityForResult or to WidgetUtil.choosePicDialog.
	 * onActivityResult dispatches on them, and also on the literal codes 500, 600, 700 and 800
	 * that it handles inline.
	 */
	public static final int ATTACH_REQUEST_CODE = 100;
	public static final int PICTURES_REQUEST_BY_INTENT_CODE = 1000;
	public static final int PICTURES_REQUEST_CODE = 1001;
	private static final int TO_NEWS_LIST_REQUEST_CODE = 1002;
	private static final int TO_POIAROUND_SEARCH_REQUEST_CODE = 163;
	public static final int GALLERY_REQUEST_CODE = 400;
	public static final int TO_PRODUCT_LIST_REQUEST_CODE = 2500;
	/**
	 * Log tag used by the exception handlers in save().
	 */
	private String TAG = CreateShangquanActivity.class.getSimpleName();

	private EditText titleEditText;
	private EditText contentEditText;
	private TextView countTextView;
	/**
	 * SharedPreferences key for the body draft, built in onCreate from the environment key and the
	 * current account. Drafts therefore do not leak between environments or accounts. onKeyDown
	 * writes it and a successful save() clears it.
	 */
	private String restoreKeyOfContent;
	/**
	 * Same scheme as restoreKeyOfContent, with "_title_" in place of "_content_", for the title
	 * draft.
	 */
	private String restoreKeyOfTitle;
	private LinearLayout attachmentLayout;
	/**
	 * Local paths of the pictures and files currently shown. They are passed to FileActivity as
	 * "filepathList", and each entry is removed when its delete icon is tapped.
	 */
	private List<String> attachmentList = new ArrayList<String>();
	/**
	 * One map per uploaded attachment, appended by addResult and removed by the delete icons.
	 * save() joins the "fileId" values of these maps into the attachmentInfo field.
	 */
	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();
	/**
	 * Sent unchanged as "sendType" in the saveMessage request.
	 */
	private String sendType = "new";
	/**
	 * Holds 25 emotion drawable ids that createGridView fills by reflection. An entry whose lookup
	 * failed stays 0.
	 */
	private int[] imageIds = new int[25];
	private Dialog builder;
	/**
	 * Body length limit, shared by the live counter ("n/500") and the check in save().
	 */
	private int maximum = 500;
	private LinearLayout imgLayout;
	/**
	 * Maps each followed organization's qyescode to its short name, plus a "friend" entry. It is
	 * filled in onCreate.
	 */
	private Map<String, String> orgQyescodeMap = new HashMap<String, String>();
	/**
	 * The target organization code. It defaults to "friend", is set by selectedColumn and is reset
	 * to "friend" when the selected column is deleted. save() sends it as both tQyescode and
	 * fromQyescode, and every upload call receives it.
	 */
	private String scope = "friend";
	/**
	 * The selected column id. save() and linkedProducts refuse to continue while it is null or
	 * empty, so a column must be picked in the chooser first.
	 */
	private String spId;
	/**
	 * The "from" intent extra. When it equals NewsList4TuwenActivity's class string, onCreate
	 * uploads the passed file paths, and a successful publish relaunches the app instead of
	 * returning a result.
	 */
	private String from;
	private String scopeType = "friend";
	private int newColumnIndex = 1;
	/**
	 * Its text shows the part of the picked address before the first colon, while its tag keeps
	 * the full address string, which save() sends as "location".
	 */
	private TextView locationTextView;
	private String column;
	private String company;
	/**
	 * Article info received from the news list. save() sends it as attachArticleInfo, and removing
	 * the article resets it to "".
	 */
	private String attchArticleInfo = "";
	/**
	 * The label is rewritten by selectedColumn to "my friends" or to "company.column".
	 */
	private Button scopeBtn;
	public static final String LINKED_TEXT_KEY = "";
	public static final String LINKED_PRODUCTS_KEY = "";
	/**
	 * picPath is the file that the PICTURES_REQUEST_BY_INTENT_CODE branch checks. Saving it here
	 * keeps that branch working if the activity is recreated while another app is in front.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("picPath", picPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		picPath = savedInstanceState.getString("picPath");
	}

	/**
	 * Passed to WidgetUtil.choosePicDialog, restored from saved state, and compressed and uploaded
	 * when the camera intent returns.
	 */
	public String picPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn",
				MODE_PRIVATE);
		// A set logout_flag ends the activity before the layout is inflated. The return is needed
		// because everything below assumes the views exist.
		boolean logout = sharedPref.getBoolean("logout_flag", false);
		if (logout) {
			finish();
			return;
		}
		Utils.initUserConfig(this);
		setContentView(R.layout.create_shangquan);
		scopeBtn = (Button) findViewById(R.id.scopeBtn);
		locationTextView = (TextView) findViewById(R.id.location);
		// 附件列表
		attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLayout);
		// 图片列表
		imgLayout = (LinearLayout) findViewById(R.id.imgLayout);
		// 内容编辑框
		contentEditText = (EditText) findViewById(R.id.content);
		// 标题编辑框
		titleEditText = (EditText) findViewById(R.id.title);

		// 在内容编辑框里输入文字后，显示已经输入文字的计数器
		countTextView = (TextView) findViewById(R.id.letterCount);
		// setText in onCreate also fires this watcher, so the counter shows the restored draft's
		// length right away. For example, 12 restored characters show "12/500".
		contentEditText.addTextChangedListener(new TextWatcher() {

			private int selectionEnd;
			private CharSequence temp;
			private int selectionStart;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Keeps the text before the change. Nothing in this file reads it.
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter only reports the length. It does not truncate the text, and save()
				// enforces the limit instead.
				countTextView.setText(s.length() + "/" + maximum);
			}
		});
		// Seeds the map so the friends scope has a display name next to the followed
		// organizations.
		orgQyescodeMap.put("friend", "我的好友");
		// 读取用户已经关注的企业
		List<OrgInfoBean> list = OrgManager.getInstance().getAllOrgInfo();
		for (OrgInfoBean bean : list) {
			orgQyescodeMap.put(bean.getQyescode(), bean.getOrgShortName());
		}

		from = getIntent().getStringExtra("from");
		// When opened from the article list, the files chosen there are uploaded immediately. The
		// scope argument here is "" because no column has been chosen yet.
		if (from != null
				&& from.equals(NewsList4TuwenActivity.class.toString())) {
			@SuppressWarnings("unchecked")
			List<String> filePathList = (List<String>) getIntent()
					.getSerializableExtra("file_path");
			if (filePathList != null && filePathList.size() > 0) {
				HttpMultipartPost async = new HttpMultipartPost(this, null,
						null, -1, -1, "");
				async.execute(filePathList);
			}
		}
		// With environment key "e1" and account "u1", this gives
		// "e1_u1_content_CreateShangquanActivityText".
		restoreKeyOfContent = EnvironmentManager.getInstance()
				.getCurrentEnvironmentKey()
				+ "_"
				+ QyesApp.curAccount
				+ "_content_"
				+ CreateShangquanActivity.class.getSimpleName()
				+ "Text";
		restoreKeyOfTitle = EnvironmentManager.getInstance()
				.getCurrentEnvironmentKey()
				+ "_"
				+ QyesApp.curAccount
				+ "_title_"
				+ CreateShangquanActivity.class.getSimpleName()
				+ "Text";
		// Missing keys restore as empty strings, so a first visit starts with blank fields.
		contentEditText.setText(sharedPref.getString(restoreKeyOfContent, ""));
		titleEditText.setText(sharedPref.getString(restoreKeyOfTitle, ""));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Drafts are persisted on the Back key before super handles it. Leaving the screen in any
		// other way does not pass through here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SharedPreferences sharedPref = getSharedPreferences(
					"shangtan_cn", MODE_PRIVATE);
			// The null checks matter because the views stay unassigned when onCreate returns early
			// on logout.
			if (contentEditText != null && contentEditText.getText() != null) {
				String text = contentEditText.getText().toString();
				sharedPref.edit().putString(restoreKeyOfContent, text).commit();
			}
			if (titleEditText != null && titleEditText.getText() != null) {
				String text = titleEditText.getText().toString();
				sharedPref.edit().putString(restoreKeyOfTitle, text).commit();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 打开选择专题的对话框
	 * 
	 * @param v
	 */
	public void scope(View v) {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		popupChooseScopeDialog(this);
	}

	/**
	 * 
	 * 展示选择专区的Dialog
	 */
	@SuppressWarnings("unchecked")
	public static void popupChooseScopeDialog(final Activity activity) {
		// 如果网络不可用
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			// Each map describes one organization with the keys name, qyescode, isAdmin and sps
			// (its columns), as read by createItemOfCompany.
			private List<Map> list = new ArrayList<Map>();

			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(activity.getResources().getString(
						R.string.waiting));
				progressDialog.show();
			}

			// Returns null on success and the localized failure text otherwise. onPostExecute
			// shows the dialog only for null.
			protected String doInBackground(Void... params) {
				String msg = null;
				try {
					HttpResponse httpResponse = WebsiteServiceInvoker
							.listSquareProgram("y");
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						JSONObject jsonObject = new JSONObject(result);
						// A missing "result" key throws JSONException, which the catch below turns
						// into the same failure text.
						if (jsonObject.getString("result").equals("true")) {
							List<Map> contentList = JSON
									.parseObject(
											jsonObject.getJSONArray("content")
													.toString(),
											new TypeReference<List<Map>>() {
											});
							list.addAll(contentList);
						} else {
							msg = activity.getResources().getString(
									R.string.failed);
						}
					} else {
						msg = activity.getResources().getString(
								R.string.failed);
					}
				} catch (Exception e) {
					// Any parsing or network exception ends as the generic failure message instead
					// of reaching the UI thread.
					Log.e(activity.getClass().toString(), e.getMessage());
					msg = activity.getResources().getString(R.string.failed);
				}
				return msg;
			}

			protected void onPostExecute(String result) {
				// The progress dialog is dismissed first so that neither the toast nor the chooser
				// appears behind it.
				progressDialog.dismiss();
				super.onPostExecute(result);
				if (result != null) {
					Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
				} else {
					final Dialog chooseColumnDialog = new Dialog(activity,
							R.style.confirm_dialog);
					final ScrollView contentView = (ScrollView) activity
							.getLayoutInflater().inflate(
									R.layout.dialog_choose_release_scope, null);
					TextView leftTip = (TextView) contentView
							.findViewById(R.id.left_tip);
					leftTip.setText(R.string.select);
					// For TuwenWebViewActivity, NewsDetailActivity and ShangquanRepliesActivity,
					// OK saves the shared item to the chosen column using fields already set by
					// selectedColumn. For CreateShangquanActivity, OK only closes the dialog
					// because the choice is already stored. The checks use exact class names, so
					// subclasses match none of them.
					contentView.findViewById(R.id.ok).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									chooseColumnDialog.dismiss();
									if (activity
											.getClass()
											.toString()
											.equals(TuwenWebViewActivity.class
													.toString())) {
										TuwenWebViewActivity
												.saveMessage4Shangquan(
														activity,
														((TuwenWebViewActivity) activity).scope,
														((TuwenWebViewActivity) activity).spId,
														((TuwenWebViewActivity) activity).article,
														((TuwenWebViewActivity) activity).title,
														((TuwenWebViewActivity) activity).company,
														((TuwenWebViewActivity) activity).column);
									}
									if (activity
											.getClass()
											.toString()
											.equals(NewsDetailActivity.class
													.toString())) {
										TuwenWebViewActivity
												.saveMessage4Shangquan(
														activity,
														((NewsDetailActivity) activity).scope,
														((NewsDetailActivity) activity).spId,
														((NewsDetailActivity) activity).article,
														((NewsDetailActivity) activity).summary,
														((NewsDetailActivity) activity).company,
														((NewsDetailActivity) activity).column);
									}
									if (activity
											.getClass()
											.toString()
											.equals(ShangquanRepliesActivity.class
													.toString())) {
										TuwenWebViewActivity
												.saveMessage4Shangquan(
														activity,
														((ShangquanRepliesActivity) activity).scope,
														((ShangquanRepliesActivity) activity).spId,
														((ShangquanRepliesActivity) activity).article,
														((ShangquanRepliesActivity) activity).summary,
														((ShangquanRepliesActivity) activity).company,
														((ShangquanRepliesActivity) activity).column);
									}
								}
							});
					final LinearLayout orgLayout = (LinearLayout) contentView
							.findViewById(R.id.orgLayout);

					// Organizations that end up with no visible column are not added;
					// createItemOfCompany decides this.
					for (int i = 0; i < list.size(); i++) {
						Map map = list.get(i);
						createItemOfCompany(chooseColumnDialog, orgLayout, map,
								activity);
					}

					if (orgLayout.getChildCount() == 1) {
						// 如果没有可用的频道，则提示用户还没有请求
						Toast.makeText(activity, R.string.no_subscriptions,
								Toast.LENGTH_SHORT).show();
					} else {
						// The caller's current choice is preselected for CreateShangquanActivity,
						// TuwenWebViewActivity and NewsDetailActivity. ShangquanRepliesActivity
						// opens with nothing checked.
						if (activity.getClass().toString()
								.equals(CreateShangquanActivity.class.toString())) {
							// 选中一个专区，并设置正确的图标
							selectedColumn(
									orgLayout,
									((CreateShangquanActivity) activity).scope,
									((CreateShangquanActivity) activity).column,
									((CreateShangquanActivity) activity).spId,
									((CreateShangquanActivity) activity).company,
									activity);
						} else if (activity.getClass().toString()
								.equals(TuwenWebViewActivity.class.toString())) {
							selectedColumn(
									orgLayout,
									((TuwenWebViewActivity) activity).scope,
									((TuwenWebViewActivity) activity).column,
									((TuwenWebViewActivity) activity).spId,
									((TuwenWebViewActivity) activity).company,
									activity);
						}
						if (activity.getClass().toString()
								.equals(NewsDetailActivity.class.toString())) {
							selectedColumn(orgLayout,
									((NewsDetailActivity) activity).scope,
									((NewsDetailActivity) activity).column,
									((NewsDetailActivity) activity).spId,
									((NewsDetailActivity) activity).company,
									activity);
						}
						// The content is attached only here, after the rows exist.
						chooseColumnDialog.setContentView(contentView);
						chooseColumnDialog.show();
					}
				}
			}

		}.execute();
	}

	/**
	 * Works as an accordion. Every LinearLayout child's column list is hidden, then the given one
	 * is shown, so at most one organization is expanded at a time.
	 */
	private static void expandColumn(LinearLayout orgLayout,
			LinearLayout columnsLayout) {
		int count = orgLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = orgLayout.getChildAt(i);
			if (!(child instanceof LinearLayout)) {
				continue;
			}

			child.findViewById(R.id.columnLayout).setVisibility(View.GONE);
		}
		columnsLayout.setVisibility(View.VISIBLE);
	}

	// 根据频道创建Item
	/**
	 * 
	 * @param chooseColumnDialog
	 * @param orgLayout
	 * @param map
	 * @param activity
	 */
	private static void createItemOfCompany(final Dialog chooseColumnDialog,
			final LinearLayout orgLayout, Map map, final Activity activity) {
		final LinearLayout itemOfCompanyLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(
						R.layout.item_for_shangquan_scope, null);
		final LinearLayout columnsLayout = (LinearLayout) itemOfCompanyLayout
				.findViewById(R.id.columnLayout);
		final String orgName = map.get("name").toString();
		final String qyescode = map.get("qyescode").toString();
		TextView orgNameTextView = (TextView) itemOfCompanyLayout
				.findViewById(R.id.orgNameTextView);
		orgNameTextView.setText(orgName);
		itemOfCompanyLayout.setTag(qyescode);
		itemOfCompanyLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				expandColumn(orgLayout, columnsLayout);
			}
		});
		String isAdmin = map.get("isAdmin").toString();
		// The custom-column entry is offered only inside this activity, and only when isAdmin is
		// exactly "1".
		if (activity.getClass().toString()
				.equals(CreateShangquanActivity.class.toString())
				&& isAdmin != null && "1".equals(isAdmin)) {
			// 如果是管理员，那么则需要提供自定义专区的时候
			createItemOfCustomColumn(chooseColumnDialog, columnsLayout,
					qyescode, activity);
		}
		List<Map> columnList = (List<Map>) map.get("sps");
		// 向专题列表中添加专题
		if (columnList != null) {
			for (Map spsMap : columnList) {
				// Every column starts with the all-members label. Permission "0" either hides the
				// column from non-admins or switches the label to admin-only.
				String permission = activity.getResources().getString(
						R.string.show_for_all_people);

				if (spsMap.get("permission") != null
						&& "0".equals(spsMap.get("permission").toString())) {
					if (isAdmin != null && "0".equals(isAdmin)) {
						continue;
					}

					permission = activity.getResources().getString(
							R.string.show_for_only_admin);
				}

				final String spId = spsMap.get("spId").toString();
				final String columnName;

				// A column with an empty name is the default column and shows the localized
				// default name.
				if (spsMap.get("name").toString().equals("")) {
					columnName = activity.getResources().getString(
							R.string.default_column);
				} else {
					columnName = spsMap.get("name").toString();
				}

				LinearLayout itemOfColumnLayout = createItemOfColumn(
						columnName, spId, permission, activity);
				columnsLayout.addView(itemOfColumnLayout);
				// The organization name travels as company, so selectedColumn can build the
				// "company.column" button label.
				itemOfColumnLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selectedColumn(orgLayout, qyescode, columnName, spId,
								orgName, activity);
					}
				});
			}
		}

		// Rows with no entries are dropped so that empty organizations never appear.
		if (columnsLayout.getChildCount() > 0) {
			// 如果子单位下的专区数量大于0，则添加
			orgLayout.addView(itemOfCompanyLayout);
		}
	}

	// 创建我的好友专区
	private static void createMyFriendColumn(final LinearLayout orgLayout,
			final Activity activity) {
		LinearLayout myFriendLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(
						R.layout.item_for_shangquan_scope, null);
		orgLayout.addView(myFriendLayout);
		myFriendLayout.setTag("friend");
		TextView orgNameTextView = (TextView) myFriendLayout
				.findViewById(R.id.orgNameTextView);
		orgNameTextView.setText(R.string.my_friends);
		myFriendLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedColumn(orgLayout, "friend", "", null, null, activity);
			}
		});
	}

	/**
	 * 将子单位和自定义专区前面的图标设置为已经选中
	 * 
	 * @param textView
	 */
	public static void setCheckedIcon4Company(TextView textView,
			Activity activity) {
		Drawable drawable = activity.getResources().getDrawable(
				R.drawable.selected_orange_solid);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		textView.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * 将子单位和自定义专区前面的图标设置为未选中
	 * 
	 * @param textView
	 */
	public static void setUnCheckedIcon4Company(TextView textView,
			Activity activity) {
		Drawable drawable = activity.getResources().getDrawable(
				R.drawable.select_orange_hollow);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		textView.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * 用户选中一个专区后，设置正确的图标
	 * 
	 * @param orgLayout
	 * @param qyescode
	 * @param column
	 * @param spId
	 */
	private static void selectedColumn(LinearLayout orgLayout, String qyescode,
			String column, String spId, String company, Activity activity) {
		int count = orgLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = orgLayout.getChildAt(i);
			if (!(child instanceof LinearLayout)) {
				continue;
			}

			TextView orgNameTextView = (TextView) child
					.findViewById(R.id.orgNameTextView);
			TextView columnTextView = (TextView) child
					.findViewById(R.id.column);
			child.findViewById(R.id.columnLayout).setVisibility(View.GONE);
			// Row tags hold qyescode values, so comparing them with the qyescode argument
			// identifies the chosen organization.
			if (child.getTag().toString().equals(qyescode)) {
				setCheckedIcon4Company(orgNameTextView, activity);
				LinearLayout columnsLayout = (LinearLayout) child
						.findViewById(R.id.columnLayout);
				expandColumn(orgLayout, columnsLayout);
				columnTextView.setText(column);
				if (activity.getClass().toString()
						.equals(CreateShangquanActivity.class.toString())) {
					((CreateShangquanActivity) activity).scope = qyescode;
					((CreateShangquanActivity) activity).spId = spId;
					((CreateShangquanActivity) activity).column = column;
					((CreateShangquanActivity) activity).company = company;
					// For example, company "OrgA" and column "Sales" give the button label
					// "OrgA.Sales". The friends scope uses the localized "my friends" text
					// instead.
					if (((CreateShangquanActivity) activity).scope
							.equals("friend")) {
						((CreateShangquanActivity) activity).scopeBtn
								.setText(R.string.my_friends);
					} else {
						((CreateShangquanActivity) activity).scopeBtn
								.setText(company + "." + column);
					}
				} else if (activity.getClass().toString()
						.equals(TuwenWebViewActivity.class.toString())) {
					((TuwenWebViewActivity) activity).scope = qyescode;
					((TuwenWebViewActivity) activity).spId = spId;
					((TuwenWebViewActivity) activity).column = column;
					((TuwenWebViewActivity) activity).company = company;
				}
				if (activity.getClass().toString()
						.equals(NewsDetailActivity.class.toString())) {
					((NewsDetailActivity) activity).scope = qyescode;
					((NewsDetailActivity) activity).spId = spId;
					((NewsDetailActivity) activity).column = column;
					((NewsDetailActivity) activity).company = company;
				}
				if (activity.getClass().toString()
						.equals(ShangquanRepliesActivity.class.toString())) {
					((ShangquanRepliesActivity) activity).scope = qyescode;
					((ShangquanRepliesActivity) activity).spId = spId;
					((ShangquanRepliesActivity) activity).column = column;
					((ShangquanRepliesActivity) activity).company = company;
				}
			} else {
				setUnCheckedIcon4Company(orgNameTextView, activity);
				columnTextView.setText("");
			}
		}
	}

	/**
	 * 创建自定义专区的Item
	 * 
	 * @param chooseColumnDialog
	 * @param columnLayout
	 * @param qyescode
	 */
	public static void createItemOfCustomColumn(
			final Dialog chooseColumnDialog, final LinearLayout columnLayout,
			final String qyescode, final Activity activity) {
		LinearLayout layout = (LinearLayout) activity.getLayoutInflater()
				.inflate(R.layout.shangquan_item_column, null);
		TextView customColumnTextView = (TextView) layout
				.findViewById(R.id.name);
		customColumnTextView.setText(R.string.custom_column);
		customColumnTextView.setTextColor(Color.parseColor("#0173d4"));
		columnLayout.addView(layout);
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!Utils.networkAvailable(activity)) {
					Toast.makeText(activity, R.string.check_network,
							Toast.LENGTH_SHORT).show();
				} else {
					getColumnsOfCompanyFromServer(qyescode, chooseColumnDialog,
							activity);
				}
			}
		});
	}

	/**
	 * 创建一个新的Item
	 * 
	 * @param name
	 *            频道的名称
	 * @param spId
	 * @param permission
	 *            频道的可见范围
	 * @return
	 */
	public static LinearLayout createItemOfColumn(String name, String spId,
			String permission, Activity activity) {
		LinearLayout layout = (LinearLayout) activity.getLayoutInflater()
				.inflate(R.layout.shangquan_item_column, null);
		TextView permissionTextView = (TextView) layout
				.findViewById(R.id.permission);
		permissionTextView.setText(permission);
		TextView namtTextView = (TextView) layout.findViewById(R.id.name);

		if (name != null && "".equals(name)) {
			namtTextView.setText(R.string.default_column);
		} else {
			namtTextView.setText(name);
		}

		layout.setTag(spId);
		return layout;
	}

	public void selectedScope(View v) {

	}

	/**
	 * 
	 * From the server, get the company's columns, then show the custom column dialog.
	 */
	public static void getColumnsOfCompanyFromServer(final String qyescode,
			final Dialog chooseColumnDialog, final Activity activity) {
		if (!Utils.networkAvailable(activity)) {
			Toast.makeText(activity, R.string.check_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			private List<Map> columnList = new ArrayList<Map>();

			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(activity.getResources().getString(
						R.string.waiting));
				progressDialog.show();
			}

			protected String doInBackground(Void... params) {
				String msg = null;
				try {
					HttpResponse httpResponse = WebsiteServiceInvoker
							.listSquareProgramOfCompany(qyescode);
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("result").equals("true")) {
							// Replaces the empty list only when the server reports success, so
							// onPostExecute receives either the parsed columns or an error text.
							columnList = JSON.parseObject(
									jsonObject.getJSONArray("content")
											.toString(),
									new TypeReference<List<Map>>() {
									});
						} else {
							msg = activity.getResources().getString(
									R.string.failed);
						}
					} else {
						msg = activity.getResources().getString(
								R.string.failed);
					}
				} catch (Exception e) {
					Log.e(activity.getClass().toString(), e.getMessage());
					msg = activity.getResources().getString(R.string.failed);
				}
				return msg;
			}

			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				super.onPostExecute(result);
				if (result != null) {
					Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
				} else {
					if (chooseColumnDialog != null) {
						chooseColumnDialog.dismiss();
					}
					createCustomColumnDialog(qyescode, columnList, activity);
				}
			}
		}.execute();
	}

	/**
	 * Lists the organization's columns, each labelled as all-members when permission is "1" and
	 * admin-only otherwise. The delete icon and the name area of each row open the delete and edit
	 * flows. The last row adds a column. Both OK and cancelling reopen the chooser, which fetches
	 * the list again so changes show up.
	 */
	public static void createCustomColumnDialog(final String qyescode,
			List<Map> columnList, final Activity activity) {
		final Dialog customColumnDialog = new Dialog(activity,
				R.style.confirm_dialog);
		final ScrollView contentView = (ScrollView) activity
				.getLayoutInflater().inflate(
						R.layout.dialog_choose_release_scope, null);
		customColumnDialog.setContentView(contentView);
		contentView.findViewById(R.id.ok).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						customColumnDialog.dismiss();
						popupChooseScopeDialog(activity);
					}
				});
		customColumnDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				// 展示选择专区Dialog
				popupChooseScopeDialog(activity);
			}
		});
		final LinearLayout orgLayout = (LinearLayout) contentView
				.findViewById(R.id.orgLayout);
		for (Map spsMap : columnList) {
			final LinearLayout columnLayout = (LinearLayout) activity
					.getLayoutInflater().inflate(
							R.layout.shangquan_column_list_item, null);
			orgLayout.addView(columnLayout);
			final String name = spsMap.get("name").toString();
			final String permission = spsMap.get("permission").toString();
			final String spId = spsMap.get("spId").toString();
			((TextView) columnLayout.findViewById(R.id.permission))
					.setText(permission.equals("1") ? R.string.show_for_all_people
							: R.string.show_for_only_admin);

			// The default column (empty name) has its delete icon hidden, and tapping it only
			// explains that it cannot be deleted. The continue skips attaching the delete and edit
			// handlers.
			if (name.equals("")) {
				columnLayout.findViewById(R.id.img).setVisibility(View.INVISIBLE);
				((TextView) columnLayout.findViewById(R.id.name))
						.setText(R.string.default_column);
				columnLayout.findViewById(R.id.nameLayout).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								Toast.makeText(activity,
										R.string.no_for_del_default_column,
										Toast.LENGTH_SHORT).show();
							}
						});
				continue;
			} else {
				((TextView) columnLayout.findViewById(R.id.name))
						.setText(name);
				columnLayout.findViewById(R.id.img).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								confirm4DeleteColumn(qyescode, orgLayout,
										columnLayout, spId, activity);
							}
						});
				columnLayout.findViewById(R.id.nameLayout).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View view) {
								// 创建编辑专区Dialog
								createEditColumnDialog("1", name, permission,
										spId, qyescode, customColumnDialog,
										contentView, activity);
							}
						});
			}
		}

		// The trailing add row reuses the list item with the add icon and no permission label. Its
		// icon opens the editor in add mode ("2").
		LinearLayout columnLayout = (LinearLayout) activity
				.getLayoutInflater().inflate(
						R.layout.shangquan_column_list_item, null);
		orgLayout.addView(columnLayout);
		((ImageView) columnLayout.findViewById(R.id.img))
				.setImageResource(R.drawable.btn_invite_normal);
		columnLayout.findViewById(R.id.permission).setVisibility(View.INVISIBLE);
		columnLayout.findViewById(R.id.img).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						createEditColumnDialog("2", null, null, null, qyescode,
								customColumnDialog, contentView, activity);
					}
				});
		customColumnDialog.show();
	}

	/**
	 * Shows a confirmation. On OK, if offline it keeps the confirmation open with a toast.
	 * Otherwise it closes it and deletes the column on the server, then removes the cached column
	 * through ShangquanService and removes the row. If CreateShangquanActivity had that column
	 * selected, its choice falls back to the friends scope.
	 */
	public static void confirm4DeleteColumn(final String qyescode,
			final LinearLayout orgLayout, final LinearLayout columnLayout,
			final String spId, final Activity activity) {
		final Dialog confirmDialog4DelItemOfColumn = new Dialog(activity,
				R.style.confirm_dialog);
		confirmDialog4DelItemOfColumn.setContentView(R.layout.confirm_dialog);
		TextView msgTextView = (TextView) confirmDialog4DelItemOfColumn
				.findViewById(R.id.msg);
		msgTextView.setText(R.string.make_sure_del_column);
		confirmDialog4DelItemOfColumn.show();
		confirmDialog4DelItemOfColumn.findViewById(R.id.ok)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, R.string.check_network,
									Toast.LENGTH_SHORT).show();
						} else {
							confirmDialog4DelItemOfColumn.dismiss();
							new AsyncTask<Void, Void, String>() {
								private ProgressDialog progressDialog;

								protected void onPreExecute() {
									super.onPreExecute();
									progressDialog = new ProgressDialog(
											activity);
									progressDialog
											.setMessage(activity
													.getResources()
													.getString(R.string.waiting));
									progressDialog.show();
								}

								protected String doInBackground(Void... params) {
									String msg = null;
									try {
										HttpResponse httpResponse = WebsiteServiceInvoker
												.deleteSquareProgram(spId,
														qyescode);
										if (HttpUtil.isAvaliable(httpResponse)) {
											String result = EntityUtils
													.toString(httpResponse
															.getEntity());
											JSONObject jsonObject = new JSONObject(
													result);
											if (jsonObject.getString("result")
													.equals("true")) {
												msg = null;
											} else {
												msg = activity
														.getResources()
														.getString(
																R.string.failed);
											}
										} else {
											msg = activity.getResources()
													.getString(R.string.failed);
										}
									} catch (Exception e) {
										Log.e(activity.getClass().toString(),
												e.getMessage());
										msg = activity.getResources()
												.getString(R.string.failed);
									}
									return msg;
								}

								protected void onPostExecute(String result) {
									progressDialog.dismiss();
									super.onPostExecute(result);
									// Non-null means failure, so the row stays and only a toast is
									// shown.
									if (result != null) {
										Toast.makeText(activity, result,
												Toast.LENGTH_SHORT).show();
									} else {
										// 删除旧的
										ShangquanService db = new ShangquanService(
												activity);
										// Deletes the local record for this qyescode and spId so
										// the local copy no longer holds the removed column.
										db.delLatestColumn(qyescode, spId);

										// 删除控件
										orgLayout.removeView(columnLayout);

										// 因为可能是当前正在选择的
										if (activity
												.getClass()
												.toString()
												.equals(CreateShangquanActivity.class
														.toString())
												&& ((CreateShangquanActivity) activity).spId != null
												&& ((CreateShangquanActivity) activity).scope != null
												&& ((CreateShangquanActivity) activity).spId
														.equals(spId)
												&& ((CreateShangquanActivity) activity).scope
														.equals(qyescode)) {
											((CreateShangquanActivity) activity).scope = "friend";
											((CreateShangquanActivity) activity).spId = null;
											((CreateShangquanActivity) activity).column = null;
											((CreateShangquanActivity) activity).company = null;
										}
									}
								}
							}.execute();
						}
					}
				});
		confirmDialog4DelItemOfColumn.findViewById(R.id.cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDialog4DelItemOfColumn.dismiss();
					}
				});
	}

	/**
	 * 
	 * 
	 * @param operType
	 *            1修改，2添加
	 * @param name
	 *            专区名称
	 * @param permission
	 *            权限。1,所有成员可见;0,仅管理员可见
	 * @param spId
	 * @param tQyescode
	 */
	private static void createEditColumnDialog(final String operType,
			String name, String permission, final String spId,
			final String tQyescode, final Dialog dialog,
			final View oldContentView, final Activity activity) {
		final LinearLayout contentView = (LinearLayout) activity
				.getLayoutInflater().inflate(R.layout.shangquan_edit_column,
						null);

		dialog.setContentView(contentView);

		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// The window is made 50 pixels narrower than the display width.
		lp.width = display.getWidth() - 50;
		dialog.getWindow().setAttributes(lp);

		final TextView nameTextView = (TextView) contentView
				.findViewById(R.id.name);
		final RadioButton allRadioBtn = (RadioButton) contentView
				.findViewById(R.id.all);
		final RadioButton adminRadioBtn = (RadioButton) contentView
				.findViewById(R.id.admin);

		if (operType.equals("1")) {
			nameTextView.setText(name);

			// Only "1" selects all-members, and any other permission value selects admin-only.
			if (permission.equals("1")) {
				allRadioBtn.setChecked(true);
				adminRadioBtn.setChecked(false);
			} else {
				allRadioBtn.setChecked(false);
				adminRadioBtn.setChecked(true);
			}
		} else {
			allRadioBtn.setChecked(true);
			adminRadioBtn.setChecked(false);
		}
		// The first cancel returns to the column list instead of closing the flow. The replacement
		// listener makes a second cancel reopen the chooser.
		dialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				// 恢复原来的View
				dialog.setContentView(oldContentView);
				// 重新设置取消事件
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						popupChooseScopeDialog(activity);
					}
				});
				dialog.show();
			}
		});
		// 点击了完成按钮
		contentView.findViewById(R.id.done).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 关闭软键盘
						if (activity.getCurrentFocus() != null) {
							InputMethodManager imm = (InputMethodManager) activity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									activity.getCurrentFocus()
											.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						// Names are checked after trimming. A blank name is rejected, and so is
						// one longer than 6 characters: "Sales" (5) passes and "Marketing" (9)
						// does not.
						if (nameTextView.getText().toString().trim()
								.equals("")) {
							Toast.makeText(activity, R.string.help_text_not_null,
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (nameTextView.getText().toString().trim().length() > 6) {
							Toast.makeText(activity,
									R.string.column_name_fewer_than_six_letters,
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (!Utils.networkAvailable(activity)) {
							Toast.makeText(activity, R.string.check_network,
									Toast.LENGTH_SHORT).show();
						} else {
							new AsyncTask<Void, Void, String>() {
								private ProgressDialog progressDialog;

								protected void onPreExecute() {
									super.onPreExecute();
									progressDialog = new ProgressDialog(
											activity);
									progressDialog
											.setMessage(activity
													.getResources()
													.getString(R.string.waiting));
									progressDialog.show();
								}

								protected String doInBackground(Void... params) {
									String msg = null;
									try {
										HttpResponse httpResponse;
										String name = nameTextView.getText()
												.toString();
										// The default is "1". A checked admin button overrides it
										// to "0", which is the value the server receives.
										String permission = "1";
										if (allRadioBtn.isChecked()) {
											permission = "1";
										}
										if (adminRadioBtn.isChecked()) {
											permission = "0";
										}
										// "1" updates the existing spId, and anything else adds a
										// new column under tQyescode.
										if (operType.equals("1")) {
											httpResponse = WebsiteServiceInvoker
													.updateSquareProgram(spId,
															name, permission,
															tQyescode);
										} else {
											httpResponse = WebsiteServiceInvoker
													.addSquareProgram(name,
															permission,
															tQyescode);
										}
										if (HttpUtil.isAvaliable(httpResponse)) {
											String result = EntityUtils
													.toString(httpResponse
															.getEntity());
											JSONObject jsonObject = new JSONObject(
													result);
											if (jsonObject.getString("result")
													.equals("true")) {
												msg = null;
											} else {
												msg = activity
														.getResources()
														.getString(
																R.string.failed);
											}
										} else {
											msg = activity.getResources()
													.getString(R.string.failed);
										}
									} catch (Exception e) {
										Log.e(activity.getClass().toString(),
												e.getMessage());
										msg = activity.getResources()
												.getString(R.string.failed);
									}
									return msg;
								}

								protected void onPostExecute(String result) {
									progressDialog.dismiss();
									super.onPostExecute(result);
									if (result != null) {
										Toast.makeText(activity, result,
												Toast.LENGTH_SHORT).show();
									}

									// Closes the dialog even after a failure and reopens the
									// chooser, which reloads the columns from the server.
									dialog.dismiss();
									popupChooseScopeDialog(activity);
								}
							}.execute();
						}
					}
				});
	}

	// 点击发表按钮
	public void save(View v) throws JSONException {
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// 标题
		final String summary = titleEditText.getText().toString();

		if (summary == null || "".equals(summary.trim())) {
			Toast.makeText(this, R.string.title_not_empty, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// The limit counts characters of the untrimmed title, so 31 characters are rejected even
		// when some are spaces.
		if (summary.length() > 30) {
			Toast.makeText(this, R.string.less_than_30, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// 正文
		final String content = contentEditText.getText().toString();

		if (content == null || "".equals(content.trim())) {
			Toast.makeText(this, R.string.help_text_not_null, Toast.LENGTH_SHORT)
			.show();
			return;
		}

		if (content.length() > maximum) {
			Toast.makeText(this, R.string.content_limit_over, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		// The linked product is sent as name + "<=@=>" + link, for example "Widget<=@=>link". It
		// stays empty while the TextView has no tag.
		String tmp = "";
		TextView linked_productsTextView = (TextView) findViewById(R.id.linked_productsTextView);
		if(linked_productsTextView.getTag() != null){
			tmp = linked_productsTextView.getText()+"<=@=>"+linked_productsTextView.getTag().toString();
		}
		final String linked_products = tmp;
		final String linked_text = ((EditText)findViewById(R.id.linked_textEditText)).getText().toString();
		final String location = locationTextView.getTag()==null?"":locationTextView.getTag().toString();

		// spId is checked after the inputs are read, so the title and body messages take priority
		// over the column message.
		if (spId == null || "".equals(spId)) {
			Toast.makeText(this, R.string.select_lanmu, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// 构造发送消息时的参数
		JSONArray jsonArray = new JSONArray();
		// File ids are collected with a leading comma and the first character is stripped. Ids
		// "f1" and "f2" give ",f1,f2", which becomes "f1,f2". With no attachments fileIds stays
		// "".
		StringBuilder sb = new StringBuilder();

		for (Map<String, String> m : attachList) {
			JSONObject jobj = new JSONObject();
			jobj.put("filePath", m.get("filePath"));
			jobj.put("displayName", m.get("displayName"));
			jobj.put("fileType", m.get("fileType"));
			jobj.put("fileNum", m.get("fileNum"));
			jsonArray.put(jobj);
			sb.append("," + m.get("fileId"));
		}
		String attachInfo = "";
		if (attachList.size() > 0) {
			attachInfo = JSON.toJSON(attachList).toString();
		}
		String temp = "";
		if (sb.length() > 0) {
			temp = sb.substring(1);
		}
		final String fileIds = temp;
		new AsyncTask<Void, Integer, String>() {
			private ProgressDialog dialog;
			private String jsonStr;
			private String msgFiles;

			protected void onPreExecute() {
				dialog = new ProgressDialog(CreateShangquanActivity.this);
				dialog.setMessage(getResources().getString(R.string.waiting));
				// The dialog cannot be dismissed, so the user waits until the post finishes.
				dialog.setCancelable(false);
				dialog.show();
			}

			// Returns null on success. Otherwise it returns an error text, which is either
			// localized or, after an exception, the exception message.
			protected String doInBackground(Void... params) {
				try {
					// 获取表单的内容模板
					HttpResponse httpResponse = ApplicationServiceInvoker
							.getFormTypeBySpId(spId, scope);

					// The template request must succeed and report "true", and its content must
					// have both "components" and "topictype", otherwise the post is abandoned with
					// the failure text.
					if (!HttpUtil.isAvaliable(httpResponse)) {
						return getResources().getString(R.string.failed);
					}

					// 取得返回的json字符串
					String resultStr = EntityUtils.toString(httpResponse
							.getEntity());
					JSONObject jsonObj = new JSONObject(resultStr);

					// 如果状态码不为true
					if (!"true".equals(jsonObj.getString("result"))) {
						return getResources().getString(R.string.failed);
					}

					jsonObj = jsonObj.getJSONObject("content");

					// 如果返回的json数据不正确
					if (!(jsonObj.has("components") && jsonObj
							.has("topictype"))) {
						return getResources().getString(R.string.failed);
					}
					// 获取表单的fid
					String fid = jsonObj.getJSONObject("topictype").getString(
							"id");
					JSONArray jsonArray = jsonObj.getJSONArray("components");
					JSONArray sendMessageParams = new JSONArray();
					JSONArray contentValue = new JSONArray();
					// Only components whose display label equals one of the four literal labels
					// are filled, from the title, body, link text and linked product respectively.
					// Each gets an {id, value} pair for the server and a copy of the component
					// carrying its value for the local cache. Components with any other label are
					// left out of both arrays.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject compJson = jsonArray.getJSONObject(i);
						String display = compJson.getString("display");
						if (display.equals("标题")) {
							JSONObject valueJson = new JSONObject();
							valueJson.put("id", compJson.getString("id"));
							valueJson.put("value", summary);
							sendMessageParams.put(valueJson);
							compJson.put("value", summary);
							contentValue.put(compJson);
						} else if (display.equals("内容")) {
							JSONObject valueJson = new JSONObject();
							valueJson.put("id", compJson.getString("id"));
							valueJson.put("value", content);
							sendMessageParams.put(valueJson);
							compJson.put("value", content);
							contentValue.put(compJson);
						}else if (display.equals("链接文本")) {
							JSONObject valueJson = new JSONObject();
							valueJson.put("id", compJson.getString("id"));
							valueJson.put("value", linked_text);
							sendMessageParams.put(valueJson);
							compJson.put("value", linked_text);
							contentValue.put(compJson);
						}else if (display.equals("关联产品")) {
							JSONObject valueJson = new JSONObject();
							valueJson.put("id", compJson.getString("id"));
							valueJson.put("value", linked_products);
							sendMessageParams.put(valueJson);
							compJson.put("value", linked_products);
							contentValue.put(compJson);
						}
					}

					// The request map mixes user input with fixed literal values. scope fills both
					// tQyescode and fromQyescode, and fromQyescode is read back as the last
					// argument of requestSnsWithRetry.
					Map<String, Object> datas = new HashMap<String, Object>();
					datas.put("messageContent", "");
					datas.put("sendType", sendType);
					datas.put("tQyescode", scope);
					datas.put("location", locationTextView.getTag()==null?"":locationTextView.getTag().toString());
					datas.put("alarm", new JSONArray().toString());
					datas.put("fromQyescode", scope);
					datas.put("messageType", "5");
					datas.put("user", QyesApp.employeeName);
					datas.put("formTypeId", fid);
					datas.put("columnsCode", spId);
					datas.put("receiverInfo", new JSONArray().toString());
					datas.put("fromType", "1");
					datas.put("formContent", sendMessageParams);
					datas.put("title", summary);
					datas.put("modifyTimestamp", "0");
					datas.put("formModifyTime", "0");
					datas.put("companyName", company);
					datas.put("attachmentInfo", fileIds);
					datas.put("attachArticleInfo", attchArticleInfo);

					// 请求接口，保存消息
					HttpResponse httpResponse1 = ApplicationServiceInvoker
							.requestSnsWithRetry("saveMessage", datas, datas
									.get("fromQyescode").toString());

					if (HttpUtil.isAvaliable(httpResponse1)) {
						String result = EntityUtils.toString(httpResponse1
								.getEntity());
						JSONObject jobj = new JSONObject(result);
						// On success, mobileContent is itself a JSON string. It is parsed again to
						// get the topicdataid (stored as formId) and formModifyTime.
						if ("true".equals(jobj.getString("result"))) {
							JSONObject contentJson = jobj.getJSONObject("content");
							JSONObject mobileContentJobj = new JSONObject(
									contentJson.getString("mobileContent"));
							String formId = mobileContentJobj
									.getString("topicdataid");
							// Builds the locally cached copy of the message. It uses the server's
							// modifyTimestamp and the current time as createTime, and stores the
							// column name as mobileSummary.
							Map<String, String> msgMap = new HashMap<String, String>();
							msgMap.put("receiverInfo", new JSONArray().toString());
							msgMap.put("cpcode", scope);
							msgMap.put("fromType", "1");
							msgMap.put("fid", fid);
							msgMap.put("title", summary);
							msgMap.put("location", location);
							msgMap.put("modifyTimestamp",
									contentJson.getString("modifyTimestamp"));
							msgMap.put("formModifyTime",
									mobileContentJobj
											.getString("formModifyTime"));
							msgMap.put("formId", formId);
							msgMap.put("alarm", new JSONArray().toString());
							msgMap.put("status", "normal");
							msgMap.put("lock", "false");
							msgMap.put("companyName", company);
							msgMap.put("mobileSummary", column);
							msgMap.put("createTime",
									String.valueOf(System.currentTimeMillis()));
							msgMap.put("username", QyesApp.employeeName);
							msgMap.put("summary", summary);
							msgMap.put("content", contentValue.toString());
							msgMap.put("createUser", QyesApp.curAccount);
							msgMap.put("favorite", "false");
							JSONArray fileArray = contentJson
									.getJSONArray("messageFiles");
							JSONArray array = new JSONArray();
							StringBuilder sb = new StringBuilder();
							String str = "";
							// Server file ids are joined the same way as fileIds, and
							// fileManagerUrl is removed from each file object before storing.
							for (int n = 0; n < fileArray.length(); n++) {
								JSONObject job = fileArray.getJSONObject(n);
								sb.append("," + job.getString("id"));
								job.remove("fileManagerUrl");
								array.put(job);
							}
							msgMap.put("attachment", array.toString());
							if (sb.length() > 1) {
								str = sb.substring(1);
							}

							msgMap.put("fileids", str);
							MsgService msgService = new MsgService(
									CreateShangquanActivity.this);
							msgService.saveMsg(msgMap);
							return null;
							// 保存失败，返回失败的消息
						} else if ("10.105".equals(jobj.get("msg"))) {
							return getResources().getString(
									R.string.not_authority);
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					return e.getMessage();
				}
				// Reached when the saveMessage response is unavailable or reports failure without
				// the specific code.
				return getResources().getString(R.string.failed);
			}

			protected void onPostExecute(String result) {
				dialog.dismiss();
				// Debug builds show the raw error, and other builds show the generic
				// publish-failed text.
				if (result != null) {
					if (QyesApp.debug) {
						Toast.makeText(CreateShangquanActivity.this, result,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CreateShangquanActivity.this,
								R.string.publish_failed, Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					// After a successful publish both drafts are cleared, so the next visit starts
					// empty.
					SharedPreferences sharedPref = getSharedPreferences(
							"shangtan_cn", MODE_PRIVATE);
					sharedPref.edit()
							.putString(restoreKeyOfContent, "")
							.putString(restoreKeyOfTitle, "").commit();
					from = getIntent().getStringExtra("from");
					// Coming from the article list, the app's launch activity is restarted with
					// CLEAR_TOP and the first tab selected. Otherwise the activity returns
					// RESULT_OK to its caller and finishes.
					if (from != null
							&& from.equals(NewsList4TuwenActivity.class
									.toString())) {// 从图文列表进入时，回到应用主界面
						QyesApp.radioBtnId=R.id.activity_group_radioButton1;
						Intent intent = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(
										getBaseContext().getPackageName());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.putExtra("jsonStr", jsonStr);
						intent.putExtra("msgFiles", msgFiles);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}.execute();
	}

	/**
	 * 弹出表情选择对话框
	 * 
	 * @param v
	 */
	public void emotion(View v) {
		// 弹出对话框
		builder = new Dialog(this);
		GridView gridView = createGridView();
		builder.setContentView(gridView);
		builder.setTitle(getResources().getString(R.string.emotion));
		builder.show();

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						imageIds[position % imageIds.length]);
				Matrix matrix = new Matrix();
				matrix.postScale(0.6f, 0.6f);

				Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				ImageSpan imageSpan = new ImageSpan(
						CreateShangquanActivity.this, resizeBmp);

				String str = Utils.getCharacter(position + 1);
				SpannableString spannableString = new SpannableString(str);
				spannableString.setSpan(imageSpan, 0, str.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// If nothing is focused, or the focused view is not an EditText, nothing is
				// inserted, but the dialog is still dismissed.
				View v = getCurrentFocus();
				if (v != null) {
					if (v instanceof EditText) {
						EditText edit = (EditText) v;
						edit.append(spannableString);
					}
				}
				builder.dismiss();
				// Only the unscaled source is recycled. The scaled copy stays alive inside the
				// span.
				bitmap.recycle();
			}
		});
	}

	// 生成表情的GridView
	private GridView createGridView() {
		GridView view = new GridView(this);

		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= 25; i++) {
			try {

				String str = "f01";
				if (i < 10) {
					str = "f0" + i;
				} else {
					str = "f" + i;
				}

				Field field = R.drawable.class.getDeclaredField(str);

				// 读取静态字段的值，即表情图片的资源id
				int resourceId = Integer.parseInt(field.get(null).toString());
				imageIds[i - 1] = resourceId;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i - 1]);
			listItems.add(listItem);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.team_layout_single_expression_cell,
				new String[] { "image" },
				new int[] { R.id.image });

		view.setAdapter(simpleAdapter);
		view.setNumColumns(5);
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(20);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}
	/**
	 * Counts the thumbnails already shown and opens the picture chooser only while there are fewer
	 * than 9. It passes count and picPath along. At 9 it shows the limit message instead.
	 */
	public void camera(View v) {
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();// 清焦
		}
		int count = imgLayout.getChildCount();
		if (count < 9) {
			WidgetUtil.choosePicDialog(PICTURES_REQUEST_BY_INTENT_CODE,
					GALLERY_REQUEST_CODE, count, this, "intent", picPath,
					9);
		} else {
			Toast.makeText(
					this,
					I18NUtil.getMessage(R.string.picture_limit_desc, new Object[]{9}),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK, cancellation included, are ignored entirely.
		if (resultCode == RESULT_OK) {
			if (requestCode == ATTACH_REQUEST_CODE) {// 通过文档按钮添加附件
				// A file picked in FileActivity is uploaded directly and the attachment area is
				// made visible.
				String filePath = intent.getStringExtra("filePath");
				Uploader.upload(filePath, -1, this, -1, scope);
				attachmentLayout.setVisibility(View.VISIBLE);
			}
			else if (requestCode == PICTURES_REQUEST_CODE) {
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent.getSerializableExtra("pathes");
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for (String path : pathes) {
					File file = new File(path);
					// Files larger than 6291456 bytes (6 MiB) are skipped, with one toast per
					// file. The rest are uploaded together, each marked with flag "0".
					if (file.length() > 6291456L) {
						Toast.makeText(
								this,
								getResources().getString(R.string.picture_size_exceed), 
								Toast.LENGTH_SHORT).show();
					} else {
						Map<String, String> map = new HashMap<String, String>();
						map.put("filePath", path);
						map.put("flag", "0");
						list.add(map);
					}
				}
				HttpMultipartPost4batch batchTask = new HttpMultipartPost4batch(
						this, list, scope);
				batchTask.execute();
			}
			else if (requestCode == GALLERY_REQUEST_CODE) {
				if (intent != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> pathList = (ArrayList<String>) intent
							.getSerializableExtra("path_list");
					ArrayList<String> list = new ArrayList<String>();
					if (pathList != null) {
						for (int i = 0; i < pathList.size(); i++) {
							String path = pathList.get(i);
							// The extension is taken only when the last dot comes after the last
							// separator. "/sd/img.png" gives ".png", while "/sd/a.b/img" gives "".
							String suffix = path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.substring(path.lastIndexOf(".")) : "";
							// The destination name adds the loop index after the timestamp, so
							// pictures processed within the same second get distinct files.
							String destPath = QyesApp.getImagesDir()
									+ File.separator
									+ DateFormat
											.format("yyyyMMdd_hhmmss",
													Calendar.getInstance(Locale.CHINA))
									+ "-"
									+ i
									+ suffix;
							path = Utils.compressPicAndRotate(path, destPath);
							File file = new File(path);
							// Only paths whose compressed file exists are kept, and the upload
							// starts only if at least one remains.
							if (file.exists()) {
								list.add(path);
							}
						}
					}

					if (list.size() > 0) {
						HttpMultipartPost async = new HttpMultipartPost(this, null, null, -1, -1, scope) ;
						async.execute(list);
					}
				}
			} else if (requestCode == 500) {
				String filePath = intent.getStringExtra("filePath");
				Uploader.upload(filePath, -1, this, -1, scope);
			} else if (requestCode == 600) {
				String path = intent.getStringExtra("path");
				String destPath = QyesApp.getImagesDir()
						+ File.separator
						+ DateFormat
								.format("yyyyMMdd_hhmmss",
										Calendar.getInstance(Locale.CHINA))
						+ ".jpg";
				path = Utils.compressPicAndRotate(path, destPath);
				Uploader.upload(path, -1, this, -1, scope);
			} else if (requestCode == 700) {
				// The returned content Uri is resolved to a file path through the MediaStore DATA
				// column before compressing.
				String[] proj = { MediaStore.Images.Media.DATA };
				Uri uri = intent.getData();
				Cursor cursor = managedQuery(uri, proj, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				File file = new File(path);
				String destPath = QyesApp.getImagesDir()
						+ File.separator
						+ DateFormat
								.format("yyyyMMdd_hhmmss",
										Calendar.getInstance(Locale.CHINA))
						+ ".jpg";
				path = Utils.compressPicAndRotate(path, destPath);
				Uploader.upload(path, 1, this, -1, scope);
			} else if (requestCode == 800) {
				String path = intent.getStringExtra("path");
				String destPath = QyesApp.getImagesDir()
						+ File.separator
						+ DateFormat
								.format("yyyyMMdd_hhmmss",
										Calendar.getInstance(Locale.CHINA))
						+ ".jpg";
				path = Utils.compressPicAndRotate(path, destPath);
				Uploader.upload(path, 1, this, -1, scope);
			} else if (requestCode == PICTURES_REQUEST_BY_INTENT_CODE) { // 通过intent的方式，来添加照片
				// The camera writes to picPath, so the file is compressed in place, added to the
				// media library and uploaded. Nothing happens if the file does not exist.
				if (picPath != null && new File(picPath).exists()) {
					Utils.compressPicAndRotate(picPath, picPath);
					// 将图片路径添加到媒体库
					Utils.refreshGallery(this, picPath);
					Uploader.upload(picPath, -1, this, -1, scope);
				}
			}else if (requestCode == TO_NEWS_LIST_REQUEST_CODE) {
				if (intent != null) {
					String title = intent.getStringExtra("title");
					String attachArticleInfo = intent.getStringExtra("attachArticleInfo");
					createTuwen(title, attachArticleInfo);
				}
			}else if (requestCode == TO_POIAROUND_SEARCH_REQUEST_CODE) {
				if (intent != null) {
					String address = intent.getStringExtra("address");
					// The address is applied only while the application's transfer parameter is a
					// View, which locate() sets. Address "A:B" shows "A" and keeps "A:B" as the
					// tag.
					if(address!=null&&((QYESApplication) getApplication()).getParameter4transferActivity() != null&& ((QYESApplication) getApplication()).getParameter4transferActivity() instanceof View){
						locationTextView.setText(address.substring(0, address.indexOf(":")));
						locationTextView.setVisibility(View.VISIBLE);
						locationTextView.setTag(address);
					}
				}
			}else if (requestCode == TO_PRODUCT_LIST_REQUEST_CODE) {
				if (intent != null) {
					String pname = intent.getStringExtra("pname");
					String plink = intent.getStringExtra("plink");
					// The product name is shown and the link is kept in the tag. save() reads both
					// and skips the product while no tag is set.
					if(pname!=null&&plink!=null){
						TextView tv = (TextView) findViewById(R.id.linked_productsTextView);
						tv.setText(pname);
						tv.setTag(plink);
					}
				}
			}
			
		}
	}

	/**
	 * Rejects a blank fileNum with a toast. Otherwise it records the file in attachList under both
	 * naming schemes and classifies it by name: pictures are type "1"/image, ".amr" files are
	 * "2"/voice, and everything else is "3"/file. Pictures get a 90-pixel thumbnail in imgLayout
	 * and files a row in attachmentLayout. Voice entries are recorded but get no view.
	 */
	public void addResult(final String filePath, final String cloudPath,
			final String fileNum, final String fileId, final String attachSize,
			String timeLong, final String filename) {
		if (fileNum == null || "".equals(fileNum.trim())) {
			Toast.makeText(this, "fileNum is null or empty", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		final Map<String, String> map = new HashMap<String, String>();
		map.put("filePath", cloudPath);
		map.put("displayName", filePath);
		map.put("fileNum", fileNum);
		map.put("fileId", fileId);
		map.put("name", filename);
		map.put("path", cloudPath);
		map.put("attachSize", attachSize);
		map.put("localPath", filePath);
		map.put("id", fileId);
		map.put("timeLong", String.valueOf(timeLong));

		final String type;
		if (NewsDetailActivity.isPicture(filename)) {
			type = "1";
			map.put("fileType", "image");
		} else if (filename.endsWith(".amr")) {
			map.put("fileType", "voice");
			type = "2";
		} else {
			map.put("fileType", "file");
			type = "3";
		}
		map.put("type", type);
		attachList.add(map);
		if (type.equals("1")) {
			final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
					.inflate(R.layout.item_img_shangquan, null);
			Bitmap bm = Utils.createThumbnail(filePath, 90);
			((ImageView) itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
			itemLayouyt.findViewById(R.id.del).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deleting undoes all three records (the map, the view and the local
							// path), and hides the strip and its parent once no thumbnail is left.
							attachList.remove(map);
							imgLayout.removeView(itemLayouyt);
							attachmentList.remove(filePath);
							if (imgLayout.getChildCount() == 0) {
								imgLayout.setVisibility(View.GONE);
								((View) imgLayout.getParent())
										.setVisibility(View.GONE);
							}
						}
					});

			imgLayout.addView(itemLayouyt);
			((LinearLayout.LayoutParams) itemLayouyt.getLayoutParams()).rightMargin = 10;
			imgLayout.setVisibility(View.VISIBLE);
			((View) imgLayout.getParent()).setVisibility(View.VISIBLE);
			attachmentList.add(filePath);
		} else if (type.equals("3")) {
			final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
					R.layout.item_attachment, null);
			ImageView delBtn = ((ImageView) layout.findViewById(R.id.del));
			delBtn.setTag(layout);
			delBtn.setVisibility(View.VISIBLE);
			delBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					attachList.remove(map);
					attachmentLayout.removeView(layout);
					attachmentList.remove(filePath);
					if (attachmentLayout.getChildCount() == 0) {
						attachmentLayout.setVisibility(View.GONE);
					}
				}
			});
			((TextView) layout.findViewById(R.id.name)).setText(filename);
			// Index 0 puts the newest file at the top of the list.
			attachmentLayout.addView(layout, 0);
			attachmentLayout.setVisibility(View.VISIBLE);
			attachmentList.add(filePath);

		}

	}

	/**
	 * 通过档案按钮添加附件
	 */
	public void addAttachment(View v) {
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}
		Intent intent = new Intent(this, FileActivity.class);
		// The current local paths are passed so FileActivity receives the files already attached.
		intent.putExtra("filepathList", (Serializable)attachmentList);
		startActivityForResult(intent, ATTACH_REQUEST_CODE);
	}
	
	public void addTuwen(View v){
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}
		// The "from" extra carries this class's string form, the same format onCreate compares
		// against NewsList4TuwenActivity's class string.
		Intent toNewsIntent = new Intent(CreateShangquanActivity.this,NewsList4TuwenActivity.class);
		toNewsIntent.putExtra("from", getClass().toString());
		toNewsIntent.putExtra("qyescode", QyesApp.qyescode);
		startActivityForResult(toNewsIntent, TO_NEWS_LIST_REQUEST_CODE);
	}
	
	/**
	 * Stores the article info that save() sends and shows the article's title. Its delete icon
	 * clears the info to "" and hides the block, so a later save attaches no article.
	 */
	public void createTuwen(final String title,final String attchArticleInfo2){
		attchArticleInfo = attchArticleInfo2;
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.tuwenLayout);
		layout.setVisibility(View.VISIBLE);
		TextView textView2 = (TextView)layout.findViewById(R.id.tuwenTextView);
		textView2.setText(title);
		layout.findViewById(R.id.del_tuwen).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				attchArticleInfo = "";
				layout.setVisibility(View.GONE);
			}
		});
	}
	public void locate(View v){
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this,
					R.string.check_network, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this,
					PoiAroundSearchActivity.class);
			((QYESApplication) getApplication()).setParameter4transferActivity(locationTextView);
			startActivityForResult(intent, TO_POIAROUND_SEARCH_REQUEST_CODE);
		}
	}
	
	public void linkedProducts(View v){
		// Products need a chosen organization column. A missing spId and the friends scope both
		// show the select-column message.
		if (spId == null || "".equals(spId)) {
			Toast.makeText(this, R.string.select_lanmu, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if(scope.equals("friend") ){
			Toast.makeText(this, R.string.select_lanmu, Toast.LENGTH_SHORT)
				.show();
		}else{
			Intent intent = new Intent(CreateShangquanActivity.this,
					NewsList4TuwenActivity.class);
			// Reuses the article list in product mode, scoped to the chosen organization. Its name
			// and link come back under TO_PRODUCT_LIST_REQUEST_CODE.
			intent.putExtra("isProductList", true);
			intent.putExtra("qyescode", scope);
			startActivityForResult(intent, TO_PRODUCT_LIST_REQUEST_CODE);
		}
	}
	
}

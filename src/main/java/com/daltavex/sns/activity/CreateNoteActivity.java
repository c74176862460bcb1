/*
 * Composes a note from a chosen form template (fid plus qyescode) kept in local FormService rows,
 * builds its input widgets through WidgetUtil, and gathers images, files, a voice clip, alarms and
 * a location. Saving stores a draft or a sent note in the local msg and news tables, or, for
 * workflow forms of type "1", hands the values to DoTaskAsyncTask. It also accepts files shared by
 * other apps and copies them into a temp folder before the login or tuwen list screen takes over.
 * Most methods share mutable fields (fid, qyescode, formType, formName, title, msgId,
 * receiverInfo, peopleList, valueview), so a form must be built before save runs.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import cn.jpush.android.api.JPushInterface;
import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.adapter.PeopleGridViewAdapter;
import com.daltavex.sns.async.DoTaskAsyncTask;
import com.daltavex.sns.async.GetMsgAsyncTask;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.map.MyMapLocate;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.timepicker.CreateAlarmActivity;
import com.daltavex.sns.util.BaseOptionsAdapter;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.FormSpinner;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.JpushTagAliasCallback;
import com.daltavex.sns.util.PingYinUtil;
import com.daltavex.sns.util.PopselectOptionsAdapter;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;
import com.daltavex.sns.view.MyPopupWindow;
import com.igexin.sdk.PushManager;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements onSelected for the form-type option lists built in buildFormTypesOfOrg, and the
 * proximity-sensor callbacks that onResume registers and onPause removes.
 */
public class CreateNoteActivity extends DaltavexActivity implements
		OnOptionsSelectedLinstener, SensorEventListener {
	/**
	 * Returns the theme style resource saved under fontStyle in the shangtan_cn preferences,
	 * defaulting to normal_font_style; onCreate applies it with setTheme before super.onCreate so
	 * the views inflated afterwards pick it up.
	 */
	protected int getFontStyle() {
		return getSharedPreferences("shangtan_cn", MODE_PRIVATE)
				.getInt("fontStyle", R.style.normal_font_style);
	}

	/**
	 * Intent extra keys; onCreate reads the same names as string literals ("qyescode", "typecode",
	 * "showFormsOfCompany"), so renaming a constant alone leaves those reads unchanged.
	 */
	public static final String QYESCODE = "qyescode";

	public static final String TYPECODE = "typecode";

	public static final String FORM_NAME = "formName";

	public static final String TYPE = "type";

	public static final String SELECTED = "selected";

	public static final String SHOW_FORMS_OF_COMPANY = "showFormsOfCompany";

	private View recoding_animation_layout;

	private Dialog builder;

	/**
	 * Request codes for startActivityForResult. Several launch sites and onActivityResult compare
	 * against the literal numbers (200, 400, 1000, 2400 and so on) rather than these names, so a
	 * changed value must also be changed at those literals; codes 300 and 50000 are handled there
	 * without a constant here.
	 */
	public static final int PICTURES_REQUEST_CODE = 200;

	public static final int ATTACH_REQUEST_CODE = 100;

	public static final int GALLERY_REQUEST_CODE = 400;

	public static final int FIELD_PICTURES_REQUEST_CODE = 600;

	public static final int FIELD_ATTACH_REQUEST_CODE = 500;

	public static final int FIELD_GALLERY_REQUEST_CODE = 700;

	public static final int TO_FORM_CUSTOM_REQUEST_CODE = 900;

	public static final int EDIT_FIELD_PICTURES_REQUEST_CODE = 800;

	public static final int EDIT_FIELD_ATTACH_REQUEST_CODE = 1400;

	public static final int EDIT_FIELD_GALLERY_REQUEST_CODE = 1300;

	public static final int ADD_PEOPLE_REQUEST_CODE = 1200;

	public static final int PICTURES_REQUEST_BY_INTENT_CODE = 1000;

	public static final int EDIT_FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1700;

	public static final int FIELD_PICTURES_REQUEST_BY_INTENT_CODE = 1600;

	public static final int TO_FORM_UPDATE_REQUEST_CODE = 1800;

	public static final int TO_CREATE_ALARM_REQUEST_CODE = 2200;

	public static final int TO_EDIT_ALARM_REQUEST_CODE = 2300;

	public static final int TO_NEWS_LIST_REQUEST_CODE = 2400;

	public static final int TO_PRODUCT_LIST_REQUEST_CODE = 2500;

	/**
	 * Same value as the literal 2501 used by locate(0) and matched in onActivityResult for the
	 * place picker result.
	 */
	private static final int TO_POIAROUND_SEARCH_REQUEST_CODE = 2501;

	public static final int TO_SELECT_SPANNER_REQUEST_CODE = 2101;

	public static final int TO_SELECT_EMPLOYEE_REQUEST_CODE = 2100;

	public static final int TO_SELECT_ASSIGN_TO_REQUEST_CODE = 2103;

	public static final String ACTION = "action";

	public static final String EXTRA_STREAM = "extra_stream";

	private static final int TO_POI = 0;

	private static final String LOCAL_ID_KEY = "_localid";

	public static int ID_FOR_EMPLOYEE_COMPNOENT = 11000;
	/**
	 * 标题栏
	 */
	private TextView titleTextView;

	private Button btnSkip;

	private Button btnNext;

	private ImageView imgBg;
	/**
	 * 类型最外层布局
	 */
	private RelativeLayout notetypeLinearLayout;

	private LinearLayout locationLayout;
	public TextView locationTextView;
	public ImageButton audioBtn;

	/** 语音布局 */
	public RelativeLayout audioLayout;

	/** 附件布局 */
	public LinearLayout attachmentLayout;

	public LinearLayout alarmLayout;

	private PopupWindow popupWindow;
	private LinearLayout contentView;
	private LinearLayout myFormTypeLayout;

	/** 图片附件布局 */
	public LinearLayout attachImgLayout;
	private LinearLayout inputLayout;

	private LinearLayout ll_rootlayout;

	/** 图片布局滚动 */
	public HorizontalScrollView imgScroll;

	/** 接收者列表 */
	private WrapContentGridView peopleGriview;

	/**
	 * Options adapter of the chooser section whose tag equals qyescode, chosen at the end of
	 * initPopuWindow; onWindowFocusChanged passes it to updateForm so a refreshed list lands in
	 * the visible section.
	 */
	private PopselectOptionsAdapter adapter_temp;

	/**
	 * Forms of the current org loaded by initTypes; its first entry becomes the active form. The
	 * background refresh in updateForm also reassigns it after a sync.
	 */
	private List<Map<String, String>> formlist;

	/**
	 * Local news row of the draft opened through the newsid extra; its serverCode gives qyescode,
	 * and its msgId or rootid locate the message to edit.
	 */
	private Map<String, String> m;

	/**
	 * Field container that field-level picker results, link picks (code 2500) and addResult write
	 * into. It must already point at the target field when those results arrive: a LinearLayout
	 * for images and files, whose tag is a List for addResult flags 1 and 2, or an ImageButton for
	 * flag 3 audio.
	 */
	public View valueview;

	/**
	 * Thumbnails created by createImgItem and its field variants; recycleBitmap recycles them
	 * after a normal-form save and again in onDestroy.
	 */
	public List<Bitmap> recycleBitmapList = new ArrayList<Bitmap>();

	/** 选择类型弹出窗口 */
	public PopupWindow selectPopupWindow = null;

	private int pwidth = 0;

	/**
	 * True once the chooser popup has been built. createSelectPopwindow and onWindowFocusChanged
	 * build only while it is false, so setting it back to false after a form deletion or update
	 * forces a fresh popup.
	 */
	public boolean flag = false;

	//用于存储用户添加附件的数据。
	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();

	/**
	 * Resource ids of the 25 emoticons, filled by createGridView through reflection; a slot whose
	 * field cannot be resolved stays 0.
	 */
	private int[] imageIds = new int[25];

	/**
	 * 是否显示公司下表单 true:公司下的表单 false:所有表单
	 */
	private boolean showFormsOfCompany = false;

	/**
	 * Set while a form-list request runs, from onPreExecute to onPostExecute, so updateForm and
	 * expandListView never start a second one at the same time.
	 */
	private boolean loadingForm = false;

	/** 发送给谁 */
	public JSONArray receiverInfo = new JSONArray();

	protected int currentFontStyle = 0;

	/**
	 * When true, the first window focus shows the chooser and refreshes it. Drafts, restores from
	 * saved state and the reload paths set it false, so a later focus change (for example after
	 * rotation) does not reopen the chooser over a form already shown.
	 */
	public boolean showFormListOnWindowFocusChanged = true;

	private String TAG = "CreateNoteActivity";

	/**
	 * Read by the workflow submit buttons to choose between the still-locating message and the
	 * locate-failed message.
	 */
	private int locate_status=0;//0 = explicit not locating; 1= locating;2=locate ok;3=error or stopped by user;

	/** 接收人 **/
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();

	/**
	 * Adapter over peopleList; the people-picker result (1200) swaps its list and refreshes it.
	 */
	public PeopleGridViewAdapter peopleGridViewAdapter;

	private View progressBarForRecordLayout;

	private TextView secondsOfRecordsOfTextView;

	private TextView recordingTipTextView;

	private TextView release_to_cancel_recordingTextView;

	private RelativeLayout recordLayout;

	private View tooShortRecordOfLayout;

	private View cancelRecordOfLayout;

	private Button talkBtn;

	private String title;

	private String oldContent = "";// 原始草稿内容

	private boolean bl = true;

	private ImageView volumeImageView;

	/**
	 * Form typecode passed by the caller. When set, initTypes loads only that one form, the type
	 * button is hidden, the chooser is never shown automatically, and each new normal-form message
	 * also gets a FormNewsService row.
	 */
	private String typecode;

	/**
	 * Root message identity of a draft reply. When present the message is looked up by root
	 * identity and a draft keeps its receivers; when empty, saveDataToDatabase stores drafts with
	 * "[]" as receivers.
	 */
	private String rootid;

	// true表示来自自己创建的SHARE
	private boolean shareFromMySelf;

	/**
	 * Set by setUpReceiverEmpty from the edited message's receiverInfo; when true a draft save
	 * stores "[]" as receivers.
	 */
	private boolean isOriginalReceiverEmpty = true;//接收者是否是空的，默认是空的

	// 接收其它程序传过来的分享文件
	public boolean fromOtherApps = false;

	/**
	 * MIME type of the shared content; createFileItemFromOtherApp treats any type starting with
	 * image/ as pictures and everything else as files.
	 */
	public String fileTypeFromOtherApps;

	/**
	 * Type of the active form: "0" normal, "1" workflow. save stops silently while it is null, and
	 * saveDataToDatabase branches on it.
	 */
	public String formType;

	/**
	 * Name of the active form. When it equals QyesApp.TUWEN, save and send validate with
	 * checkTuwen, and save sends to the current user instead of storing a draft.
	 */
	public String formName;// 当前节点对应的表单名称

	/**
	 * Code of the org that owns the active form; it is written to the instance state together with
	 * fid.
	 */
	public String qyescode;

	public String status;

	/**
	 * Id of the active form; together with qyescode it keys every FormService lookup, including
	 * the recent stamp written by setRecentUsedForm.
	 */
	public String fid;// 表单id

	/**
	 * Local message id of the note being edited. Null or "-1" makes a save insert a new message;
	 * any other value makes it update that message and its two news rows.
	 */
	public String msgId;// 如果是草稿则会带过来msgid

	/**
	 * Target path for a camera photo; it is written to the instance state because the camera
	 * results (1000, 1600, 1700) read it after a possible recreation.
	 */
	public String picPath;

	/**
	 * Paths of shared files after they were copied into the app temp folder;
	 * filePathList4ShareFromOtherApps holds the source paths at the same indexes.
	 */
	public List<String> newFilePathListFromOtherApps = new ArrayList<String>();

	/** 来自其他程序的分享文件的路径集合 */
	private List<String> filePathList4ShareFromOtherApps = new ArrayList<String>();

	// 距离感应的相关变量
	private SensorManager _sensorManager = null;

	/**
	 * Proximity sensor; onSensorChanged compares each reading with its maximum range.
	 */
	private Sensor mProximiny = null;

	private float f_proximiny = 0.0f;

	private AudioManager audioManager = null;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The view tag must have the option shape "fid@qyescode,name" built in
		// buildFormTypesOfOrg, with '@' before the first comma; for "12@abc,Visit" fid is "12" and
		// the org code "abc".
		final String tag = v.getTag().toString();
		final String fid = tag.split(",")[0].split("@")[0];
		final String tQyescode = tag.split(",")[0].split("@")[1];

		menu.setHeaderTitle(R.string.operate);

		Intent intent = new Intent(CreateNoteActivity.this,
				BusinessFormUpdateActivity.class);
		intent.putExtra("operate_type", "operate_type_update");
		intent.putExtra("tQyescode", tQyescode);
		intent.putExtra("form_id", fid);

		// Both items carry the same update intent; onContextItemSelected tells them apart by item
		// id, 0 for modify and 1 for delete, and reads fid and org back from the intent extras.
		MenuItem item = menu.add(0, 0, 0, R.string.modify_form_type);
		item.setIntent(intent);
		MenuItem item1 = menu.add(0, 1, 1, R.string.delete_form_type);
		item1.setIntent(intent);

		CompatUtil.setActionView(item, v);
		CompatUtil.setActionView(item1, v);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		CompatUtil.getActionView(item);
		switch (item.getItemId()) {
		case 0:
			Intent intent = item.getIntent();
			String fid = item.getIntent().getStringExtra("form_id");
			String tQyescode = item.getIntent().getStringExtra("tQyescode");
			// Forms of another org may be changed only by its manager or super manager; the user's
			// own org (QyesApp.qyescode) skips the check. break leaves only the switch, so the
			// superclass call and the true return still happen.
			if( !tQyescode.equals(QyesApp.qyescode)){
				OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tQyescode);
				if(bean.getIsSuperManager()!=1 && bean.getIsManager()!=1){
					Toast.makeText(this, R.string.no_permission_update_form, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			
			// Workflow forms (type "1") cannot be edited here; other forms open the update screen,
			// whose OK result (1800) reloads the types and reopens the chooser.
			FormService formService = new FormService(CreateNoteActivity.this);
			Map<?, ?> data = formService.getFormByIdAndQyescode(fid, tQyescode);
			String type = (String) data.get("type");
			if ("1".equals(type)) {// 流程表单
				Toast.makeText(this, R.string.cannot_update_workflow_form, Toast.LENGTH_SHORT).show();
			} else {
				startActivityForResult(intent, TO_FORM_UPDATE_REQUEST_CODE);
			}
			break;
		case 1:
			final String fid0 = item.getIntent().getStringExtra("form_id");
			final String tQyescode0 = item.getIntent().getStringExtra("tQyescode");
			if( !tQyescode0.equals(QyesApp.qyescode)){
				OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tQyescode0);
				if(bean.getIsSuperManager()!=1 && bean.getIsManager()!=1){
					Toast.makeText(this, R.string.no_permission_delete_form, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// Deletion needs the server, so offline it stops with a toast before any request.
			if (!Utils.networkAvailable(CreateNoteActivity.this)) {
				Toast.makeText(CreateNoteActivity.this,
						R.string.check_network, Toast.LENGTH_SHORT).show();
				break;
			}

			// The local form row is removed only after the server replies with result "true". A
			// null return from doInBackground signals success; any other string is shown as the
			// failure toast, and exceptions are logged and end in the same failed string.
			new AsyncTask<Void, Void, String>() {

				private ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(CreateNoteActivity.this);
					progressDialog.setMessage(CreateNoteActivity.this
							.getResources().getString(R.string.waiting));
					progressDialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					HttpResponse httpResponse = null;
					try {
						httpResponse = ApplicationServiceInvoker
								.deleteFormType(tQyescode0, fid0);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse
									.getEntity());
							JSONObject jObject = new JSONObject(result);
							if ("true".equals(jObject.getString("result"))) {
								FormService formService = new FormService(
										CreateNoteActivity.this);
								formService.deleteFormTypeByIdAndQyescode(fid0,
										tQyescode0);
								return null;
							}
						}
					} catch (Exception e) {
						// getMessage may be null for some exceptions, so it goes through
						// String.valueOf.
						Log.e(CreateNoteActivity.this.getClass().toString(), String.valueOf(e
								.getMessage()));
					}
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					progressDialog.dismiss();
					super.onPostExecute(result);
					// After a deletion the chooser is rebuilt from scratch: flag false lets later
					// calls rebuild it, initTypes picks a new first form, and
					// showFormListOnWindowFocusChanged false keeps the next focus change from
					// reopening the chooser.
					if (result == null) {
						flag = false;
						if (selectPopupWindow.isShowing()) {
							selectPopupWindow.dismiss();
						}
						showFormListOnWindowFocusChanged = false;
						initTypes(null);
						initPopuWindow();
					} else {
						Toast.makeText(CreateNoteActivity.this, result,
								Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
			break;
		}
		// The superclass is still called after handling, but true is reported for both items.
		super.onContextItemSelected(item);
		return true;
	}

	/**
	 * Opens the alarm editor in create mode; its result (2200) adds an alarm row through
	 * createAlarmItem.
	 */
	public void setAlarm(View v) {
		Utils.stopPlayAudio();
		Intent intent = new Intent(this, CreateAlarmActivity.class);
		intent.putExtra("operation", "create");
		startActivityForResult(intent, TO_CREATE_ALARM_REQUEST_CODE);
	}

	/**
	 * Adds one alarm row whose tag is the alarm JSON string. saveDataToDatabase parses every child
	 * tag of alarmLayout back into the alarm array, and the edit result (2300) finds the row with
	 * findViewWithTag using the exact string handed to the editor, so the tag must stay that
	 * string. Missing time or content keys throw JSONException before the row is added.
	 */
	private void createAlarmItem(JSONObject jsonObj) throws JSONException {
		final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.item_attachment, null);
		ImageView imgView = (ImageView) layout.findViewById(R.id.icon);
		imgView.setImageResource(R.drawable.alarm_icon);
		ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
		String tag = jsonObj.toString();
		layout.setTag(tag);
		delBtn.setVisibility(View.VISIBLE);
		delBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the last alarm row hides the whole alarm container.
				alarmLayout.removeView(layout);
				if (alarmLayout.getChildCount() == 0) {
					alarmLayout.setVisibility(View.GONE);
				}
			}
		});
		final TextView tv = (TextView) layout.findViewById(R.id.name);
		final String time = jsonObj.getString("time");
		final String content = jsonObj.getString("content");

		tv.setPadding(5, 5, 5, 5);
		tv.setText(time);
		// Tapping the time opens the editor in edit mode; the current tag goes along as the key
		// for finding this row when the editor returns.
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateNoteActivity.this,
						CreateAlarmActivity.class);
				intent.putExtra("time", tv.getText().toString());
				intent.putExtra("content", content);
				intent.putExtra("tag", layout.getTag().toString());
				intent.putExtra("operation", "edit");
				startActivityForResult(intent, TO_EDIT_ALARM_REQUEST_CODE);
			}
		});
		alarmLayout.addView(layout);
		alarmLayout.setVisibility(View.VISIBLE);
	}

	private Button btnTaste;

	private MediaRecorder mRecorder;

	/**
	 * Recorder wrapper that writes the .amr file and reports amplitude, elapsed seconds, the file
	 * path and whether the clip is too short.
	 */
	private SoundMeter mSensor;

	/**
	 * Milliseconds between amplitude reads while recording.
	 */
	private static final int POLL_INTERVAL = 300;

	private String fid_Edit;

	public String addressStr;

	public String addressValue;

	private String keepAttachmentAudioId;

	/**
	 * Timestamps copied from the edited message by initForm4Edit and written back with every save;
	 * new notes send "0".
	 */
	private String modifyTimestamp = "0";

	private String formModifyTime = "0";
	/**
	 * Location text views returned by WidgetUtil for a workflow form; a successful automatic
	 * locate copies the address into each of them.
	 */
	private List<TextView> locationTextViewListOfWorkflow;

	/**
	 * Page counter of the guide popup, shared by the image tap handler and the next button.
	 */
	private int count = 0;
	/**
	 * Message 0 is sent by onResume after 500 ms; it runs promptWindow only while the activity is
	 * not finishing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!CreateNoteActivity.this.isFinishing()) {
					promptWindow();
				}
				break;

			}
		};
	};

	/**
	 * Employees picked for a workflow assignment, keyed by id; the map is sent back to the picker
	 * so it opens with the current choice.
	 */
	private Map<String, String> assignedEmps = new HashMap<String, String>();

	/**
	 * Handler on which mPollTask reposts itself; stopRecord removes the task from it.
	 */
	private Handler handler4Record = new Handler();

	// 录音时定时读取音量并刷新显示
	private final Runnable mPollTask = new Runnable() {

		@Override
		public void run() {
			// Reads the amplitude, updates the volume image and reposts itself every POLL_INTERVAL
			// ms; it keeps running until removed from handler4Record.
			if (mSensor != null) {
				double amp = mSensor.getAmplitude();
				updateDisplay(amp);
				handler4Record.postDelayed(CreateNoteActivity.this.mPollTask, POLL_INTERVAL);
			}
		}
	};

	/**
	 * Set when a press was released too early; long presses are ignored until record() clears it.
	 */
	private boolean isTooShort = false;

	/**
	 * Sync event queued through tryAddSync after a normal-form save, carrying the message id with
	 * status unhandled.
	 */
	Map<String, String> syncMap = null;// 保存到同步表中,传过去产生消息

	/**
	 * Comma-joined keys of assignedEmps built by the 2103 result and passed to DoTaskAsyncTask;
	 * empty when nobody is assigned.
	 */
	private String assignedEmpsStr = "";


	/**
	 * Sets up the composer in one of three modes: content shared from another app (ACTION_SEND or
	 * ACTION_SEND_MULTIPLE with a MIME type), editing a draft named by the newsid extra, or a new
	 * note. Any early finish() returns before the recording views and the sensor manager are set
	 * up.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 获取字体样式并设置相应的主题，在super.onCreate()前调用
		currentFontStyle = getFontStyle();
		this.setTheme(currentFontStyle);
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		// A stored logout flag closes the screen at once; none of the views or listeners below are
		// set up in that case.
		boolean logout = sharedPref.getBoolean("logout_flag", false);
		if (logout) {
			// 已退出登录，直接关闭
			finish();
		} else {
			// 先判断是不是从外部传入的intent
			Intent intent = getIntent();
			String action = intent.getAction();
			fileTypeFromOtherApps = intent.getType();
			// Only a send action that carries a MIME type counts as a share from another app; the
			// shareFromMySelf preference tells whether the share started inside this app.
			if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE
					.equals(action)) && fileTypeFromOtherApps != null) {
				// 从其它程序接收文件
				shareFromMySelf = sharedPref.getBoolean("shareFromMySelf", false);

				// A share without any EXTRA_STREAM, single or list, has nothing to attach.
				if (intent.getParcelableExtra(Intent.EXTRA_STREAM) == null
						&& intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) == null) {
					finish();
					return;
				}

				List<Uri> uriList = new ArrayList<Uri>();

				if (Intent.ACTION_SEND.equals(action)) {
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					uriList.add(uri);
				} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
					uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				}

				// At most 9 shared files are accepted; 10 or more end the screen with the limit
				// toast.
				if (uriList.size() > 9) {
					Toast.makeText(this, R.string.picture_limit_desc, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				for (Uri uri : uriList) {
					// Resolution order: the URI path if it names an existing file, else the
					// MediaStore DATA column, else (no cursor) the raw path, rewritten from
					// /storage/ to /mnt/ when the raw path does not exist. For example
					// /storage/sdcard0/a.jpg becomes /mnt/sdcard0/a.jpg.
					String filePath = uri.getPath();
					if (null == filePath || !new File(filePath).exists()) {
						// 通过contentProvider获取文件的路径
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = managedQuery(uri,
								proj, null, null, null);
						if (null == cursor) {
							// 获取文件路径失败
							String path = uri.getPath();
							File file = new File(path);
							if (file.exists()) {
								filePath = path;
							} else if (path.startsWith("/storage/")) {
								// 在个别手机上
								filePath = path.replace("/storage/", "/mnt/");
							}
						} else {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							filePath = cursor.getString(column_index);
							// Cursors from managedQuery stay under the activity's management; this
							// code closes them by hand only below API 14.
							if (Integer.parseInt(Build.VERSION.SDK) < 14) {
								cursor.close();
							}
						}
						// Whatever path was finally resolved must exist, or the whole share is
						// dropped.
						if (!new File(filePath).exists()) {
							Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
					}

					// Paths inside the app's own data directory are refused unless they lie under
					// QyesApp.getAppDir(); see isAppPrivateFile.
					if (isAppPrivateFile(filePath)) {
						Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}

					// 判断文件大小
					if (new File(filePath).length() > 6 * 1024 * 1024) {
						// Reached when a file exceeds 6 * 1024 * 1024 = 6,291,456 bytes; a single
						// file of 6,291,457 bytes ends the whole share.
						Toast.makeText(this, R.string.file_size_exceed, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					// Only files that passed every check reach this list; any failure above has
					// already returned.
					filePathList4ShareFromOtherApps.add(filePath);
				}

				// Each file is copied into downloads/<account>/temp/<time> under the app dir,
				// where time uses yyyyMMdd_hhmmss (hh is the 12-hour field). Pictures go through
				// compressPicAndRotate and count as copied only when it returns exactly the new
				// path; other files are copied byte for byte. One failed copy ends the screen.
				for (String oldPath : filePathList4ShareFromOtherApps) {
					// 根据时间戳复制到本地目录下
					String fileDirPathForTmp = QyesApp.getAppDir() + File.separator + "downloads"
							+ File.separator + QyesApp.curAccount + File.separator + "temp"
							+ File.separator
							+ new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
					String newPath = fileDirPathForTmp;
					boolean success = true;
					// 应当判断此目录是否存在
					if (!new File(fileDirPathForTmp).exists()) {
						if (new File(fileDirPathForTmp).mkdirs()) {
							// 创建成功
							newPath = fileDirPathForTmp + File.separator
									+ oldPath.substring(oldPath.lastIndexOf(File.separator) + 1);

							if (NewsDetailActivity.isPicture(oldPath)) {
								String ret = Utils.compressPicAndRotate(oldPath, newPath);
								success = null != ret && ret.equals(newPath);
							} else {
								success = FileUtil.copyFile(oldPath, newPath);
							}
							if (!success) {
								// 有一个移动失败
								finish();
								return;
							}
						}
					} else {
						newPath = fileDirPathForTmp + File.separator
								+ oldPath.substring(oldPath.lastIndexOf(File.separator) + 1);
						if (NewsDetailActivity.isPicture(oldPath)) {
							String ret = Utils.compressPicAndRotate(oldPath, newPath);
							success = null != ret && ret.equals(newPath);
						} else {
							success = FileUtil.copyFile(oldPath, newPath);
						}
						if (!success) {
							// 有一个移动失败
							finish();
							return;
						}
					}
					// newFilePathListFromOtherApps stays index-aligned with
					// filePathList4ShareFromOtherApps: copy i belongs to source i.
					newFilePathListFromOtherApps.add(newPath);
				}

				// From here on initTypes uses the org of the latest normal form, and buildForm
				// attaches the shared files to the built form.
				fromOtherApps = true;

				// Not logged in: the session is cleared, push is stopped through whichever push
				// service PUSH_TYPE selects, the saved password is removed, and the login screen
				// receives both path lists and the MIME type so it can hand the share back; this
				// screen then returns close=true and finishes.
				if (QyesApp.curAccount == null) {
					// 还没登录
					// 跳转到登录界面
					QyesApp.curAccount = null;
					QyesApp.token = null;
					if (QyesApp.PUSH_TYPE == QyesApp.JPUSH) {
						JpushTagAliasCallback callback = new JpushTagAliasCallback(
								CreateNoteActivity.this);
						JPushInterface.setAlias(getApplicationContext(), "", callback);
						JPushInterface.stopPush(getApplicationContext());
					} else {
						PushManager.getInstance().turnOffPush(this);
					}

					QyesApp.stopPush = true;
					QyesApp.radioBtnId = R.id.activity_group_radioButton0;
					sharedPref.edit().remove("password").commit();
					Intent in = new Intent(CreateNoteActivity.this, LoginActivity.class);
					in.putExtra("fromOtherApps", true);
					in.putExtra("filePathFromOtherApps",
							(Serializable) filePathList4ShareFromOtherApps);
					in.putExtra("newPath4ShareFromOtherApps", (Serializable) newFilePathListFromOtherApps);
					in.putExtra("fileTypeFromOtherApps", fileTypeFromOtherApps);
					startActivity(in);

					// 返回结果并关闭此activity
					Intent intentc = new Intent();
					intentc.putExtra("close", true);
					CreateNoteActivity.this.setResult(RESULT_OK, intentc);
					CreateNoteActivity.this.finish();
					return;
				}

				// 调用图文模块进行展示
				Intent toNewsIntent = new Intent(CreateNoteActivity.this,
						NewsList4TuwenActivity.class);
				toNewsIntent.putExtra("fromCreateNoteActivity", true);
				toNewsIntent.putExtra("file_path", (Serializable) newFilePathListFromOtherApps);
				toNewsIntent.putExtra("qyescode", QyesApp.qyescode);
				toNewsIntent.putExtra("shareFromMySelf", shareFromMySelf);
				// Logged in: the copies go to the tuwen list screen, and if it returns close=true
				// (code 2400) this screen finishes. Setup below continues meanwhile.
				startActivityForResult(toNewsIntent, 2400);
			} else {
				// Second entry after login: the path lists come back from the extras the login
				// screen was given, and every listed file must still exist and lie outside the
				// private data area.
				fromOtherApps = intent.getBooleanExtra("fromOtherApps", false);
				if (fromOtherApps) {
					newFilePathListFromOtherApps = (List<String>) intent
							.getSerializableExtra("filePathFromOtherApps");
					fileTypeFromOtherApps = intent.getStringExtra("fileTypeFromOtherApps");
					filePathList4ShareFromOtherApps = (List<String>) intent
							.getSerializableExtra("newPath4ShareFromOtherApps");
					if (null != newFilePathListFromOtherApps && null != newFilePathListFromOtherApps) {
						// 判断所有的文件是否存在

						for (String filePath : newFilePathListFromOtherApps) {
							if (!new File(filePath).exists()) {
								Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
								finish();
								return;
							}
						}
					}
					if (null != filePathList4ShareFromOtherApps) {
						for (String filePath : filePathList4ShareFromOtherApps) {
							if (null == filePath || isAppPrivateFile(filePath)) {
								Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
								finish();
								return;
							}
						}
					}
					Intent toNewsIntent = new Intent(CreateNoteActivity.this,
							NewsList4TuwenActivity.class);
					toNewsIntent.putExtra("fromCreateNoteActivity", true);
					toNewsIntent.putExtra("file_path", (Serializable) filePathList4ShareFromOtherApps);
					toNewsIntent.putExtra("qyescode", QyesApp.qyescode);
					toNewsIntent.putExtra("shareFromMySelf", shareFromMySelf);
					startActivityForResult(toNewsIntent, 2400);
				}
			}

			// 初始化用户配置
			Utils.initUserConfig(this);
			// fid and qyescode are restored before the form is built; picPath is restored
			// separately in onRestoreInstanceState.
			if (savedInstanceState != null) {
				fid = savedInstanceState.getString("fid");
				qyescode = savedInstanceState.getString("qyescode");
			}

			setContentView(R.layout.create_note);
			alarmLayout = (LinearLayout) findViewById(R.id.alarmLayout);

			ll_rootlayout = (LinearLayout) findViewById(R.id.rootLayout);

			imgScroll = (HorizontalScrollView) findViewById(R.id.imgScroll);
			// 该布局放的是“类型”“项目”“主题”等第一层
			notetypeLinearLayout = (RelativeLayout) findViewById(R.id.top);
			// 标题
			titleTextView = (TextView) findViewById(R.id.title);

			// 里面放的是要填写的表单
			inputLayout = (LinearLayout) findViewById(R.id.inputLayout);

			// 放的是完成度、语音、拍照等
			attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLayout);
			// 放图片
			attachImgLayout = (LinearLayout) findViewById(R.id.imgLayout);
			locationTextView = (TextView) findViewById(R.id.location);
			audioBtn = (ImageButton) findViewById(R.id.audioBtn);
			audioLayout = (RelativeLayout) findViewById(R.id.audioLayout);
			locationLayout = (LinearLayout) findViewById(R.id.locationLayout);
			peopleGriview = (WrapContentGridView) findViewById(R.id.people_gridview);
			peopleGriview.setOnItemClickListener(null);

			// 从草稿箱取得newsid
			String paraNewsId = getIntent().getStringExtra("newsid");
			// Draft mode: the recorder panel and the type button are hidden and the chooser is not
			// shown automatically, because the draft fixes the form.
			if (!StringUtil.isNull(paraNewsId)) {
				findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
				showFormListOnWindowFocusChanged = false;
				NewsService newsService = new NewsService(this);
				MsgService msgService = new MsgService(this);
				// 得到草稿
				m = newsService.getNewsById(paraNewsId);
				qyescode = m.get("serverCode");
				boolean fromNewsDetailActivity = getIntent()
						.getBooleanExtra("fromNewsDetailActivity", false);
				// Opened from the detail screen, the note cannot change its receivers, so the
				// receiver row is hidden.
				if (fromNewsDetailActivity) {
					findViewById(R.id.sendTo).setVisibility(View.GONE);
				}
				// 判断是否已发送成功
				if ("true".equals(m.get("sendStatus"))) {
					findViewById(R.id.send_btn).setVisibility(View.GONE);

					Button theSendBtn = (Button) findViewById(R.id.save_btn);
					theSendBtn.setText(getResources().getString(R.string.baocun));
					peopleGriview.setVisibility(View.GONE);
					findViewById(R.id.sendTo).setVisibility(View.GONE);
					findViewById(R.id.belowPeople_gridview).setVisibility(View.GONE);
				}
				String smry = m.get("smry");
				titleTextView.setText(smry);

				findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
				findViewById(R.id.typeClick).setOnClickListener(null);
				msgId = m.get("msgId");
				rootid = m.get("rootid");
				// A reply draft finds its message by root identity. If that message is not stored
				// locally it is fetched with GetMsgAsyncTask and the form is not built here;
				// otherwise the news row's msgId is updated to the local id before the form and
				// receivers are set up.
				if (rootid != null) {
					// 根据rootid获取msgId
					Map<String, String> map = msgService.getMsgByRootMsgIdentity(rootid);
					if (map.size() == 0) {
						// rootid的消息没有插本地
						GetMsgAsyncTask task = new GetMsgAsyncTask(this, rootid,
								m.get("ownerQyescode"));
						task.execute();
					} else {
						try {
							msgId = map.get("id");

							// 更新news中的msgId
							Map<String, String> newTag = new HashMap<String, String>();
							newTag.put("msgId", msgId);
							newsService.updateNewsByRootId(rootid, newTag);
							initForm4Edit(map);
							String sReceiverInfo = map.get("receiverInfo");
							receiverInfo = new JSONArray(sReceiverInfo);
							setUpReceiverEmpty(sReceiverInfo);
							initPeopleGrid(receiverInfo);
							setReceivers(peopleList);
						} catch (JSONException e) {
							if (QyesApp.debug) {
								Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
							Log.e(TAG, e.getMessage());
						}
					}
				} else {
					// Without rootid the message is read by msgId; an empty result means it was
					// cleared, so a fixed message is shown and the screen closes.
					Map<String, String> map = msgService.getMsgById(msgId);
					if (map.size() == 0) {
						Toast.makeText(this, "该笔记已被清除", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					try {
						initForm4Edit(map);
						receiverInfo = new JSONArray(map.get("receiverInfo"));
						setUpReceiverEmpty(map.get("receiverInfo"));
						initPeopleGrid(receiverInfo);
						setReceivers(peopleList);
					} catch (JSONException e) {
						if (QyesApp.debug) {
							Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
						Log.e(TAG, e.getMessage());
					}
				}
			} else {
				// 不是草稿箱中打开的笔记
				showFormsOfCompany = getIntent().getBooleanExtra("showFormsOfCompany", false);
				// New note. With a typecode the recorder panel and type button are hidden, since
				// only that one form is offered.
				typecode = getIntent().getStringExtra("typecode");

				if (typecode != null) {
					// 隐藏录音布局
					findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);

					findViewById(R.id.typeClick).setVisibility(View.GONE);

				}

				// qyescode may be null here; initTypes then falls back to the org used most
				// recently unless showFormsOfCompany is set.
				qyescode = getIntent().getStringExtra("qyescode");
				initTypes(null);
				initPeopleGrid(receiverInfo);
			}

			// 录音功能
			recordLayout = (RelativeLayout) findViewById(R.id.bullshit);
			recoding_animation_layout = recordLayout.findViewById(R.id.recoding_animation_layout);
			progressBarForRecordLayout = recordLayout.findViewById(R.id.progressBarForRecordLayout);
			cancelRecordOfLayout = (View) recordLayout.findViewById(R.id.cancelRecordOfLayout);
			tooShortRecordOfLayout = recordLayout.findViewById(R.id.tooShortRecordOfLayout);
			recordingTipTextView = (TextView) recoding_animation_layout
					.findViewById(R.id.recordingTipTextView);
			volumeImageView = (ImageView) recoding_animation_layout
					.findViewById(R.id.sound_wave_anim_imageview);
			talkBtn = (Button) recordLayout.findViewById(R.id.talk_btn_of_recording);
			release_to_cancel_recordingTextView = (TextView) recoding_animation_layout
					.findViewById(R.id.release_to_cancel_recordingTextView);
			secondsOfRecordsOfTextView = (TextView) recoding_animation_layout
					.findViewById(R.id.secondsOfRecordsOfTextView);

			// Recording and proximity objects are created in every mode that reaches this point;
			// onResume, onPause and record rely on them.
			mSensor = new SoundMeter();

			_sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
			mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}

	}
	
	/**
	 * Returns true when the path resolves to the app's private data directory or anything under
	 * it, false for any path under QyesApp.getAppDir() even when that lies inside it, and true
	 * when resolving fails. Canonical paths resolve '..' and links: with data dir /data/data/p,
	 * the path /data/data/p/x/../shared_prefs/a.xml becomes /data/data/p/shared_prefs/a.xml and
	 * counts as private.
	 */
	private boolean isAppPrivateFile(String path) {
		try {
			String canonical = new File(path).getCanonicalPath();
			String appDir = QyesApp.getAppDir();
			if (appDir != null && appDir.length() > 0) {
				String base = new File(appDir).getCanonicalPath();
				// Appending the separator keeps a sibling such as /data/data/p2 from matching the
				// prefix /data/data/p.
				if (canonical.startsWith(base + File.separator)) {
					return false;
				}
			}
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as private, so callers refuse it.
			return true;
		}
	}

	/**
	 * Marks the original receiver list empty when it is null, "", "[]" or "null"; anything else,
	 * even a malformed array, counts as non-empty.
	 */
	public void setUpReceiverEmpty(String originalReceiverInfo) {
		if (originalReceiverInfo != null
				&& !"".equals(originalReceiverInfo)
				&& !"[]".equals(originalReceiverInfo)
				&& !"null".equals(originalReceiverInfo)) {
			isOriginalReceiverEmpty = false;
		} else {
			isOriginalReceiverEmpty = true;
		}
	}

	// 检查当前界面是否已引导过
	private void promptWindow() {
		if (MyPreferences.activityIsGuided(this, getClass().getName())) {
		}
	}

	/**
	 * Builds the five-page guide popup (bg_note01 to bg_note05). Taps on the image and on next
	 * both advance count; at count 4 skip and next are hidden and the taste button appears, and
	 * any later image tap closes the guide. Every way of closing it records the screen as guided.
	 */
	private void promptPopupwindow() {
		View promptView = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.layout_prompt_note, null);
		popupWindow = MyPopupWindow.createPromptPopupWindow(this,
				ll_rootlayout, promptView, false);
		imgBg = (ImageView) promptView.findViewById(R.id.img_note_bg);
		imgBg.setBackgroundResource(R.drawable.bg_note01);
		imgBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				count++;
				if (count == 1) {
					imgBg.setBackgroundResource(R.drawable.bg_note02);
				} else if (count == 2) {
					imgBg.setBackgroundResource(R.drawable.bg_note03);
				} else if (count == 3) {
					imgBg.setBackgroundResource(R.drawable.bg_note04);
				} else if (count == 4) {
					imgBg.setBackgroundResource(R.drawable.bg_note05);
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				} else {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(
								getApplicationContext(), CreateNoteActivity.this
										.getClass().getName());
					}
				}
			}
		});
		btnTaste = (Button) promptView.findViewById(R.id.btn_note_taste);
		btnTaste.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(
							getApplicationContext(), CreateNoteActivity.this
									.getClass().getName());
				}
			}
		});
		btnSkip = (Button) promptView.findViewById(R.id.btn_note_skip);
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(
							getApplicationContext(), CreateNoteActivity.this
									.getClass().getName());
				}
			}
		});
		btnNext = (Button) promptView.findViewById(R.id.btn_note_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				count++;
				if (count == 1) {
					imgBg.setBackgroundResource(R.drawable.bg_note02);
				} else if (count == 2) {
					imgBg.setBackgroundResource(R.drawable.bg_note03);
				} else if (count == 3) {
					imgBg.setBackgroundResource(R.drawable.bg_note04);
				} else if (count == 4) {
					imgBg.setBackgroundResource(R.drawable.bg_note05);
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				}
			}
		});
		// Focus in touch mode lets the content view receive the back key handled below.
		promptView.setFocusable(true);
		promptView.setFocusableInTouchMode(true);
		promptView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				// Back on the guide dismisses it and records it as
				// seen. Returning false leaves the key unconsumed, so the activity still gets it.
				if (arg2.getAction() == KeyEvent.ACTION_DOWN && arg1 == KeyEvent.KEYCODE_BACK) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(
								getApplicationContext(), CreateNoteActivity.this
										.getClass().getName());
					}
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Proximity updates arrive at the fastest rate while the screen is visible; onPause
		// unregisters them.
		_sensorManager.registerListener(this, mProximiny,
				SensorManager.SENSOR_DELAY_FASTEST);

		// The guide check runs only when no guide popup is open, 500 ms after resuming.
		if (popupWindow == null && !this.isFinishing()) {
			mHandler.sendEmptyMessageDelayed(0, 500);
		}

	}

	/**
	 * 初始将人员grid view
	 *
	 * @param receivers
	 */
	public void initPeopleGrid(JSONArray receivers) {
		List<Map<String, String>> temp_List;
		// Appends to peopleList without clearing it, so callers that switch forms clear it first.
		// Given receivers are copied field by field and marked selected; with none, the org's
		// recent contacts are offered unselected.
		if (receivers.length() > 0) {
			try {
				for (int i = 0; i < receivers.length(); i++) {
					Map<String, String> person = new HashMap<String, String>();
					JSONObject jobj = receivers.getJSONObject(i);
					if (jobj.has("type"))
						person.put("type", jobj.getString("type"));
					if (jobj.has("tLoginId"))
						person.put("tLoginId", jobj.getString("tLoginId"));
                    if (jobj.has("tQyescode"))
                        person.put("tQyescode", jobj.getString("tQyescode"));

                    if (jobj.has("loginId"))
						person.put("loginId", jobj.getString("loginId"));
					if (jobj.has("qyescode"))
						person.put("qyescode", jobj.getString("qyescode"));
					if (jobj.has("name"))
						person.put("name", jobj.getString("name"));
					if (jobj.has("deptId"))
						person.put("deptId", jobj.getString("deptId"));
					if (jobj.has("type"))
						person.put("type", jobj.getString("type"));
					if (jobj.has("pyszm"))
						person.put("pyszm", jobj.getString("pyszm"));
					if (jobj.has("position"))
						person.put("position", jobj.getString("position"));
					if (jobj.has("id"))
						person.put("id", jobj.getString("id"));
					// Receivers of an existing note start selected, so setReceivers keeps them in
					// receiverInfo.
					person.put("selected", "true");
					peopleList.add(person);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			FriendService friendDao = new FriendService(CreateNoteActivity.this);
			List<Map<String, String>> recentcontactMapList = friendDao.getRecentContactsByTQyescode(qyescode);
			temp_List = new ArrayList<Map<String, String>>();
			// When qyescode differs from QyesApp.curAccount, a type "1" contact is dropped if a
			// type "0" contact has the same loginId. Example: A (type 0, u1), B (type 1, u1) and C
			// (type 1, u2) leave A and C.
			if (!qyescode.equals(QyesApp.curAccount)) {
				List<Map<String, String>> temp_List2 = new ArrayList<Map<String, String>>();
				for (int i = 0; i < recentcontactMapList.size(); i++) {
					Map<String, String> map = recentcontactMapList.get(i);
					if (map.get("type").equals("0") ) {
						temp_List2.add(map);
					}
				}
				for (int i = 0; i < recentcontactMapList.size(); i++) {
					Map<String, String> map = recentcontactMapList.get(i);
					if (map.get("type").equals("1")) {
						for (int j = 0; j < temp_List2.size(); j++) {
							Map<String, String> map2 = temp_List2.get(j);
							if (map.get("loginId").equals(map2.get("loginId"))) {
								temp_List.add(map);
							}
						}
					}
				}
			}
			for (Map<String, String> map : temp_List) {
				recentcontactMapList.remove(map);
			}
			for (Map<String, String> map : recentcontactMapList) {
				map.put("selected", "false");
				peopleList.add(map);
			}
		}
		// The trailing empty map is the grid's add cell; setReceivers and the recent-contact
		// update skip empty maps.
		Map<String, String> addMap = new HashMap<String, String>();
		peopleList.add(addMap);
		peopleGridViewAdapter = new PeopleGridViewAdapter(
                CreateNoteActivity.this, peopleList);
		peopleGriview.setAdapter(peopleGridViewAdapter);
	}

	/**
	 * Restores a saved message into the form: ids and timestamps first, then the form definition.
	 * If the form row is missing it is fetched in the background (flag "2" stores the definition,
	 * saveFormType true stores the form row), and this method runs again on success; a non-null
	 * result shows the form-not-exists toast.
	 */
	public void initForm4Edit(final Map<String, String> map)
			throws JSONException {
		msgId = map.get("id");
		title = map.get("summary");
		formName = title;
		fid = map.get("fid");
		if (map.get("modifyTimestamp") != null){
			modifyTimestamp = map.get("modifyTimestamp");
		}
		if(map.get("formModifyTime") != null){
			formModifyTime = map.get("formModifyTime");
		}
		FormService formDao = new FormService(CreateNoteActivity.this);
		Map<String, String> formMap = formDao.getFormByIdAndQyescode(fid, qyescode);
		if (formMap == null) {
			new AsyncTask<String, Integer, String>() {
				private ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(CreateNoteActivity.this.getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(String... params) {
					return getFormType(fid, qyescode, "2",true);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (result != null) {
						Toast.makeText(
								CreateNoteActivity.this,
								CreateNoteActivity.this.getResources().getString(
										R.string.form_not_exsit),
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							initForm4Edit(map);
						} catch (JSONException e) {
							if (QyesApp.debug) {
								Toast.makeText(CreateNoteActivity.this,
										e.getMessage(), Toast.LENGTH_SHORT)
										.show();
							}
							Log.e(TAG, e.getMessage());
						}
					}
				}
			}.execute();
		} else {
			formType = formMap.get("type");
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// A message without content has been cleared; the toast is shown and no fields are
			// built.
			if (map.get("content") == null) {
				Toast.makeText(
						CreateNoteActivity.this,
						CreateNoteActivity.this.getResources().getString(
								R.string.note_cleared), Toast.LENGTH_SHORT)
						.show();
			} else {
				oldContent = map.get("content") + map.get("attachment")
						+ map.get("location") + map.get("receivers");
				JSONArray jarray = new JSONArray(map.get("content"));
				// All six tuwen markers in the content switch formName to QyesApp.TUWEN, which
				// routes save and send through checkTuwen.
				if (jarray.toString().contains(QyesApp.COVER)
						&& jarray.toString().contains(QyesApp.ARTICLE_LINK)
						&& jarray.toString().contains(QyesApp.RELATED_PRODUCT)
						&& jarray.toString().contains(QyesApp.SUMMARY)
						&& jarray.toString().contains(QyesApp.PICTURE_LIST)
						&& jarray.toString().contains(QyesApp.TITLE)) {
					formName = QyesApp.TUWEN;
				}
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jobj = jarray.getJSONObject(i);
					Map<String, String> m = new HashMap<String, String>();
					m.put("id", jobj.getString("id"));
					// Older content may carry label instead of display, and notnull defaults to
					// "no". EditText fields keep their input type, and Spinner and Employee fields
					// keep their options for createComponent4Edit.
					m.put("display",
							jobj.has("display") ? jobj.getString("display")
									: jobj.getString("label"));
					m.put("value", jobj.getString("value"));
					if(jobj.has("notnull")){
						m.put("notnull", jobj.getString("notnull"));
					}else{
						m.put("notnull", "no");
					}
					m.put("component", jobj.getString("component"));
					if ("EditText".equals(jobj.getString("component"))) {
						m.put("type", jobj.getString("type"));
					}
					if ("Spinner".equals(jobj.getString("component")) || "Employee".equals(jobj.getString("component"))) {
						m.put("options", jobj.getString("options"));
					}
					list.add(m);
				}
				buildForm4Edit(list, map.get("attachment"),map.get("location"),map.get("alarm"));

			}
		}
	}

	/**
	 * Selects the form list in priority order. A share from another app uses the org of the latest
	 * normal form and only type "0" forms; a typecode yields that single form; an explicit
	 * tqyescode uses that org; otherwise the org used most recently, or the current qyescode when
	 * showFormsOfCompany is set. A null org returns without touching the layout.
	 */
	public void initTypes(String tqyescode) {
        FormService formDao = new FormService(CreateNoteActivity.this);
		if (fromOtherApps) {
			qyescode = formDao.getQyescodeUsedOfNormalFormLatest();
			if (qyescode == null) {
				return;
			}
			formlist = formDao.getFormsByTypeAndQyescode("0", qyescode);
		
		} else if (typecode != null) {
			formlist = new ArrayList<Map<String, String>>();
			Map<String, String> temp = formDao.getFormsByTypecode(typecode);
			if (temp != null) {
				formlist.add(temp);
			}
		} else {
			if (tqyescode != null){
				qyescode = tqyescode;
				formlist = formDao.getFormsByQyescode(qyescode);
			}else{
				if (!showFormsOfCompany) {
					qyescode = formDao.getQyescodeUsedLatest();
					if (qyescode == null) {
						return;
					}
				}
				formlist = formDao.getFormsByQyescode(qyescode);
			}
		}

		// No forms: the layout is cleared and left empty.
		if (formlist.size() == 0) {
			clearFormLayout(null, "");
			// 无表单
		}
		// The first form becomes active. It is built from the local definition when one exists;
		// otherwise the definition is fetched without a progress dialog.
		if (formlist.size() > 0) {
			// 第一个表单
			Map<String, String> map = formlist.get(0);
			fid = map.get("fid");
			qyescode = map.get("qyescode");

			if (!formDao.formDefineExists(fid,qyescode)) {
				buildFormFromNet(fid, qyescode, false);
			} else {
				Map<String, String> formMap = formDao.getFormByIdAndQyescode(
						fid, qyescode);
				buildForm(fid, formMap.get("name"), formMap.get("type"),
						formMap.get("qyescode"));
			}
		}
	}

	/**
	 * 动态构建表单界面
	 */
	private void buildForm(String formId, String formName, String type,
                           String qyescode) {
		// Sets the active form fields and clears every input and attachment before building;
		// nothing is built if no local definition exists.
		fid = formId;
		this.formName = formName;
		this.title = formName;
		formType = type;
		titleTextView.setText(title);
		this.qyescode = qyescode;
		clearFormLayout(formId, formName);
        FormService formService = new FormService(CreateNoteActivity.this);
		Map<String, String> map = formService.getFormDefine(fid,qyescode);
		if (map != null) {
			// Workflow forms replace save and send with the node's own buttons and hide the
			// receiver grid.
			if ("1".equals(type)) {
				findViewById(R.id.toolsLayout).setVisibility(View.GONE);
				findViewById(R.id.save_btn).setVisibility(View.GONE);
				findViewById(R.id.send_btn).setVisibility(View.GONE);
				findViewById(R.id.people_gridview).setVisibility(View.GONE);
				buildTaskForm(map);
				findViewById(R.id.sendTo).setVisibility(View.GONE);
			} else {
				findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
				JSONArray components = null;
				try {
					components = new JSONArray(map.get("components"));
					// Normal forms become the recent form and, for a share from another app, get
					// the shared files attached once the fields exist.
					WidgetUtil.createComponent(components, inputLayout,
                            CreateNoteActivity.this,qyescode);
					setRecentUsedForm();
					if (fromOtherApps) {
						createFileItemFromOtherApp();
					}
				} catch (JSONException e) {
					if (QyesApp.debug) {
						ExceptionHandler.saveExceptionInfo2File(
								e.getMessage(), "Client",
								null != components ? components.toString()
										: "null", null);
					}
					Toast.makeText(
                            CreateNoteActivity.this,
                            CreateNoteActivity.this.getResources().getString(
									R.string.create_from_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 从其他程序创建巧乐记录
	 */
	public void createFileItemFromOtherApp() {
		// Image shares become image items. Other shares pair copy i with source name i and skip
		// copies that have no source entry; with 3 copies and 2 sources, only the first two are
		// added.
		if (fileTypeFromOtherApps.startsWith("image/")) {
			for (String path : newFilePathListFromOtherApps) {
				createImgItem(path);
			}
		} else {
			for (int i = 0; i < newFilePathListFromOtherApps.size(); i++) {
				if (filePathList4ShareFromOtherApps.size() > i) {
					createFileItem(newFilePathListFromOtherApps.get(i),
							filePathList4ShareFromOtherApps.get(i));
				}
			}
		}
	}

	/**
	 * Resets the screen to an empty form. The title text changes only when the chooser exists and
	 * is hidden; while it shows, the title holds the chooser prompt, and its dismiss listener
	 * restores title.
	 */
	private void clearFormLayout(String formId, String formName) {
		titleTextView.setTag(formId);
		if (selectPopupWindow != null && !selectPopupWindow.isShowing()) {
			titleTextView.setText(formName);
		}
		title = formName;
		findViewById(R.id.toolsLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.save_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.send_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.people_gridview).setVisibility(View.VISIBLE);
		inputLayout.removeAllViews();
		attachmentLayout.removeAllViews();
		attachImgLayout.removeAllViews();
		imgScroll.setVisibility(View.GONE);
		attachList.clear();
		locationLayout.setVisibility(View.GONE);
		locationTextView.setText("");
		audioBtn.setTag(null);
		audioLayout.setVisibility(View.GONE);
		Utils.stopPlayAudio();
		alarmLayout.removeAllViews();
		alarmLayout.setVisibility(View.GONE);
	}
	
	private void buildTaskForm(Map<String, String>formMap){
			try {
				// A workflow definition needs buttons, type, current_node, islocation and
				// isrequired, each non-null, not "null" and not empty; otherwise the form is left
				// empty without a message.
				if(formMap.get("buttons") == null || "null".equals(formMap.get("buttons")) || "".equals(formMap.get("buttons"))){
					return;
				}
				if(formMap.get("type") == null || "null".equals(formMap.get("type")) || "".equals(formMap.get("type"))){
					return;
				}
				if(formMap.get("current_node") == null || "null".equals(formMap.get("current_node")) || "".equals(formMap.get("current_node"))){
					return;
				}
				if(formMap.get("islocation") == null || "null".equals(formMap.get("islocation")) || "".equals(formMap.get("islocation"))){
					return;
				}
				
				if(formMap.get("isrequired") == null || "null".equals(formMap.get("isrequired")) || "".equals(formMap.get("isrequired"))){
							return;
				}
							
				final String current_node=formMap.get("current_node");
				
				JSONArray input_items = new JSONArray(formMap.get("components"));
				// The returned location views receive the address when automatic locating
				// succeeds.
				locationTextViewListOfWorkflow = WidgetUtil.createComponent(input_items, inputLayout, this, qyescode);
				// islocation "true" starts automatic locating at once; isrequired "true" then
				// blocks submission until an address is set.
				if(formMap.get("islocation").equals("true")){
					locate(1);
				}
				// chooseEmpsStr lists the selectable assignees. The row is tagged "skip" so the
				// 2103 result can find it and write the chosen names into its value view.
				final String chooseEmpsStr = formMap.get("chooseEmpsStr");
				if(chooseEmpsStr != null && !"null".equals(chooseEmpsStr) && !"".equals(chooseEmpsStr.trim())){
					LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.spinner, null);
					linearLayout.setTag("skip");
					TextView 	textView = (TextView)linearLayout.findViewById(R.id.display);
					textView.setText(R.string.assign_to);
					
					linearLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CreateNoteActivity.this, SelectEmployeeActivity.class);
							intent.putExtra("assignMap", (Serializable)assignedEmps); 
							intent.putExtra("TYPE", 3);
							// The list is split on commas: "a,b" gives two entries handed to the
							// picker.
							String[] spannerArr = chooseEmpsStr.split(",");
							if(spannerArr.length>0){
								List<String> spannelList = new ArrayList<String>();
								for(String spannerItem : spannerArr){
									spannelList.add(spannerItem);
								}
								intent.putExtra("spannerList", (Serializable)spannelList); 
								startActivityForResult(intent, 2103);
							}
						}
					});
					inputLayout.addView(linearLayout);
				}
				
				// Each button object supplies key (the action passed to save) and display (the
				// label).
				JSONArray buttons = new JSONArray(formMap.get("buttons"));
				for(int i=0;i<buttons.length();i++){
					JSONObject btnJson = buttons.getJSONObject(i);
					Button btn = (Button) getLayoutInflater().inflate(R.layout.process_btn_submit, null);
					final String key =btnJson.getString("key");
					btn.setText(btnJson.getString("display"));
					btn.setPadding(0, 5, 0, 5);
					// Layout params exist only after addView, because the button was inflated
					// without a parent; the cast on the next line relies on that order.
					inputLayout.addView(btn);
					((LinearLayout.LayoutParams) btn.getLayoutParams()).topMargin = 20;
					setClickOnBtnOfTaskForm(btn, key, current_node, (formMap.get("isrequired").equals("true")));
				}
		 
				setRecentUsedForm();
			} catch (JSONException e) {
				if(QyesApp.debug){
					ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Client", formMap.get("current_node")+"\n"+formMap.get("components")+"\n"+formMap.get("buttons"), null);
				}
				Toast.makeText(CreateNoteActivity.this, R.string.create_from_failed, Toast.LENGTH_SHORT).show();
			}
	}
	/**
	 * 工作流表单按钮事件
	 * @param btn 按钮view
	 * @param key 动作key值
	 * @param current_node 当前节点
	 * @param isrequired 地址是否必填
	 */
	private void setClickOnBtnOfTaskForm(Button btn, final String key, final String current_node, final boolean isrequired){
		// Submits the workflow node action. With isrequired, an empty location shows the locating
		// message while locate_status is 1 and the failed message otherwise, and nothing is saved.
		// Submission calls save with fromSaveBtn false, so the note is marked as sent and handed
		// to DoTaskAsyncTask.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//不为空的地址才能添加
				if(isrequired){
					if(locationTextView.getText() == null || locationTextView.getText().toString().trim().equals("")){
						if(locate_status == 1){
							Toast.makeText(CreateNoteActivity.this, R.string.locating, Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
				
				setRecentUsedForm();
				save(key, current_node, true, false);
			}
			
		});
	
	}

	/**
	 * 录制完毕
	 */
	private void stopRecord() {
		// Stops polling and the meter, resets the recorder texts and hides the panel; also runs
		// after a too-short release and on time-up.
		handler4Record.removeCallbacks(mPollTask);
		mSensor.stop();
		volumeImageView.setImageResource(R.drawable.amp1);
		talkBtn.setText(R.string.press_to_record);
		recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
		secondsOfRecordsOfTextView.setText("");
		recordLayout.setVisibility(View.GONE);
		switchRecordView(null);
	}
	
	/**
	 * 开始录音
	 */
	private void startRecord() {
		// A progress view shows first and is swapped for the volume animation after 300 ms.
		talkBtn.setText(R.string.release_to_stop);
		switchRecordView(progressBarForRecordLayout);
		Handler mHandler=new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				switchRecordView(recoding_animation_layout);	
			}
		}, 300);
		//存储结构
		String audioPath = QyesApp.getAppDir() + File.separator + "audio"+ File.separator + QyesApp.curAccount;
		// Audio files go under audio/<account> in the app dir, named from the current time down to
		// milliseconds with an .amr extension.
		if (!new File(audioPath).exists()) {
			new File(audioPath).mkdirs();
		}
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S");
		String fileName=sdf.format(new Date());
		
		String localPath = audioPath + File.separator
				+ fileName + ".amr";
		// onProgress gets the elapsed text and the file path; if the file has vanished the
		// recording is reported as failed and stopped. onTimeUp stops at the meter's limit.
		mSensor.start(localPath,new SoundMeter.OnRecordListener() {
			
			@Override
			public void onProgress(String str,String path,int second) {
				if(path!=null){
					File f=new File(path);
					if(!f.exists()){
						Toast.makeText(CreateNoteActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
						stopRecord();
						return;
					}	
				}
				
				secondsOfRecordsOfTextView.setText(str);
			}

			@Override
			public void onTimeUp() {
				stopRecord();
			}
		});
		

		// The first amplitude poll goes through a local handler after 300 ms; later polls repost
		// on handler4Record.
		mHandler.postDelayed(mPollTask, 300);
	}
	/**
	 * Maps the amplitude to seven volume images with upper bounds 0.2, 0.3, 0.5, 0.8, 1.0 and 1.2
	 * for amp1 to amp6, and amp7 above. Example: 0.45 gives amp3 and 1.5 gives amp7.
	 */
	private void updateDisplay(double signalEMA) {
		if(mSensor!=null){
		if (signalEMA < 0.2) { 
			volumeImageView.setImageResource(R.drawable.amp1);
		} else if (signalEMA < 0.3) {
			volumeImageView.setImageResource(R.drawable.amp2);
		} else if (signalEMA < 0.5) {
			volumeImageView.setImageResource(R.drawable.amp3);
		} else if (signalEMA < 0.8) {
			volumeImageView.setImageResource(R.drawable.amp4);
		} else if (signalEMA < 1.0) {
			volumeImageView.setImageResource(R.drawable.amp5);
		} else if (signalEMA < 1.2) {
			volumeImageView.setImageResource(R.drawable.amp6);
		} else {
			volumeImageView.setImageResource(R.drawable.amp7);
		}
		}
	}
	/**
	 * Shows the too-short view, hides the talk button and closes the panel after one second;
	 * isTooShort stays set until record() runs again.
	 */
	private void tooShort4Recording(){
		isTooShort = true;
		switchRecordView(tooShortRecordOfLayout);
		talkBtn.setVisibility(View.GONE);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				stopRecord();
			}}, 1000);
		
	}
	/**
	 * Shows at most one of the four recorder states; null hides them all.
	 */
	private void switchRecordView(View v){
		progressBarForRecordLayout.setVisibility(View.GONE);
		recoding_animation_layout.setVisibility(View.GONE);
		cancelRecordOfLayout.setVisibility(View.GONE);
		tooShortRecordOfLayout.setVisibility(View.GONE);
		if(v!=null){
			v.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 录音
	 * @param v
	 */
	public void record(View v) {
		// Opens the recorder panel and rebinds the talk button's listeners each time it is called.
		Utils.stopPlayAudio();
		isTooShort = false;
		recordLayout.setVisibility(View.VISIBLE);
		recordLayout.setBackgroundColor(Color.parseColor("#33122211"));
		talkBtn.setVisibility(View.VISIBLE);

		
		talkBtn.setText(R.string.press_to_record);
		talkBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press starts recording unless the previous release was too short or
				// external storage is absent. Returning false leaves the long click unconsumed.
				if(!isTooShort){
					if (!Environment.getExternalStorageDirectory().exists()) {
						Toast.makeText(CreateNoteActivity.this, "No SDCard", Toast.LENGTH_SHORT).show();
					} else {
						startRecord();
					}
				}
				return false;
			}

		});
		talkBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x=event.getX();
				float y=event.getY();
				int w=v.getWidth();
				// Cancel zone: outside the button horizontally, more than 100 px above it, or more
				// than 50 px below it. For an 80 px high button, y = -120 or y = 140 cancels,
				// while y = -50 does not.
				int h=v.getHeight()+50;
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
					// Release order: a too-short clip is deleted and reported; otherwise recording
					// stops, and a release inside the cancel zone deletes the file instead of
					// attaching it.
					if(mSensor!=null&&mSensor.isTooShort()){
						if(mSensor.getPath()!=null){
							new File(mSensor.getPath()).delete();
						}
						tooShort4Recording();
						return true;
					}
					
					stopRecord();
					if(x<0||x>w||y<-100||y>h){
						new File(mSensor.getPath()).delete();
						stopRecord();
						break;
					}
					
					createAudio();
					break;
				// While moving, the texts flip between the cancel and keep states; consuming move
				// events keeps them from reaching the button.
				case MotionEvent.ACTION_MOVE:
					if(x<0||x>w||y<-100||y>h){
						switchRecordView(cancelRecordOfLayout);
						talkBtn.setText(R.string.release_to_cancel_sending);
						recordingTipTextView.setText(R.string.release_to_cancel_sending);
					}else{
						talkBtn.setText(R.string.glide_up_to_cancel_sending);
						recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
						switchRecordView(recoding_animation_layout);
					}
					return true;
				default:
					break;
				}
				
				// Down and other events return false so the button still handles them, which is
				// what lets the long press fire.
				return false;
			}
			
			private void createAudio(){
				File f=new File(mSensor.getPath());
				// A missing or zero-length file is discarded with the failure toast.
				if(!f.exists()||f.length()==0){
					f.delete();
					Toast.makeText(CreateNoteActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
					return;
				}
				
				audioLayout.setVisibility(View.VISIBLE);
				audioBtn.setVisibility(View.VISIBLE);
				// The tag "path,seconds" is what saveDataToDatabase splits at the first comma:
				// "/a/b.amr,7" gives path /a/b.amr and timeLong 7.
				audioBtn.setTag(mSensor.getPath()+","+mSensor.getSeconds());
				Utils.bindAudioPlayer(audioBtn,mSensor.getPath(), CreateNoteActivity.this);		
				
				audioLayout.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						audioBtn.setTag(null);
						audioLayout.setVisibility(View.GONE);
						Utils.stopPlayAudio();
					}
				});
			}

		});
	}

	

	/**
	 * 保存
	 * 
	 * 
	 */
	public void save(View v) throws JSONException {
		// Taps that follow each other too quickly are ignored.
		if(!Utils.isFastClick()){
			if(formName!=null&&QyesApp.TUWEN.equals(formName)){
				String ret = checkTuwen();
				if(ret!=null){
					Toast.makeText(CreateNoteActivity.this, ret, Toast.LENGTH_SHORT).show();
				}else{
				
					// A valid tuwen note is not stored as a draft: the receivers are replaced by a
					// single entry for the current user and send() runs.
					receiverInfo = new JSONArray();
					JSONObject j = new JSONObject();
					
					j.put("tLoginId", QyesApp.curAccount);//接收人 ID
					j.put("tQyescode", "");//接收人 公司 code
					j.put("loginId", QyesApp.curAccount);
					j.put("qyescode", QyesApp.qyescode);//用户
					j.put("name", QyesApp.employeeName);//姓名
					j.put("deptId", "");//部门code
					j.put("type", "");
					j.put("pyszm", PingYinUtil.getPingYin(QyesApp.employeeName));//拼音
					j.put("position", "");
					receiverInfo.put(j);
					this.send(new View(CreateNoteActivity.this));
				}
			}else{
				// Normal saves disable the button while saving; save with fromSaveBtn true stores
				// a draft.
				v.setEnabled(false);
				new MsgService(this);
				setRecentUsedForm();
				CreateNodeActivityHelper.maintainDefaultNoteValue(CreateNoteActivity.this, inputLayout, attachImgLayout, attachmentLayout, audioBtn, locationTextView);
				save(null, null, true, true);
				v.setEnabled(true);
			}
			
		}
	}
	
	/**
	 * 检查图文数据
	 * @return 错误提示，数据完整时为null
	 */
	public String checkTuwen(){
		// Returns null when the tuwen fields are complete, otherwise the message to show. Rule
		// one: at least one of title, summary and cover is filled. Rule two: at least one of
		// product, article link and picture list is filled. A missing title, summary, cover,
		// product or link component gives the data-wrong message.
		String message = null;
		//标题
		boolean title = true;
		//文章简介
		boolean summary = true;
		//封面
		boolean cover = true;
		//商品
		boolean product = true;
		//文章链接
		boolean article = true;
		//图片列表
		boolean piclist = true;	
		 
		View tuwen_title_component = inputLayout.findViewById(R.id.tuwen_title_component_id);
		View tuwen_summary_component = inputLayout.findViewById(R.id.tuwen_summary_component_id);
		View tuwen_cover_component = inputLayout.findViewById(R.id.tuwen_cover_component_id);
		View tuwen_product_component = inputLayout.findViewById(R.id.tuwen_product_component_id);
		View tuwen_article_link_component = inputLayout.findViewById(R.id.tuwen_article_link_component_id);
		View tuwen_piclist_component = inputLayout.findViewById(R.id.tuwen_piclist_component_id);
		if(tuwen_title_component==null||tuwen_summary_component==null||tuwen_cover_component==null||tuwen_product_component==null||tuwen_article_link_component==null){
			message = getResources().getString(R.string.data_wrong);
		}else{
			//标题检测
			EditText tuwen_title = (EditText) tuwen_title_component.findViewById(R.id.value);
			String tuwen_title_str = tuwen_title.getText().toString();
			if(!StringUtil.isNull(tuwen_title_str)){
				title = false;
			}
			//文章简介
			EditText tuwen_summary = (EditText) tuwen_summary_component.findViewById(R.id.value);
			String tuwen_summary_str = tuwen_summary.getText().toString();
			if(!StringUtil.isNull(tuwen_summary_str)){
				summary = false;
			}
			//封面
			LinearLayout tuwen_cover = (LinearLayout) tuwen_cover_component.findViewById(R.id.value);
			int tuwen_cover_size = tuwen_cover.getChildCount();
			if(tuwen_cover_size>0){
				cover = false;
			}
			if(title&&summary&&cover){
				message = getResources().getString(R.string.tuwen_title_summary_cover_must_be_filled_out);
			}else{
				//商品
				View tuwen_product = tuwen_product_component.findViewById(R.id.value);
				Object tuwen_product_str = tuwen_product.getTag();
				// A product tag counts as filled unless it is null, empty, or just one, two or
				// three copies of "<=@=>".
				if(tuwen_product_str!=null&&!tuwen_product_str.equals("")&&!tuwen_product_str.equals("<=@=>")&&!tuwen_product_str.equals("<=@=><=@=>")&&!tuwen_product_str.equals("<=@=><=@=><=@=>")){
					product = false;
				}
				//文章链接
				EditText tuwen_article_link = (EditText) tuwen_article_link_component.findViewById(R.id.value);
				String tuwen_article_link_str = tuwen_article_link.getText().toString();
				if(!StringUtil.isNull(tuwen_article_link_str)){
					article = false;
				}
				//图片列表
				LinearLayout tuwen_piclist = (LinearLayout) tuwen_piclist_component.findViewById(R.id.value);
				int tuwen_piclist_size = tuwen_piclist.getChildCount();
				if(tuwen_piclist_size>0){
					piclist = false;
				}
				if(article&&product&&piclist){
					message = getResources().getString(R.string.choose_product_or_article_link);
				}
			}
		}
		return message;
	}
	
	/**
	 * 保存草稿并发送
	 */
	public void send(View v) throws JSONException {
		// Receivers are required only when formName is set and is not tuwen; tuwen notes are
		// checked by checkTuwen instead.
		if((formName!=null&&!QyesApp.TUWEN.equals(formName))&&receiverInfo.length() == 0){
			Toast.makeText(this, getResources().getString(R.string.people_not_empty), Toast.LENGTH_SHORT).show();
		}else{
			if(formName!=null&&QyesApp.TUWEN.equals(formName)){
				String ret = checkTuwen();
				if(ret!=null){
					Toast.makeText(CreateNoteActivity.this, ret, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// The same helper call as in save(View) runs before the form is marked recent; save
			// with fromSaveBtn false marks the note as sent.
			CreateNodeActivityHelper.maintainDefaultNoteValue(CreateNoteActivity.this, inputLayout, attachImgLayout, attachmentLayout, audioBtn, locationTextView);
			setRecentUsedForm();
			save(null, null, true,false);
		}
	}
	/**
	 * 更新表单最近使用
	 */
	private void setRecentUsedForm() {
		// Stamps recent with the current time on the active form row; the row for fid and qyescode
		// must exist.
		FormService fs = new FormService(this);
		Map<String, String> formmap = fs.getFormByIdAndQyescode(this.fid, this.qyescode);
		formmap.put("recent", String.valueOf(System.currentTimeMillis()));
		fs.updateForm(this.fid, formmap, this.qyescode);
	}
	/**
	 * 发送、保存
	 * @param key 动作key
	 * @param current_node 工作流当前节点
	 * @param recentContact 是否保存最近联系人
	 * @param fromSaveBtn 是否从保存按钮发出的保存请求
	 */
	
	private void save(String key, String current_node, boolean recentContact, boolean fromSaveBtn){
		//位置
		String location = locationTextView.getTag()==null? "":locationTextView.getTag().toString();
		//获得表单输入项值
		
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Collects the field values and hands them to saveDataToDatabase; the location comes from
		// the tag ("desc:lng,lat"), not from the shown text. A JSONException while reading stops
		// the save, with a toast only in debug.
		try{
			map = WidgetUtil.getValueFromInputLayout4CreateNote(inputLayout);
		}catch(JSONException e){
			if(QyesApp.debug){
				Log.e(TAG, e.getMessage());
				Toast.makeText(CreateNoteActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		// Field validation errors come back under the errors key and stop the save with their
		// text.
		if(map.get("errors")!=null){
			Toast.makeText(CreateNoteActivity.this, map.get("errors").toString(), Toast.LENGTH_SHORT).show();
			//出错停止保存
			return;
		}
		// No active form type means no form was built, so nothing is saved.
		if(formType==null){
			return;
		}
		
		// Normal forms need at least one filled field; workflow forms may be submitted empty.
		if((Boolean)map.get("empty")&&formType.equals("0")){
			Toast.makeText(CreateNoteActivity.this, getResources().getString(R.string.field_not_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		// title becomes the value derived from the inputs, used below as the news summary and
		// reply text.
		title = map.get("title").toString();
		JSONArray contentValue = (JSONArray)map.get("contentValue");
		// A missing content array ends with the failed toast.
		if(contentValue == null || contentValue.equals("")){
			Toast.makeText(CreateNoteActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
		}else{
			// Argument order: the location goes in as state and fromSaveBtn as notifyMode.
			saveDataToDatabase(contentValue, location, fromSaveBtn, recentContact, key, current_node);
		}
	}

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
		// Builds three rows: the message, its news entry and the user's own news entry. notifyMode
		// true stores a draft, false marks everything as sent. Normal forms (type "0") are written
		// locally, queued for sync and end the screen; workflow forms go to the server through
		// DoTaskAsyncTask with the same maps.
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
		// Each alarm row's tag is parsed back to JSON; rows whose tag is not valid JSON are left
		// out.
		JSONArray alarmJsonArray = new JSONArray();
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
		// Sending sets sendStatus "true" on all three rows.
		if (!notifyMode)
		{
			msgMap.put("sendStatus", "true");
			newsMap.put("sendStatus", "true");
			myNewsMap.put("sendStatus", "true");
		} else {

			// A new draft gets sendStatus "false"; for an existing draft the maps carry no
			// sendStatus key.
			if (msgId == null || "-1".equals(msgId))// 新创建的草稿
			{
				msgMap.put("sendStatus", "false");
				newsMap.put("sendStatus", "false");
				myNewsMap.put("sendStatus", "false");
			}

			if (StringUtil.isNull(rootid) || isOriginalReceiverEmpty)//说明是发表的原贴，同时是草稿，则接收人是空
				msgMap.put("receiverInfo", "[]");
		}

		msgMap.put("createTime", String.valueOf(System.currentTimeMillis()));
		msgMap.put("username", QyesApp.employeeName);
		// summary holds the title view text (the form name), while title holds the value from the
		// inputs.
		msgMap.put("summary", titleTextView.getText().toString());// 表单类型
		msgMap.put("content", contentValue.toString());
		msgMap.put("createUser", QyesApp.curAccount);

		msgMap.put("favorite", "false");
		msgMap.put("lock", "true");
		// Attachments come from the tags of the file rows, the image rows and the audio button. A
		// String tag is a local path not yet uploaded (un_upload true); a Map tag is
		// already-uploaded data serialized through fastjson.
		JSONArray attarr = new JSONArray();
		try {
			int attach_count = attachmentLayout.getChildCount();
			for (int i = 0; i < attach_count; i++) {
				Object obj = attachmentLayout.getChildAt(i).getTag();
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
					// The audio String tag must be "path,seconds" with a comma, as set in
					// createAudio.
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
			return;
		}
		String theNewsSummary = title;
		msgMap.put("attachment", attarr.toString());
		// --------------- for news table ----------
		newsMap.put("unread", "0");
		// Only root posts (no rootid) get a reply line of the form name:title.
		if (rootid == null || "".equals(rootid))// 如果是在表单列表发表的帖子则要置reply信息
		{
			newsMap.put("reply", QyesApp.employeeName + ":" + theNewsSummary);
			myNewsMap.put("reply", QyesApp.employeeName + ":" + theNewsSummary);
		}

		newsMap.put("summary", theNewsSummary);
		newsMap.put("createUserName", QyesApp.employeeName);
		newsMap.put("smry", titleTextView.getText().toString());
		// cpcode is the user's own org, serverCode the org of the form.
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

		if (formType.equals("0"))// 非流程表单
		{
			// external "2" marks a normal note and "4" a tuwen note; workflow notes get "3" below.
			newsMap.put("external", "2");
			myNewsMap.put("external", "2");
			if (formName.equals(QyesApp.TUWEN)) {
				newsMap.put("external", "4");
				myNewsMap.put("external", "4");

			}
			newsMap.put("lock", "true");
			myNewsMap.put("lock", "true");
			syncMap = new HashMap<String, String>();
			syncMap.put("type", "message");
			// An existing message and both news rows are updated in place by msgId; otherwise a
			// new message is inserted and its row id becomes msgId.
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
				// saveMsg returns -1 on insert failure; the save then stops before any news row is
				// written.
				if (temp == -1) {
					Toast.makeText(this, "保存失败,插入时发生数据库错误",
							Toast.LENGTH_SHORT).show();
					return;
				}
				msgId = String.valueOf(temp);
				newsMap.put("msgId", String.valueOf(msgId));
				newsService.saveNews(newsMap);
				myNewsMap.put("msgId", String.valueOf(msgId));
				newsService.saveMyNews(myNewsMap);
				// With a typecode the news row is also stored with that typecode through
				// FormNewsService.
				if(typecode!=null){
				    FormNewsService formNewsService = new FormNewsService();
				    Map<String,String> map = new HashMap<String, String>();
                    map.putAll(newsMap);
                    map.put("typecode",typecode);
                    formNewsService.saveFormNews(map);
				}
			}
			// The sync event always refers to the final msgId, new or existing.
			syncMap.put("msgId", String.valueOf(msgId));
			syncMap.put("status", "unhandled");
			newsService.tryAddSync(syncMap);// 尝试增加主页同步事件

			// Recent contacts update only when the list holds more than the add cell and
			// recentContact is set. Each selected person gets usedTime now; the empty add cell and
			// unselected people are skipped, and the maps in peopleList are changed in place.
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
					map.put("usedTime",
							String.valueOf(System.currentTimeMillis()));// 设置一个最近联系时间
					recentList.add(map);
				}
				FriendService friendService = new FriendService(this);
				friendService.batchUpdatingFriend(recentList);
			}
			// Callers get RESULT_OK, and the news list and the form news receiver are told the
			// message id by broadcast.
			setResult(Activity.RESULT_OK);
			NewsUtils.sendBroadCastToNewsListActivity(this, msgId);
			Intent intent2 = new Intent();
			intent2.setAction("com.daltavex.sns.receiver.FormNewsReceiver");
			intent2.putExtra("msgId", msgId);
			sendBroadcast(intent2);

			// Thumbnails are recycled unless this is a share from another app that did not start
			// here.
			if (!fromOtherApps || shareFromMySelf) {
				recycleBitmap();
			}
			if (fromOtherApps) {
				// A share that started in this app clears its flag and relaunches the app's launch
				// activity on top. A share from another app asks whether to return there or stay:
				// returning sets logined true and finishes, staying opens the launch activity.
				if(shareFromMySelf){
					SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		        	sharedPref.edit().remove("shareFromMySelf").commit();
		        	Intent i = getBaseContext().getPackageManager()
		            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
		        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	startActivity(i);
		        	finish();
				}else{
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
			// Workflow notes stay editable (lock false) and are sent only when online; offline
			// only the toast is shown and nothing is stored here.
			newsMap.put("external", "3");// 流程
			myNewsMap.put("external", "3");// 流程
			newsMap.put("lock", "false");// 流程可以修改
			myNewsMap.put("lock", "false");// 流程可以修改
			msgMap.put("bizType", "流程表单");
			msgMap.put("lock", "false");// false为可修改.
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
	 * Recycles every thumbnail not yet recycled; the isRecycled check makes the repeat call from
	 * onDestroy harmless. The list itself is not cleared.
	 */
	public void recycleBitmap() {
		for (Bitmap bm : recycleBitmapList) {
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
		System.gc();
	}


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
	 * Opens the chooser: the keyboard is hidden first, the popup is built if flag is false, and
	 * the current org's section is expanded and refreshed.
	 */
	public void typeClick(View v) {
		if (getCurrentFocus() != null)
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		createSelectPopwindow();
		selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
		titleTextView.setText(R.string.choose_note_template);
		findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
		rebuildContentViewOfFormTypePopWindow();
		expandListView(qyescode);
	}

	/**
	 * 在表单类型弹出框中更新表单类型
	 * 
	 * @param optionAdapter
	 * @param qyescode
	 */
	public void updateForm(final BaseOptionsAdapter optionAdapter,
			final String qyescode) {
		// Refreshes one org's form list from the server when online and no other load runs. Only
		// forms reported as changed since the saved listFormType timestamp are touched, and the
		// adapter is replaced only when something changed.
		if (Utils.networkAvailable(this)) {
			if (!loadingForm) {
				FormService service = new FormService(this);
				List<Map<String, String>> list = service
						.getFormsByQyescode(qyescode);
				JSONArray formJson = new JSONArray();
				for (Map<String, String> m : list) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("formTypeId", m.get("fid"));
						obj.put("lastTime",
								m.get("updateTime"));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						return;
					}
					formJson.put(obj);
				}
				new AsyncTask<Object, Integer, String>() {

					private BaseOptionsAdapter optionsAdapter;
					private List<String> formTypes = new ArrayList<String>();
					private boolean hasChanged = false;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						loadingForm = true;
					}

					@Override
					protected String doInBackground(Object... params) {
						String message = null;
						try {
							optionsAdapter = (BaseOptionsAdapter) params[1];

							// 获取时间戳，即最后一次更新的时间
							String lastTime = new TimeStampUtil().getTimeStamp(
									CreateNoteActivity.this, QyesApp.curAccount,
									"listFormType", qyescode, "");
							// 调用接口
							HttpResponse httpResponse = ApplicationServiceInvoker
									.listFormType(qyescode, null, "1", lastTime);
							if (HttpUtil.isAvaliable(httpResponse)) {
								String resultStr = EntityUtils
										.toString(httpResponse.getEntity());
								JSONObject jsonObj = new JSONObject(resultStr);
								if (jsonObj.getString("result").equals("true")) {
									String hasNewData = jsonObj.getJSONObject(
											"extra").getString("hasNewData");

									if ("true".equals(hasNewData)) {
										hasChanged = true;
										// 成功，获取时间戳，并保存
										lastTime = jsonObj.getJSONObject(
												"extra").getString("lastTime");

										// 保存所有更新的表单

										FormService service = new FormService(
												CreateNoteActivity.this);
										JSONArray formArray = jsonObj
												.getJSONArray("content");
										if (formArray != null
												&& formArray.length() > 0) {
											// Every form in the reply gets this run's batchno:
											// existing rows are updated with flag "1", unknown
											// ones inserted with flag "2", and the delete then
											// drops this org's rows whose batchno differs.
											// Example: local forms 5 and 9 with reply 5 and 7
											// leave 5 (flag 1) and 7 (flag 2) and remove 9.
											String batch = System
													.currentTimeMillis() + "";
											for (int i = 0; i < formArray
													.length(); i++) {
												JSONObject formJson = formArray
														.getJSONObject(i);
												String fid = formJson
														.getString("id");
												String name = formJson
														.getString("name");
												// isFlow "0" maps to type "0" (normal); any other
												// value maps to "1" (workflow).
												String type = "0"
														.equals(formJson
																.getString("isFlow")) ? "0"
														: "1";
												String updateTime = formJson
														.getString("lastTime");
												// 更新表单
												Map<String, String> mmUpdate = new HashMap<String, String>();
												mmUpdate.put(
														"flag",
														"1");
												mmUpdate.put(
														"updateTime",
														updateTime);
												mmUpdate.put(
														"type",
														type);
												mmUpdate.put(
														"batchno",
														batch);
												int updateNum = service
														.updateForm(fid,
																mmUpdate,
																qyescode);

												// Flags "1" and "2" tell onSelected and onKeyDown
												// that the definition must be fetched again before
												// use.
												if (updateNum < 1) {// 不存在此表单,保存此表单

													Map<String, String> mm = new HashMap<String, String>();
													mm.put("fid",
															fid);
													mm.put("name",
															name);
													mm.put("updateTime",
															updateTime);
													mm.put("flag",
															"2");
													mm.put("type",
															type);
													mm.put("qyescode",
															qyescode);
													mm.put("batchno",
															batch);
													if (formJson
															.has("typecode")) {
														mm.put("typecode",
																formJson.getString("typecode"));
													}
													service.saveForm(mm);
												}
											}
											DBHolder.execSQL(
													"delete from bisform where qyescode=? and batchno<>?",
													new String[] { qyescode,
															batch });
											// Option strings use the "fid@qyescode,name" shape
											// that onSelected parses.
											formlist = service
													.getFormsByQyescode(qyescode);
											for (int i = 0; i < formlist.size(); i++) {
												Map<String, String> map = formlist
														.get(i);
												formTypes
														.add(map.get("fid")
																+ "@"

																+ map.get("qyescode")
																+ ","
																+ map.get("name"));
											}
										} else {
											// hasNewData with an empty content array returns a
											// message and leaves the timestamp unsaved.
											return "没有更新表单";
										}

										// The timestamp is saved only after all rows were written,
										// so a run that fails earlier is retried from the old
										// timestamp.
										new TimeStampUtil().saveTimeStamp(
												CreateNoteActivity.this,
												QyesApp.curAccount,
												"listFormType", qyescode, "",
												lastTime);
									}
								} else {
									// A result other than "true" becomes the toast text.
									message = "请求异常";
								}
							}
						} catch (ClientProtocolException e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						} catch (ParseException e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						} catch (IOException e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						} catch (JSONException e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						} catch (Exception e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						}

						// Null means success or no new data; otherwise the exception text or
						// network_failed is shown.
						return message;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						loadingForm = false;
						if (result != null) {
							Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT)
									.show();
						} else {
							if (hasChanged) {
								optionsAdapter.setList(formTypes);
								optionsAdapter.notifyDataSetChanged();
							}
						}
					}

				}.execute(formJson.toString(), optionAdapter);
			}
		}
	}

	/**
	 *  功能描述: 重建表单类型选择框，已存在的组织刷新添加表单的链接，如果原来没有，则创建它
	 */
	public void rebuildContentViewOfFormTypePopWindow() {
		// Lists orgs of type "1" with the user's own org in front. With only the own org the org
		// header is hidden; otherwise every org gets a section tagged with its code: an existing
		// one only refreshes its add link, a missing one is inflated and appended.
		List<OrgInfoBean> orgList = OrgManager.getInstance().getEnterprisesByOrgType(
				"1");

		OrgInfoBean myself = new OrgInfoBean();
		myself.setQyescode(QyesApp.qyescode);
		orgList.add(0, myself);
		if (orgList.size() == 1) {
			myFormTypeLayout.findViewById(R.id.orgName).setVisibility(
					View.GONE);
		} else {
			for (OrgInfoBean bean : orgList) {
				// 企业是否已经在contentView中
				if (contentView.findViewWithTag(String.valueOf(bean.getQyescode())) != null) {
					// 已存在，刷新添加表单的链接
					showAddFormType(
							bean.getQyescode(),
							(LinearLayout) contentView.findViewWithTag(String
									.valueOf(bean.getQyescode())));
				} else {
					// 不存在，创建它
					LinearLayout orgFormTypeLayout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.popselect_options, null);
					((TextView) orgFormTypeLayout.findViewById(R.id.orgName)).setText(bean
							.getOrgShortName());
					orgFormTypeLayout.setTag(String.valueOf(bean.getQyescode()));
					showAddFormType(bean.getQyescode(), orgFormTypeLayout);
					contentView.addView(orgFormTypeLayout);
				}
			}
		}
	}

	/**
	 * 根据管理权限决定是否显示添加表单的链接
	 * 
	 * @param qyescode
	 * @param orgFormTypeLayout
	 */
	private void showAddFormType(final String qyescode,
			LinearLayout orgFormTypeLayout) {
		// The own org always counts as managed; other orgs use the flags of their OrgInfoBean.
		OrgInfoBean bean = null;
		// 本地组织
		if (qyescode.equals(QyesApp.qyescode)) {
			bean = new OrgInfoBean();
			bean.setIsManager(1);
			bean.setIsSuperManager(1);
		} else {
			IOrgManager orgMgr = OrgManager.getInstance();
			bean = orgMgr.getOrgInfo(qyescode);
		}

		// 添加表单的链接
		View addFormTypeLink = orgFormTypeLayout
				.findViewById(R.id.add_formtype);

		// 如果不是组织超级管理员或者是部门管理员，则不显示
		if (!(bean.getIsSuperManager() == 1 || bean
				.getIsManager() == 1)) {
			addFormTypeLink.setVisibility(View.GONE);
		} else {
			addFormTypeLink.setVisibility(View.VISIBLE);
			addFormTypeLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 检查网络
					if (!Utils.networkAvailable(CreateNoteActivity.this)) {
						Toast.makeText(CreateNoteActivity.this,
								R.string.check_network, Toast.LENGTH_SHORT)
								.show();
					} else {
						// The chooser is closed and marked for rebuild; the add screen's result
						// (900) returns tQyescode, and onActivityResult reloads that org's forms
						// and reopens the chooser.
						flag = false;
						if (selectPopupWindow.isShowing()) {
							selectPopupWindow.dismiss();
						}
						showFormListOnWindowFocusChanged = false;
						CreateNoteActivity.this.qyescode = qyescode;
						Intent intent = new Intent(CreateNoteActivity.this,
								BusinessFormActivity.class);
						intent.putExtra("tQyescode", qyescode);
						startActivityForResult(intent, 900);
					}
				}

			});
		}
	}

	@Override
	public void onSelected(String option, BaseOptionsAdapter optionsAdapter) {
		// option has the shape "fid@qyescode,name": "12@abc,Visit" gives fid 12, org abc and title
		// Visit. Without a name part the title is left unchanged.
		if (option != null && option.split(",").length > 1) {
			title = option.split(",")[1];
		}
		selectPopupWindow.dismiss();
		fid = option.split(",")[0].split("@")[0];
		qyescode = option.split(",")[0].split("@")[1];
		// Switching forms resets the receivers to the new org's recent contacts.
		peopleList.clear();
		initPeopleGrid(new JSONArray());
		FormService formService = new FormService(this);
		// Build path: without a local definition it is fetched; flag "1" or "2" refreshes it
		// first; otherwise the form is built at once and highlighted.
		if (!formService.formDefineExists(fid, qyescode)) {
			buildFormFromNet(fid, qyescode, true);
		} else {
			Map<String, String> map = formService.getFormByIdAndQyescode(fid,
					qyescode);
			String flag = map.get("flag");
			if (flag != null
					&& (flag.equals("2") || flag.equals("1"))) {
				updateOrAddFormType(optionsAdapter, map);
			} else {
				buildForm(map.get("fid"),
						map.get("name"),
						map.get("type"),
						map.get("qyescode"));
				optionsAdapter.setFlag(fid);
			}
		}
	}

	/**
	 * Refetches a form definition and rebuilds the form on success. Params go in as fid, name,
	 * flag, type, qyescode. With saveFormType false, getFormType resets the row's flag to "0" so
	 * the refetch happens once; a null adapter (from onKeyDown) skips the highlight.
	 */
	public void updateOrAddFormType(final BaseOptionsAdapter optionsAdapter,
			final Map<String, String> map) {
		new AsyncTask<String, Integer, String>() {

			private String qyescode;
			private String fid;
			private String name;
			private String flag;
			private String formType;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				fid = params[0];
				name = params[1];
				flag = params[2];
				formType = params[3];
				qyescode = params[4];
				return getFormType(fid, qyescode, flag, false);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT).show();
				} else {
					buildForm(fid, name, formType, qyescode);
					if (optionsAdapter != null) {
						optionsAdapter.setFlag(fid + "@" + qyescode);
					}
				}
			}

		}.execute(new String[] { map.get("fid"),
				map.get("name"), map.get("flag"),
				map.get("type"),
				map.get("qyescode") });
	}

	/**
	 * Fetches a form definition and stores it: flag "1" updates the stored definition, "2" inserts
	 * it, other flags store nothing. With saveFormType false the form row's flag becomes "0"; with
	 * true a topictype in the reply is saved as a new form row. Returns null on success, otherwise
	 * an error message.
	 */
	private String getFormType(String fid, String qyescode, String flag,
			boolean saveFormType) {
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(
					fid, qyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String resultStr = EntityUtils
						.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				if ("true".equals(jsonObj.getString("result"))) {
					jsonObj = jsonObj.getJSONObject("content");
					Map<String, String> m = new HashMap<String, String>();
					m.put("fid", fid);
					if (jsonObj.has("components")) {
						m.put("components", jsonObj.getJSONArray("components")
								.toString());
					} else {
						m.put("components", new JSONArray().toString());
					}
					// type is taken from the activity's formType field, not from a parameter.
					m.put("type", formType);
					if (jsonObj.has("current_node")) {
						m.put("current_node",
								jsonObj.getString("current_node"));
					}
					if (jsonObj.has("buttons")) {
						m.put("buttons", jsonObj.getJSONArray("buttons")
								.toString());
					}
					if (jsonObj.has("isrequired")) {
						m.put("isrequired", jsonObj.getString("isrequired")
								.toString());
					}
					if (jsonObj.has("islocation")) {
						m.put("islocation", jsonObj.getString("islocation")
								.toString());
					}
					if (jsonObj.has("chooseEmpsStr")) {
						m.put("chooseEmpsStr",
								jsonObj.getString("chooseEmpsStr").toString());
					}
					m.put("qyescode", qyescode);
					Map<String, String> m2 = new HashMap<String, String>();
					m2.put("flag", "0");
					FormService service = new FormService(this);
					if (flag != null
							&& "1".equals(flag)) {
						// 更新定义表单
						service.updateFormDefine(fid, m);
					}
					if (flag != null && "2".equals(flag)) {
						// 保存定义表单
						service.saveFormDefine(m);
					}
					if (!saveFormType) {
						service.updateForm(fid, m2, qyescode);
					} else {
						if (jsonObj.has("topictype")) {
							JSONObject typeJson = jsonObj
									.getJSONObject("topictype");
							Map<String, String> map = new HashMap<String, String>();
							map.put("fid", fid);
							map.put("name",
									typeJson.getString("typename"));
							map.put("flag", "0");
							String isflow = typeJson.getString("isflow");
							// isflow "@multi,0" marks a workflow form (type "1"); any other value
							// a normal form.
							if ("@multi,0".equals(isflow)) {
								map.put("type", "1");
							} else {
								map.put("type", "0");
							}
							if (typeJson.has("typecode")) {
								map.put("typecode",
										typeJson.getString("typecode"));
							}
							map.put("updateTime",
									typeJson.getString("lastmodifytime"));
							map.put("qyescode", qyescode);
							service.saveForm(map);
						}
					}
					return null;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
						"", "");
			}
			return e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
						"", "");
			}
			return e.getMessage();
		}
		// A reply that is not available or whose result is not "true" ends here with the failed
		// text.
		return getResources().getString(R.string.failed);
	}

	/**
	 * Fetches and saves the definition of a form whose row already exists locally, then builds the
	 * form; the row's type is copied into the saved definition.
	 */
	private void buildFormFromNet(final String formTypeId,
			final String tQyescode, final boolean showDialog) {
		FormService formService = new FormService(this);
		final Map<String, String> map = formService.getFormByIdAndQyescode(
				formTypeId, tQyescode);
		final String type = map.get("type");
		if (Utils.networkAvailable(this)) {
			new AsyncTask<Void, Void, String>() {

				private ProgressDialog dialog;
				private Map<String, String> m;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(getResources().getString(
							R.string.waiting));
					dialog.setCancelable(false);
					// The dialog is shown only for user-initiated selections; initTypes and
					// heardFormShow pass false.
					if (showDialog) {
						dialog.show();
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker
								.getFormType(formTypeId, tQyescode);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String resultStr = EntityUtils
									.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							if ("true".equals(jsonObj.getString("result"))) {
								jsonObj = jsonObj.getJSONObject("content");
								// A reply without components is treated as a failure.
								if (jsonObj.has("components")) {
									m = new HashMap<String, String>();
									m.put("fid",
											formTypeId);
									m.put("components", jsonObj.getJSONArray(
											"components").toString());
									m.put("type", type);
									if (jsonObj.has("current_node")) {
										m.put("current_node",
												jsonObj.getString("current_node"));
									}
									if (jsonObj.has("buttons")) {
										m.put("buttons", jsonObj.getJSONArray(
												"buttons").toString());
									}
									if (jsonObj.has("isrequired")) {
										m.put("isrequired",
												jsonObj.getString("isrequired")
														.toString());
									}
									if (jsonObj.has("islocation")) {
										m.put("islocation",
												jsonObj.getString("islocation")
														.toString());
									}
									if (jsonObj.has("chooseEmpsStr")) {
										m.put("chooseEmpsStr",
												jsonObj.getString(
														"chooseEmpsStr")
														.toString());
									}
									m.put("qyescode",
											tQyescode);
									FormService service = new FormService(
											CreateNoteActivity.this);
									service.saveFormDefine(m);
									return null;
								}
							}
						}
					} catch (ParseException e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					} catch (Resources.NotFoundException e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					} catch (IOException e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					} catch (JSONException e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					} catch (Exception e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					}
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (result == null) {
						buildForm(map.get("fid"),
								map.get("name"),
								map.get("type"),
								map.get("qyescode"));
					} else {
						Toast.makeText(CreateNoteActivity.this, result, Toast.LENGTH_SHORT)
								.show();
					}
				}

			}.execute();
		} else {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only new notes without a typecode or draft get the automatic chooser. The popup is built
		// here rather than in onCreate because initPopuWindow reads the top bar's size, which is
		// zero until layout; the loop body runs at most once because flag becomes true.
		if (typecode == null) {
			String paraNewsId = getIntent().getStringExtra("newsid");
			if (StringUtil.isNull(paraNewsId)) {
				// 初始化显示pop
				while (!flag) {
					createSelectPopwindow();
					flag = true;

					if (showFormListOnWindowFocusChanged) { // 如果有可能因为横竖屏的切换出发本事件，初始化状态可能会被破坏
															// 所以需要一个标记
						findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
						titleTextView.setText(R.string.choose_note_template);
						selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
						updateForm(adapter_temp, qyescode);
					}

				}

			}
		}
	}

	/**
	 * 创建分类的弹出窗口
	 */
	private void createSelectPopwindow() {

		// Builds the popup once; while flag is true nothing happens.
		while (!flag) {
			initWedget();
			flag = true;
		}
	}

	private void initWedget() {
		pwidth = notetypeLinearLayout.getWidth();
		initPopuWindow();
	}

	/**
	 * Builds the chooser content: own section first, other orgs appended by
	 * rebuildContentViewOfFormTypePopWindow, each section given a fresh adapter, then the own
	 * section moved to the end. The popup opens below the status bar and top bar, and restores the
	 * title and type button when dismissed.
	 */
	public void initPopuWindow() {

		contentView = new LinearLayout(this);
		contentView.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(param);

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top; // 状态栏高度

		// Top padding is the top bar height plus the status bar height: 96 px and 48 px give 144
		// px.
		int h = notetypeLinearLayout.getHeight();

		// pop在状态栏的下面，默认如果有标题则是标题的下面
		contentView.setPadding(0, h + statusBarHeight, 0, 0);

		myFormTypeLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.popselect_options, null);
		myFormTypeLayout.setTag(QyesApp.qyescode);
		myFormTypeLayout.findViewById(R.id.add_formtype)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showAddFormType(QyesApp.qyescode, myFormTypeLayout);
					}
				});

		contentView.addView(myFormTypeLayout);

		rebuildContentViewOfFormTypePopWindow();

		List<OrgInfoBean> list = OrgManager.getInstance()
				.getEnterprisesByOrgType("1");
		OrgInfoBean orgInfo = new OrgInfoBean();
		orgInfo.setQyescode(QyesApp.qyescode);
		list.add(orgInfo);

		// <qyescode,adapter>
		Map<String, PopselectOptionsAdapter> map = new HashMap<String, PopselectOptionsAdapter>();
		for (OrgInfoBean org : list) {
			PopselectOptionsAdapter adapter = buildFormTypesOfOrg(org
					.getQyescode(), (LinearLayout) contentView
					.findViewWithTag(org.getQyescode()));
			map.put(org.getQyescode(), adapter);
		}

		// Removing and re-adding the own section places it last.
		contentView.removeView(myFormTypeLayout);
		contentView.addView(myFormTypeLayout);

		// Without an org, the one used most recently is expanded.
		if (qyescode == null) {
			FormService service = new FormService(this);
			qyescode = service.getQyescodeUsedLatest();
		}
		setShowStatusFormTypesOfOrg(qyescode);

		// adapter_temp becomes the adapter of the expanded org; it keeps its previous value when
		// no section matches.
		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, PopselectOptionsAdapter> key = (Map.Entry<String, PopselectOptionsAdapter>) iterator
					.next();
			String qyescode = key.getKey();
			PopselectOptionsAdapter adp = key.getValue();
			if (qyescode.equals(this.qyescode)) {
				adapter_temp = adp;
				break;
			}
		}

		selectPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		selectPopupWindow.setOutsideTouchable(true);
		// The background drawable is what lets outside touches and the back key dismiss a
		// PopupWindow on older platform versions.
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置背景
		selectPopupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
						findViewById(R.id.typeClick).setVisibility(View.VISIBLE);
						titleTextView.setText(title);
					}

				});
	}

	/**
	 * 点击组织名称后展开相应的组织下的记事本
	 * 
	 * @param qyescode
	 */
	private BaseOptionsAdapter expandListView(String qyescode) {
		
		// With a single section it is expanded and refreshed. With several, an empty list triggers
		// a full download (timestamp "0") that saves the forms and rebuilds the section's adapter,
		// while a filled list is only refreshed through updateForm. The method always returns
		// null.
		if (contentView.getChildCount() <= 1) {
			// 首先隐藏其他组织下的记事本
			setShowStatusFormTypesOfOrg(qyescode);
			BaseOptionsAdapter adp = (BaseOptionsAdapter) ((ListView) contentView
					.findViewWithTag(qyescode).findViewById(R.id.list))
					.getAdapter();
			this.updateForm(adp, qyescode);
		} else {
			// 然后展现点击的组织
			LinearLayout orgFormTypeLayout = (LinearLayout) contentView
					.findViewWithTag(qyescode);
			ListView listView = (ListView) orgFormTypeLayout
					.findViewById(R.id.list);
			setShowStatusFormTypesOfOrg(qyescode);
			int i = listView.getAdapter().getCount();
			if (i == 0) {
				// 先尝试获取记事本
				if (!Utils.networkAvailable(CreateNoteActivity.this) || loadingForm) {// 无网络或正在加载
					// Offline, or while another load runs, the empty section stays empty.
					return null;
				}
				new AsyncTask<String, Void, String>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						loadingForm = true;
					}

					@Override
					protected String doInBackground(String... arg0) {
						try {
							HttpResponse response = ApplicationServiceInvoker
									.listFormType(qyescode, null, "1", "0");
							if (HttpUtil.isAvaliable(response)) {
								String resultStr = EntityUtils.toString(response.getEntity());
								JSONObject jsonObj = new JSONObject(resultStr);
								String result = jsonObj.getString("result");
								if ("true".equals(result) && jsonObj.has("content")
										&& !jsonObj.isNull("content")) {
									String hasNewData = jsonObj.getJSONObject("extra")
											.getString("hasNewData");
									if ("true".equals(hasNewData)) {
										String lastTime = jsonObj.getJSONObject("extra")
												.getString("lastTime");
										JSONArray jsonArray = jsonObj
												.getJSONArray("content");
										List<Map<String, String>> list = new ArrayList<Map<String, String>>();

										for (int i = 0; i < jsonArray.length(); i++) {
											Map<String, String> map = new HashMap<String, String>();
											jsonObj = jsonArray.getJSONObject(i);
											map.put("fid", jsonObj.getString("id"));
											map.put("name", jsonObj.getString("name"));
											// Downloaded forms start with flag "0"; their
											// definitions are fetched when a form is selected.
											map.put("flag", "0");
											map.put("type", "0".equals(jsonObj
													.getString("isFlow")) ? "0" : "1");
											map.put("qyescode", qyescode);
											map.put("updateTime", jsonObj.getString("lastTime"));
											if (jsonObj.has("typecode")) {
												map.put("typecode", jsonObj.getString("typecode"));
											}
											list.add(map);
										}

										FormService formService = new FormService(CreateNoteActivity.this);
										formService.batchSavingFormType(list);
										TimeStampUtil timeStampUtil = new TimeStampUtil();
										timeStampUtil.saveTimeStamp(
												CreateNoteActivity.this, QyesApp.curAccount,
												"listFormType", qyescode,
												"", lastTime);
									}
									// hasNewData false still counts as success.
									return null;
								} else {
									return getResources().getString(R.string.failed);
								}
							} else {
								return getResources().getString(R.string.failed);
							}
						} catch (ParseException e) {
							Log.e(TAG, e.getMessage());
							return e.getMessage();
						} catch (Resources.NotFoundException e) {
							Log.e(TAG, e.getMessage());
							return e.getMessage();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage());
							return e.getMessage();
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							return e.getMessage();
						} catch (Exception e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								return e.getMessage();
							}
							return getResources().getString(R.string.failed);
						}

					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						loadingForm = false;
						if (result == null) {// 请求服务器成功
							LinearLayout orgFormTypeLayout = (LinearLayout) contentView
									.findViewWithTag(qyescode);
							buildFormTypesOfOrg(qyescode, orgFormTypeLayout);
							setShowStatusFormTypesOfOrg(qyescode);
						} else { // 请求服务器失败
							Toast.makeText(CreateNoteActivity.this, result,
									Toast.LENGTH_SHORT).show();
						}
					}

				}.execute();
			} else {
				setShowStatusFormTypesOfOrg(qyescode);
				BaseOptionsAdapter adp1 = (BaseOptionsAdapter) ((ListView) contentView
						.findViewWithTag(qyescode).findViewById(R.id.list))
						.getAdapter();
				this.updateForm(adp1, qyescode);
			}
		}
		return null;
	}

	/**
	 * 设置指定组织下的记事本的显示状态，其他组织下的记事本隐藏
	 * 
	 * @param qyescode
	 */
	public BaseOptionsAdapter setShowStatusFormTypesOfOrg(String qyescode) {
		// Collapses every section, hides them all when showFormsOfCompany is set, then shows and
		// expands the section tagged qyescode, which must exist.
		int count = contentView.getChildCount();
		for (int i = 0; i < count; i++) {
			LinearLayout cl = (LinearLayout) contentView.getChildAt(i);
			this.collapseFormTypes(cl);
			if (showFormsOfCompany) {
				cl.setVisibility(View.GONE);
			}
		}
		LinearLayout orgFormTypeLayout = (LinearLayout) contentView.findViewWithTag(qyescode);
		orgFormTypeLayout.setVisibility(View.VISIBLE);
		return this.expandFormTypes(orgFormTypeLayout, qyescode);
	}


	/**
	 * Collapsed sections carry tag "1" on the org name and an up arrow; the org name click handler
	 * toggles on this tag.
	 */
	public void collapseFormTypes(LinearLayout orgFormTypeLayout) {
		orgFormTypeLayout.findViewById(R.id.contentLayout)
				.setVisibility(View.GONE);
		((TextView) orgFormTypeLayout.findViewById(R.id.orgName)).setTag("1");
		Drawable img_arrow_up = getResources().getDrawable(
				R.drawable.arrow_up_formtype);
		img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(),
				img_arrow_up.getMinimumHeight());
		((TextView) orgFormTypeLayout.findViewById(R.id.orgName))
				.setCompoundDrawables(null, null, img_arrow_up, null);
	}

	public BaseOptionsAdapter expandFormTypes(LinearLayout orgFormTypeLayout,
			String qyescode) {
		orgFormTypeLayout.findViewById(R.id.contentLayout)
				.setVisibility(View.VISIBLE);
		Drawable img_arrow_down = getResources().getDrawable(
				R.drawable.arrow_down_formtype);
		img_arrow_down.setBounds(0, 0, img_arrow_down.getMinimumWidth(),
				img_arrow_down.getMinimumHeight());
		((TextView) orgFormTypeLayout.findViewById(R.id.orgName))
				.setCompoundDrawables(null, null, img_arrow_down, null);
		((TextView) orgFormTypeLayout.findViewById(R.id.orgName)).setTag("2");

		// The adapter's flag "fid@qyescode" marks the active form in the list.
		ListView listView = (ListView) contentView.findViewWithTag(qyescode)
				.findViewById(R.id.list);
		((BaseOptionsAdapter) listView.getAdapter()).setFlag(fid + "@"
				+ this.qyescode);
		((BaseOptionsAdapter) listView.getAdapter()).notifyDataSetChanged();
		return (BaseOptionsAdapter) listView.getAdapter();
	}

	/**
	 * 创建指定组织的表单列表
	 * 
	 * @param qyescode
	 * @param orgFormTypeLayout
	 * @return
	 */
	private PopselectOptionsAdapter buildFormTypesOfOrg(final String qyescode,
			final LinearLayout orgFormTypeLayout) {
		// Tapping the org name collapses an expanded section (tag "2") or expands and refreshes a
		// collapsed one.
		TextView orgNameLayout = (TextView) orgFormTypeLayout
				.findViewById(R.id.orgName);
		orgNameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag().toString().equals("2")) {
					collapseFormTypes(orgFormTypeLayout);
				} else {
					expandListView(qyescode);
				}
			}

		});

		FormService formService = new FormService(this);
		List<Map<String, String>> orgFormTypeList = formService
				.getFormsByQyescode(qyescode);
		ListView optionListView = (ListView) orgFormTypeLayout
				.findViewById(R.id.list);
		List<String> list = new ArrayList<String>();
		for (Map<String, String> map : orgFormTypeList) {
			String str = map.get("fid") + "@" + map.get("qyescode") + ","
					+ map.get("name");
			list.add(str);
		}
		PopselectOptionsAdapter adp = new PopselectOptionsAdapter(this, list,
				this);
		// Highlights the active form by its "fid@qyescode" key.
		adp.setFlag(fid + "@" + this.qyescode);
		optionListView.setAdapter(adp);
		return adp;
	}

	/**
	 * Shows the emoticon grid; a pick appends an ImageSpan over the text from
	 * Utils.getCharacter(position + 1) to the focused EditText, if there is one, and closes the
	 * dialog.
	 */
	public void emotion(View v) {

		builder = new Dialog(this);

		GridView gridView = createGridView();
		builder.setContentView(gridView);// 设置view
		builder.setTitle(getResources().getString(R.string.emotion));
		builder.show();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 表情图片

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						imageIds[(arg2 % imageIds.length)]);
				// The modulo keeps the index within the 25 ids.
				ImageSpan imageSpan = new ImageSpan(CreateNoteActivity.this,
						bitmap);
				// 文字
				String str = Utils.getCharacter(arg2 + 1);
				SpannableString spannableString = new SpannableString(str);
				// 文字和表情组装
				spannableString.setSpan(imageSpan, 0, str.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// EditText可编辑
				View v = getCurrentFocus();
				if (v != null && v instanceof EditText) {
					((EditText) v).append(spannableString);
				}

				builder.dismiss();
			}
		});
	}

	private GridView createGridView() {
		// 创建GridView
		GridView view = new GridView(this);
		// 生成数据源的列表项
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// 每次添加项时必须首先创建一个Map
		for (int i = 1; i <= 25; i++) {
			try {
				String field;
				// Field names are zero-padded below 10: i = 7 reads f07 and i = 12 reads f12.
				if (i < 10) {
					field = "f0" + i;
				} else {
					field = "f" + i;
				}
				Field f = R.drawable.class.getDeclaredField(field);
				// Resource ids are read from the generated R.drawable class by reflection; a
				// missing field is logged and leaves 0 in that slot.
				int j = Integer.parseInt(f.get(null).toString());
				imageIds[i - 1] = j;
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

		// 生成适配器的项和动态项相对应
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.team_layout_single_expression_cell, // GridView项的布局文件
				new String[] { "image" }, // 动态数组中的数据源的键
				new int[] { R.id.image }); // 与动态数组的元素相对应的ID

		// 设置适配器
		view.setAdapter(simpleAdapter);
		view.setNumColumns(6);
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);

		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// 设置列表项集中对齐
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}

	public void camera(View v) {
		Utils.stopPlayAudio();
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}
		int i = attachImgLayout.getChildCount();
		// At most 9 note images; the camera and gallery request codes 1000 and 400, the current
		// count, picPath and the limit go to the chooser dialog.
		if (i < 9) {
			WidgetUtil.choosePicDialog(1000, 400, i, this, "intent", picPath, 9);
		} else {
			Toast.makeText(
					CreateNoteActivity.this,
					I18NUtil.getMessage(R.string.picture_limit_desc, new Object[] { 9 }),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// fid and qyescode are read back in onCreate, picPath in onRestoreInstanceState.
		outState.putString("picPath", picPath);
		outState.putString("fid", fid);
		outState.putString("qyescode", qyescode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		picPath = savedInstanceState.getString("picPath");
		// A restored screen keeps its form, so the chooser is not reopened on focus.
		showFormListOnWindowFocusChanged = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		recycleBitmap();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only OK results are handled; cancelled pickers change nothing.
		if (resultCode == RESULT_OK) {
			// 参与者选取完毕之后返回
			if (requestCode == 1200) {
				// Chosen people replace the whole grid list, all marked selected, with the empty
				// add cell appended; setReceivers then rebuilds receiverInfo.
				@SuppressWarnings("unchecked")
				List<Map<String, String>> peopleSet = (List<Map<String, String>>) intent.getSerializableExtra("set");
				
				for (Map<String, String> m : peopleSet) {
					m.put("selected", "true");
				}
				peopleList.clear();
				peopleList.addAll(peopleSet);
				peopleList.add(new HashMap<String, String>());
				
				peopleGridViewAdapter.setList(peopleList);
				peopleGridViewAdapter.notifyDataSetChanged();
				
				// 设置选择人标
				setReceivers(peopleList);
			}
			// 选择附件照片
			else if (requestCode == 200) {
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent.getSerializableExtra("pathes");
				for (String path : pathes) {
					createImgItem(path);
				}
			}
			// 从"相册"中选择照片之后返回
			else if (requestCode == 400) {
				
				 if(intent != null){
					 @SuppressWarnings("unchecked")
					 ArrayList<String> pathList = (ArrayList<String>)intent.getSerializableExtra("path_list");
					 if(pathList != null){
						for(int i = 0; i< pathList.size(); i++) {
							String path = pathList.get(i);
							// The extension includes the dot, so "a/b.jpg" gives ".jpg". A file
							// name without a dot gives an empty extension.
							String ext = path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.substring(path.lastIndexOf(".")) : "";
							// Compressed copies go to the images dir named time, '-', list index
							// and extension; the index keeps names apart within one pick, and only
							// copies that exist are added.
							String compressPicedPath = QyesApp.getImagesDir() + File.separator + (new DateFormat()).format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "-" + i + ext;
							compressPicedPath = Utils.compressPicAndRotate(path, compressPicedPath);
							File im = new File(compressPicedPath);
							if (im != null && im.exists()) {
								this.createImgItem(compressPicedPath);
							}
						 }
					 }
				}
			}
			// 拍摄照片之后返回
			else if (requestCode == 1000) {
				if (picPath != null) {
					if (new File(picPath).exists()) {
						// The photo is compressed and rotated in place, then announced to the
						// gallery.
						Utils.compressPicAndRotate(picPath, picPath);
						Utils.refreshGallery(this, picPath);
						this.createImgItem(picPath);
					}
				}
			}
			// 重新加载类型并显示类型选择
			else if (requestCode == 1800) {
				// After a form update the type list and chooser are rebuilt and shown again.
				flag = false;
				if (selectPopupWindow.isShowing()) {
					selectPopupWindow.dismiss();
				}
				showFormListOnWindowFocusChanged = false;
				this.initTypes(null);
				this.initPopuWindow();
				this.typeClick(new View(this));
			}
			// 按返回的类型重新加载
			else if (requestCode == 900) {
				if (intent != null) {
					// The add-form screen returns the org code; that org's forms are loaded and
					// the chooser is reopened.
					String qyescode = intent.getStringExtra("tQyescode");
					if (qyescode != null) {
						this.initTypes(qyescode);
						this.initPopuWindow();
						this.typeClick(new View(this));
					}
				}
			}
			// 返回消息ID并关闭页面
			else if (requestCode == 300) {
				// Returns the current message id to the caller and closes.
				Intent data = new Intent();
				data.putExtra("msgId", msgId);
				setResult(RESULT_OK, data);
				finish();
			}
			// 表单选择照片
			else if (requestCode == 600) {
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent.getSerializableExtra("pathes");
				// Same as code 200, but the images go into the field container valueview.
				for (String path : pathes) {
					this.createImgItemOfField(path);
				}
			}
			// 表单从"相册"中选择照片之后返回
			else if (requestCode == 700) {
				if(intent != null){
					 @SuppressWarnings("unchecked")
					 ArrayList<String> pathList = (ArrayList<String>)intent.getSerializableExtra("path_list");
					 if(pathList != null){
						for(int i = 0; i< pathList.size(); i++) {
							String path = pathList.get(i);
							String ext = path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.substring(path.lastIndexOf(".")) : "";
							String compressPicedPath = QyesApp.getImagesDir() + File.separator + (new DateFormat()).format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "-" + i + ext;
							 
							compressPicedPath = Utils.compressPicAndRotate(path, compressPicedPath);
							File im = new File(compressPicedPath);
							if (im != null && im.exists()) {
								this.createImgItemOfField(compressPicedPath);
							}
						 }
					 }
				}
				
			}
			// 编辑表单从"相册"中选择照片之后返回
			else if (requestCode == 1300) {
				if(intent != null){
					 @SuppressWarnings("unchecked")
					 ArrayList<String> pathList = (ArrayList<String>)intent.getSerializableExtra("path_list");
					 if(pathList != null){
						for(int i = 0; i< pathList.size(); i++) {
							String path = pathList.get(i);
							String ext = path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.substring(path.lastIndexOf(".")) : "";
							String compressPicedPath = QyesApp.getImagesDir() + File.separator + (new DateFormat()).format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + "-" + i + ext;
							 
							compressPicedPath = Utils.compressPicAndRotate(path, compressPicedPath);
							File im = new File(compressPicedPath);
							if (im != null && im.exists()) {
								this.createImgItemOfField4Edit(compressPicedPath);
							}
						 }
					 }
				}
			}
			// 编辑表单选择照片
			else if (requestCode == 800) {
				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent.getSerializableExtra("pathes");
				for (String path : pathes) {
					this.createImgItemOfField4Edit(path);
				}
			}
			// 手机拍摄照片之后返回
			else if (requestCode == 1600) {
				if (picPath != null) {
					if (new File(picPath).exists()) {
						Utils.compressPicAndRotate(picPath, picPath);
						Utils.refreshGallery(this, picPath);
						this.createImgItemOfField(picPath);
					}
				}
			}
			// 编辑表单手机拍摄照片之后返回
			else if (requestCode == 1700) {
				if (picPath != null) {
					if (new File(picPath).exists()) {
						Utils.compressPicAndRotate(picPath, picPath);
						Utils.refreshGallery(this, picPath);
						this.createImgItemOfField4Edit(picPath);
					}
				}
			}
			else if (requestCode == 100) {
				// 用户选择了文件，将文件拷贝到App指定的临时文件夹，并添加到附件列表中
				String srcPath = intent.getStringExtra("filePath");
				// The chosen file is copied into a new temp folder named by time; the row is added
				// only when the copy succeeds, and a failed mkdirs adds nothing.
				String tmpDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				File file = new File(tmpDir);
				if(!file.exists()){
					if(file.mkdirs()){
						String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
						boolean result = FileUtil.copyFile(srcPath, targetPath);
						if(result){
							createFileItem(srcPath, targetPath);
						}
					}
				}else{
					String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
					boolean result = FileUtil.copyFile(srcPath, targetPath);
					if(result){
						createFileItem(srcPath, targetPath);
					}
				}
			}
			else if (requestCode == 500) {
				// 用户选择了文件，将文件拷贝到App指定的临时文件夹，并添加到相应的容器中
				String srcPath = intent.getStringExtra("filePath");
				// Same copy as code 100, but the row goes into the field container valueview.
				String tmpDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				File file = new File(tmpDir);
				if(!file.exists()){
					if(file.mkdirs()){
						String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
						boolean result = FileUtil.copyFile(srcPath, targetPath);
						if(result){
							createFileItemOfField(srcPath, targetPath);
						}
					}
				}else{
					String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
					boolean result = FileUtil.copyFile(srcPath, targetPath);
					if(result){
						createFileItemOfField(srcPath, targetPath);
					}
				}
				
			}
			else if (requestCode == 1400) {
				// 用户选择了文件，将文件拷贝到App指定的临时文件夹，并添加到相应的容器中
				String srcPath = intent.getStringExtra("filePath");
				// Same copy again, for a field of a note being edited.
				String tmpDir = QyesApp.getAppDir() + File.separator + "downloads" + File.separator + QyesApp.curAccount + File.separator + "temp" + File.separator + new DateFormat().format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA));
				File file = new File(tmpDir);
				if(!file.exists()){
					if(file.mkdirs()){
						String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
						boolean result = FileUtil.copyFile(srcPath, targetPath);
						if(result){
							createFileItemOfField4Edit(srcPath, targetPath);
						}
					}
				}else{
					String targetPath = tmpDir + File.separator + srcPath.substring(srcPath.lastIndexOf(File.separator) + 1);
					boolean result = FileUtil.copyFile(srcPath, targetPath);
					if(result){
						createFileItemOfField4Edit(srcPath, targetPath);
					}
				}
			}
			// 表单选择位置之后返回
			else if(requestCode == 2501){
				if (intent != null) {
					// address has the shape "desc:lng,lat"; the text before the first colon is
					// shown and the whole string kept as the tag, so "Park:1.5,2.5" shows Park.
					// The target views come from the application object filled by locate(0).
					String str = intent.getStringExtra("address");
					if(str != null && ((QYESApplication)getApplication()).getParameter4transferActivity() != null && ((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View[]){
						View[] views = (View[])((QYESApplication)getApplication()).getParameter4transferActivity();
						View locationLayout = views[0];
						TextView locationTextView = (TextView)views[1];
						locationLayout.setVisibility(View.VISIBLE);
						locationTextView.setVisibility(View.VISIBLE);
						int n = str.indexOf(":");
						String address = str.substring(0, n);
						locationTextView.setText(address);
						locationTextView.setTag(str);
					}
				}
			}
			else if(requestCode == 50000){
				
				if(intent != null){
					// Same, but the application object holds a single TextView.
					String str = intent.getStringExtra("address");
					if(str != null && ((QYESApplication)getApplication()).getParameter4transferActivity() != null 
							&& ((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View){
						TextView locationTextView = (TextView)((QYESApplication)getApplication()).getParameter4transferActivity();
						int n = str.indexOf(":");
						String address = str.substring(0, n);
						locationTextView.setText(address);
						locationTextView.setTag(str);
					}
				}
			}
			else if(requestCode == 2100){
				// 选择单个人
				if (intent != null) {
					// componentId names the FormSpinner to fill; -1 means none.
					int componentId = intent.getIntExtra("componentId", -1);
					if(componentId != -1){
						FormSpinner spinner = null;
						if(inputLayout.findViewById(componentId) != null 
								&& inputLayout.findViewById(componentId) instanceof FormSpinner){
							spinner = (FormSpinner) inputLayout
									.findViewById(componentId);
							String current = intent.getStringExtra("current");
							// Null or "@@@" clears the selection. Otherwise the value becomes
							// "current-selectedName" and options a one-element JSON array: u7 and
							// X give "u7-X" and ["u7-X"].
							if ((current != null) && !current.equals("@@@")) {
								String selectedName = intent.getStringExtra("selectedName");
								spinner.setEmployeeValue(current + "-" + selectedName);
								@SuppressWarnings("unchecked")
								Map<String, String> tag = (Map<String, String>)spinner.getTag();
								tag.put("options", "[\"" + current + "-" + selectedName + "\"]");
								spinner.setTag(tag);
								
							} else {
								spinner.setEmployeeValue(null);
								@SuppressWarnings("unchecked")
								Map<String, String> tag = (Map<String, String>)spinner.getTag();
								tag.put("options", "[]");
								spinner.setTag(tag);
							}
						}
					}
				}
			}
			else if(requestCode == 2101){
				if(intent != null){
					int componentId = intent.getIntExtra("componentId", -1);
					if(componentId != -1){
						FormSpinner spinner = null;
						if(inputLayout.findViewById(componentId) != null 
								&& inputLayout.findViewById(componentId) instanceof FormSpinner){
							spinner = (FormSpinner) inputLayout
									.findViewById(componentId);
							// Only the shown value changes here; the spinner's tag is left as it
							// was.
							String current = intent.getStringExtra("current");
							if ((current != null) && !current.equals("@@@")) {
								String selectedName = intent.getStringExtra("selectedName");
								@SuppressWarnings("unchecked")
								Map<String, String> tag = (Map<String, String>)spinner.getTag();
								spinner.setSpannerValue(selectedName);
								
							} else {
								spinner.setSpannerValue("");
							}
						}
					}
				}
			}
			else if(requestCode == 2103){
				if (intent != null) {
					// The assign row tagged "skip" shows the chosen values, and assignedEmpsStr
					// keeps the keys in the same iteration order: {e1:A, e2:B} may give "e1,e2"
					// and "A,B". An empty map clears both.
					LinearLayout skipLinearLayout = (LinearLayout) inputLayout.findViewWithTag("skip");
					assignedEmps = (Map<String, String>) intent.getSerializableExtra("assignMap");
					
					StringBuilder sb = new StringBuilder();
					StringBuilder sb2 = new StringBuilder();
					Iterator<?> it = assignedEmps.entrySet().iterator();
					while(it.hasNext()){
						@SuppressWarnings("rawtypes")
						Map.Entry entry = (Map.Entry)it.next();
						String key = (String)entry.getKey();
						String val = (String)entry.getValue();
					
						sb.append(",").append(key);
						sb2.append(",").append(val);
					}
					if(sb.length() > 0){
						assignedEmpsStr = sb.substring(1);
						((TextView)skipLinearLayout.findViewById(R.id.value)).setText(sb2.substring(1));	
					}else{
						assignedEmpsStr = "";
						((TextView)skipLinearLayout.findViewById(R.id.value)).setText("");	
					}
				}
			}
			// 获取一个提醒项
			else if (requestCode == 2200) {
				if (intent != null) {
					String time = intent.getStringExtra("time");
					String content = intent.getStringExtra("content");
					// A random uuid keeps every new alarm's tag string distinct, so
					// findViewWithTag matches exactly one row on edit.
					String uuid = UUID.randomUUID().toString();
					
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("content", content);
						jsonObj.put("time", time);
						jsonObj.put("uuid", uuid);
						
						this.createAlarmItem(jsonObj);
					} catch (JSONException e) {
					}
				}
			}
			// 编辑提醒时间之后返回
			else if(requestCode == 2300){
				if (intent != null) {
					String time = intent.getStringExtra("time");
					String content = intent.getStringExtra("content");
					String tag = intent.getStringExtra("tag");
					try {
						// tag is the row's old JSON string; the row keeps its uuid and takes the
						// new time and content as its new tag.
						JSONObject jsonObj = new JSONObject(tag);
						jsonObj.put("content", content);
						jsonObj.put("time", time);
						
						if(alarmLayout.findViewWithTag(tag) != null 
								&& alarmLayout.findViewWithTag(tag) instanceof LinearLayout){
							TextView textView = (TextView) alarmLayout.findViewWithTag(tag)
									.findViewById(R.id.name);
							textView.setText(time);
							
							alarmLayout.findViewWithTag(tag).setTag(jsonObj.toString());
						}
					} catch (JSONException e) {
					}
				}
			}
			// 返回要求关闭时结束页面
			else if (requestCode == 2400) {
				// The tuwen list asks for this screen to close by returning close=true.
				if (intent != null && intent.getBooleanExtra("close", false)) {
					this.finish();
				}
			}
			// 选择链接项之后返回
			else if (requestCode == 2500) {
				if (intent != null) {
					String pname = intent.getStringExtra("pname");
					String plink = intent.getStringExtra("plink");
					// The picked name and link go to the value view beside valueview within its
					// parent.
					if(pname != null && plink != null && valueview != null && valueview instanceof TextView){
						LinearLayout supLinearLayout = (LinearLayout)valueview.getParent();
	    				TextView textView = (TextView)supLinearLayout.findViewById(R.id.value);
	    				textView.setText(pname);
	    				textView.setTag(plink);
					}
				}
			}
		}
	}
	/**
	 * Adds a file row to the field container of a note being edited; the row's tag is the copied
	 * path. The delete handler removes the row from the third ancestor of the delete button, which
	 * must be the container holding the row.
	 */
	private void createFileItemOfField4Edit(String srcPath, String targetPath) {
		final LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		
		l.setTag(targetPath);
		TextView textView = (TextView) l.findViewById(R.id.name);
		textView.setText(srcPath.substring(srcPath.lastIndexOf(File.separator) + 1));
		textView.setTag(targetPath);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				}else{
					Toast.makeText(CreateNoteActivity.this,
						getResources().getString(R.string.cannot_open_file)
					+ v.getTag().toString(), Toast.LENGTH_SHORT).show();
				}				
			}
		});
		
		ImageView delBtn = (ImageView)l.findViewById(R.id.del);
		delBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinearLayout segment = (LinearLayout) v.getParent().getParent().getParent();
				segment.removeView(l);
			}
		});
		LinearLayout vl = (LinearLayout) valueview;
		vl.addView(l);
		
		valueview.setFocusable(true);
		valueview.requestFocus();
	}
	
	/**
	 * Same as createFileItemOfField4Edit, for a field of a new note.
	 */
	private void createFileItemOfField(String srcPath, String targetPath) {
		final LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		
		l.setTag(targetPath);
		TextView textView = (TextView) l.findViewById(R.id.name);
		textView.setText(srcPath.substring(srcPath.lastIndexOf(File.separator) + 1));
		textView.setTag(targetPath);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				}else{
					Toast.makeText(CreateNoteActivity.this,
						getResources().getString(R.string.cannot_open_file)
					+ v.getTag().toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageView delBtn = (ImageView)l.findViewById(R.id.del);
		delBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LinearLayout segment = (LinearLayout) v.getParent().getParent().getParent();
				segment.removeView(l);
			}
		});
		LinearLayout vl = (LinearLayout) valueview;
		vl.addView(l);
		
		valueview.setFocusable(true);
		valueview.requestFocus();
	}
	
	/**
	 * Adds a note-level file row at the top. Its String tag (the copy's path) is saved as a
	 * not-yet-uploaded attachment; the delete button holds the row in its own tag to remove it.
	 */
	private void createFileItem(String srcPath, String destPath){
		final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_attachment, null);
		
		ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
		delBtn.setTag(layout);
		layout.setTag(destPath);
		delBtn.setVisibility(View.VISIBLE);
		delBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				attachmentLayout.removeView((View) v.getTag());
			}
		});
		TextView tv = (TextView) layout.findViewById(R.id.name);
		tv.setText(srcPath.substring(srcPath.lastIndexOf(File.separator) + 1));
		tv.setTag(destPath);
		tv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.canOpenFileType(v.getTag().toString())) {
					Utils.openFile(v.getTag().toString(), CreateNoteActivity.this);
				} else {
					Toast.makeText(CreateNoteActivity.this,
							getResources().getString(R.string.cannot_open_file)
									+ v.getTag().toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		attachmentLayout.addView(layout, 0);
	}
	
	/**
	 * Adds an image thumbnail, with 100 as the size argument, to the field container valueview;
	 * the row's tag holds the image path and the thumbnail is tracked for recycling.
	 */
	private void createImgItemOfField4Edit(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);
		((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.setTag(path);
		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = ((LinearLayout)itemLayouyt.getParent());
						parent.removeView(itemLayouyt);
					}
				});
		((LinearLayout)valueview).addView(itemLayouyt);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}
	
	/**
	 * Same as createImgItemOfField4Edit, for a field of a new note.
	 */
	private void createImgItemOfField(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);
		((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.setTag(path);
		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = ((LinearLayout)itemLayouyt.getParent());
						parent.removeView(itemLayouyt);
					}
				});
		((LinearLayout)valueview).addView(itemLayouyt);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}
	/**
	 * Adds a note-level image; its String path tag is saved as a not-yet-uploaded attachment, and
	 * removing the last image hides the scroller.
	 */
	private void createImgItem(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);
		((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						attachImgLayout.removeView(itemLayouyt);
						if (attachImgLayout.getChildCount() == 0) {
							imgScroll.setVisibility(View.GONE);
						}
					}
				});
		itemLayouyt.setTag(path);
		attachImgLayout.addView(itemLayouyt);
		imgScroll.setVisibility(View.VISIBLE);
	}
	public void setReceivers(List<Map<String,String>> people) {
		JSONArray jsonArray=new JSONArray();
		// Rebuilds receiverInfo from the selected entries only. Lists of one entry or fewer yield
		// an empty array, since the grid list always ends with the empty add cell. The send button
		// looks active when at least one receiver is set.
		if(people.size()>1){
			for (Map<String, String> map : people) {
				if(!map.isEmpty()&&map.containsKey("selected")&&"true".equals(map.get("selected"))){
					try {
						JSONObject json=new JSONObject();
						json.put("tLoginId", map.get("tLoginId"));
						json.put("tQyescode", map.get("tQyescode"));
						json.put("loginId", map.get("loginId"));
						json.put("qyescode", map.get("qyescode"));
						json.put("name", map.get("name"));
						json.put("deptId", map.get("deptId"));
						json.put("type", map.get("type"));
						json.put("pyszm", map.get("pyszm"));
						json.put("position", map.get("position"));
						jsonArray.put(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
			}
		}
		receiverInfo=jsonArray;
		if(receiverInfo.length()>0){
			((TextView)findViewById(R.id.send_btn)).setTextColor(Color.WHITE);
			findViewById(R.id.send_btn).setBackgroundResource(R.drawable.btn_new_friends_bg);
		}else{
			((TextView)findViewById(R.id.send_btn)).setTextColor(Color.parseColor("#808080"));
			findViewById(R.id.send_btn).setBackgroundResource(R.drawable.people_selected_border);
		}
	}
	
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		_sensorManager.unregisterListener(this); 
		Utils.stopPlayAudio();
	};
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && selectPopupWindow != null
				&& selectPopupWindow.isShowing()) {

			// Back while the chooser shows refreshes the current form's definition in the
			// background when its flag is "1" or "2". Then back closes the guide popup when it
			// sits above its anchor, or hides the recorder panel; returning true means the key was
			// consumed, other cases fall through to the default handling.
			FormService formservice = new FormService(this);
			Map<String, String> map = formservice.getFormByIdAndQyescode(fid,qyescode);
			String falg = map.get("flag");
			if(falg != null && ( falg.equals("2") || falg.equals("1"))) {
				updateOrAddFormType(null, map);
			}

		}
		if(keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
			if(popupWindow.isAboveAnchor()) {
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(), getClass().getName());
				
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else if(keyCode == KeyEvent.KEYCODE_BACK && recordLayout.getVisibility() == View.VISIBLE) {
			recordLayout.setVisibility(View.GONE);
		}else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	//得到上传的返回值，并添加到相应的view中。
	/**
	 * 保存相关数据到Map里，再加Tag保存到LayOut里，点x，便移除Map数据。
	 */
	public void addResult(String fileid,String filePath,String cloudPath,String fileNum,String cloudType,final int flag,int timeLong) {
		// Shows an upload result. The parameter flag shadows the field of the same name and
		// selects the target: 1 image field, 2 file field, 3 audio field, anything else a
		// note-level attachment. The file name is the text after the last underscore:
		// "/d/123_plan.pdf" gives "plan.pdf".
		String filename = filePath.substring(filePath.lastIndexOf("_")+1);
		if(flag == 1){
			// A blank fileNum means nothing was uploaded, so nothing is shown. The field's tag
			// must be a List of maps, and delete removes this entry's map from it.
			if(fileNum!=null&&!"".equals(fileNum.trim())){
				final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
					.inflate(R.layout.item_img, null);
				Bitmap bm = Utils.createThumbnail(filePath, 100);
				((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
				@SuppressWarnings("unchecked")
				final List<Map<String,String>> list =(List<Map<String, String>>) valueview.getTag();//用于存放所有图片附件集合。
				final Map<String,String> m = new HashMap<String, String>();
				m.put("fileNum", fileNum);
				m.put("cloudPath", cloudPath);
				m.put("cloudType", cloudType);
				m.put("localPath", filePath);
				list.add(m);//保存数据集合。
				itemLayouyt.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								list.remove(m);
								((LinearLayout)valueview).removeView(itemLayouyt);
							}
						});
				((LinearLayout)valueview).addView(itemLayouyt);
				valueview.setFocusable(true);
				valueview.requestFocus();
			}
		}else if(flag == 2){
			if(fileNum!=null&&!"".equals(fileNum.trim())){
				final LinearLayout itemLayout = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.item_attachment, null);
				((TextView) itemLayout.findViewById(R.id.name)).setText(filename);
				@SuppressWarnings("unchecked")
				final List<Map<String,String>> list =(List<Map<String, String>>) valueview.getTag();
				final Map<String,String> m = new HashMap<String, String>();
				m.put("fileNum", fileNum);
				m.put("cloudPath", cloudPath);
				m.put("cloudType", "file");
				m.put("localPath", filePath);
				list.add(m);//保存数据集合。
				itemLayout.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								list.remove(m);
								((LinearLayout)valueview).removeView(itemLayout);
							}
						});
				((LinearLayout)valueview).addView(itemLayout);
				valueview.setFocusable(true);
				valueview.requestFocus();
			}
		}else if(flag == 3){
			// Audio fields store the upload map on the ImageButton tag and show its parent; delete
			// clears the tag, hides the parent and stops a MediaPlayer kept in the parent's tag.
			if(fileNum!=null&&!"".equals(fileNum.trim())){
				final Map<String,String> m = new HashMap<String, String>();
				m.put("fileNum", fileNum);
				m.put("cloudPath", cloudPath);
				m.put("cloudType", "audio");
				m.put("localPath", filePath);
				((ImageButton)valueview).setTag(m);//保存数据集合。
				final RelativeLayout parent = (RelativeLayout)valueview.getParent();
				parent.setVisibility(View.VISIBLE);
				Utils.bindAudioPlayer(((ImageButton)valueview), filePath, this);
				parent.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								parent.findViewById(R.id.value).setTag(null);
								parent.setVisibility(View.INVISIBLE);
								Object play_object = parent.getTag();
								if(play_object!=null){
									MediaPlayer mp = (MediaPlayer)play_object;
									mp.stop();
								}
							}
						});
				valueview.setFocusable(true);
				valueview.requestFocus();
			}
		} else{
			// Note-level uploads go into attachList with "$"+fileid as the marker the delete
			// handlers search for; type "1" marks .jpg, .png and .gif in any case, "2" everything
			// else.
			Map<String, String> map = new HashMap<String, String>();
			map.put("path", cloudPath);
			map.put("name", filename);
			map.put("fileNum", fileNum);
			map.put("localPath", filePath);
			map.put("attachSize", String.valueOf(new File(filePath).length()));
			String type = "2";
			if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".gif")) {
				type = "1";
			}
			map.put("type", type);
			map.put("fileid", "$"+fileid);
			map.put("id", fileid);
			map.put("timeLong", String.valueOf(timeLong));
			attachList.add(map);
			if(filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".gif")) {
				final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
						.inflate(R.layout.item_img, null);
				Bitmap bm = Utils.createThumbnail(filePath, 100);
				((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
				attachImgLayout.addView(itemLayouyt);
				imgScroll.setVisibility(View.VISIBLE);
				itemLayouyt.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								attachImgLayout.removeView(itemLayouyt);
								if (attachImgLayout.getChildCount() == 0) {
									imgScroll.setVisibility(View.GONE);
								}
								for (Map<String, String> map : attachList) {
									if(map.containsValue("$"+fileid)) {
										attachList.remove(map);
										break;
									}
								}
							}
						});

			} else {//amr格式的有录音的秒数。
				// An .amr file with a known length (timeLong not -1) fills the voice panel; any
				// other file becomes a row in the attachment list.
				if(filePath.toLowerCase().endsWith(".amr") && timeLong != -1){
					audioLayout.setVisibility(View.VISIBLE);
					audioBtn.setVisibility(View.VISIBLE);
					Utils.bindAudioPlayer(audioBtn, filePath, this);
					audioLayout.findViewById(R.id.del).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									audioLayout.setVisibility(View.GONE);
									Object play_object = audioLayout.getTag();
									if(play_object!=null){
										MediaPlayer mp = (MediaPlayer)play_object;
										mp.stop();
									}
									for (Map<String, String> map : attachList) {
										if(map.containsValue("$"+fileid)) {
											attachList.remove(map);
											break;
										}
									}
								}
							});
				}else{
					final LinearLayout layout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.item_attachment, null);
					ImageView delBtn = (ImageView) layout.findViewById(R.id.del);
					delBtn.setTag(layout);
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							attachmentLayout.removeView((View)(v.getTag()));
						}
					});
					((TextView) layout.findViewById(R.id.name)).setText(filename);
					attachmentLayout.addView(layout, 0);
				}
			}
		}
	}
	public void addAttachment(View v) {
		Utils.stopPlayAudio();
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}
		Intent intent = new Intent(this, FileActivity.class);
		// The file picker's result is handled as code 100.
		startActivityForResult(intent, 100);
	}
	public void locate(View v) {
		Utils.stopPlayAudio();
		locate(0);
	}
	/**
	 * Type 0 opens the place picker, passing the target views through the application object
	 * because views cannot travel in an intent; any other type locates automatically.
	 */
	private void locate(int type) {
		if (type == 0) {
			Intent intent = new Intent(this, PoiAroundSearchActivity.class);
			intent.putExtra("fromCreateNoteActivity", true);
			View[] views = {locationLayout,locationTextView};
			((QYESApplication)this.getApplication()).setParameter4transferActivity(views);
			startActivityForResult(intent, 2501);
		} else {
			// Offline only warns; locating still starts.
			if (!Utils.networkAvailable(CreateNoteActivity.this)) {
				Toast.makeText(CreateNoteActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
			}
			MyMapLocate l_locate = new MyMapLocate(this,false) {
				@Override
				public void onLocateionReady() {
					// While locating, the locate button is disabled and locate_status is 1.
					locate_status = 1;
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(false);
				}
				@Override
				public void onLocationOK(AMapLocation location) {
					locationLayout.setVisibility(View.VISIBLE);
					locationTextView.setVisibility(View.VISIBLE);
					locationTextView.setText(location.getExtras().getString("desc"));
					Double longitude=location.getLongitude();
					Double latitude=location.getLatitude();
					// The tag stores "desc:lng,lat", the same shape the save and the 2501 result
					// use.
					locationTextView.setTag(location.getExtras().getString("desc") + ":"+longitude+","+latitude);
					String type = formType;
					// Workflow forms keep the address only in their own location fields, so the
					// note-level row is hidden again.
					if (type != null && "1".equals(type)) {
						locationLayout.setVisibility(View.GONE);
						locationTextView.setVisibility(View.GONE);
					}
					// locationTextViewListOfWorkflow is filled by buildTaskForm, the only caller
					// of automatic locating.
					for (TextView tv : locationTextViewListOfWorkflow) {
						tv.setTag(location.getExtras().getString("desc") + ":"+longitude+","+latitude);
						tv.setText(location.getExtras().getString("desc"));
					}
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					locate_status = 2;
					this.stopLocation();
				}
				
				@Override
				public void onLocationError() {
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
					this.stopLocation();
					locate_status = 3;
				}
				@Override
				public void onStopLocationByHandler() {
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
					this.stopLocation();
					locate_status = 3;
				}
			};
			
			l_locate.startLocation(5000,10,10000);
		}
	}
	
	private void buildForm4Edit(List<Map<String, String>> list,String attachStr,String location,String alarmStr) throws JSONException {
		if(location != null && !"".equals(location) && !"null".equals(location)) {
			// Restores location, alarms, fields and attachments of an edited note. The stored
			// location has " : " removed before parseLocationValue takes its first part as the
			// shown text; the full string stays the tag.
			String s = location.replace(" : ", "");
			String locationValue = WidgetUtil.parseLocationValue(s)[0];
			locationTextView.setText(locationValue);
			locationTextView.setTag(location);
			locationTextView.setVisibility(View.VISIBLE);
			((View)locationTextView.getParent()).setVisibility(View.VISIBLE);
		} else {
			locationTextView.setVisibility(View.GONE);
			((View)locationTextView.getParent()).setVisibility(View.GONE);
		}
		// A missing or "null" alarm string, or an empty array, leaves the alarm container hidden.
		if(alarmStr != null && !"".equals(alarmStr) && !"null".equals(alarmStr)){
			JSONArray alarmJsonArray = new JSONArray(alarmStr);
			if(alarmJsonArray.length() == 0) {
				alarmLayout.setVisibility(View.GONE);
			} else {
				for(int i = 0;i< alarmJsonArray.length();i++){
					JSONObject jsonObj = alarmJsonArray.getJSONObject(i);
					createAlarmItem(jsonObj);
					
				}
			}
		}else{
			alarmLayout.setVisibility(View.GONE);
		}

		WidgetUtil.createComponent4Edit(list, inputLayout, this,qyescode);
		WidgetUtil.createAttachment4Edit(attachStr, this, attachImgLayout, attachmentLayout,qyescode);
	}
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading at or above the sensor's maximum range means nothing is near, so ringtone mode
		// is set; a nearer reading sets in-call mode and calls Utils.replayAudio.
		f_proximiny = event.values[0];		
		if(f_proximiny>=mProximiny.getMaximumRange()){
			audioManager.setMode(AudioManager.MODE_RINGTONE);
		}else{
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			Utils.replayAudio();
		}
	}

	/**
	 * GetListFormTypeAsyncTask同步完表单后调用：打开当前企业中来源编码为sourcecode的表单
	 */
	public void heardFormShow(String sourcecode) {
		// Opens the first form of the current org whose sourcecode matches, fetching its
		// definition first when none is stored; no match leaves the screen unchanged.
		FormService formDao = new FormService(CreateNoteActivity.this);
		for (Map<String, String> map : formDao.getFormsByQyescode(qyescode)) {
			if (sourcecode.equals(map.get("sourcecode"))) {
				fid = map.get("fid");
				if (!formDao.formDefineExists(fid, qyescode)) {
					buildFormFromNet(fid, qyescode, false);
				} else {
					buildForm(fid, map.get("name"), map.get("type"), map.get("qyescode"));
				}
				break;
			}
		}
	}
}

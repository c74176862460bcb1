package com.daltavex.sns.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormUpdateActivity;
import com.daltavex.sns.adapter.PeopleGridViewAdapter;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.timepicker.CreateAlarmActivity;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.PopselectOptionsAdapter;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WrapContentGridView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements
		OnOptionsSelectedLinstener, SensorEventListener {
	protected int getFontStyle() {
		return getSharedPreferences("shangtan_cn", MODE_PRIVATE)
				.getInt("fontStyle", R.style.normal_font_style);
	}

	public static final String QYESCODE = "qyescode";

	public static final String TYPECODE = "typecode";

	public static final String FORM_NAME = "formName";

	public static final String TYPE = "type";

	public static final String SELECTED = "selected";

	public static final String SHOW_FORMS_OF_COMPANY = "showFormsOfCompany";

	private View recoding_animation_layout;

	private Dialog builder;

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

	public RelativeLayout audioLayout;

	public LinearLayout attachmentLayout;

	public LinearLayout alarmLayout;

	private PopupWindow popupWindow;
	private LinearLayout contentView;
	private LinearLayout myFormTypeLayout;

	public LinearLayout attachImgLayout;
	private LinearLayout inputLayout;

	private LinearLayout ll_rootlayout;

	public HorizontalScrollView imgScroll;

	private WrapContentGridView peopleGriview;

	private PopselectOptionsAdapter adapter_temp;

	private List<Map<String, String>> formlist;

	private Map<String, String> m;

	public View valueview;

	public List<Bitmap> recycleBitmapList = new ArrayList<Bitmap>();

	public PopupWindow selectPopupWindow = null;

	private int pwidth = 0;

	public boolean flag = false;

	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();

	private int[] imageIds = new int[25];

	private boolean showFormsOfCompany = false;

	private boolean loadingForm = false;

	public JSONArray receiverInfo = new JSONArray();

	protected int currentFontStyle = 0;

	public boolean showFormListOnWindowFocusChanged = true;

	private String TAG = "CreateNoteActivity";

	private int locate_status = 0;

	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();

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

	private String oldContent = "";

	private boolean bl = true;

	private ImageView volumeImageView;

	private String typecode;

	private String rootid;

	// true表示来自自己创建的SHARE
	private boolean shareFromMySelf;

	private boolean isOriginalReceiverEmpty = true;

	public boolean fromOtherApps = false;

	public String fileTypeFromOtherApps;

	public String formType;

	public String formName;

	public String qyescode;

	public String status;

	public String fid;

	public String msgId;

	public String picPath;

	public List<String> newFilePathListFromOtherApps = new ArrayList<String>();

	/** 来自其他程序的分享文件的路径集合 */
	private List<String> filePathList4ShareFromOtherApps = new ArrayList<String>();

	private SensorManager _sensorManager = null;

	private Sensor mProximiny = null;

	private float f_proximiny;

	private AudioManager audioManager = null;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		final String tag = v.getTag().toString();
		// The view tag must begin with "fid@qyescode" before its first comma; a tag with no "@" in
		// that part makes index 1 throw ArrayIndexOutOfBoundsException while the menu is being
		// built.
		final String fid = tag.split(",")[0].split("@")[0];
		final String tQyescode = tag.split(",")[0].split("@")[1];

		menu.setHeaderTitle(R.string.operate);

		Intent intent = new Intent(CreateNoteActivity.this,
				BusinessFormUpdateActivity.class);
		intent.putExtra("operate_type", "operate_type_update");
		intent.putExtra("tQyescode", tQyescode);
		intent.putExtra("form_id", fid);

		// Both items carry the same intent, so form_id and tQyescode are available for either
		// choice; item id 0 means modify and 1 means delete, matching the switch in
		// onContextItemSelected.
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
			// Forms of the current organization skip the role check; for any other organization
			// the user must be its manager or super manager, otherwise a toast is shown and
			// nothing else happens.
			if( !tQyescode.equals(QyesApp.qyescode)){
				// getOrgInfo is dereferenced at once, so the organization must already be known to
				// OrgManager.
				OrgInfoBean bean = OrgManager.getInstance().getOrgInfo(tQyescode);
				if(bean.getIsSuperManager()!=1 && bean.getIsManager()!=1){
					Toast.makeText(this, R.string.no_permission_update_form, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			
			FormService formService = new FormService(CreateNoteActivity.this);
			Map<?, ?> data = formService.getFormByIdAndQyescode(fid, tQyescode);
			// Type "1" marks a workflow form, which cannot be edited here; every other type,
			// including a null type, opens the update screen.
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
			// Deleting needs the server, so with no network the attempt stops here before any
			// dialog appears.
			if (!Utils.networkAvailable(CreateNoteActivity.this)) {
				Toast.makeText(CreateNoteActivity.this,
						R.string.check_network, Toast.LENGTH_SHORT).show();
				break;
			}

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

				// Returns null on success and a failure message otherwise; the local row is
				// removed only after the server answers with result "true", so a failed call
				// leaves local and server data unchanged.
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
						// getMessage may be null for some exceptions, and Log.e then throws on a
						// null message.
						Log.e(CreateNoteActivity.this.getClass().toString(), e
								.getMessage());
					}
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					// The dialog is dismissed first so it closes whether the delete succeeded or
					// not.
					progressDialog.dismiss();
					super.onPostExecute(result);
					if (result == null) {
						// After a successful delete the popup is closed and the type list and
						// popup are rebuilt so the removed form no longer appears; clearing
						// showFormListOnWindowFocusChanged keeps the rebuilt list from popping up
						// again by itself.
						flag = false;
						// selectPopupWindow starts as null, so this assumes the popup has been
						// created before a form can be deleted.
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
		// The superclass is called even after handling, so its return value, not true, is reported
		// for both items.
		return super.onContextItemSelected(item);
	}

	public void setAlarm(View v) {
		// Any audio still playing is stopped before another screen takes over.
		Utils.stopPlayAudio();
		Intent intent = new Intent(this, CreateAlarmActivity.class);
		intent.putExtra("operation", "create");
		startActivityForResult(intent, TO_CREATE_ALARM_REQUEST_CODE);
	}

	/**
	 * Adds one alarm row to alarmLayout; the row's tag holds the whole alarm JSON, which the edit
	 * screen receives back through the "tag" extra so it can tell which row to replace. The JSON
	 * must contain "time" and "content", or JSONException is thrown before the row is added.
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
				// Removing the last alarm hides the whole section so no empty block is left on
				// screen.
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
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateNoteActivity.this,
						CreateAlarmActivity.class);
				// The time is read from the label at click time rather than captured, so an edited
				// time shown in the row is what is passed on; content, however, stays the value
				// captured when the row was built.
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

	private SoundMeter mSensor;

	/**
	 * Milliseconds between volume reads while recording, about three refreshes per second.
	 */
	private static final int POLL_INTERVAL = 300;

	private String fid_Edit;

	public String addressStr;

	public String addressValue;

	private String keepAttachmentAudioId;

	/**
	 * Kept as a string of "0" until a real timestamp is known.
	 */
	private String modifyTimestamp = "0";

	private String formModifyTime = "0";
	private List<TextView> locationTextViewListOfWorkflow;

	private int count = 0;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The prompt is skipped once the activity is finishing, since showing a window
				// then would fail.
				if (!CreateNoteActivity.this.isFinishing()) {
					promptWindow();
				}
				break;

			}
		};
	};

	private Map<String, String> assignedEmps = new HashMap<String, String>();

	private Handler handler4Record = new Handler();

	// 录音时定时读取音量并刷新显示
	private final Runnable mPollTask = new Runnable() {

		@Override
		public void run() {
			// Polling reschedules itself only while mSensor is set, so setting mSensor to null
			// ends the loop after at most one more tick.
			if (mSensor != null) {
				double amp = mSensor.getAmplitude();
				updateDisplay(amp);
				handler4Record.postDelayed(CreateNoteActivity.this.mPollTask, POLL_INTERVAL);
			}
		}
	};

	private boolean isTooShort = false;

	Map<String, String> syncMap = null;

	private String assignedEmpsStr = "";
}

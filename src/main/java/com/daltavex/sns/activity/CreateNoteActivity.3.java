package com.daltavex.sns.activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.daltavex.sns.adapter.PeopleGridViewAdapter;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;
import com.daltavex.sns.view.MyPopupWindow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements
		OnOptionsSelectedLinstener, SensorEventListener {
	private String TAG = "CreateNoteActivity";
	/** 接收者列表 */
	private WrapContentGridView peopleGriview;

	public PeopleGridViewAdapter peopleGridViewAdapter;
	/** 选择类型弹出窗口 */
	public PopupWindow selectPopupWindow = null;
	/** 附件布局 */
	public LinearLayout attachmentLayout;
	/** 图片附件布局 */
	public LinearLayout attachImgLayout;
	/** 语音布局 */
	public RelativeLayout audioLayout;
	/** 图片布局滚动 */
	public HorizontalScrollView imgScroll;
	public LinearLayout alarmLayout;
	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();
	/**
	 * 是否显示公司下表单 true:公司下的表单 false:所有表单
	 */
	private boolean showFormsOfCompany = false;
	public ImageButton audioBtn;
	private LinearLayout locationLayout;
	public TextView locationTextView;
	/** 接收人 **/
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();
	public String msgId;
	private String oldContent = "";// 原始草稿内容
	public String fid;
    public String qyescode;
	public String formName;
	public String formType;
	private String title;
	private TextView titleTextView;
	private LinearLayout ll_rootlayout;
	private PopupWindow popupWindow;
	private ImageView imgBg;
	private Button btnTaste;
	private Button btnNext;
	private Button btnSkip;
	private String typecode;
	private LinearLayout inputLayout;
    private List<Map<String, String>> formlist;
	private Map<String, String> m;
	public boolean fromOtherApps = false;
	public String fileTypeFromOtherApps;
	public List<String> newFilePathListFromOtherApps = new ArrayList<String>();
	private List<String> filePathList4ShareFromOtherApps = new ArrayList<String>();
	private SensorManager _sensorManager = null;
	private Sensor mProximiny = null;
	private String modifyTimestamp = "0";
	private String formModifyTime = "0";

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
				// Tapping the image and pressing Next share this counter, so either one moves the
				// guide forward. Counts 1 to 4 select images 02 to 05, and any tap after the last
				// image closes the guide.
				count++;
				if (count == 1) {
					imgBg.setBackgroundResource(R.drawable.bg_note02);
				} else if (count == 2) {
					imgBg.setBackgroundResource(R.drawable.bg_note03);
				} else if (count == 3) {
					imgBg.setBackgroundResource(R.drawable.bg_note04);
				} else if (count == 4) {
					imgBg.setBackgroundResource(R.drawable.bg_note05);
					// On the last page Skip and Next are replaced by the single Taste button.
					btnSkip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
					btnTaste.setVisibility(View.VISIBLE);
				} else {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						// The guided flag is stored under this activity's class name, so each
						// screen keeps its own guide state. It is written only when a window was
						// really dismissed.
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
				// Next stops at count 4, where it hides itself. Closing the guide from there is
				// left to the image tap, Taste or back.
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
		promptView.setFocusable(true);
		promptView.setFocusableInTouchMode(true);
		promptView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				// Key code 4 is KEYCODE_BACK; back on the guide dismisses it and records it as
				// seen. Returning false leaves the key unconsumed, so the activity still gets it.
				if (arg2.getAction() == KeyEvent.ACTION_DOWN && arg1 == 4) {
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

	/**
	 * Guide page index, starting at 0 for bg_note01. It is never reset, so a second guide in the
	 * same activity instance starts past page one.
	 */
	private int count = 0;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
                // The message arrives 500 ms after onResume, so the activity may be finishing by
                // then. Showing a window at that point would attach it to a dead window.
                if (!CreateNoteActivity.this
						.isFinishing()) {
					CreateNoteActivity.this.promptWindow();
				}
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The proximity listener is registered at the fastest rate on each resume. This needs
		// _sensorManager to be set before the first onResume.
		_sensorManager.registerListener(this, mProximiny,
				SensorManager.SENSOR_DELAY_FASTEST);

		// A guide that is still up is not queued again. Every resume without one posts a new
		// delayed request.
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
					// Receivers stored with the note come back already selected. Recent contacts
					// added below come back unselected.
					person.put("selected", "true");
					peopleList.add(person);
				}
			} catch (JSONException e) {
				// On a bad receiver the loop stops, but people parsed before it stay in the list.
				e.printStackTrace();
			}
		} else {
			FriendService friendDao = new FriendService(CreateNoteActivity.this);
			List<Map<String, String>> recentcontactMapList = friendDao.getRecentContactsByTQyescode(qyescode);
			temp_List = new ArrayList<Map<String, String>>();
			// For another company's account, a type "1" contact whose loginId also appears as a
			// type "0" contact is dropped, so only the type "0" entry remains. Each match adds the
			// map once per type "0" duplicate, and remove() then drops one equal entry per copy.
			if (!qyescode.equals(QyesApp.curAccount)) {
				List<Map<String, String>> temp_List2 = new ArrayList<Map<String, String>>();
				for (int i = 0; i < recentcontactMapList.size(); i++) {
					Map<String, String> map = recentcontactMapList.get(i);
					// This needs every recent contact to carry "type" and, below, "loginId", or
					// equals() throws a NullPointerException.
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
		// An empty map is always added last as the grid's trailing cell, even when there are no
		// receivers.
		Map<String, String> addMap = new HashMap<String, String>();
		peopleList.add(addMap);
		peopleGridViewAdapter = new PeopleGridViewAdapter(
                CreateNoteActivity.this, peopleList);
		peopleGriview.setAdapter(peopleGridViewAdapter);
	}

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
		// The form definition is not cached locally. It is fetched in the background and this
		// method runs again on success. A non-null result means the fetch failed, and the user is
		// told the form no longer exists.
		if (formMap == null) {
			new AsyncTask<String, Integer, String>() {
				private ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(CreateNoteActivity.this.getResources().getString(R.string.waiting));
					// The dialog cannot be cancelled, which keeps the screen blocked until the
					// fetch returns.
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
			if (map.get("content") == null) {
				Toast.makeText(
						CreateNoteActivity.this,
						CreateNoteActivity.this.getResources().getString(
								R.string.note_cleared), Toast.LENGTH_SHORT)
						.show();
			} else {
				// The concatenated original draft is kept as a baseline to compare against later.
				// A null part becomes the text "null".
				oldContent = map.get("content") + map.get("attachment")
						+ map.get("location") + map.get("receivers");
				JSONArray jarray = new JSONArray(map.get("content"));
				// Only content that holds all six marker keys is treated as the TUWEN form. The
				// check is a substring test on the whole JSON text.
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
					m.put("display",
							jobj.has("display") ? jobj.getString("display")
									: jobj.getString("label"));
					m.put("value", jobj.getString("value"));
					if(jobj.has("notnull")){
						m.put("notnull", jobj.getString("notnull"));
					}else{
						// A missing "notnull" counts as optional ("no").
						m.put("notnull", "no");
					}
					m.put("component", jobj.getString("component"));
					if ("EditText".equals(jobj.getString("component"))) {
						m.put("type", jobj.getString("type"));
					}
					// Only Spinner and Employee components carry "options", and only EditText
					// carries "type". getString throws if they are missing.
					if ("Spinner".equals(jobj.getString("component")) || "Employee".equals(jobj.getString("component"))) {
						m.put("options", jobj.getString("options"));
					}
					list.add(m);
				}
				buildForm4Edit(list, map.get("attachment"),map.get("location"),map.get("alarm"));

			}
		}
	}

	public void initTypes(String tqyescode) {
        FormService formDao = new FormService(CreateNoteActivity.this);
		// Content shared from another app always goes to type "0" forms of the company used most
		// recently for a normal form. If there is none, nothing is built.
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
				// When showing all forms, the most recently used company is taken. If
				// showFormsOfCompany is true, the current qyescode is kept as it is.
				if (!showFormsOfCompany) {
					qyescode = formDao.getQyescodeUsedLatest();
					if (qyescode == null) {
						return;
					}
				}
				formlist = formDao.getFormsByQyescode(qyescode);
			}
		}

		// With no forms the layout is cleared and the title becomes empty.
		if (formlist.size() == 0) {
			clearFormLayout(null, "");
			// 无表单
		}
		if (formlist.size() > 0) {
			// 第一个表单
			Map<String, String> map = formlist.get(0);
			// The first form decides fid and qyescode, and both overwrite the current values.
			fid = map.get("fid");
			qyescode = map.get("qyescode");

			// A form with no local definition is built from the network. Otherwise the stored row
			// supplies name, type and company.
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
		fid = formId;
		this.formName = formName;
		this.title = formName;
		formType = type;
		titleTextView.setText(title);
		this.qyescode = qyescode;
		// The layout is cleared before the new form is built, so attachments, location, audio and
		// alarms from the previous form never carry over.
		clearFormLayout(formId, formName);
        FormService formService = new FormService(CreateNoteActivity.this);
		Map<String, String> map = formService.getFormDefine(fid,qyescode);
		if (map != null) {
			// Type "1" forms are task forms. Saving, sending, tools and receivers are hidden for
			// them, and the generic components are not built.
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
					WidgetUtil.createComponent(components, inputLayout,
                            CreateNoteActivity.this,qyescode);
					// This is reached only after the components build without error, so a form
					// that fails to parse is not recorded as recently used.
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
		// Image shares become image items. Other files pair each new path with the share path at
		// the same index, and an extra new path with no partner is skipped.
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

	private void clearFormLayout(String formId, String formName) {
		titleTextView.setTag(formId);
		// The title is updated only while a select popup exists and is not showing.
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
		// Any audio that is playing is stopped, because the audio view it belongs to is being
		// hidden.
		Utils.stopPlayAudio();
		alarmLayout.removeAllViews();
		alarmLayout.setVisibility(View.GONE);
	}
}

/*
 * Shows one post together with the comment thread between two users, and lets the current user
 * reply with text, emoticons, photos, files, voice clips or a picked location. onCreate reads the
 * intent extras (msgId, user1, user2, jsonStr, filesJsonStr), renders the post through
 * createShangquan and starts loadDataFromServer, which hands each fetched comment to
 * NewsCmtUtil.buildCmt. Every outgoing reply, whether from send, sendEmotion, addResult or the
 * location result, goes through postDataToServer. The static msgId is shared by loading, posting
 * and the draft key. Drafts are written to the "shangtan_cn" preferences on the back key and
 * restored in onCreate, and the proximity sensor switches the audio mode only between onResume and
 * onPause.
 */
package com.daltavex.sns.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.arcgis.LocateAddressActivity;
import com.daltavex.sns.adapter.EmotionViewPagerAdapter;
import com.daltavex.sns.adapter.PicturesGridViewAdapter;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.receiver.ShangquanCommentReceiver;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HttpMultipartPost;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.CompatibleUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeUtils;
import com.daltavex.sns.util.Uploader;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.util.WrapContentGridView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for comment pictures, which picOnClick handles, and as the
 * proximity sensor listener that onSensorChanged handles.
 */
public class ShangquanCmtActivity extends DaltavexActivity implements View.OnClickListener, SensorEventListener {

    /**
     * Theme resource id read by getFontStyle and applied in onCreate before super.onCreate, so
     * that every view inflated afterwards picks up the chosen text style.
     */
    protected int currentFontStyle = 0;

    /**
     * The stored int is used directly as a theme id, so it must name a style resource. When
     * nothing is stored, R.style.normal_font_style is returned.
     */
    protected int getFontStyle() {
        SharedPreferences sharedPref = this.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
        return sharedPref.getInt("fontStyle", R.style.normal_font_style);
    }
    
    /**
     * The value is stored as a string and parsed here. The default "0" gives 0, and any
     * non-numeric stored value makes parseInt throw NumberFormatException.
     */
    protected int getBackImageId() {
		SharedPreferences sharedPref = this.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
    	String temp = sharedPref.getString("currentBackImage", "0");
    	return Integer.parseInt(temp);
    }
    
    /**
     * Target file for a camera capture. It is passed to WidgetUtil.choosePicDialog, then checked
     * and uploaded in onActivityResult under CMT_PICTURES_REQUEST_BY_INTENT_CODE.
     */
    public String picPath;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the capture path in the saved state, because the system may recreate this activity
        // while the camera screen is in front. Without it, the path would be lost and the photo
        // never uploaded.
        outState.putString("picPath", picPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts the path back on the recreated instance, so the camera result branch can still
        // locate the captured file.
        picPath = savedInstanceState.getString("picPath");
    }

    public EditText remarkEditText;

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stays true, meaning the key is consumed, whenever the back key only closes the recording
		// overlay or finishes with a result.
		boolean flag = true;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// 保存草稿
			SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			if(remarkEditText != null) {
				if(remarkEditText.getText() != null) {
					String cmtContent = remarkEditText.getText().toString();
					// The draft key joins the current environment key, "_cmt_" and msgId, so an
					// environment key "E" and msgId "42" give "E_cmt_42", the same key onCreate
					// reads. An empty box still overwrites the key, which clears an older draft.
					// commit writes synchronously before the activity may finish.
					sharedPref.edit().putString(EnvironmentManager.getInstance().getCurrentEnvironmentKey() + "_cmt_"+ msgId, cmtContent).commit();
				}
			}

			if(recordLayout.getVisibility() == View.VISIBLE) {
				recordLayout.setVisibility(View.GONE);
			} else {
				if(hasPraised) {
	        		// The caller receives hasPraised, the original tag, and the post JSON and file
	        		// list as strings under "json" and "filesJson".
	        		Intent intent = new Intent();
	        		intent.putExtra(HAS_PRAISED, hasPraised);
	        		intent.putExtra("tag", tag);
					intent.putExtra("json", json.toString());
					intent.putExtra("filesJson", filesJson.toString()); 
	        		setResult(RESULT_OK, intent);
	        		finish();
				} else {
					flag = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
    
    /**
     * Static, so it is shared by every instance of this activity. It is set from the intent in
     * onCreate, overwritten by createShangquan from the post JSON, and read by listComment,
     * saveComment and the draft key.
     */
    public static String msgId;

    public List<String> cmtList = new ArrayList<String>();
    /**
     * Date label of the most recent date header added by createItemOfCmt. A new header is only
     * added when an item's date text differs from this value.
     */
    public String dateStr = "";
    public List<String> picList = new ArrayList<String>();
    public List<ImageView> distroyImgs = new ArrayList<ImageView>();
    // 表情部分
    public LinearLayout emotionLayout = null;
    public ImageView qpEmotionTab = null;
    public ImageView yellowEmotionTab = null;
    public ImageView blueEmotionTab = null;
    public ImageView mtEmotionTab = null;
    public ImageView[] dots = null;
    /**
     * Reset to 0 each time a different emotion tab becomes selected.
     */
    public int currentIndex = 0;
    public ViewPager emotionViewPager = null;
    public EmotionViewPagerAdapter viewPagerAdapter = null;

    /**
     * user1 and user2 are the two participants of the thread. Whichever one is not
     * QyesApp.curAccount is the partner passed to listComment and saveComment.
     */
    private String user1;
    private String user2;
    /**
     * Opaque value from the intent extra "tag", handed back unchanged in the back-key result.
     */
    private String tag;
	
	public static final String CMT_STATUS_FAILED = "failed";
    public static final String CMT_STATUS_SENDING = "un_send";
    /**
     * Both fetched comments and freshly posted ones are built with CMT_STATUS_SENT.
     */
    public static final String CMT_STATUS_SENT = "sent";
    public static final String CMT_TYPE_FILE = "file";

    /**
     * Popup holding the tools_pop layout (the field view), with the emotion, camera, locate and
     * attachment buttons. opentools toggles it.
     */
    private PopupWindow toolsPopupWindow = null;
    private View view = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	this.currentFontStyle = getFontStyle();
        // The theme must be set before super.onCreate and setContentView for it to affect the
        // inflated layout.
        this.setTheme(this.currentFontStyle);
        super.onCreate(savedInstanceState);
        
        SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		boolean logout = sharedPref.getBoolean("logout_flag", false);
		
        // When the logout flag is set, the activity finishes at once and skips all view, receiver
        // and sensor setup.
        if(logout) {
        	finish();
        } else {
	        tag = getIntent().getStringExtra("tag");
	        Utils.initUserConfig(this);
	        setContentView(R.layout.shangquan_cmtlist);
	        sendBtn = (Button) findViewById(R.id.news_detail_send_btn);
	        bottomLayout = (LinearLayout) findViewById(R.id.bottom);
	        
	        view = LayoutInflater.from(this).inflate(R.layout.tools_pop, null);
			// The popup is focusable and dismisses on outside touches. The empty BitmapDrawable
			// background is set with this, because older platform versions need a background for
			// outside touches to dismiss a PopupWindow.
			toolsPopupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
			toolsPopupWindow.setOutsideTouchable(true);
			toolsPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			
			Button emotionBtn = (Button) view.findViewById(R.id.emotion);
			// The emotion, camera and locate buttons close the popup and hide the soft keyboard
			// before opening their panel, so the keyboard does not cover what opens next.
			emotionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toolsPopupWindow.dismiss();
					if(getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					emotion(v);
				}
			});
		
			Button cameraBtn = (Button) view.findViewById(R.id.camera);
			cameraBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toolsPopupWindow.dismiss();
					if(getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					camera(v);
				}
			});
			
			Button locateBtn = (Button) view.findViewById(R.id.locate);
			locateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Locate checks the network first. When offline it shows a toast and leaves
					// the popup open.
					if (!Utils.networkAvailable(ShangquanCmtActivity.this)) {
						Toast.makeText(ShangquanCmtActivity.this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
					} else {
						toolsPopupWindow.dismiss();
						if(getCurrentFocus() != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						locate(v);
					}
				}
			});
			
			Button addAttachmentBtn = (Button) view.findViewById(R.id.addAttachment);
			addAttachmentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This button does not hide the keyboard here; addAttachment clears focus
					// instead.
					toolsPopupWindow.dismiss();
					addAttachment(v);
				}
			});
			
	        scroll= (ScrollView) findViewById(R.id.scroll);
	        remarkEditText = (EditText) findViewById(R.id.remark);
	        // Tapping the input box closes the emotion panel, so the keyboard and the emoticon
	        // grid are never both shown by that tap.
	        remarkEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (emotionLayout.getVisibility() == View.VISIBLE) {
						emotionLayout.setVisibility(View.GONE);
					}
				}
	        });
	        // 表情部分
	        emotionLayout = (LinearLayout) findViewById(R.id.emotionLayout);
	        qpEmotionTab = (ImageView) findViewById(R.id.qpEmotionTab);
	        yellowEmotionTab = (ImageView) findViewById(R.id.yellowEmotionTab);
	        blueEmotionTab = (ImageView) findViewById(R.id.blueEmotionTab);
	        mtEmotionTab = (ImageView) findViewById(R.id.mtEmotionTab);
	
	        // Each of the four tab listeners acts only when its tab is not already selected. It
	        // makes that tab the only selected one, resets currentIndex and loads that tab's
	        // image-id table with its flag string ("qp", "yellow", "blue" or "mt") through
	        // NewsCmtUtil.setSelectedEmotion.
	        qpEmotionTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!qpEmotionTab.isSelected()) {
						currentIndex = 0;
						qpEmotionTab.setSelected(true);
						yellowEmotionTab.setSelected(false);
						blueEmotionTab.setSelected(false);
						mtEmotionTab.setSelected(false);
						
						
						NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfQP, "qp", ShangquanCmtActivity.this);
					}
				}
			});
	
	        yellowEmotionTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!yellowEmotionTab.isSelected()) {
						currentIndex = 0;
						qpEmotionTab.setSelected(false);
						yellowEmotionTab.setSelected(true);
						blueEmotionTab.setSelected(false);
						mtEmotionTab.setSelected(false);
						NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfYellow, "yellow", ShangquanCmtActivity.this);
					}
				}
			});
			
	        blueEmotionTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!blueEmotionTab.isSelected()) {
						currentIndex = 0;
						qpEmotionTab.setSelected(false);
						yellowEmotionTab.setSelected(false);
						blueEmotionTab.setSelected(true);
						mtEmotionTab.setSelected(false);
						NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfBlue, "blue", ShangquanCmtActivity.this);
					}
				}
			});
			
	        mtEmotionTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mtEmotionTab.isSelected()) {
						currentIndex = 0;
						qpEmotionTab.setSelected(false);
						yellowEmotionTab.setSelected(false);
						blueEmotionTab.setSelected(false);
						mtEmotionTab.setSelected(true);
						NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfMT, "mt", ShangquanCmtActivity.this);
					}
				}
			});
			
	        emotionViewPager = (ViewPager) findViewById(R.id.emotionViewPager);
	        // At startup the first tab is selected, matching the "qp" table loaded just below.
	        qpEmotionTab.setSelected(true);
	        yellowEmotionTab.setSelected(false);
	        blueEmotionTab.setSelected(false);
	        mtEmotionTab.setSelected(false);
	        NewsCmtUtil.setSelectedEmotion(NewsCmtUtil.imageIdsOfQP, "qp", ShangquanCmtActivity.this);
	        // 表情部分
	
	        getIntent().getStringExtra("name");
	        // This msgId drives the first comment load. If jsonStr is present, createShangquan
	        // later replaces it with the post's own msgId.
	        msgId = getIntent().getStringExtra("msgId");
	        user1 = getIntent().getStringExtra("user1");
	        user2 = getIntent().getStringExtra("user2");
	        
	        linearLayout = (LinearLayout) findViewById(R.id.layout);
	
	        // isRegisted records the registration, so onDestroy unregisters the receiver exactly
	        // once.
	        receiver = new ShangquanCommentReceiver(this);
	        isRegisted = true;
	        IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.shangquancomment.receiver");
	        registerReceiver(receiver, intentFilter);
	        
			// Only the handles are obtained here. The proximity listener is registered in onResume
			// and removed in onPause.
			_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        // 拉取评论内容
	        loadDataFromServer(true);
	
	        // The post body is optional. When jsonStr is missing or fails to parse, only the
	        // comment list is shown, and a JSONException is printed and not reported to the user.
	        String jsonStr = getIntent().getStringExtra("jsonStr");
	        if(jsonStr != null) {
				try {
					JSONObject json = new JSONObject(jsonStr);
					String filesJsonStr = getIntent().getStringExtra("filesJsonStr");
					JSONArray filesJson = new JSONArray();
					
					// An absent, blank or literal "null" file list leaves an empty array, so
					// createShangquan's file loop simply does nothing.
					if(filesJsonStr != null && !"".equals(filesJsonStr.trim()) && !"null".equals(filesJsonStr)) {
						filesJson = new JSONArray(filesJsonStr);	
					}
					
					LinearLayout layout = createShangquan(json, filesJson);
					LinearLayout shagnquanLayout = (LinearLayout) findViewById(R.id.shagnquanLayout);
					// The post is inserted at position 0 of the container. addView gives it
					// LinearLayout.LayoutParams, which is why the cast below holds. Changing the
					// margins afterwards still takes effect before the first layout pass.
					shagnquanLayout.addView(layout, 0);
					LayoutParams params = (LayoutParams) layout.getLayoutParams();
					params.leftMargin = Utils.dip2px(this, 5);
					params.rightMargin = Utils.dip2px(this, 5);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	        // 初始化发评论按钮为隐藏
	        sendBtn.setVisibility(View.GONE);
	        // The send button stays hidden until the box has text. The TextWatcher below flips it
	        // on every change: empty text hides it and clears its background, any text shows it
	        // with the orange background.
	        CompatibleUtil.setBackGround(sendBtn,  null);
	        
	        remarkEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if(s.length() == 0) {
						sendBtn.setVisibility(View.GONE);
						CompatibleUtil.setBackGround(sendBtn,  null);
					} else {
						sendBtn.setVisibility(View.VISIBLE);
						sendBtn.setBackgroundResource(R.drawable.btn_orange_bg);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
	        // 显示草稿
			if(msgId != null) {
				// A missing draft returns null, and TextView treats a null text as empty. A
				// restored non-empty draft fires the TextWatcher, so the send button appears at
				// once.
				String cmtContent = sharedPref.getString(EnvironmentManager.getInstance().getCurrentEnvironmentKey() + "_cmt_"+ msgId,null); // 默认返回空
				remarkEditText.setText(cmtContent);
			}
			
			// The recording overlay starts hidden with no background. startRecord later sets a
			// translucent background, and the inner views are switched one at a time by
			// switchRecordView.
			recordLayout = (RelativeLayout) findViewById(R.id.bullshit);
			recordLayout.setVisibility(View.GONE);
			CompatibleUtil.setBackGround(recordLayout, null);
			recoding_animation_layout = recordLayout.findViewById(R.id.recoding_animation_layout);
			progressBarForRecordLayout = recordLayout.findViewById(R.id.progressBarForRecordLayout);
			cancelRecordOfLayout = recordLayout.findViewById(R.id.cancelRecordOfLayout);
			tooShortRecordOfLayout = recordLayout.findViewById(R.id.tooShortRecordOfLayout);
			recordingTipTextView = (TextView) recoding_animation_layout.findViewById(R.id.recordingTipTextView);
			volumeImageView = (ImageView) recoding_animation_layout.findViewById(R.id.sound_wave_anim_imageview);
			talkBtn = (Button) findViewById(R.id.talk_btn);
			// The overlay's own talk button is hidden; recording is driven only by talkBtn in the
			// bottom bar.
			recordLayout.findViewById(R.id.talk_btn_of_recording).setVisibility(View.GONE);
			release_to_cancel_recordingTextView = (TextView) recoding_animation_layout.findViewById(R.id.release_to_cancel_recordingTextView);
			secondsOfRecordsOfTextView = (TextView) recoding_animation_layout.findViewById(R.id.secondsOfRecordsOfTextView);
			mSensor = new SoundMeter();
        }
    }
    

	/**
	 * Inflates item_shangquan2 and fills it from the post JSON. Each getString throws
	 * JSONException when a key is missing, and literal "null" strings are normalized to "". As a
	 * side effect, the static msgId is replaced with the post's msgId.
	 */
	private LinearLayout createShangquan(JSONObject json, JSONArray filesJson) throws JSONException {
		msgId = json.getString("msgId");
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_shangquan2, null);
		String cpcode = json.getString("createCompanyCode");
		String createUser = json.getString("createUser");
		
		String name = json.getString("createUserName");
		if(name == null || "null".equals(name)) {
			name = "";
		}
		
		// The cached name and avatar for the author are refreshed only when both version fields
		// are present.
		if(json.has("name_ver") && json.has("avatar_ver")) {
			String name_ver = json.getString("name_ver");
			String avatar_ver = json.getString("avatar_ver");
			CacheUtil.getNameCache(createUser, name_ver, name, avatar_ver, cpcode, this);
		}
		
		String cpname = json.getString("companyName");
		String columnName = json.getString("spName");
		if(cpname == null || "null".equals(cpname)) {
			cpname = "";
		}
		
		// An empty column name falls back to the default column label. A literal "null" becomes ""
		// instead, and then setText below is skipped for it.
		if(columnName != null && "".equals(columnName)) {
			columnName = getResources().getString(R.string.default_column);
		}
		
		if(columnName == null || "null".equals(columnName)) {
			columnName = "";
		}
		
		String time = json.getString("createTime");
		if(time == null || "null".equals(time)) {
			time = "";
		}
		
		if(!"".equals(time)) {
			// createTime holds epoch milliseconds as a string. It is formatted as "yyyy-MM-dd
			// HH:mm:ss" in the device zone and converted by TimeUtils.string2Timezone for
			// "Asia/Shanghai". Dashes become slashes, and the text from the last colon onward is
			// cut, leaving "yyyy/MM/dd HH:mm".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			time = sdf.format(new Date(Long.parseLong(time)));
			time = TimeUtils.string2Timezone("yyyy-MM-dd HH:mm:ss", time, "yyyy-MM-dd HH:mm:ss", "Asia/Shanghai");
			time = time.replace("-", "/");
			time = time.substring(0, time.lastIndexOf(":"));
		}
		
		String content = json.getString("content");
		if(content == null || "null".equals(content)) {
			content = "";
		}
		
		// 内容为空时使用摘要
		if("".equals(content.trim())) {
			// A blank body falls back to the summary, which is also shown as the title.
			content = json.getString("summary");
		}
		
		
		String summary = json.getString("summary");
		
		((TextView) layout.findViewById(R.id.title)).setText(summary);
		String location = json.getString("location");
		if(location == null || "null".equals(location)) {
			location = "";
		}
		TextView locationTv = (TextView) layout.findViewById(R.id.location);
		// Only the first part returned by WidgetUtil.parseLocationValue is displayed. The full raw
		// value is kept as the view tag and sent to the map screen on click.
		locationTv.setText(WidgetUtil.parseLocationValue(location)[0]);
		// The location view is made visible, underlined and clickable only for a non-blank value.
		if(!location.trim().equals("")) {
			locationTv.setVisibility(View.VISIBLE);
			locationTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			locationTv.setClickable(true);
			locationTv.setTag(location);
			locationTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// QyesApp.american chooses which map screen receives the address:
					// LocateAddressActivity when it is set, AMapActivity otherwise.
					if(QyesApp.american) {
						Intent intent = new Intent(ShangquanCmtActivity.this, LocateAddressActivity.class);
						intent.putExtra("address", v.getTag().toString());
						startActivity(intent);						
					} else {
						Intent intent = new Intent(ShangquanCmtActivity.this, AMapActivity.class);
						intent.putExtra("address", v.getTag().toString());
						startActivity(intent);
					}
				}
			});
		}
		
		if(!cpname.equals("") && !"null".equals(cpname)) {
			((TextView) layout.findViewById(R.id.cpname)).setText(cpname);
		}
		
		if(!columnName.equals("") && !"null".equals(columnName)) {
			((TextView) layout.findViewById(R.id.columnName)).setText(columnName);
		}
		
		((TextView) layout.findViewById(R.id.time)).setText(time);
		
		// Emotion codes in the body are replaced by Utils.replaceEmotionalChars and rendered as
		// HTML, with Utils.createImageGetter supplying the inline images.
		String s = Utils.replaceEmotionalChars(content);
		if(s != null && !s.equals("null")) {
			((TextView) layout.findViewById(R.id.text)).setText(Html.fromHtml(s, Utils.createImageGetter(this), null));
		}
		
		// A non-empty "article" replaces the body text with the shared-article label and renders
		// the article below it through ShangquanActivity.showTuWenLayout.
		if (json.has("article") && !json.isNull("article") && !"null".equals(json.getString("article")) && !"".equals(json.getString("article").trim())) {
            ((TextView) layout.findViewById(R.id.text)).setText(R.string.shared_an_article);
            LinearLayout articleLayout = (LinearLayout) layout.findViewById(R.id.articleLayout);
            String article = json.getString("article");
            ShangquanActivity.showTuWenLayout(article, articleLayout, this);
        }
		
		
		final List<String> imgs = new ArrayList<String>();
		List<Map<String, String>> attachment = new ArrayList<Map<String,String>>();
		Map<String, String> voice = new HashMap<String, String>();
		
		// 按文件类型分为图片、语音、附件
		for(int j=0;j<filesJson.length();j++) {
			JSONObject file = filesJson.getJSONObject(j);
			String fileType = file.getString("fileType");
			String path = file.getString("filePath");
			if(fileType.equals("image")) {
				imgs.add(WebsiteFileServiceInvoker.getImagePath(path));
			} else if(fileType.equals("voice")) {
				String fileNum = file.getString("fileNum");
				String displayName = file.getString("displayName");
				voice.put("fileNum", fileNum);
				voice.put("displayName", displayName);
			} else {
				Map<String, String> map = new HashMap<String, String>();
				String fileNum = file.getString("fileNum");
				String displayName = file.getString("displayName");
				map.put("fileNum", fileNum);
				map.put("displayName", displayName);
				attachment.add(map);
			}
		}
		
		if(imgs.size() > 0) {
			WrapContentGridView wrapGridView = (WrapContentGridView)layout.findViewById(R.id.pictures_gridview);
			// One image gets a single column and exactly four get two columns, forming a 2x2 grid.
			// Any other count keeps the grid's layout default.
			if (imgs.size() == 1) {
				wrapGridView.setNumColumns(1);
            }
			if (imgs.size() == 4) {
                wrapGridView.setNumColumns(2);
            }
			wrapGridView.setVisibility(View.VISIBLE);
			
			PicturesGridViewAdapter picturesGriview = new PicturesGridViewAdapter(this,imgs);
			wrapGridView.setAdapter(picturesGriview);
			wrapGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index,long id) {
					// Cells whose view carries no tag are ignored. For the viewer, each thumbnail
					// URL is paired with a large URL made by dropping "_middle" before the
					// extension, so "a_middle.jpg" pairs with "a.jpg".
					if(view.getTag() != null) {
						int position = index;
						Intent intent = new Intent(ShangquanCmtActivity.this, StandardImageXML.class);
						List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
						for(String path : imgs) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("large", path.replace("_middle.", "."));
							map.put("small", path);
							pathes.add(map);
						}
						intent.putExtra("pathes", (Serializable) pathes);
						intent.putExtra("position", position);
						startActivity(intent);
					}
				}
			});
		}
		
		if(attachment.size() > 0) {
			LinearLayout attachLayout = (LinearLayout) layout.findViewById(R.id.attachment);
			// Each attachment becomes an underlined TextView labelled with the part of displayName
			// after the last separator.
			for(final Map<String, String> m : attachment) {
				final String displayName = m.get("displayName");
				attachLayout.setVisibility(View.VISIBLE);
				TextView tv = new TextView(this);
				tv.setGravity(Gravity.CENTER);
				String filename = displayName;
				if(filename.contains(File.separator)) {
					filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
				}
				
				final String filename2 = filename;
				
				tv.setText(Html.fromHtml("<u>" + filename + "</u>"));
				tv.setClickable(true);
				tv.setTextSize(16);
				tv.setTextColor(getResources().getColor(R.color.shangtan_c1));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER_VERTICAL;
				params.leftMargin = 5;
				params.rightMargin = 5;
				tv.setLayoutParams(params);
				final String fileNum = m.get("fileNum");
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The existence check uses the full displayName as a local path. When that
						// file exists it is opened; otherwise the file is downloaded by fileNum
						// under the shortened name.
						File f = new File(displayName);
						if(!f.exists()) {
							Utils.downloadShangquanAttachment(fileNum, filename2, ShangquanCmtActivity.this);
						} else {
							Utils.openFile(f.getAbsolutePath(), ShangquanCmtActivity.this);
						}
					}
				});
				attachLayout.addView(tv);
				// These are the same params object set on tv, so changing topMargin after addView
				// still applies at layout time. The margins are raw pixels, not dp.
				LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) tv.getLayoutParams();
				params1.topMargin = 10;
			}
		}
		return layout;
	}



    public LinearLayout linearLayout;
    public Map<String, String> newsMap;

    /**
     * Fetches the thread in an AsyncTask. doInBackground returns null on success, with the content
     * array kept in cmtJsonStr, or an error string. The error is the exception message, or the
     * generic failure text when the response is unusable or "result" is not "true". onPostExecute
     * toasts the raw message only when QyesApp.debug is set.
     */
    public void loadDataFromServer(final boolean showDialog) {
        if (!Utils.networkAvailable(ShangquanCmtActivity.this)) {
            Toast.makeText(ShangquanCmtActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
        } else {
            new AsyncTask<Void, Integer, String>() {
                private String cmtJsonStr;
                private ProgressDialog dialog;
                @Override
                protected void onPreExecute() {
                    // The dialog is always created but shown only when showDialog is true;
                    // dismissing a dialog that was never shown is harmless.
                    dialog = new ProgressDialog(ShangquanCmtActivity.this);
                    dialog.setMessage(getResources().getString(R.string.waiting));
                    dialog.setCancelable(false);
                    if (showDialog) {
                    	dialog.show();
                    }
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        HttpResponse httpResponse = null;
                        // The partner is user1 when the current account is user2, otherwise user2.
                        // 0 and 999 are passed as the last two arguments of listComment.
                        String anotherUser = user2;
                        if(QyesApp.curAccount.equals(user2)) {
                        	anotherUser = user1;
                        }
                        httpResponse = WebsiteServiceInvoker.listComment(msgId, anotherUser, 0, 999);
                        if(HttpUtil.isAvaliable(httpResponse)) {
                            cmtJsonStr = EntityUtils.toString(httpResponse.getEntity());
                            JSONObject jsonObj = new JSONObject(cmtJsonStr);
                            String result = jsonObj.getString("result");
                            if("true".equals(result)) {
                                cmtJsonStr = jsonObj.getJSONArray("content").toString();
                                return null;
                            }
                        }
                    } catch (ClientProtocolException e) {
                        Log.e("ShangquanCmtActivity", e.getMessage());
                        return e.getMessage();
                    } catch (ParseException e) {
                        Log.e("ShangquanCmtActivity", e.getMessage());
                        return e.getMessage();
                    } catch (IOException e) {
                        Log.e("ShangquanCmtActivity", e.getMessage());
                        return e.getMessage();
                    } catch (Exception e) {
                        Log.e("ShangquanCmtActivity", e.getMessage());
                        return e.getMessage();
                    }
                    return getResources().getString(R.string.failed);
                }

                @Override
                protected void onPostExecute(String result) {
                    dialog.dismiss();
                    if (result != null) {
                        if(QyesApp.debug) {
                            Toast.makeText(ShangquanCmtActivity.this, result, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShangquanCmtActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (cmtJsonStr != null) {
                            try {
                                JSONArray jsonArray = new JSONArray(cmtJsonStr);
                                // Existing rows are cleared only when the response has at least
                                // one comment, so an empty response leaves the current list on
                                // screen.
                                if(jsonArray.length() > 0 && linearLayout != null) {
                                	linearLayout.removeAllViews();
                                }
                                
                                // Comments are walked from the last array element to the first.
                                for (int i = jsonArray.length()-1; i >= 0; i--) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    // A comment without "timeLong" gets "-1", so the getString
                                    // call below cannot throw for it.
                                    if(!json.has("timeLong")) {
                                    	json.put("timeLong", "-1");
                                    }
                                    if(json.has("cmtMsgFiles") && !json.isNull("cmtMsgFiles")) {
                                    	JSONArray cmtMsgFiles = json.getJSONArray("cmtMsgFiles");
                                    	JSONArray attachment = new JSONArray();
                                    	// Each server file becomes an attachment entry with path,
                                    	// name, type, fileNum and timeLong. The name is cut after
                                    	// the last separator, and the type is "1" for jpg, png,
                                    	// gif, bmp or jpeg (compared in lower case) and "2"
                                    	// otherwise. For example, "dir/photo.PNG" gives name
                                    	// "photo.PNG" and type "1".
                                    	for(int k=0;k<cmtMsgFiles.length();k++) {
                                    		JSONObject jsonObj = cmtMsgFiles.getJSONObject(k);
                                    		JSONObject jsonObject = new JSONObject();
                                    		jsonObject.put("path", jsonObj.getString("filePath"));
                                    		String displayName = jsonObj.getString("displayName");
                                    		if(displayName.contains(File.separator)) {
                                    			displayName = displayName.substring(displayName.lastIndexOf(File.separator)+1);
                                    		}
                                    		jsonObject.put("name", displayName);
                                    		String type = "2";
                                    		if(displayName.toLowerCase().endsWith(".jpg") || displayName.toLowerCase().endsWith(".png")
                                    				|| displayName.toLowerCase().endsWith(".gif")
                                    				|| displayName.toLowerCase().endsWith(".bmp")
                                    				|| displayName.toLowerCase().endsWith(".jpeg")) {
                                    			type = "1";
                                    		}
                                    		jsonObject.put("type", type);
                                    		jsonObject.put("fileNum", jsonObj.getString("fileNum"));
                                    		jsonObject.put("timeLong", jsonObj.getString("timeLong"));
                                    		attachment.put(jsonObject);
                                    	}
                                    	
                                    	// The attachment list is stored as a JSON string, because
                                    	// buildCmt receives it through getString. A comment
                                    	// without files gets "[]".
                                    	json.put("attachment", attachment.toString());
                                    	
                                    } else {
                                    	json.put("attachment", new JSONArray().toString());
                                    }
                                    // Any missing key among those read here, for example name_ver,
                                    // throws JSONException and stops the rest of the loop. The
                                    // catch block then toasts, and in debug mode also saves the
                                    // error and the raw response to a file.
                                    NewsCmtUtil.buildCmt(json.getString("createUser"), json.getString("createCompanyCode"), json.getString("createUserName"), json.getString("content"), json.getString("attachment"),
                                            json.getString("createTime"), System.currentTimeMillis(), null, 1, json.getString("location"), json.getString("timeLong"),
                                            CMT_STATUS_SENT, String.valueOf(System.currentTimeMillis()),"未知", ShangquanCmtActivity.this, json.getString("name_ver"), json.getString("avatar_ver"), null);
                                }
                            } catch (JSONException e) {
                                Log.e("ShangquanCmtActivity", e.getMessage());
                                if(QyesApp.debug) {
                                    Toast.makeText(ShangquanCmtActivity.this, getResources().getString(R.string.server_exception)
                                            + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server", cmtJsonStr,"listShangquanMessage");
                                } else {
                                    Toast.makeText(ShangquanCmtActivity.this, R.string.data_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }

            }.execute();
        }
    }

    /**
     * Camera request code. It is passed to WidgetUtil.choosePicDialog with
     * CMT_GALLERY_REQUEST_CODE, and the matching result is handled in onActivityResult.
     */
    public static final int CMT_PICTURES_REQUEST_BY_INTENT_CODE = 1000;
    
    public void camera(View v) {
        WidgetUtil.choosePicDialog(CMT_PICTURES_REQUEST_BY_INTENT_CODE, CMT_GALLERY_REQUEST_CODE, 0, ShangquanCmtActivity.this, "intent", picPath, 1);
    }


    public static final int CMT_ATTACH_REQUEST_CODE = 100; 
    public void addAttachment(View v) {
    	// Clearing focus before leaving for FileActivity. Its "filePath" result is uploaded under
    	// CMT_ATTACH_REQUEST_CODE.
    	if(getCurrentFocus() != null) {
        	getCurrentFocus().clearFocus();
        }
    	
    	Intent intent = new Intent(this, FileActivity.class);
    	startActivityForResult(intent, CMT_ATTACH_REQUEST_CODE);
    }

    private View recoding_animation_layout;
    private View progressBarForRecordLayout;
    private View cancelRecordOfLayout;
    private View tooShortRecordOfLayout;
    private TextView recordingTipTextView;
    private ImageView volumeImageView;
    private TextView secondsOfRecordsOfTextView;
    private SoundMeter mSensor;
    /**
     * Volume meter refresh period in milliseconds, used for the first poll in startRecord and for
     * every repost of mPollTask.
     */
    private static final int POLL_INTERVAL = 300;
    private Handler handler4Record = new Handler();
    /**
     * Reads the amplitude, updates the volume image and reposts itself every 300 ms while mSensor
     * is non-null. stopRecord ends the loop with removeCallbacks.
     */
    private final Runnable mPollTask = new Runnable() {
        @SuppressLint("NewApi")
		public void run() {
            if(mSensor != null) {
                double amp = mSensor.getAmplitude();
                updateDisplay(amp);
                handler4Record.postDelayed(mPollTask, POLL_INTERVAL);
            }
            
        }
    };
    
    private Button talkBtn;
    /**
     * Set when a recording ended too short. It blocks onLongClick from starting a new recording
     * until the next ACTION_DOWN clears it.
     */
    private boolean isTooShort = false;
    /**
     * Returns the overlay to its idle state. The volume image goes back to amp1, the button and
     * tip texts are reset, the seconds counter is cleared and all overlay children are hidden. It
     * is reached from touch-up, the too-short timer, the recording time-up and a failed progress
     * check.
     */
    private void stopRecord() {
        // 停止音量轮询
        handler4Record.removeCallbacks(mPollTask);
        mSensor.stop();
        
        volumeImageView.setImageResource(R.drawable.amp1);
        talkBtn.setText(R.string.press_to_record);
        recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
        secondsOfRecordsOfTextView.setText("");
        recordLayout.setVisibility(View.GONE);
        switchRecordView(null); // 隐藏所有录音提示视图
    }
    
    private RelativeLayout recordLayout;
    private TextView release_to_cancel_recordingTextView;
    
    /**
     * Shows the overlay with the progress view, which is swapped for the recording animation after
     * 300 ms. It then starts SoundMeter writing to <app dir>/audio/<account>/ with a timestamped
     * ".amr" name, and starts volume polling.
     */
    private void startRecord() {
        recordLayout.setVisibility(View.VISIBLE);
        recordLayout.setBackgroundColor(Color.parseColor("#33122211")); // 半透明的背景
        talkBtn.setText(R.string.release_to_stop);
        switchRecordView(progressBarForRecordLayout);
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchRecordView(recoding_animation_layout);
            }
        }, 300);
        
        String audioPath = QyesApp.getAppDir() + File.separator + "audio" + File.separator + QyesApp.curAccount;
        if(!new File(audioPath).exists()) {
            new File(audioPath).mkdirs();
        }
        // The "S" field adds milliseconds to the name, so recordings started within the same
        // second get different files.
        String fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new java.util.Date()) + ".amr";
        String localPath = audioPath + File.separator + fileName;
        
        mSensor.start(localPath, new SoundMeter.OnRecordListener() {
			@Override
			public void onProgress(String text, String path, int second) {
				// A progress callback whose file has vanished counts as a failed recording: it
				// shows a toast and stops at once.
				if(path != null) {
					File f = new File(path);
					if(!f.exists()) {
						Toast.makeText(ShangquanCmtActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
						stopRecord();
						return;
					}
				}
				secondsOfRecordsOfTextView.setText(text);
			}
			
			@Override
			public void onTimeUp() {
				stopRecord();
			}
		});
        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
    }
    
    /**
     * Maps the amplitude onto seven volume images by thresholds. For example, 0.4 falls between
     * 0.3 and 0.5 and shows amp3, while 1.2 or more shows amp7.
     */
    private void updateDisplay(double signalEMA) {
    	if(mSensor != null) {
    		if ((signalEMA < 0.2)) volumeImageView.setImageResource(R.drawable.amp1);
            else if ((signalEMA < 0.3)) volumeImageView.setImageResource(R.drawable.amp2);
            else if ((signalEMA < 0.5)) volumeImageView.setImageResource(R.drawable.amp3);
            else if ((signalEMA < 0.8)) volumeImageView.setImageResource(R.drawable.amp4);
            else if ((signalEMA < 1.0)) volumeImageView.setImageResource(R.drawable.amp5);
            else if ((signalEMA < 1.2)) volumeImageView.setImageResource(R.drawable.amp6);
            else volumeImageView.setImageResource(R.drawable.amp7);	
    	}
    }
    
    /**
     * Shows the too-short view for one second and then resets through stopRecord.
     */
    private void tooShort4Recording() {
    	isTooShort = true;
        switchRecordView(tooShortRecordOfLayout);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRecord();
            }
        }, 1000);
    }
    

    /**
     * Hides all four overlay children and then shows only v. A null v leaves them all hidden.
     */
    private void switchRecordView(View v) {
        progressBarForRecordLayout.setVisibility(View.GONE);
        recoding_animation_layout.setVisibility(View.GONE);
        cancelRecordOfLayout.setVisibility(View.GONE);
        tooShortRecordOfLayout.setVisibility(View.GONE);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private Handler handler4StartRecord= new Handler();
    /**
     * Gate against repeated long clicks. After startRecord it stays false for 1000 ms, so a second
     * long click inside that window starts no new recording.
     */
    private boolean startedRecord = true;
    /**
     * Toggles between voice and text input, based on whether talkBtn is currently hidden. Voice
     * mode tags the view "2", hides the send row and shows talkBtn. Text mode tags it "1" and
     * reverses that. Audio playback is stopped first, and the listeners are attached again on each
     * switch to voice mode, replacing the earlier ones.
     */
    public void microphone(View v) {
    	Utils.stopPlayAudio();
        
        if (talkBtn.getVisibility() == View.GONE) {
        	v.setTag("2");
        	v.setBackgroundResource(R.drawable.keyboard_bg);
        	findViewById(R.id.sendLayout).setVisibility(View.GONE);
        	talkBtn.setVisibility(View.VISIBLE);
        	
        	talkBtn.setText(R.string.press_to_record);
        	talkBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	if(!isTooShort) {
                		// Recording is refused with a toast when the external storage directory
                		// does not exist.
                		if (!Environment.getExternalStorageDirectory().exists()) {
                        	Toast.makeText(ShangquanCmtActivity.this, "No SDCard", Toast.LENGTH_SHORT).show();
                    	} else {
                    		if(startedRecord) {
                    			startRecord();
                    			
                    			startedRecord = false;
                    			handler4StartRecord.postDelayed(new Runnable() {
                					@Override
                					public void run() {
                						startedRecord = true;
                					}
                				}, 1000);
                    		}
                    	}
                	}

                    return false;
                }
            });
        	
        	talkBtn.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
				@Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN returns false, so the button's own touch handling still receives
                    // the press and can detect the long click that starts recording.
                    boolean consumeTouchEvent = false;

                    // x,y是相对布局的坐标
                    float x = event.getX();
                    float y = event.getY();
                    int w = v.getWidth();
                    // The cancel zone lies outside the button's width, more than 100 px above its
                    // top, or below its height plus 50 px. For an 80 px tall button, y = 120 is
                    // still inside and y = -150 cancels.
                    int h = v.getHeight() + 50; // 增加一个偏移量

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The press resets the too-short flag and shows the overlay; the recording
                        // itself begins only in onLongClick.
                        isTooShort = false;
                        recordLayout.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        consumeTouchEvent = true;
                        if (x < 0 || x > w || y < -100 || y > h) {
                            switchRecordView(cancelRecordOfLayout);
                            talkBtn.setText(R.string.release_to_cancel_sending);
                            recordingTipTextView.setText(R.string.release_to_cancel_sending);
                        } else {
                            talkBtn.setText(R.string.glide_up_to_cancel_sending);
                            recordingTipTextView.setText(R.string.glide_up_to_cancel_sending);
                            switchRecordView(recoding_animation_layout);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A too-short recording has its file deleted, shows the too-short view and
                        // consumes the event. Any other release stops recording, then deletes the
                        // file when the finger is in the cancel zone or uploads it through
                        // createAudio.
                        if(mSensor != null && mSensor.isTooShort()) {
                        	if(mSensor.getPath() != null) {
                        		File f = new File(mSensor.getPath());
                        		f.delete();
                        	}
                        	tooShort4Recording();
                        	consumeTouchEvent = true;
                        } else {
	                        stopRecord();
	                        if (x < 0 || x > w || y < -100 || y > h) {
	                            File f = new File(mSensor.getPath());
	                        	f.delete();
	                        	stopRecord();
	                        } else {
	                        	createAudio();
	                        }
                        }
                        break;
                    default:
                        break;
                    }
                    
                	return consumeTouchEvent;
                }

                // A missing or zero-length file is deleted and reported. Otherwise the path and
                // duration go to Uploader, and the meter's seconds and path are cleared after
                // hand-off.
                private void createAudio() {
                	File f = new File(mSensor.getPath());
                    if(!f.exists() || f.length() == 0) {
                    	f.delete();
                    	Toast.makeText(ShangquanCmtActivity.this, R.string.record_unsuccessfully, Toast.LENGTH_SHORT).show();
                    } else {
						Uploader.upload(mSensor.getPath(), -1, ShangquanCmtActivity.this, mSensor.getSeconds(),"");
						recordLayout.setVisibility(View.GONE);
						mSensor.setSeconds(0);
						mSensor.setPath(null);
        			}
                }
            });
        } else {
            v.setTag("1");
            v.setBackgroundResource(R.drawable.record_audio_bg);
            findViewById(R.id.sendLayout).setVisibility(View.VISIBLE);
            talkBtn.setVisibility(View.GONE);
        }
    }
    
    private final static int TO_POIAROUND_SEARCH_REQUEST_CODE = 163;
    /**
     * The input box is stored on the application as a transfer parameter. The location result
     * handler sends only while that parameter is still a View.
     */
    public void locate(View v) {
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
            return;
        } else {
            Intent intent = new Intent(ShangquanCmtActivity.this, PoiAroundSearchActivity.class);
            ((QYESApplication)getApplication()).setParameter4transferActivity(this.remarkEditText);
            startActivityForResult(intent, TO_POIAROUND_SEARCH_REQUEST_CODE);
        }
    }

    public static final int CMT_GALLERY_REQUEST_CODE = 400;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results with RESULT_OK are handled; cancelled pickers do nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == CMT_PICTURES_REQUEST_BY_INTENT_CODE) {
                if (picPath != null && new File(picPath).exists()) {
                    // 处理图片角度
                    Utils.compressPicAndRotate(picPath, picPath);
                    Utils.refreshGallery(this, picPath);
                    // 开始上传
                    Uploader.upload(picPath, -1, this, -1, "");
                }
           } else if(requestCode == CMT_ATTACH_REQUEST_CODE) {
        	   String filePath = intent.getStringExtra("filePath");
           	Uploader.upload(filePath, -1, this, -1, "");
           } else if(requestCode == CMT_GALLERY_REQUEST_CODE){
        	   if(intent != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> pathList = (ArrayList<String>) intent.getSerializableExtra("path_list");
					ArrayList<String> list = new ArrayList<String>();
					if(pathList != null) {
						for(int i=0;i<pathList.size();i++) {
							String path = pathList.get(i);
							// The suffix is the extension only when the last dot comes after the
							// last separator. "/x/pic.jpg" gives ".jpg", while "/x/a.b/photo"
							// gives "".
							String suffix = path.lastIndexOf(".") > path.lastIndexOf(File.separator) ? path.substring(path.lastIndexOf(".")) : "";
							// The index i is appended to the timestamped name, so several pictures
							// picked in the same second still get distinct destination files.
							String destPath = QyesApp.getImagesDir()+ File.separator+ DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))+"-"+i+suffix;
							path = Utils.compressPicAndRotate(path, destPath);
							// 检查被压缩后目标文件是否存在
							File file = new File(path);
							// Only pictures whose compressed copy exists are kept. They are all
							// uploaded in one HttpMultipartPost batch, and nothing is posted when
							// none survive.
							if(file.exists()) {
								list.add(path);
							}
						}
					}
					if(list.size() > 0) {
						HttpMultipartPost async = new HttpMultipartPost(this, null, null, -1, -1, "");
		      		    async.execute(list);
					}
				}
           } else if (requestCode == TO_POIAROUND_SEARCH_REQUEST_CODE) {
            if(intent != null) {
                String address = intent.getStringExtra("address");
                if(address != null && ((QYESApplication)getApplication()).getParameter4transferActivity() != null &&
                		((QYESApplication)getApplication()).getParameter4transferActivity() instanceof View) {
                	// The full address becomes the location tag and only the part before the first
                	// ":" becomes the text, so "A:B" posts text "A" with location "A:B". send
                	// reads both before they are cleared below, so clearing them does not affect
                	// the post.
                	remarkEditText.setTag(address);
                	remarkEditText.setText(address.substring(0, address.indexOf(":")));
                	send(remarkEditText);
                	remarkEditText.setText("");
                	remarkEditText.setTag(null);
                }
            }
           }
       }
    }

    private boolean isRegisted = false;
    private ShangquanCommentReceiver receiver;
    
    //传感器相关
  	private SensorManager _sensorManager;
  	private Sensor mProximiny;
	/**
	 * Last proximity reading, compared in onSensorChanged with the sensor's maximum range.
	 */
	private float f_proximiny; 
	private AudioManager audioManager;
	
    
    @Override
	protected void onPause() {
		super.onPause();
		// Proximity events are received only while the activity is in front.
		_sensorManager.unregisterListener(this);
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		 _sensorManager.registerListener(this, mProximiny, SensorManager.SENSOR_DELAY_FASTEST);
		 
		 // Any soft keyboard left open when returning to this screen is hidden.
		 if(getCurrentFocus() != null) {
	      	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	      	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	     }
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only if onCreate registered it, which it skips when the
        // logout flag finished the activity early.
        if(isRegisted) {
	        unregisterReceiver(receiver);
	        isRegisted = false;
        }
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
    		bgBitmap.recycle();
    		System.gc();
    	}
    }

    private ScrollView scroll;
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading at or above the sensor's maximum range counts as nothing near and selects
		// MODE_RINGTONE. A nearer reading selects MODE_IN_CALL and restarts playback through
		// Utils.replayAudio.
		f_proximiny = event.values[0];
		if (f_proximiny >= mProximiny.getMaximumRange()) {
			audioManager.setMode(AudioManager.MODE_RINGTONE);
		} else {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			Utils.replayAudio();
		}
	}
    
    public LinearLayout bottomLayout;
	private final static String HAS_PRAISED = "hasPraised";
	private static final String TAG = "ShangquanCmtActivity";

    @Override
    public void onClick(View v) {
        picOnClick(v);
    }

    /**
     * Collects the tags of attachimg ImageViews from every comment row, in row order, and opens
     * the viewer at the tapped picture's position. A tag that is not in the list opens nothing.
     */
    private void picOnClick(View v) {
        Intent intent = new Intent(ShangquanCmtActivity.this, StandardImageXML.class);
        String localpath = v.getTag().toString();
        List<String> imgList = new ArrayList<String>();
        int count = linearLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = linearLayout.getChildAt(i).findViewById(R.id.attachimg);
            if (child != null && (child instanceof ImageView) && child.getTag() != null) {
                imgList.add(child.getTag().toString());
            }
        }
        int index = imgList.indexOf(localpath);
        if (index != -1) {
            List<Map<String, String>> pathes = new ArrayList<Map<String, String>>();
            for (String largeUrl : imgList) {
                Map<String, String> map = new HashMap<String, String>();
                int i = largeUrl.lastIndexOf('.');
                // The thumbnail URL is made by inserting "_middle" before the last dot, so
                // "p/a.jpg" gets "p/a_middle.jpg", the inverse of the rule used for the post grid.
                String smallUrl = largeUrl.substring(0, i) + "_middle" + largeUrl.substring(i);
                map.put("large", largeUrl);
                map.put("small", smallUrl);
                pathes.add(map);
            }
            intent.putExtra("pathes", (Serializable) pathes);
            intent.putExtra("position", index);
            startActivity(intent);
        }
    }


    private JSONArray filesJson;
    private JSONObject json;
    
    // 发送评论
    private Button sendBtn;
    /**
     * Posts the trimmed text when it is non-empty and the network is available. A tag on the input
     * box, set only by the location flow, is sent as the location. Text replies carry "[]"
     * attachments and timeLong "-1".
     */
    public void send(View v) {
    	if(getCurrentFocus() != null) {
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    	
    	if (!WidgetUtil.isEditTextNull(remarkEditText)) {
            if (!Utils.networkAvailable(this)) {
                Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
            } else {
                String content = remarkEditText.getText().toString().trim();
                
                if(remarkEditText.getTag() != null) {
                	postDataToServer(content, "[]", remarkEditText.getTag().toString(), null, "-1");
                } else {
                	postDataToServer(content, "[]", null, null, "-1");
                }
            }
        }
    }
    
    /**
     * Single path to the server for every outgoing reply. On a "true" result, the returned msg's
     * createTime is used to build the row locally with the current account's identity, and the
     * input box is cleared. A non-true result, an unusable response or unparsable JSON shows a
     * failure toast.
     */
    public void postDataToServer(final String content, final String attachmentJsonInfo, final String location, final String path, final String timeLong) {
        new AsyncTask<Void, Integer, String>() {
            private String cmtJsonStr;
            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(ShangquanCmtActivity.this);
                dialog.setMessage(getResources().getString(R.string.waiting));
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The partner is user2 when the current account is user1, otherwise user1.
                    HttpResponse httpResponse = WebsiteServiceInvoker.saveComment(msgId, QyesApp.curAccount.equals(user1)?user2:user1, content, attachmentJsonInfo, location);
                    if(HttpUtil.isAvaliable(httpResponse)) {
                        cmtJsonStr = EntityUtils.toString(httpResponse.getEntity());
                        return null;
                    }
                } catch (ClientProtocolException e) {
                    Log.e("ShangquanCmtActivity", e.getMessage());
                    return e.getMessage();
                } catch (ParseException e) {
                    Log.e("ShangquanCmtActivity", e.getMessage());
                    return e.getMessage();
                } catch (IOException e) {
                    Log.e("ShangquanCmtActivity", e.getMessage());
                    return e.getMessage();
                } catch (Exception e) {
                    Log.e("ShangquanCmtActivity", e.getMessage());
                    return e.getMessage();
                }
                return getResources().getString(R.string.failed);
            }

            @Override
            protected void onPostExecute(String result) {
                dialog.dismiss();
                if (result != null) {
                    if(QyesApp.debug) {
                        Toast.makeText(ShangquanCmtActivity.this, result, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ShangquanCmtActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (cmtJsonStr != null) {
                        try {
                            JSONObject jobj = new JSONObject(cmtJsonStr);

                            if (jobj.has("result") && "true".equals(jobj.getString("result"))) {
                                jobj = jobj.getJSONObject("content");
                                jobj = jobj.getJSONObject("msg");
                                // The local row always gets an empty attachment list; a file reply
                                // instead carries its local path through the path argument.
                                jobj.put("attachment", new JSONArray().toString());
                                NewsCmtUtil.buildCmt(QyesApp.curAccount, QyesApp.qyescode, QyesApp.employeeName, content, jobj.getString("attachment"),
                                        jobj.getString("createTime"), -1, path, 1, location, timeLong,
                                        CMT_STATUS_SENT, String.valueOf(System.currentTimeMillis()), "text", ShangquanCmtActivity.this, "0", "0", null);

                                // The box is cleared after any successful post, including emotion
                                // and file replies that did not come from its text.
                                remarkEditText.setText("");
                            } else {
                            	Toast.makeText(ShangquanCmtActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e("ShangquanCmtActivity", e.getMessage());
                            if(QyesApp.debug) {
                                Toast.makeText(ShangquanCmtActivity.this, getResources().getString(R.string.server_exception)
                                        + e.getMessage(), Toast.LENGTH_SHORT).show();
                                ExceptionHandler.saveExceptionInfo2File(e.getMessage(),"Server",cmtJsonStr,"commentShangquanMessage");
                            } else {
                            	Toast.makeText(ShangquanCmtActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }

        }.execute();
    }
	
    public void opentools(View v) {
    	if(getCurrentFocus() != null) {
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    	
    	if(toolsPopupWindow.isShowing()) {
			toolsPopupWindow.dismiss();
		} else {
			// The popup is anchored to the bottom and raised by the bottom bar's height, so it
			// sits just above the input bar. The emotion panel is hidden in both branches.
			toolsPopupWindow.showAtLocation(bottomLayout, Gravity.BOTTOM, 0, bottomLayout.getHeight());
		}
    	
    	if (emotionLayout.getVisibility() == View.VISIBLE) {
    		emotionLayout.setVisibility(View.GONE);
    	}
    }
    
    public void emotion(View v) {
        emotionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one comment row, using the right-hand layout for the current account and the
     * left-hand one for others, and inserts it at position 0. It may also append a date header
     * when the date changes.
     */
    public void createItemOfCmt(String replyUser, String cpcode, String summary,
                                String createTime, String username) {
        String tempDate = TimeUtils.long2DateStr(Long.parseLong(createTime), this);
        final LinearLayout item_layout;
        if (replyUser.equals(QyesApp.curAccount)) {
            item_layout = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.cmt_right, null);
        } else {
            item_layout = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.cmt_left, null);
        }
        
        // 图像imageview
        ImageView header_img_cmt = (ImageView) item_layout.findViewById(R.id.img);
		// A new FinalBitmap is created for each row, with size arguments of 2 MiB and 20 MiB. The
		// default head image is used both while loading and on failure.
		FinalBitmap fb_cmt = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20, 2);
		fb_cmt.configLoadfailImage(R.drawable.myhead);
		fb_cmt.configLoadingImage(R.drawable.myhead);
        fb_cmt.display(header_img_cmt, ApplicationFileServiceInvoker.getUserHeadIconSmall(cpcode, replyUser), 50, 50);
        
        
        TextView smryTextView = (TextView)item_layout.findViewById(R.id.summary);

        smryTextView.setText(summary);

        ((TextView) item_layout.findViewById(R.id.name)).setText(username);

        TextView timeTextView_cmt = (TextView) item_layout.findViewById(R.id.time);
        // 时间处理
        String time = TimeUtils.string2Timezone("yyyy-MM-dd HH:mm:ss", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(createTime))), "HH:mm", "Asia/Shanghai");
        timeTextView_cmt.setText(time);
        // The row's tag combines author, creation time and text, giving an identity string for
        // that comment.
        item_layout.setTag(replyUser + createTime + summary);
        linearLayout.addView(item_layout, 0);

        final View contentLayout = item_layout.findViewById(R.id.contentLayout);
        final View headLayout = item_layout.findViewById(R.id.headLayout);
        final LinearLayout parentLayout = (LinearLayout) contentLayout.getParent();
        
        // Runs after layout so the widths are known. When the head width, content width and an 80
        // px allowance exceed the parent, the content is narrowed. A 720 px parent, 100 px head
        // and 600 px content give 780 > 720, so the content width becomes 540.
        item_layout.post(new Runnable() {
			@Override
			public void run() {
				int w = parentLayout.getWidth();
		        int w1 = headLayout.getWidth();
				int w2 = contentLayout.getWidth();
				
				if(w1 + w2 + 80 > w) {
					contentLayout.setLayoutParams(new LinearLayout.LayoutParams(w - w1 - 80, LayoutParams.WRAP_CONTENT));
				}
			}
		});
        
        // The header is appended at the end of the list, while the row went to position 0.
        if (!tempDate.equals(dateStr)) {
            dateStr = tempDate;

            TextView dateTextView = new TextView(this);
            dateTextView.setBackgroundResource(R.drawable.gray_border);
            dateTextView.setText(dateStr);
            
            linearLayout.addView(dateTextView);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.setMargins(0, 5, 0, 5);
            dateTextView.setLayoutParams(params);
            dateTextView.setTextColor(Color.parseColor("#808080"));
            dateTextView.setPadding(5, 5, 5, 5);
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }
    
    // 背景相关
    private Bitmap bgBitmap;
    protected int currentBackImageId = 0;
    private Handler mHandler = new Handler();
    /**
     * Returned to the caller by the back key; when true, that path finishes the activity with a
     * result.
     */
    private boolean hasPraised = false;
    protected String fileDir = Environment.getExternalStorageDirectory()+ "/shangtan_cn/backimage/";

    public void sendEmotion(int[][] imageIds, String emotionFlag, int row, int col) {
        if (!Utils.networkAvailable(this)) {
            Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
        } else {
            String temp = "#@"+emotionFlag+","+row+","+col;
            
            if(getCurrentFocus() != null) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            
            postDataToServer(temp, "[]", null, null, "-1");
        }
    }
    
    /**
     * Turns an uploaded file into a one-entry attachment reply. A null or blank fileNum shows a
     * toast and posts nothing.
     */
    public void addResult(String filePath, String cloudPath, String fileNum, int timeLong) {
    	if(fileNum != null && !"".equals(fileNum.trim())) {
    		try {
    			JSONArray attachJsonArray = new JSONArray();
    			JSONObject jsonObj = new JSONObject();
    			jsonObj.put("filePath", cloudPath);
    			// The display name is the text after the last "_" and then after the last
    			// separator, so "/dir/1234_photo.jpg" gives "photo.jpg". A path without "_" falls
    			// through to its plain file name.
    			String filename = filePath.substring(filePath.lastIndexOf("_") + 1);
    			String displayName = filename.substring(filename.lastIndexOf(File.separator) + 1);
    			jsonObj.put("displayName", displayName);
    			String fileType = "file";
    			String content = "[file]";
    			// The extension, compared in lower case, picks the type and placeholder text: bmp,
    			// jpeg, jpg, png and gif give "image" and "[picture]", ".amr" gives "voice" and
    			// "[voice]", and anything else stays "file" and "[file]".
    			if(filename.toLowerCase().endsWith(".bmp") || filename.toLowerCase().endsWith(".jpeg")
    				|| filename.toLowerCase().endsWith(".jpg")|| filename.toLowerCase().endsWith(".png")
    				|| filename.toLowerCase().endsWith(".gif")) {
    				fileType = "image";
    				content = "[picture]";
    			} else if(filename.toLowerCase().endsWith(".amr")) {
    				fileType = "voice";
    				content = "[voice]";
    			}
    			jsonObj.put("type", "message");
    			jsonObj.put("fileType", fileType);
    			jsonObj.put("fileNum", fileNum);
    			jsonObj.put("timeLong", String.valueOf(timeLong));
    			// The size is read from the local file; File.length returns 0 when the file is
    			// gone.
    			jsonObj.put("fileSize", String.valueOf(new File(filePath).length()));
    			attachJsonArray.put(jsonObj);
    			postDataToServer(content, attachJsonArray.toString(), null, filePath, String.valueOf(timeLong));
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    	} else {
    		Toast.makeText(this, "fileNum is null or empty", Toast.LENGTH_SHORT).show();
    	}
    }
}

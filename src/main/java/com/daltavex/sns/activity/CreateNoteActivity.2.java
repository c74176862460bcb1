package com.daltavex.sns.activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.tuwen.NewsList4TuwenActivity;
import com.daltavex.sns.async.GetMsgAsyncTask;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.listener.SoundMeter;
import com.daltavex.sns.util.FileUtil;
import com.daltavex.sns.util.JpushTagAliasCallback;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WrapContentGridView;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener,
		SensorEventListener {
	private String TAG = "CreateNoteActivity";
	public String fid;
	private boolean showFormsOfCompany = false;
	public JSONArray receiverInfo = new JSONArray();
	public String qyescode;
	private String typecode;
	protected int currentFontStyle = 0;
	public boolean showFormListOnWindowFocusChanged = true;
	// 需要显示的列表
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();

	// 原收信人是否为空
	private boolean isOriginalReceiverEmpty = true;

	// 接收其它程序传过来的分享文件
	public boolean fromOtherApps = false;
	public List<String> newFilePathListFromOtherApps = new ArrayList<String>();
	private List<String> filePathList4ShareFromOtherApps = new ArrayList<String>();
	public String fileTypeFromOtherApps;
	private boolean shareFromMySelf;
	private LinearLayout ll_rootlayout;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 获取字体样式并设置相应的主题，在super.onCreate()前调用
		currentFontStyle = getFontStyle();
		this.setTheme(currentFontStyle);
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		boolean logout = sharedPref.getBoolean("logout_flag", false);
		if (logout) {
			// 已退出登录，直接关闭
			finish();
		} else {
			// 先判断是不是从外部传入的intent
			Intent intent = getIntent();
			String action = intent.getAction();
			fileTypeFromOtherApps = intent.getType();
			if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE
					.equals(action)) && fileTypeFromOtherApps != null) {
				// 从其它程序接收文件
				shareFromMySelf = sharedPref.getBoolean("shareFromMySelf", false);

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

				if (uriList.size() > 9) {
					Toast.makeText(this, R.string.picture_limit_desc, Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				for (Uri uri : uriList) {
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
							if (Integer.parseInt(Build.VERSION.SDK) < 14) {
								cursor.close();
							}
						}
						if (!new File(filePath).exists()) {
							Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
					}

					if (isAppPrivateFile(filePath)) {
						Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}

					// 判断文件大小
					if (new File(filePath).length() > 6 * 1024 * 1024) {
						Toast.makeText(this, R.string.file_size_exceed, Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					filePathList4ShareFromOtherApps.add(filePath);
				}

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
					newFilePathListFromOtherApps.add(newPath);
				}

				fromOtherApps = true;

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
				startActivityForResult(toNewsIntent, 2400);
			} else {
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
					Map<String, String> map = msgService.getMsgById(msgId);
					if (map.size() == 0) {
						Toast.makeText(this, "该笔记已被清除", Toast.LENGTH_SHORT).show();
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
				typecode = getIntent().getStringExtra("typecode");

				if (typecode != null) {
					// 隐藏录音布局
					findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);

					findViewById(R.id.typeClick).setVisibility(View.GONE);

				}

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

			mSensor = new SoundMeter();

			_sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
			mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		}

	}
	
	private boolean isAppPrivateFile(String path) {
		try {
			String canonical = new File(path).getCanonicalPath();
			String appDir = QyesApp.getAppDir();
			if (appDir != null && appDir.length() > 0) {
				String base = new File(appDir).getCanonicalPath();
				if (canonical.startsWith(base + File.separator)) {
					return false;
				}
			}
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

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

	private Map<String, String> m;
	public String msgId;
	private String rootid;
	private View recoding_animation_layout;
	private RelativeLayout recordLayout;
	private TextView recordingTipTextView, release_to_cancel_recordingTextView,
			secondsOfRecordsOfTextView;
	private View cancelRecordOfLayout;
	private RelativeLayout notetypeLinearLayout;
	private TextView titleTextView;
	private ImageView volumeImageView;
	private View progressBarForRecordLayout;
	private View tooShortRecordOfLayout;
	private Button talkBtn;
	public LinearLayout alarmLayout;
	private LinearLayout inputLayout;
	public LinearLayout attachmentLayout;
	public LinearLayout attachImgLayout;
	public TextView locationTextView;
	public ImageButton audioBtn;
	public RelativeLayout audioLayout;
	private LinearLayout locationLayout;
	public HorizontalScrollView imgScroll;
	private WrapContentGridView peopleGriview;

	private SoundMeter mSensor;

	// 距离感应的相关变量
	private SensorManager _sensorManager = null;
	private Sensor mProximiny = null;
	private AudioManager audioManager = null;
}

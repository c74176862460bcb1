/*
 * Settings screen whose rows open other activities. It also resets preferences and schedules a
 * guide popup. The personal-info row logs out when no account is set. Otherwise it opens
 * BizcardEditActivity, first fetching and storing the card from the server when FriendService has
 * none cached. The changeHead flag returned by the editor is kept and handed back to this screen's
 * caller when back is pressed. The reset button clears display and notice preferences, switches to
 * the system language, syncs two settings to the server on a background thread, and relaunches the
 * app.
 */
package com.daltavex.sns.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GetAccoutInfoAsyncTask;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.view.MyPopupWindow;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DetailConfigActivity extends BaseActivity {

	private RelativeLayout toPersonInfo = null;
	private RelativeLayout toContact = null;
	private RelativeLayout toNotice = null;
	private RelativeLayout toFont = null;
	private RelativeLayout toBackground = null;
	private RelativeLayout toLanguage = null;
	private RelativeLayout toClearCache = null;
	private Button toDefaultConfig = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Request code sent with the bizcard editor launch and matched in onActivityResult to read
	 * changeHead.
	 */
	protected static final int TO_EIDT_BIZCARD_REQUEST_CODE = 100;
	/**
	 * Stays false until the bizcard editor returns RESULT_OK with data. It is passed back through
	 * setResult when back closes this screen.
	 */
	private boolean changeHead = false;

	// 指南弹出框
	private PopupWindow popupWindow;
	// 总布局
	private LinearLayout ll_detailconfig;

	private Bitmap bgBitmap;

	@Override
	protected void onDestroy() {
		// Recycling before super.onDestroy releases the bitmap's pixel memory as the activity is
		// torn down. System.gc is only a hint to the VM.
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_config);
		
		ll_detailconfig = (LinearLayout) this.findViewById(R.id.ll_detailconfig);

		this.toPersonInfo = (RelativeLayout) this.findViewById(R.id.toPersonInfo);
		this.toPersonInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FriendService friendService = new FriendService(DetailConfigActivity.this);
				// Taken when no account is logged in. It clears the app-wide session, stops
				// whichever push service QyesApp.PUSH_TYPE selects, and resets the selected tab.
				// It also removes the saved password from the "shangtan_cn" preferences.
				if (QyesApp.curAccount == null) {// 注销
					QyesApp.curAccount = null;
					QyesApp.token = null;

					if (QyesApp.PUSH_TYPE == QyesApp.JPUSH) {
						JPushInterface.stopPush(getApplicationContext());
					} else {
						PushManager.getInstance().turnOffPush(DetailConfigActivity.this);
					}
					QyesApp.stopPush = true;
					// 恢复第一次被选中界面
					QyesApp.radioBtnId = R.id.activity_group_radioButton0;
					SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
					sharedPref.edit().remove("password").commit();

					// NEW_TASK is set and this activity is finished, so the login screen replaces
					// the settings screen.
					Intent intent = new Intent(DetailConfigActivity.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				} else {
					// A null map means no card is stored locally, so it must be fetched. Without a
					// network a toast is shown and the editor is not opened.
					Map<String, String> map = friendService.getPersonalBizcardInfo(QyesApp.curAccount);
					if (map == null) {
						if (!Utils.networkAvailable(DetailConfigActivity.this)) {
							Toast.makeText(DetailConfigActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
							return;
						} else {
							// On success the fetched card is saved through
							// GetAccoutInfoAsyncTask.addOrUpdateBizcardInfo under
							// "person_bizcard", and null is returned. An unusable response, a
							// missing or non-"true" result, or an exception returns the localized
							// failure text instead. So null is the signal for onPostExecute to
							// open the editor.
							new AsyncTask<Void, Void, String>() {
								// This local dialog shadows the activity's progressDialog field,
								// so it does not interfere with the reset dialog.
								private ProgressDialog progressDialog;

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									progressDialog = new ProgressDialog(DetailConfigActivity.this);
									progressDialog.setMessage(getResources().getString(R.string.waiting));
									progressDialog.show();
								}

								@Override
								protected String doInBackground(Void... params) {
									try {
										HttpResponse httpResponse = WebsiteServiceInvoker.getUserCardInfo(QyesApp.curAccount,
												null);
										if (HttpUtil.isAvaliable(httpResponse)) {
											String result = EntityUtils.toString(httpResponse.getEntity());
											JSONObject jsonObj = new JSONObject(result);
											if (jsonObj.has("result")) {
												if ("true".equals(jsonObj.getString("result"))) {
													GetAccoutInfoAsyncTask task = new GetAccoutInfoAsyncTask();
													task.addOrUpdateBizcardInfo(jsonObj, null, QyesApp.qyescode,
															QyesApp.curAccount, DetailConfigActivity.this, "person_bizcard");
													return null;
												}
											}
										}
									} catch (Exception e) {
										// The message is converted with String.valueOf, since the
										// exception may have no message.
										Log.e("DetailConfigActivity", String.valueOf(e.getMessage()));
									}
									return getResources().getString(R.string.failed);
								}

								@Override
								protected void onPostExecute(String result) {
									progressDialog.dismiss();
									super.onPostExecute(result);
									if (result == null) {
										intentToBizcardEditActivity();
									} else {
										Toast.makeText(DetailConfigActivity.this, result, Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();

						}
						// Returning here means the editor opens only from onPostExecute after a
						// successful fetch, never straight away.
						return;
					} else {
						intentToBizcardEditActivity();
					}
				}
			}

			// Opens the editor on the user's own card. The result arrives in onActivityResult
			// under TO_EIDT_BIZCARD_REQUEST_CODE.
			public void intentToBizcardEditActivity() {
				Intent intent = new Intent();
				intent.setClass(DetailConfigActivity.this, BizcardEditActivity.class);
				intent.putExtra("fLoginId", QyesApp.curAccount);
				intent.putExtra("isMyself", true);
				startActivityForResult(intent, TO_EIDT_BIZCARD_REQUEST_CODE);
			}
		});

		// Each remaining row simply starts its target activity with no extras and no result
		// expected.
		this.toContact = (RelativeLayout) this.findViewById(R.id.toContact);
		this.toContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DetailConfigActivity.this, ContactMatchActivity.class);
				startActivity(intent);
			}
		});

		this.toNotice = (RelativeLayout) this.findViewById(R.id.toNotice);
		this.toNotice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DetailConfigActivity.this, NoticeActivity.class);
				startActivity(intent);
			}
		});

		this.toFont = (RelativeLayout) this.findViewById(R.id.toFont);
		this.toFont.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DetailConfigActivity.this, FontActivity.class);
				startActivity(intent);
			}
		});

		this.toBackground = (RelativeLayout) this.findViewById(R.id.toBackground);
		this.toBackground.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DetailConfigActivity.this, BackImageActivity.class);
				startActivity(intent);
			}
		});

		this.toLanguage = (RelativeLayout) this.findViewById(R.id.toLanguage);
		this.toLanguage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DetailConfigActivity.this, LanguageActivity.class);
				startActivity(intent);
			}
		});
		this.toClearCache = (RelativeLayout) this.findViewById(R.id.toClearCache);
		this.toClearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DetailConfigActivity.this, ClearCacheActivity.class);
				startActivity(intent);
			}
		});

		this.toDefaultConfig = (Button) this.findViewById(R.id.toDefaultConfigBtn);
		this.toDefaultConfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reset runs only after confirmation. The negative button just closes the
				// dialog.
				new AlertDialog.Builder(DetailConfigActivity.this)
						.setTitle(getResources().getString(R.string.config_dialog_tittle))
						.setMessage(
								getResources().getString(R.string.config_dialog_defaultconfig_content))
						.setPositiveButton(getResources().getString(R.string.config_dialog_yes_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The progress dialog is shown and dismissed within this
										// same click handler on the UI thread.
										progressDialog = new ProgressDialog(DetailConfigActivity.this);
										progressDialog.setMessage(getResources().getString(
												R.string.help_text_waitting));
										progressDialog.show();

										// 清空所有的配置值
										SharedPreferences datas = getSharedPreferences("shangtan_cn",
												MODE_PRIVATE);
										// Removes the notice, font and background keys, and sets
										// the two contact flags in memory to "1". The language key
										// is then overwritten with the phone's current language,
										// and setLocale is stored as true.
										SharedPreferences.Editor editor = datas.edit();
										editor.remove("shangtanNoticeFlag");
										editor.remove("shangquanNoticeFlag");
										editor.remove("soundNoticeFlag");
										editor.remove("shockNoticeFlag");
										editor.remove("fontFlag");
										editor.remove("fontStyle");
										editor.remove("currentBackImage");
										QyesApp.autoMatchContact = "1";
										QyesApp.allowSearchPhone = "1";

										Resources resources = getResources(); // 获得res资源对象
										// This is a fresh Configuration carrying only the locale,
										// and it is applied to this activity's resources further
										// down.
										Configuration config = new Configuration(); // 获得设置对象
										config.locale = Utils.getMobileLanguage(); // 手机系统语言
										QyesApp.language = Utils.getMobileLanguage().toString();
										editor.putString("language", QyesApp.language);
										editor.putBoolean("setLocale", true);
										editor.commit();
										// The server sync runs off the UI thread because it is a
										// network call. A failure is only printed, and the local
										// reset goes ahead either way.
										new Thread(new Runnable() {

											@Override
											public void run() {
												try {
													Map<String, Object> datas = new HashMap<String, Object>();
													datas.put("loginId", QyesApp.curAccount);
													datas.put("autoMatchcContacts", "1");
													datas.put("allowSearchPhone", "1");
													WebsiteServiceInvoker.synUserSetting(datas);
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										}).start();

										resources.updateConfiguration(config, resources.getDisplayMetrics()); // 应用语言设置

										progressDialog.dismiss();

										// The package's launch intent with CLEAR_TOP restarts the
										// app at its launcher activity. If that activity is
										// already in the task, the activities above it are
										// removed.
										Intent intent = getBaseContext().getPackageManager()
												.getLaunchIntentForPackage(getBaseContext().getPackageName());
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);// 重新启动
									}
								})
						.setNegativeButton(getResources().getString(R.string.config_dialog_cancel_btn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();

			}
		});

	}

	@Override
	protected void onResume() {
		// 显示指南框
		if (popupWindow == null && !this.isFinishing()) {
			// The guide check is posted 500 ms after resume, and only when no popup is open.
			// mHandler handles it as message 0.
			this.mHandler.sendEmptyMessageDelayed(0, 500);
		}

		super.onResume();
	}

	/**
	 * Re-checks isFinishing, because the activity may have started closing during the 500 ms
	 * delay.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (!DetailConfigActivity.this.isFinishing()) {
					DetailConfigActivity.this.promptWindow();
				}
				break;
			}
		}
	};

	private void promptWindow() {
		if (MyPreferences.activityIsGuided(this, this.getClass().getName())) {
		}
	}

	/**
	 * 提示弹出框
	 */
	private void promptPopupWindow() {
		// Inflates the guide layout and anchors it on ll_detailconfig. Tapping the image, tapping
		// the taste button or pressing back each dismiss it the same way: dismiss, null the field,
		// and record the class name as guided in MyPreferences. The null check stops a second
		// dismissal.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_prompt_detailconfig, null);

		popupWindow = MyPopupWindow.createPromptPopupWindow(this, ll_detailconfig, view, false);

		ImageView imgView = (ImageView) view.findViewById(R.id.imgDetailConfig);
		imgView.setBackgroundResource(R.drawable.bg_detailconfig);
		imgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(), DetailConfigActivity.this.getClass()
							.getName());
				}
			}
		});

		Button btnTaste = (Button) view.findViewById(R.id.btn_detailconfig_taste);
		btnTaste.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null) {
					popupWindow.dismiss();
					popupWindow = null;
					MyPreferences.setIsGuided(getApplicationContext(), DetailConfigActivity.this.getClass()
							.getName());
				}
			}
		});

		// 监听窗口中的返回键事件
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
						MyPreferences.setIsGuided(getApplicationContext(), DetailConfigActivity.this
								.getClass().getName());
					}

				}
				// Returning false lets the back key event continue to other handlers.
				return false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open guide popup and marks it as guided. If no popup is open, back
		// returns changeHead with RESULT_OK and finishes. super.onKeyDown is called in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(), DetailConfigActivity.this
						.getClass().getName());
			} else {
				Intent intent = new Intent();
				intent.putExtra("changeHead", changeHead);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, or a null data intent, leaves changeHead at its previous value.
		if (resultCode == RESULT_OK && requestCode == TO_EIDT_BIZCARD_REQUEST_CODE) {
			if (data != null) {
				changeHead = data.getBooleanExtra("changeHead", false);
			}
		}
	}

}

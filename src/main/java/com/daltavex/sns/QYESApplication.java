/*
 * Sets up process-wide state when the app starts and exposes it through static accessors. onCreate
 * starts JPush if PUSH_TYPE selects it and creates the external app directory with a .nomedia
 * entry. It also builds a main-looper Handler that turns message codes into a logout screen, a
 * toast or a form-conflict screen, applies the saved or device language, and restores the saved
 * environment outside release mode, then sets up the database, screen size and image loader.
 * getInstance, getGlobalHandler and the screen size getters are only meaningful after onCreate has
 * run. logoutDialog clears the session held in QyesApp and returns to the login screen.
 */
package com.daltavex.sns;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.LogoutDialogActivity;
import com.daltavex.sns.activity.ModifyFormConflictActivity;
import com.daltavex.sns.db.DatabaseManager;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.ExceptionHandler;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.igexin.sdk.PushManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalHttp;

import org.json.JSONObject;

public class QYESApplication extends Application {
	
	/**
	 * Set in onCreate; until then it is null, so getInstance and the static helpers that depend on
	 * it must not be used earlier.
	 */
	private static QYESApplication mInstance = null;
	/**
	 * Both dimensions are filled once in onCreate from the default display, in pixels, for
	 * whatever orientation the device has at that moment.
	 */
	private static int screenHeight;
	private static int screenWidth;
	/**
	 * Created in onCreate on the main looper; showSimpleToast and any sender of the -100, -200 or
	 * -300 codes need it to be non-null.
	 */
	private static Handler globalHandler;

	public boolean m_bKeyRight = true;

	// 微信分享接口
	public IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);

	// 悬浮窗口的布局参数，所有 FloatView 共用
	private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

	/**
	 * Returns the same LayoutParams instance on every call, so a change made by one caller is seen
	 * by every other user.
	 */
	public WindowManager.LayoutParams getWindowParams() {
		return windowParams;
	}

	/**
	 * 按 charset 编码读取应答文本的 FinalHttp
	 */
	public static FinalHttp getFinalHttp(String charset) {
		// A new FinalHttp is built on each call, so every caller gets its own instance with its
		// own charset setting.
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.configCharset(charset);
		return finalHttp;
	}
	
	public static Handler getGlobalHandler(){
		return globalHandler;
	}
	
    public static void showSimpleToast(String info){
    	// Posts code -200 to the global handler so the toast appears on the main thread even when
    	// called from a background thread; onCreate must have created the handler first.
    	Message msg = new Message();
    	msg.arg1 =-200;
    	msg.obj = info;
    	getGlobalHandler().sendMessage(msg);
    }

	/**
	 * 显示 “在其它地方已登陆” 对话框
	 * 
	 * @param context
	 * @param msg
	 */
	public void logoutDialog(final Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.create();
		// The dialog cannot be cancelled, so the only way out is the OK button, which always
		// performs the logout below.
		builder.setCancelable(false);
		
		String tipMsg = msg;
		// A message of the form INVALID|{json} is split on the pipe and its deviceInfo and
		// modifiedDate fill invalid_token_tip; with any other split count, or if the JSON fails to
		// parse, the raw msg text is shown unchanged, and a null or non-INVALID msg shows the
		// generic logout_tip.
		if(msg != null && msg.startsWith("INVALID")){
			String[] infos = msg.split("\\|");
			if(infos.length == 2){
				try {
					JSONObject jsonObj = new JSONObject(infos[1]);
					String deviceInfo = jsonObj.getString("deviceInfo");
					// An empty deviceInfo is shown as UNKNOWN, e.g.
					// {"deviceInfo":"","modifiedDate":"t"} gives the tip with t as the time and
					// UNKNOWN as the device.
					if(Utils.isEmpty(deviceInfo)){
						deviceInfo = "UNKNOWN";
					}
					String loginTime = jsonObj.getString("modifiedDate");
					tipMsg = I18NUtil.getMessage(R.string.invalid_token_tip, loginTime, deviceInfo);
				} catch (Exception e) {
				}
			}
		}else{
			tipMsg = context.getResources().getString(R.string.logout_tip)
					.toString();
		}
     	
		builder.setMessage(tipMsg)
				.setPositiveButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Clearing the account and token in the shared QyesApp state ends
								// the session before the login screen is opened.
								QyesApp.curAccount = null;
								QyesApp.token = null;
								// Stops whichever push service PUSH_TYPE selects, and stopPush
								// records that push was turned off.
								if (QyesApp.PUSH_TYPE == QyesApp.JPUSH) {
									JPushInterface.stopPush(getApplicationContext());
								} else {
									PushManager.getInstance().turnOffPush(context);
								}
								QyesApp.stopPush = true;
								// Resets the tab selection to the first radio button so the next
								// session opens on it.
								QyesApp.radioBtnId = R.id.activity_group_radioButton0;
								
								dialog.dismiss();
								
								// Only the saved password is removed; the other values in the
								// APP_SHARES preferences are kept.
								SharedPreferences sharedPref = getSharedPreferences(QyesApp.APP_SHARES,Context.MODE_PRIVATE);
								sharedPref.edit().remove("password").commit();
								CacheUtil.clearCache();
								Intent intent = new Intent(context, LoginActivity.class);
								// NEW_TASK is needed because startActivity here runs on the
								// Application, which has no task of its own.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								// The calling screen is finished only when context is an Activity;
								// for other contexts nothing is closed.
								if(context instanceof Activity){
									((Activity)context).finish();
								}
							}
						});
		builder.show();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// 极光推送
		if (QyesApp.PUSH_TYPE == QyesApp.JPUSH) {
			// JPush is set up only when PUSH_TYPE is JPUSH; with the default GETUI value this
			// whole block is skipped.
			if (QyesApp.debug) {
				JPushInterface.setDebugMode(true); // 设置开启日志,发布时请关闭日志
			} else {
				JPushInterface.setDebugMode(false);
			}
			JPushInterface.init(this); // 初始化 JPush
		}

		// Must be set before the handler below is built, since that code reads
		// mInstance.getMainLooper().
		mInstance = this;

		// The directory is on external storage, and a .nomedia entry is made with mkdirs both when
		// the directory is new and when it exists without one, which keeps media scanning out of
		// it.
		String appDir = QyesApp.getAppDir();
		// 设置应用程序目录
		if (!new File(appDir).exists()) {
			// If mkdirs fails, neither the directory nor the .nomedia entry is created on this
			// start.
			if (new File(appDir).mkdirs()) {
				String nomedia = appDir + File.separator + ".nomedia";
				new File(nomedia).mkdirs();
			}
		} else {
			if (!new File(appDir + File.separator + ".nomedia").exists()) {
				String nomedia = appDir + File.separator + ".nomedia";
				new File(nomedia).mkdirs();
			}
		}
		
		// Bound to the main looper so toasts and startActivity run on the main thread, whichever
		// thread sent the message.
		globalHandler = new Handler(mInstance.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
			super.handleMessage(msg);
				ActivityManager manager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);	  
				// Only the top task is read so the -100 case can tell whether the logout screen is
				// already in front; with no task, an empty ComponentName is used and the name
				// checks below compare against empty strings.
				List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
				ActivityManager.RunningTaskInfo cinfo =runningTasks.isEmpty() ? null : runningTasks.get(0);  
				ComponentName component =cinfo != null ? cinfo.topActivity : new ComponentName("", "");
			    String classname = component.getClassName();
			    String packageName = component.getPackageName();
				// Code -100 opens LogoutDialogActivity with msg.obj as its text, but does nothing
				// when that activity is already on top, so repeated logout messages do not stack
				// screens.
				if(msg.arg1 == -100){
					if (packageName.equals("com.daltavex.sns")&& classname.equals(LogoutDialogActivity.class.getName())) {
					} else {
						Intent intent = new Intent(mInstance,LogoutDialogActivity.class);
						intent.putExtra("msg", msg.obj.toString());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}else if( msg.arg1 == -200) {
					Toast.makeText(mInstance.getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT).show();
				}else if(msg.arg1 == -300){
					Intent intent = new Intent(mInstance,ModifyFormConflictActivity.class);
					intent.putExtra(QyesApp.UPDATE_MSG_FLAG,"true");
					// Code -300 expects msg.obj as "rootMsgIdentity,formName": for example
					// "r1,Order" yields rootMsgIdentity r1 and formName Order, so the text must
					// contain a comma.
					String rootMsgIdentity = msg.obj.toString().split(",")[0];
					String formName = msg.obj.toString().split(",")[1];
					intent.putExtra("formName", formName);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("rootMsgIdentity",rootMsgIdentity);
					startActivity(intent);
				}
			}
		};
		
		// 从SharesPreference中读出设定的语言,如果用户没有设定过语言，只取手机的语言。
		SharedPreferences sharedPref = getSharedPreferences(QyesApp.APP_SHARES,Context.MODE_PRIVATE);
		// A saved language wins, otherwise the device language is used. Only the strings for
		// zh_CN, en and zh_TW set a locale; any other value leaves config.locale unset but is
		// still stored in QyesApp.language.
		String language = sharedPref.getString("language", Utils.getMobileLanguage().toString());
		if (language != null) {
			Configuration config = new Configuration();
			// 国际化
			if (language.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
				config.locale = Locale.SIMPLIFIED_CHINESE;
			} else if (language.equals(Locale.ENGLISH.toString())) {
				config.locale = Locale.ENGLISH;
			}else if(language.equals(Locale.TRADITIONAL_CHINESE.toString())){
				config.locale = Locale.TRADITIONAL_CHINESE;
			}
			QyesApp.language = language;
			getResources().updateConfiguration(config,getResources().getDisplayMetrics());
		}
		// 初始化环境,在不是release模式下
		if (!"release".equals(QyesApp.devMode)) {
			// Outside release mode, the first run stores the key EnvironmentManager currently
			// reports, and later runs switch back to the stored key so the chosen environment
			// survives restarts; with the default devMode of release this is skipped.
			String currentEnv = sharedPref.getString("currentEnv", null);
			Log.e("", "currentEnv=" + currentEnv);
			if (currentEnv == null) {
				sharedPref.edit().putString("currentEnv",EnvironmentManager.getInstance().getCurrentEnvironmentKey()).commit();
			} else {
				EnvironmentManager.getInstance().switchEnvironment(currentEnv);
			}
		}
		
		// 非调试模式时
		if (!QyesApp.debug) {
			// 自定义异常捕获
			ExceptionHandler exceptionHandler = ExceptionHandler.getInstance();
			// The custom ExceptionHandler is set up only when QyesApp.debug is false, which is its
			// default.
			exceptionHandler.init(getApplicationContext());
		}
		// 初始化数据库
		DatabaseManager.init();
		// 初始化屏幕宽度和高度
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		setScreenWidth(wm.getDefaultDisplay().getWidth());
		setScreenHeight(wm.getDefaultDisplay().getHeight());
		
		// 图片加载的配置
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	    .diskCacheFileNameGenerator(new Md5FileNameGenerator())//将保存的时候的URI名称用MD5 加密
	    .memoryCache(new WeakMemoryCache())//内存缓存的一种，就是利用了图片的弱引用到内存中
	    .diskCacheSize(50 * 1024 * 1024)// 磁盘缓存的最大值
	    .diskCacheFileCount(3000)//可以缓存的文件数量 
	    .writeDebugLogs() // Remove for release app
	    .build();
	    // 全局初始化此配置
	    ImageLoader.getInstance().init(config);
	    // getCacheDir4Universal creates the ImgCache4Universal directory under the app directory
	    // if it is missing.
	    StorageUtils.getOwnCacheDirectory(this,
	    QyesApp.getCacheDir4Universal());

	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static QYESApplication getInstance() {
		return mInstance;
	}

	/**
	 * Falls back to "unknown" if looking up this package's info throws NameNotFoundException.
	 */
	public String getVersionName() {
		String s = "unknown";
		try {
			s = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static void setScreenWidth(int screenWidth) {
		QYESApplication.screenWidth = screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static void setScreenHeight(int screenHeight) {
		QYESApplication.screenHeight = screenHeight;
	}

	
	/**
	 * One shared slot for handing an object between activities: each set overwrites the previous
	 * value and get does not clear it, so a reader can see a value left by an earlier transfer.
	 */
	private Object parameter ;
	
	/**
	 * 设置activity之间传递的参数。
	 * @param parameter
	 */
	public void setParameter4transferActivity(Object parameter){
		this.parameter = parameter;
	}
	
	/**
	 * 获取activity之间传递的参数。
	 * @return
	 */
	public Object getParameter4transferActivity(){
		return this.parameter;
	}

}

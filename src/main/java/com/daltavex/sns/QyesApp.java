/*
 * Holds session and configuration values as static fields shared across the app, plus helpers that
 * read or persist them. curAccount and token are cleared by the logout dialog in QYESApplication.
 * The phone number is kept in the APP_SHARES preferences rather than in memory. getAppConfig
 * stores the fetched configuration under tabMenuList, and setAppConfig parses such a JSON string
 * into formList and the SCBL and SFWJ source codes. The brand checks compare fixed strings, so
 * only isShangTan returns true, and the path helpers build folders under external storage.
 */
package com.daltavex.sns;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.service.invoke.AppApiService;
import com.daltavex.sns.util.ApiUtil;
import com.daltavex.sns.util.MyMediaPlayer;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.http.client.CookieStore;

/**
 * 应用参数
 * 
 * 
 */
public class QyesApp {

	// 版本号
	public static String version;

	public static String JSESSIONID;
	public static String qyescode;
	public static String empContactId;
	public static String curAccount;// 当前用户帐号
	public static String employeeName;
	public static String daltavexCompanyId;
	public static String token;
	public static CookieStore cookieStore;
	public static String autoSyncContacts; // 是否自动同步通讯录
	public static String allowSearchPhone;// 允许检索手机号码
	public static final int NEWS_COUNT_EACH = 10;// 咨询每页行数
	public static final int ATTACH_SIZE = 1000;
	public static final int APPROVAL_SIZE = 80;
	public static final String _vt = "shangtan";// 微信分享参数
	
	/**
	 * Only a copy of the last value read: getMyPhoneNumber reloads it from preferences on each
	 * call, and setMyPhoneNumber writes preferences without touching this field.
	 */
	private static String myPhoneNumber;
	
	/**
	 * 获取当前用户的手机号码
	 * @return
	 */
	public static String getMyPhoneNumber(){
		// Needs QYESApplication.getInstance() to be non-null, that is, the application's onCreate
		// has run; returns null when no number has been saved.
		myPhoneNumber = QYESApplication.getInstance().getSharedPreferences(APP_SHARES, Context.MODE_PRIVATE).getString("myPhoneNumber",null);
		return myPhoneNumber;
	}
	
	/**
	 * 将当前用户的手机号码保存。
	 * @param myPhoneNumber
	 */
	public static void setMyPhoneNumber(String myPhoneNumber){
		SharedPreferences datas = QYESApplication.getInstance().getSharedPreferences(APP_SHARES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = datas.edit();
		editor.putString("myPhoneNumber", myPhoneNumber);
		// commit writes synchronously, so the number is stored when this method returns.
		editor.commit();
	}

	// 自动匹配联系人入库
	public static String autoMatchContact;

	// 保存应用程序设置
	public static final String APP_SHARES = "shangtan_cn";
	// 应用请求地址
	public static final String APP_ROUTE_URL_CONFIG = "app_route_url_config";
	// 微博APP_KEY
	public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";

	// 文件上传下载请求地址
	public static final String APPFILE_ROUTE_URL_CONFIG = "appfile_route_url_config";
	// 请求地址配置
	public static final String ROUTES = "routes";
	public static final String UPDATE_MSG_FLAG = "updateMsg";
	// 注销标志
	public static final String LOGOUT_FLAG = "logout_flag";
	/**
	 * JPUSH and GETUI are the values PUSH_TYPE is compared with; with GETUI, onCreate skips JPush
	 * setup and the logout dialog turns off PushManager instead.
	 */
	public static int JPUSH = 0;
	public static int GETUI = 1;

	// 用于区分使用 极光推送还是个推
	public static int PUSH_TYPE = GETUI;

	/**
	 * Suffix of the per-account key built by getKeyOfLastTimeForFriend.
	 */
	private static final String LASTTIME_FOR_FRIEND = "lastTime";

	public static String TUWEN = "图文";
	public static String CHAT = "聊天";
	public static String ARTICLE_LINK = "原文链接";
	public static String RELATED_PRODUCT = "关联产品";
	public static String SUMMARY = "摘要";
	public static String COVER = "封面图片";
	public static String PICTURE_LIST = "图片列表";
	public static String TITLE = "标题";

	// 动弹编辑框
	public static EditText contentEditText;
	// 新闻搜索框
	public static LinearLayout newsSearchLayout;

	// 默认选的是第0个
	public static int radioBtnId = R.id.activity_group_radioButton0;

	public static String rootMsgIdentity = "";
	public static boolean stopPush = false;
	/**
	 * Taken from the device language when the class loads; QYESApplication.onCreate overwrites it
	 * with the saved or device language string.
	 */
	public static String language = Utils.getMobileLanguage().toString();
	public static boolean american = false;
	/**
	 * While false, onCreate turns JPush debug logging off and sets up the custom ExceptionHandler.
	 */
	public static boolean debug = false;

	// 语音播放
	public static MyMediaPlayer player=null;
	public static int currentMusicVolume = 0;

	public static boolean isPrivateCloud=false;
	public static final String baiduKey = "YOUR_BAIDU_MAP_KEY";//百度地图API Key
    public static String defaultEnvironment = "product"; //默认环境
    /**
     * Compared with "release" in QYESApplication.onCreate; any other value turns on restoring the
     * saved environment.
     */
    public static String devMode = "release"; // debug(测试模式),release(正式发布模式)
    
	// 品牌开关：本版本为"shangtan"(商谈)，其它品牌的分支都不运行
	public static boolean isShangTan() {
		// Each brand check compares two fixed literals, so this one returns true and every other
		// brand check returns false.
		return "shangtan".equals("shangtan");
	}

	// 鲜贝
	public static boolean isXianBei() {
		return "shangtan".equals("dlk_xb");
	}

	// 商票行
	public static boolean isShangPiaoHang() {
		return "shangtan".equals("dlk_sph");
	}

	// 心院(大楼客医疗)
	public static boolean isDlkHeart() {
		return "shangtan".equals("dlk_heart");
	}

	public static boolean isDoulaikan() {
		return "shangtan".equals("doulaikan");
	}

	// 微纱
	public static boolean isWeiSha() {
		return "shangtan".equals("dlk_weisha");
	}

	// 好修
	public static boolean isHowFix() {
		return "shangtan".equals("dlk_howfix");
	}

	// 心院里主公司中的角色(mainCompanyRole)：1医生 2患者 3助理
	public static boolean isDoctor() {
		// Because isDlkHeart returns false, isDoctor, isPatient and isAssistant all return false
		// whatever mainCompanyRole holds.
		return isDlkHeart() && "1".equals(mainCompanyRole);
	}

	public static boolean isPatient() {
		return isDlkHeart() && "2".equals(mainCompanyRole);
	}

	public static boolean isAssistant() {
		return isDlkHeart() && "3".equals(mainCompanyRole);
	}

	// 注销标志
	public static boolean isLogout = false;
	// 名片上是否显示店铺入口
	public static boolean isneedShowDianpu = false;
	// 主公司(默认组织)的商招码及当前用户在其中的角色
	public static String mainCompany;
	/**
	 * Compared as "1".equals(mainCompanyRole) and similar, so a null role gives false rather than
	 * an exception.
	 */
	public static String mainCompanyRole;
	// 所属的行业公司(getOwnerCompany)
	public static String ownerCompany;
	// 服务端多语言文字的语言键
	public static String loc = "zh-Hans";
	// 上传病历(SCBL)、随访问卷(SFWJ)表单的 sourceCode，由应用配置得到
	public static String SCBLsourceCode = "";
	public static String SFWJsourceCode = "";
	// 广场配置在 SPUtilsForCommon 中的键
	public static final String squrearrayforshangquan = "squrearrayforshangquan";
	// 视频会议创建者编号
	public static String zhumuUserCode;
	// "+"菜单中的表单项(由应用配置 tabMenuList 的 formMenu 得到)
	public static List<Map<String, String>> formList = new ArrayList<Map<String, String>>();

	/**
	 * 从服务端取应用配置，存入 shangtan_cn 的 tabMenuList（取不到时不变）
	 */
	public static void getAppConfig(Activity activity) {
		// Replaces tabMenuList only when checkErr reports no error and the content is non-null;
		// otherwise the earlier stored value is kept.
		ApiMsg msg = AppApiService.getAppConfig();
		if (!ApiUtil.checkErr(msg) && msg.getOrContent() != null) {
			activity.getSharedPreferences(APP_SHARES, Context.MODE_PRIVATE).edit()
					.putString("tabMenuList", msg.getOrContent()).commit();
		}
	}

	/**
	 * 解析应用配置：formMenu 的每一项成为 formList 的一行(各字段原样，title 按 loc 取出放入 "loc")；
	 * key 为 SCBL/SFWJ 的项记下其 sourceCode
	 */
	public static void setAppConfig(String config, Activity activity) {
		// Cleared before parsing, so a config without a usable formMenu array leaves formList
		// empty; the SCBL and SFWJ codes are not reset and keep earlier values if absent.
		formList.clear();
		try {
			JSONArray menus = new JSONObject(config).getJSONArray("formMenu");
			for (int i = 0; i < menus.length(); i++) {
				JSONObject menu = menus.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				// Every field is copied with getString, so a nested object such as title is stored
				// as its JSON text.
				for (Iterator<String> it = menu.keys(); it.hasNext();) {
					String key = it.next();
					map.put(key, menu.getString(key));
				}
				if (menu.has("title")) {
					// Example: title {"zh-Hans":"A","en":"B"} with loc zh-Hans puts "A" under
					// "loc"; a missing language gives an empty string, and a title that is not an
					// object throws JSONException.
					map.put("loc", menu.getJSONObject("title").optString(loc));
				}
				// A later SCBL or SFWJ item overwrites an earlier one's sourceCode.
				if ("SCBL".equals(map.get("key"))) {
					SCBLsourceCode = map.get("sourceCode");
				} else if ("SFWJ".equals(map.get("key"))) {
					SFWJsourceCode = map.get("sourceCode");
				}
				formList.add(map);
			}
		} catch (JSONException e) {
			// Parsing stops at the first JSON error, and the entries already added to formList
			// stay.
			e.printStackTrace();
		}
	}

	/**
	 * 获取缓存于内存中的朋友通信录的时间戳的key
	 * 
	 * @return
	 */
	public static String getKeyOfLastTimeForFriend() {
		// With curAccount "u1" the key is "u1-lastTime"; a null curAccount gives "null-lastTime".
		return curAccount + "-" + LASTTIME_FOR_FRIEND;
	}

	/**
	 * 从内存中缓存的最新的Message
	 */
	public static Map<String, String> memoCache = new HashMap<String, String>();

	public static String getImagesDir() {
		// Creates the images folder under the app directory if missing and returns the path
		// whether or not mkdirs succeeded.
		String path = getAppDir() + File.separator + "images";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	public static String getAppDir() {
		// Joins the external storage root with APP_SHARES, so the folder shares its name with the
		// preferences file; nothing is created here.
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + APP_SHARES;
		return path;
	}

	public static String getCacheDir() {
		// Only builds the path; unlike getImagesDir and getCacheDir4Universal, it does not create
		// the directory.
		String path = getAppDir() + File.separator + "ImgCache";
		return path;
	}

	/**
	 * 用于universal-image-loader作为磁盘缓存
	 * @return
	 */
	public static String getCacheDir4Universal() {
		
		// Creates the directory if missing; QYESApplication.onCreate calls this while setting up
		// the image loader.
		String path = getAppDir() + File.separator + "ImgCache4Universal";
		if(!new File(path).exists()){
			new File(path).mkdirs();
		}
		return path;
	}
}

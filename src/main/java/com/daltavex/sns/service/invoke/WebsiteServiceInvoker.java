/*
 * Builds request URLs for the website server's endpoints and sends them through HttpUtil, with one
 * static method per server action and no instance state. Every URL starts from the current
 * environment's server address, looked up from EnvironmentManager on each call. The address is
 * followed by an endpoint path, the action or service and method names, the caller's parameters,
 * and a fixed parameter string from RequestInvokeHelper. That fixed string is the simple set, the
 * login set, or the no-login set keyed by an account. Private helpers assemble the shared prefix
 * for each server module, and several of them also read the static QyesApp.curAccount at call
 * time. Most methods return the raw HttpResponse for the caller to parse; a few parse it
 * themselves and return a string, and downloadApk queues a file with the system download manager
 * instead.
 */
package com.daltavex.sns.service.invoke;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 调用官网服务
 * 
 * <p><strong>主要功能说明：</strong></br>
 * <li>该类用于调用官网已存在的接口</li>
 */
public class WebsiteServiceInvoker {
	
	/**
	 * Reads the environment selected in EnvironmentManager on every call, so switching
	 * environments changes every URL built afterwards without any cached copy to reset.
	 */
	public static String getWebsiteServerURL()
	{
		return EnvironmentManager.getInstance().getCurrentEnvironment().getWebsiteServerURL();
	}
	
	/**
	 * Same lookup as getWebsiteServerURL, but it returns the environment's base URL rather than
	 * its server URL.
	 */
	public static String getWebsiteBaseURL() {
		return EnvironmentManager.getInstance().getCurrentEnvironment().getWebsiteBaseURL();
	}
	
	/**
	 * 官网服务的入口（拼在服务器地址之后）
	 */
	public static String getBaseStr() {
		return "shangtanservice.do";
	}
	
	/**
	 * 官网心院服务的 URL
	 */
	public static String getDlkHeartServiceBaseURL(String method) {
		// Example: method "list" yields the server address +
		// "/shangtanservice.do?_s=dlkHeart&_m=list" followed by the simple fixed parameters. The
		// method name is inserted exactly as passed, with no encoding.
		return getWebsiteServerURL() + "/" + getBaseStr() + "?_s=dlkHeart&_m=" + method + RequestInvokeHelper.getSimpleFixedParams();
	}
	
	
	/**
	 * 各个版本的设置界面，点击按钮之后，返回服务端设置好默认的背景图片
	 * @param datas
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse downloadBackgroundImage(Map<String, Object> datas) throws Exception
	{
		// The caller's map becomes the POST body; the URL carries only the action and the simple
		// fixed parameters.
		String url = getWebsiteServerURL() + "/mobiledown.do?action=downpicture" + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfPost(url, datas);
	}
	
	/**
	 * 在反馈界面，提交反馈意见
	 * @param datas
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse postFeedback(Map<String, Object> datas) throws Exception
	{
		// Feedback fields travel in the POST body from the caller's map, so this method adds
		// nothing of its own beyond the action and fixed parameters.
		String url = getWebsiteServerURL() + "/feedback.do?action=mobileFeedback" + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfPost(url, datas);
	}
	
	public static HttpResponse uploadErrorLog(HashMap<String, Object> data) throws Exception
	{
		// Same shape as postFeedback, pointed at the errorLog action, with the caller's HashMap
		// posted as the body.
		String url = getWebsiteServerURL() + "/errorLog.do?action=addErrorLog" + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfPost(url, data);
	}
	
	public static HttpResponse getFormTypes(String tQyescode) throws Exception
	{
		// The company code is sent in the query string under the name companyid, and the request
		// is a GET with no body.
		String url = getWebsiteServerURL() + "/mobile.do?action=getFormTypes&companyid=" + tQyescode + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 服务端请求登录
	 * @param loginId 登录账号(邮箱或者手机号)
	 * @param password 登录密码
	 * @param device 设备标识
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse login(String loginId, String password, String device) throws Exception
	{
		// Login id, password and device each pass through Utils.encodeURLParam before being
		// joined. The encoded login id is also what getNoLoginFixedParams receives, because this
		// call uses the no-login parameter set.
		String url = getWebsiteServerURL()
				+ "/shangtanservice.do?_s=account&_m=login&user="
				+ Utils.encodeURLParam(loginId)
				+ "&pwd="
				+ Utils.encodeURLParam(password)
				+ "&token_mode=true&device="
				+ Utils.encodeURLParam(device)
				+ RequestInvokeHelper.getNoLoginFixedParams(Utils.encodeURLParam(loginId));
		return HttpUtil.postDataOfGet(url);
	}
	
	public static HttpResponse getUserInfoByLoginId(String loginId) throws Exception
	{
		// This method encodes with the one-argument URLEncoder.encode, which uses the platform
		// default charset. It then passes the unencoded login id to getNoLoginFixedParams, whereas
		// login passes the encoded one.
		String url = getWebsiteServerURL() + "/user.do?action=getUserInfoByLoginId&loginname=" + URLEncoder.encode(loginId) + RequestInvokeHelper.getNoLoginFixedParams(loginId);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 获取下载地址(老版本）
	 * @return
	 * @throws Exception
	 */
	@Deprecated
	public static HttpResponse checkUpdate4Android_old(int version) throws Exception
	{
		// The version number is appended as an int, and the no-login fixed parameters get an empty
		// account.
		String url = getWebsiteServerURL() + "/versionUpdate.do?action=checkUpdate4Android&curVersionCode=" + version + RequestInvokeHelper.getNoLoginFixedParams("");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 检测应用是否有新版本
	 * @return
	 * @throws Exception
	 */
	public static String checkUpdate4Android(int version, String loginId) throws Exception
	{
		// Concatenating a null loginId writes the text null, giving "&loginId=null", and the
		// following replaceAll strips that pair. The pattern contains no regex metacharacters, so
		// it matches literally, and any real login id stays untouched.
		String url = getWebsiteServerURL() + "/mobiledown.do?action=checkUpdate4Android&version=" + version +"&loginId="+loginId + RequestInvokeHelper.getNoLoginFixedParams("");
		//未登录时去掉loginId参数
		url = url.replaceAll("&loginId=null", "");
		// The body is returned as raw text for the caller to interpret. A null response becomes an
		// empty string, while an exception from the request or from reading the entity propagates
		// to the caller.
		HttpResponse res = HttpUtil.postDataOfGet(url);
		String response = (res != null ? EntityUtils.toString(res.getEntity()) : "");
		return response;
	}
	
	
	/**
	 * 系统自带下载器下载应用
	 * 
	 * 	1.支持断点续传
	 * 	2.版本升级
	 * 
	 * @param context
	 * @param fileName 本地存储的文件名字
	 * @return
	 */
	@SuppressLint("NewApi")
	public static long downloadApk(Activity context,String fileName, String version) {
		// Returns the download manager's ID for the queued request, which the caller can use to
		// track the download; -1 means enqueue threw and the user was shown the update_error_tip
		// toast instead.
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The URI uses the environment's non-HTTPS base URL rather than getWebsiteServerURL. It
		// carries no-login fixed parameters with an empty account, the requested version and
		// _vt=shangtan.
		Uri uri = Uri.parse(EnvironmentManager.getInstance().getCurrentEnvironment().getWebsiteNonHttpsBaseURL()
				+ "/mobiledown.do?action=downapp"
				+ RequestInvokeHelper.getNoLoginFixedParams("")
				+ "&version="
				+ version
				+ "&_vt=shangtan");
		DownloadManager.Request request = new DownloadManager.Request(uri);
		// Both flags are ORed into one bitmask, so the download may run on either Wi-Fi or mobile
		// data.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		
		//自定义下载到本地的文件名字
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		// Keeps the entry listed in the system Downloads app, where the user can see and manage
		// it.
		request.setVisibleInDownloadsUi(true);
		// -1 is the value returned when enqueue fails; any ID the manager assigns replaces it.
		long downloadID = -1;
		try {
			downloadID = downloadManager.enqueue(request);
		} catch (Exception e) {
			Toast.makeText(context, context.getResources().getString(R.string.update_error_tip), Toast.LENGTH_LONG).show();
		}
		return downloadID;
	}

	/******************************************************动态服务端模块（分组，评论，点赞，收藏，可查看的公司）*******************************************/
	private static String getShangquanBaseURL(String servictType, String method) {
		// Shared prefix for the square, shangtan, user and account services. The service type goes
		// into _s, the method into _m, then the simple fixed parameters, then loginid taken from
		// QyesApp.curAccount at the moment of the call. Callers append their own "&name=value"
		// pairs after it, for example ("square", "praiseMessage") plus "&msgIdentity=" + id.
		return getWebsiteServerURL() + "/shangtanservice.do?_s="+servictType+"&_m="+method+RequestInvokeHelper.getSimpleFixedParams()+"&loginid=" + QyesApp.curAccount;
	}
	
	/**
	 * Returns the JSON content field only when the response passes HttpUtil.isAvaliable and its
	 * result field equals the string "true". Any other outcome ends in an empty string, including
	 * an unavailable response, a non-"true" result, or a JSONException from parsing or a missing
	 * key. isValidableToken treats that empty string as invalid.
	 */
	public static String getFileServerToken()
	{
		String url = getShangquanBaseURL("square","getFileServerToken");
		try {
			HttpResponse res = HttpUtil.postDataOfGet(url);
			if(HttpUtil.isAvaliable(res))
			{
				String str = EntityUtils.toString(res.getEntity());
				JSONObject jsonObj = new JSONObject(str);
				if("true".equals(jsonObj.getString("result")))
				{
					return jsonObj.getString("content");
				}
			}
		} catch (Exception e) {
			// The exception is written to a file only when QyesApp.debug is set; the if has no
			// braces, so it guards just the saveExceptionInfo2File call, and either way the method
			// falls through to return an empty string.
			if(QyesApp.debug)
			ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server","请求异常：获取Token", "");
		}
		return "";
	}
	
	/**
	 * 取消息的分享链接，失败时返回空串
	 */
	public static String getShareUrl(String msgIdentity, String fQyescode, String sessionId)
	{
		// Message identity, company code and session id are appended as given after the square
		// prefix. The parsing below follows getFileServerToken: it returns content when result is
		// "true" and an empty string on every other path.
		String url = getShangquanBaseURL("shangtan","getShareUrl") + "&msgIdentity=" + msgIdentity + "&fQyescode=" + fQyescode + "&sessionId=" + sessionId;
		try {
			HttpResponse res = HttpUtil.postDataOfGet(url);
			if(HttpUtil.isAvaliable(res))
			{
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(res.getEntity()));
				if("true".equals(jsonObj.getString("result")))
				{
					return jsonObj.getString("content");
				}
			}
		} catch (Exception e) {
			if(QyesApp.debug)
			ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server","请求异常：获取分享链接", "");
		}
		return "";
	}
	
	public static boolean isValidableToken(String token)
	{
		// Example: null gives false, "   " trims to length 0 and gives false, and "abc" gives
		// true. This pairs with the empty string that getFileServerToken returns when it fails.
		return token!=null && token.trim().length() > 0;
	}
	
	public static HttpResponse saveMessage(String location, String attachmentJsonInfo, String messageContent,
			String scope, String spId, String article, String attchArticleInfo, String summary) throws Exception
	{
		// All fields go in the POST body rather than the URL, and fromType is always "1". The
		// caller's attchArticleInfo is sent under the key attachArticleInfo.
		String url = getShangquanBaseURL("square","saveMessage");
		Map<String , Object> datas = new HashMap<String ,Object>();
		datas.put("fromType", "1");
		datas.put("location", location);
		datas.put("scope", scope);
		datas.put("spId", spId);
		datas.put("summary", summary);
		datas.put("messageContent", messageContent);
		datas.put("attachArticleInfo", attchArticleInfo);
		// article is put only when it is non-null and non-empty, so a missing article sends no key
		// at all, while every other field is put even if null.
		if(article != null && !"".equals(article)){
			datas.put("article", article);
		}
		datas.put("attachmentJsonInfo", attachmentJsonInfo);
		return HttpUtil.postDataOfPost(url, datas);
	}
	/**
	 * praiseMessage, unpraiseMessage and hideMessage differ only in the _m method name. Each
	 * appends the message identity to the square prefix and sends a GET.
	 */
	public static HttpResponse praiseMessage(String msgIdentity) throws Exception
	{
		String url = getShangquanBaseURL("square","praiseMessage");
		url+="&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse unpraiseMessage(String msgIdentity) throws Exception
	{
		String url = getShangquanBaseURL("square","unpraiseMessage");
		url+="&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse hideMessage(String msgIdentity) throws Exception
	{
		String url = getShangquanBaseURL("square","hideMessage");
		url+="&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse listMessage(String parameters) throws Exception
	{
		String url = getShangquanBaseURL("square","listMessage") ;
		// parameters is appended verbatim after the prefix, which ends with the login id value.
		// The caller must therefore supply a string that begins with "&" and is already encoded,
		// such as "&start=0&count=20"; without the leading "&" the text would run into the login
		// id.
		url += parameters;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse listMessageNew(String parameters) throws Exception
	{
		String url = getShangquanBaseURL("square","listMessageNew") ;
		// Same contract as listMessage: the caller's parameter string is appended unchanged, so it
		// must start with "&".
		url += parameters;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse getArticleInfo(String msgIdentity) throws Exception
	{
		// Uses the shangtan service type rather than square, while keeping the same prefix and
		// login id.
		String url = getShangquanBaseURL("shangtan","getArticleInfo");
		url+="&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse getMessageView(String msgIdentity,int start, int count) throws Exception
	{
		// start and count are ints, so they go into the URL without encoding; the order of the
		// pairs makes no difference to the query string.
		String url = getShangquanBaseURL("square","getMessageView");
		url+="&start="+start;
		url+="&count="+count;
		url+="&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse listComment(String msgIdentity, String anotherUser,int start, int count) throws Exception
	{
		// Adds anotherUser to the same start and count paging pair that getMessageView uses, and
		// the message identity comes last.
		String url = getShangquanBaseURL("square","listComment");
		url += "&start="+start;
		url += "&count="+count;
		url +="&anotherUser="+anotherUser;
		url += "&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse listPraiseMessage(String msgIdentity) throws Exception
	{
		String url = getShangquanBaseURL("square","listPraiseMessage");
		url+="&msgIdentity="+msgIdentity;
		return HttpUtil.postDataOfGet(url);
	}
	public static HttpResponse saveComment(String msgIdentity, String replyTo,String messageContent,
			String attachmentJsonInfo,String location) throws Exception
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fromType", "1");
		// Unlike saveMessage, the comment text is URL-encoded with the platform default charset
		// before it goes into the POST body; the other fields are put as given, and the square
		// prefix is built inline as the target.
		map.put("messageContent", URLEncoder.encode(messageContent));
		map.put("replyTo", replyTo);
		map.put("msgIdentity", msgIdentity);
		map.put("attachmentJsonInfo", attachmentJsonInfo);
		return HttpUtil.postDataOfPost(getShangquanBaseURL("square","saveComment"), map);
	}
	
	public static String getFileDownloadUrl(String fileNum) {
		// Only builds and returns the URL, with no request made. The current account is frozen
		// into it at build time, so a URL kept across an account change still names the earlier
		// login id.
		return getShangquanBaseURL("square", "getFileDownloadUrl")+"&fileNum="+fileNum;
	}
	
	/**
	 * The three mobileuser.do prefix builders differ only in the fixed parameter set they append:
	 * simple here, login-based in the next one, and no-login keyed by a given account in the
	 * third.
	 */
	private static String getUserServiceBaseURL(String action) {
		return getWebsiteServerURL() + "/mobileuser.do?action="+action+RequestInvokeHelper.getSimpleFixedParams();
	}
	
	private static String getLoginUserServiceBaseURL4ChangePhoneNum(String action) {
		return getWebsiteServerURL() + "/mobileuser.do?action="+action+RequestInvokeHelper.getLoginFixedParams();
	}
	
	private static String getNoLoginUserServiceBaseURL4RegisterOrGetPwd(String action,String account) {
		// The account passed here only keys the no-login fixed parameters; callers still add it
		// again under their own parameter names.
		return getWebsiteServerURL() + "/mobileuser.do?action="+action+RequestInvokeHelper.getNoLoginFixedParams(account);
	}

	/*******************************用户模块***************************************************/
	/**
	 * 注册
	 * @param registerType 0:用email注册，1：用手机号注册
	 * @param account 具体的注册账号
	 * @return
	 */
	public static HttpResponse registerUser(int registerType, String account) throws Exception {
		// registerType 0 sends the account as email, and any other value sends it as phone, while
		// type carries the number itself. For example, registerUser(1, acct) ends with
		// "&type=1&phone=acct".
		String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("register", account) + "&type="+registerType;
		if (registerType == 0) {
			url+="&email="+account;
		} else {
			url+="&phone="+account;
		}
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 激活
	 * @param account 登录账号
	 * @param validCode 验证码
	 * @param registerCode 注册码
	 * @return
	 */
	public static HttpResponse activationNewUser(String account,String validCode,String registerCode) throws Exception {
		// The account appears twice: once inside the no-login fixed parameters and once as
		// username. The codes are appended as given.
		String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("activation",account)+"&username="+account+"&validCode="+validCode+"&registerCode="+registerCode;
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 修改密码
	 * @param account 登录账号
	 * @param pwdUpdateCode 入库后的密码返回来(注意：不是入库之前的)
	 * @param password 要修改的密码（未加密之前的纯明文）
	 */
	public static HttpResponse updateUserPassword(String account,String pwdUpdateCode,String password) throws Exception {
		// Only the password is encoded, explicitly as UTF-8; account and pwdUpdateCode are joined
		// raw. encode throws NullPointerException for a null password.
		String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("pwdUpdate",account)+"&username="+account+"&pwdUpdateCode="+pwdUpdateCode+"&password="+URLEncoder.encode(password,"utf-8");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 执行用户的设置密码操作
	 */
	public static HttpResponse generateUserPassword(String account,String pwdRegisterCode,String password,String userName) throws Exception {
		// The user's name is sent as xingming. Both the name and the password are UTF-8 encoded,
		// so a null for either makes URLEncoder.encode throw before any request goes out.
		String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("generatePwd",account)+"&username="+account+"&pwdRegisterCode="+pwdRegisterCode
		+"&xingming="+URLEncoder.encode(userName,"utf-8")+"&password="+URLEncoder.encode(password,"utf-8");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 找回密码
	 * @param registerType 0:用email来找回密码（提交邮箱验证码时将调用这个服务），1：用手机号找回密码
	 * @param account 具体的注册账号
	 * @return
	 */
	public static HttpResponse findUserPassword(int registerType, String account) throws Exception {
		// Same email or phone branching as registerUser, but it goes to the findPwd action.
		String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("findPwd", account)  + "&type="+registerType;
		if (registerType == 0) {
			url+="&email="+account;
		} else {
			url+="&phone="+account;
		}
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 同步用户设置信息
	 * @param settingKey 见设置key常量
	 * @param settingValue true表示开，false表示关
	 * @return
	 */
	public static HttpResponse synUserSetting(String settingKey, String settingValue) throws Exception {
		// settingKey itself becomes the query parameter name. For key k and value "true" the URL
		// gains "&k=true", followed by loginId set to the current account.
		String url = getUserServiceBaseURL("userSetting")+"&"+settingKey+"="+settingValue+"&loginId="+QyesApp.curAccount;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 同步修改用户的头像和一些配置信息
	 * @param paramMap
	 * @return
	 */
	public static HttpResponse synUserSetting(Map<String, Object> paramMap) throws Exception {
        // The map is posted as the body, and only the current account's loginId is added to the
        // URL.
        String url = getUserServiceBaseURL("userSetting") + "&loginId=" + QyesApp.curAccount;
        return HttpUtil.postDataOfPost(url, paramMap);
    }
	
	/**
	 * 同步修改用户的验证自己修改手机或邮箱功能
	 * @param paramMap
	 * @return
	 */
	public static HttpResponse changeUserBindInfo(Map<String, Object> paramMap) throws Exception {
        // No account is added to the URL here, unlike the string overload below, so whatever
        // identifies the user has to be in the posted map.
        String url = getUserServiceBaseURL("changeBind");
        return HttpUtil.postDataOfPost(url, paramMap);
    }
	public static HttpResponse changeUserBindInfo(String actionType, String Info) throws Exception {
        String url = getUserServiceBaseURL("changeBind") + "&loginid=" + QyesApp.curAccount;
        // actionType is the receiver of equals, so a null value throws NullPointerException.
        // "mobile" maps to type=1 with phone and "email" to type=0 with email, matching
        // registerType's numbering. Any other value adds neither pair, and the request is sent
        // without them.
        if(actionType.equals("mobile"))
		{
			url+="&type=1&phone="+Info;
		}else if (actionType.equals("email")) {
			url+= "&type=0&email="+Info;
		}
        return HttpUtil.postDataOfGet(url);
    }
	
	/**
	 * 保存用户的验证和绑定操作
	 * @param paramMap
	 * @return
	 */
	public static HttpResponse saveUserBindInfo(Map<String, Object> paramMap) throws Exception {
        String url = getUserServiceBaseURL("saveBind");
        return HttpUtil.postDataOfPost(url, paramMap);
    }
	public static HttpResponse saveUserBindInfo(String actionType, String Info,String validcode) throws Exception {
        // Same mobile and email mapping as changeUserBindInfo, with the verification code placed
        // before the type pair.
        String url = getUserServiceBaseURL("saveBind") + "&loginid=" + QyesApp.curAccount+"&validCode="+validcode;
        if(actionType.equals("mobile"))
		{
			url+="&type=1&phone="+Info;
		}else if (actionType.equals("email")) {
			url+= "&type=0&email="+Info;
		}
        return HttpUtil.postDataOfGet(url);
    }
	
	
	/**
	 * 修改密码时校验验证码是否正确
	 * @param username
	 * @param validcode
	 * @return
	 */
	public static HttpResponse checkValidCodeWhenModifyPassword(String username,String validcode) throws Exception {
		// username serves both as the account for the no-login fixed parameters and as the
		// username value, and the code is sent under the lowercase name validcode.
		String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("pwdValidcodeCheck", username) + "&username=" + username + "&validcode=" + validcode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/********************************************* 通讯录模块******************************************************/
	
	private static String getContactServiceBaseURL(String serviceType,String methond) {
		// Contact-module prefix. Unlike getShangquanBaseURL it appends no login id, so methods
		// that need one add loginId themselves, as listCardFavorites does.
		return getWebsiteServerURL() + "/shangtanceservice.do?_s="+serviceType+"&_m="+methond+RequestInvokeHelper.getSimpleFixedParams();
	}
	
	/**
	 * 上传手机通讯录联系人列表，如和系统存在匹配，则回写验证信息
	 * @param paramMap key1: name, key2:phone 
	 * @return
	 */
	public static HttpResponse synUserContactsAndAutoMatch(Map<String, Object> paramMap) throws Exception {
        // The contact list map is posted as the body to the autoMatch method of the user service.
        String url = getContactServiceBaseURL("user","autoMatch");
        return HttpUtil.postDataOfPost(url, paramMap);
    }
	
	/**
	 * 通过同步手机好友接口，把用户的手机通讯录同步过来
	 * @param paramMap key1: name, key2:phone
	 * @return
	 */
	public static HttpResponse synUserContacts(String username,Map<String, Object> paramMap) throws Exception {
        // Uses mobileContacts.do with no-login fixed parameters keyed by the given username, not
        // the current account.
        String url = getWebsiteServerURL() + "/mobileContacts.do?action=synUserContacts"+RequestInvokeHelper.getNoLoginFixedParams(username);
        return HttpUtil.postDataOfPost(url,paramMap);
    }
	
	public static HttpResponse listCardFavorites() throws Exception {
        // The current account is added explicitly because the contact prefix leaves it out.
        String url = getContactServiceBaseURL("user","getCardCollect") + "&loginId=" + QyesApp.curAccount;
        return HttpUtil.postDataOfGet(url);
    }
	
	public static HttpResponse searchUserInContacts4Request(Map<String, Object> paramMap) throws Exception {
        // Search criteria travel in the POST body, while the current account goes in the URL as
        // loginId.
        String url = getContactServiceBaseURL("user","searchUserInContacts4Request") + "&loginId=" + QyesApp.curAccount;
        return HttpUtil.postDataOfPost(url,paramMap);
    }
	
	/*******************************会话即时操作**************************/

	private static String getBusinessServiceBaseURL(String action) {
		// Business-service prefix, which like getShangquanBaseURL ends with loginid set to the
		// current account.
		return getWebsiteServerURL() + "/businessService.do?action="+action+RequestInvokeHelper.getSimpleFixedParams()+"&loginid=" + QyesApp.curAccount;
	}
	
	/**
	 * 断绝和该联系人的关系
	 * @param fromLoginId 发起方账号
	 * @param toLoginId 接收方账号
	 * @return
	 */
	public static HttpResponse cancelFriendRelation(String fromLoginId,String toLoginId) throws Exception {
		// The URL then holds both loginid (the current account, from the prefix) and loginId
		// (fromLoginId), which are distinct parameter names in the query string.
		String url = getBusinessServiceBaseURL("hideFriendRalation") +"&loginId="+fromLoginId+"&contactId="+toLoginId;
		return HttpUtil.postDataOfGet(url);
	}
	
	/********************************************* 公司模块 ********************************************/

	public static String getOrganizationServiceBaseURL(String action) {
		// Public company-service prefix, fixed to _s=company, with the current account as loginid.
		return getWebsiteServerURL() + "/shangtanservice.do?_s=company&_m="+action+RequestInvokeHelper.getSimpleFixedParams()+"&loginid=" + QyesApp.curAccount;
	}
	
	/**
	 * 创建公司
	 * 
	 * @param companyName
	 *            公司名称
	 * @return
	 */
	public static HttpResponse createOrg(String companyName,String orgType) throws Exception {
		// The company name is encoded with the platform default charset, while orgType is joined
		// as given.
		String url = getOrganizationServiceBaseURL("createCompany") +"&name=" + URLEncoder.encode(companyName)+"&orgType="+orgType;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 解散公司
	 * 
	 * @param tQyescode
	 *            公司码
	 * @return
	 */
	public static HttpResponse disbandOrg(String tQyescode) throws Exception {
		String url = getOrganizationServiceBaseURL("disbandCompany") +"&tQyescode="+tQyescode;
		System.out.println("disbandOrg url is : "+url);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 修改公司信息
	 * 
	 * @param orgInfo
	 *            公司信息实体对象
	 * @return
	 */
	public static HttpResponse updateOrgInfo(OrgInfoBean orgInfo) throws Exception {
		// Only the full name, short name and address are URL-encoded, and every other getter value
		// is concatenated as returned. A null from any of the three encoded getters makes
		// URLEncoder.encode throw NullPointerException.
		String url = getOrganizationServiceBaseURL("updateCompany") +"&tQyescode="+orgInfo.getQyescode()+"&name="+URLEncoder.encode(orgInfo.getOrgname())+
				"&shortName="+URLEncoder.encode(orgInfo.getOrgShortName())+"&province="+orgInfo.getProvince()+
				"&city="+orgInfo.getCity()+"&address="+URLEncoder.encode(orgInfo.getAddress())+"&mainIndustry="+orgInfo.getMainIndustry()+
				"&subIndustry="+orgInfo.getSubIndustry()+"&invitePermission="+orgInfo.getInviteAuthority()+"&allowSeePhone="+orgInfo.getAllowSeePhone()+
				"&allowSeeMember="+orgInfo.getAllowSeeMember()+"&orgType="+orgInfo.getOrgType();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 搜索公司信息
	 * 
	 * @param keyStr
	 * 公司码或公司简称
	 * @return
	 */
	public static HttpResponse searchOrg(String keyStr) throws Exception {
		// The key is sent exactly as given, so a caller passing raw text should use the
		// two-argument overload.
		String url = getOrganizationServiceBaseURL("searchCompany") +"&key="+keyStr;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 搜索公司信息
	 * 
	 * @param keyStr
	 * 公司码或公司简称
	 * @param encode
	 * 是否对 keyStr 做 URL 编码
	 * @return
	 */
	public static HttpResponse searchOrg(String keyStr, boolean encode) throws Exception {
		// Encodes first when asked, then delegates. For example, searchOrg("a b", true) sends
		// key=a+b, and searchOrg("a b", false) sends the space unencoded.
		return searchOrg(encode ? URLEncoder.encode(keyStr) : keyStr);
	}
	
	/**
	 * 推荐的公司（搜索公司页面）
	 * @return
	 */
	public static HttpResponse searchOrgReCompany() throws Exception {
		// Sends nothing beyond the company prefix and the current account.
		String url = getOrganizationServiceBaseURL("searchReCompany");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 申请加入公司
	 * 
	 * @param tQyescode
	 * 公司码
	 * @return
	 */
	public static HttpResponse applyOrg(String tQyescode) throws Exception {
		// The tQyescode argument goes out under the parameter name fQyescode.
		String url = getOrganizationServiceBaseURL("applyJoinCompany") + "&fQyescode=" + tQyescode;
		System.out.println("applyJoinCompany"+url);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 取消申请加入公司
	 * 
	 * @param tQyescode
	 * 公司码
	 * @return
	 */
	public static HttpResponse cancelApplyOrg(String tQyescode) throws Exception {
		// Mirrors applyOrg, sending the same fQyescode parameter to the cancel action.
		String url = getOrganizationServiceBaseURL("cancelApplyJoinCompany") + "&fQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 同意加入
	 * 
	 * @param fQyescode
	 *            公司码
	 * @param fLoginId
	 * 		           申请人的登录帐户
	 * @return
	 */
	public static HttpResponse acceptJoinApply(String fQyescode, String fLoginId) throws Exception {
		// Here the fQyescode argument goes out under the name tQyescode, the reverse of applyOrg,
		// together with the applicant's login id.
		String url = getOrganizationServiceBaseURL("acceptJoinApply") + "&tQyescode=" + fQyescode + "&fLoginId="+ fLoginId;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 邀请加入公司
	 * 1.当前用户加入公司的总人数<一定的值
	 * 2.公司未加入其他公司
	 * 3.总加入公司成员的数量
	 * 
	 * @param loginName
	 * 手机或邮箱或者账号
	 * @param tQyescode
	 * 公司码
	 * @return
	 */
	public static HttpResponse inviteJoinCompany(String loginName,String tQyescode) throws Exception {
		// loginName is sent as fLoginId, together with the fixed pairs imr=y and mk=fLoginId.
		String url = getOrganizationServiceBaseURL("inviteJoinCompany") + "&tQyescode=" + tQyescode + "&fLoginId="+ loginName+"&imr=y&mk=fLoginId";
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 接受公司加入邀请
	 * 
	 * @param fQyescode
	 * 		  公司码
	 * @return
	 */
	public static HttpResponse acceptJoinInvite(String fQyescode) throws Exception {
		// Only the company code is sent; the accepting user comes from the prefix's loginid.
		String url = getOrganizationServiceBaseURL("acceptJoinInvite") + "&fQyescode=" + fQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 拒绝申请加入公司  
	 * @param fQyescode
	 * @return
	 */
	public static HttpResponse rejectApplyOrg(String fQyescode) throws Exception {
		// Sends the rejectJoinInvite action, the counterpart of acceptJoinInvite above, with the
		// same fQyescode parameter.
		String url = getOrganizationServiceBaseURL("rejectJoinInvite") + "&fQyescode=" + fQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 获取公司信息
	 * 
	 * @param tQyescode
	 *            公司码
	 * @return
	 */
	public static HttpResponse getOrgInfo(String tQyescode) throws Exception {
		// The company code goes out under the name fQyescode.
		String url = getOrganizationServiceBaseURL("getCompanyInfo") + "&fQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 取当前用户的企业信息（infoMeta 为各项的定义，info 为已填写的值）
	 * @return
	 */
	public static HttpResponse getUserEnterpriseInfo() throws Exception {
		// Reuses the square-style prefix with the user service type and adds no parameters.
		String url = getShangquanBaseURL("user", "getUserEnterpriseInfo");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 保存当前用户的企业信息
	 * @param info 各项的值
	 * @return
	 */
	public static HttpResponse saveUserEnterpriseInfo(JSONObject info) throws Exception {
		Map<String, Object> datas = new HashMap<String, Object>();
		// The whole JSONObject is serialized into a single info form field, and a null info throws
		// NullPointerException at toString.
		datas.put("info", info.toString());
		return HttpUtil.postDataOfPost(getShangquanBaseURL("user", "saveUserEnterpriseInfo"), datas);
	}
	
	/**
	 * 在注册、激活、找回密码这些特定时候发送验证码，与mobile.do里面那个sendValidCode方法的区别在于loginId为空，不使用token校验
	 * @param account
	 * @param registerType
	 * @param loginId
	 * @return
	 */
	public static HttpResponse sendValidCode(String account,int registerType,String loginId) throws Exception {
		// Uses the same email or phone branching on registerType as registerUser, and loginId is
		// appended as given.
		String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("sendValidCode", account) + "&type="+registerType+ "&loginId="+loginId;
		if (registerType == 0) {
			url+="&email="+account;
		} else {
			url+="&phone="+account;
		}
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 绑定微信账号时发送验证码（不使用token校验）
	 * @param account
	 * @param registerType 0:邮箱，1：手机号
	 * @param loginId
	 * @return
	 */
	public static HttpResponse sendValidCodeWX(String account,int registerType,String loginId) throws Exception {
		// Identical to sendValidCode except for the sendValidCodeWX action name.
		String url = getNoLoginUserServiceBaseURL4RegisterOrGetPwd("sendValidCodeWX", account) + "&type="+registerType+ "&loginId="+loginId;
		if (registerType == 0) {
			url+="&email="+account;
		} else {
			url+="&phone="+account;
		}
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 重新绑定手机号或邮箱发送验证码
	 * @param account
	 * @param registerType
	 * @param loginId
	 * @return
	 */
	public static HttpResponse sendValidCode4ChangePhoneNum(String account,int registerType,String loginId) throws Exception {
		// Uses the login fixed parameters rather than the no-login set keyed by the account, so
		// the account appears only as the email or phone value.
		String url = getLoginUserServiceBaseURL4ChangePhoneNum("sendValidCode") + "&type="+registerType+ "&loginId="+loginId;
		if (registerType == 0) {
			url+="&email="+account;
		} else {
			url+="&phone="+account;
		}
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 同意(1)或拒绝(2)好友申请
	 * 
	 * @param fLoginId
	 * @param isAccept
	 *            是否同意加好友
	 * @return ["flag","错误码"] 如下：0 好友申请已发送，1 已同意该请求,2 已拒绝该好友请求，3
	 *         添加对方为好友时出错了
	 */
	public static HttpResponse addFriendRequest(String fLoginId,String isAccept) throws Exception {
		// Built inline on the user service with the fixed parameters last; no loginid from the
		// current account is added.
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=addFriendRequest&fLoginId=" + fLoginId + "&isAccept=" + isAccept + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 取消对方发出的好友请求
	 * 
	 * @param fLoginId
	 * @return ["flag","错误码"] 如下：0 成功，1 失败
	 */
	public static HttpResponse cancelFriendRequest(String fLoginId) throws Exception {
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=cancelFriendRequest&fLoginId=" + fLoginId + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 同意(1)或拒绝(2)好友申请（通过手机号或者邮箱）
	 * 
	 * @param fLoginId
	 * @param isAccept
	 *            是否同意加好友
	 * @return ["flag","错误码"] 如下：0 好友申请已发送，1 已同意该请求,2 已拒绝该好友请求，3
	 *         添加对方为好友时出错了
	 */
	public static HttpResponse addFriendRequest(String fLoginId,String isAccept,String type) throws Exception {
		// Adds imr set to the given type and the fixed mk=fLoginId to the two-argument form.
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=addFriendRequest&fLoginId=" + fLoginId + "&isAccept=" + isAccept + "&imr=" + type+"&mk=fLoginId" + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 对方修改备注名，即时通知
	 */
	public static HttpResponse listRemarkName(String lastTime) throws Exception {
		// lastTime is passed through as given, so its format is whatever the caller stored from an
		// earlier reply.
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=listRemarkName&lastTime=" + lastTime + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 设置联系人的备注名称
	 * @return
	 */
	public static HttpResponse setRemarkName(String fLoginId,String remarkName) throws Exception {
		// The remark name is joined as given, with no encoding applied here.
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=setRemarkName&fLoginId=" + fLoginId + "&remarkName=" + remarkName +RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}

	/**
	 * 处理入职申请、加好友请求（0删除 1增加 2拒绝 3同意）
	 * @param fLoginId
	 * @return
	 */
	public static HttpResponse hideNewFriendRequest(String fLoginId,String type,String loginId,String fQyescode) throws Exception {
		// Passes loginId and fQyescode explicitly instead of taking them from QyesApp; type
		// carries the operation code.
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=hideNewFriendRequest&fLoginId=" + fLoginId + "&type=" + type + "&loginId=" + loginId + "&fQyescode=" + fQyescode + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}

	public static HttpResponse listNewRelation() throws Exception {
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=listNewRelation" + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 踢人
	 */
	public static HttpResponse kickOutOrganization(String tqyescode, String locallist) throws Exception {
		// locallist is sent as a single fLoginId value, so any list format is the caller's to
		// build.
		String url = getOrganizationServiceBaseURL("kickOutCompany") + "&tQyescode=" + tqyescode + "&fLoginId=" + locallist;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 获取用户的名片信息
	 * @param fLoginId 想要获取名片信息的对象
	 * @param fQyescode 商招码为空或不传，则取的是默认的商招码
	 * @return
	 */
	public static HttpResponse getUserCardInfo(String fLoginId,String fQyescode) throws Exception {
		// fQyescode is added only when it is non-null and non-empty. For example, (id, null) and
		// (id, "") both send only fLoginId.
		String fromQyescode = "";
		if(fQyescode != null && !"".equals(fQyescode)){
			fromQyescode = "&fQyescode="+fQyescode;
		}
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=getUserCardInfo&fLoginId=" + fLoginId + fromQyescode + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 更新用户的名片信息
	 * @param paramMap
	 * @return
	 */
	public static HttpResponse updateUserCardInfo(Map<String, Object> paramMap) throws Exception {
        // Card fields are posted as the body on the user service, and no account is added to the
        // URL.
        String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=updateUserCardInfo" + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfPost(url, paramMap);
    }
	
	/**
	 * 根据用户名或者手机号查询可以加好友的用户
	 * @param key 查询关键字（用户名或者手机号）
	 * @return
	 */
	public static HttpResponse searchUser4Request(String key) throws Exception {
        // The search key is encoded with the platform default charset.
        String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=searchUser4Request&key=" + URLEncoder.encode(key) + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }
	
	/**
	 * 将登录用户的请求退出公司方法（员工离职）
	 * @param tQyescode
	 * @return
	 */
	public static HttpResponse exitCompany(String tQyescode) throws Exception {
        // Built inline with _s=company rather than through getOrganizationServiceBaseURL, so no
        // loginid from the current account is appended.
        String url = getWebsiteServerURL() + "/shangtanservice.do?_s=company&_m=exitCompany&tQyescode=" + tQyescode + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }
	
	/**
	 * 转让群主接口
	 * @param tQyescode
	 * @param fLoginId
	 * @return
	 */
	public static HttpResponse changeCompanyAdmin(String tQyescode,String fLoginId) throws Exception {
        String url = getWebsiteServerURL() + "/shangtanservice.do?_s=company&_m=changeCompanyAdmin&tQyescode="+tQyescode+"&fLoginId="+fLoginId + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }
	
	/**
	 *  获取登录用户公司申请列表
	 * @param tQyescode
	 * @return
	 */
	public static HttpResponse listJoinApply(String tQyescode) throws Exception {
        // The company code is sent as tQyescode through the company prefix.
        String url = getOrganizationServiceBaseURL("listJoinApply")+"&tQyescode="+tQyescode;
        return HttpUtil.postDataOfGet(url);
    }
	
	/**
	 * 获取登录用户的版本信息
	 * @return
	 */
	public static HttpResponse countAll4Card() throws Exception {
        String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=countAll4Card" + RequestInvokeHelper.getSimpleFixedParams();
        return HttpUtil.postDataOfGet(url);
    }
	
	/**
	 * 根据用户手机号查询可以加好友的用户
	 * @param phones
	 * key：phones 查询关键字（用户名或者手机号）
	 * @param names
	 * key:names
	 * @param fromContact
	 * key:fromContact(0:表示应用内通讯录好友列表 1:表示手机通讯录好友列表)
	 * @return
	 */
	public static HttpResponse searchUserByPhones4Request(String phones,String names,String fromContact) throws Exception {
        // phones, names and fromContact are sent in the POST body, each as a single string.
        String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=searchUserByPhones4Request" + RequestInvokeHelper.getSimpleFixedParams();
        Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("phones", phones);
		paramMap.put("fromContact", fromContact);
		paramMap.put("names", names);
        return HttpUtil.postDataOfPost(url, paramMap);
    }

	/**
	 * 根据用户手机列表查询用户符合邀请他进入自己公司
	 * @param phones
	 * @param names
	 * @param fromContact
	 * @param tQyescode
	 * @return
	 */
	public static HttpResponse searchUserByPhones4InviteJoin(String phones,String names,String fromContact,String tQyescode) throws Exception {
        // Same body as searchUserByPhones4Request, plus the company code.
        String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=searchUserByPhones4InviteJoin" + RequestInvokeHelper.getSimpleFixedParams();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("phones", phones);
		paramMap.put("fromContact", fromContact);
		paramMap.put("names", names);
		paramMap.put("tQyescode", tQyescode);
		return HttpUtil.postDataOfPost(url, paramMap);
	}
	
	/**
	 * 用户通过通讯录加入公司功能
	 * @param phone
	 * @param tQyescode
	 * @return
	 */
	public static HttpResponse inviteJoinCompanyByPhone(String phone,String tQyescode) throws Exception {
		// Like inviteJoinCompany, but it identifies the invitee by phone and sends mk=phone.
		String url = getOrganizationServiceBaseURL("inviteJoinCompanyByPhone") + "&tQyescode=" + tQyescode + "&phone="+ phone+"&imr=y&mk=phone";
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 通过手机邀请用户加好友功能
	 * @param phone
	 * @return
	 */
	public static HttpResponse inviteFriendByPhone(String phone) throws Exception {
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=inviteFriendByPhone&phone=" + phone + "&imr=y&mk=phone" + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 查看是否有加入公司邀请
	 * @param loginId
	 * @return
	 */
	public static HttpResponse countJoinInvite(String loginId) throws Exception {
		// Uses the account service, with the given loginId rather than the current account.
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=account&_m=countJoinInvite&loginId=" + loginId + RequestInvokeHelper.getSimpleFixedParams();
		System.out.println("countJoinInvite url is : "+url);
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 删除好友
	 * @param fLoginId
	 * @return
	 */
	public static HttpResponse cancelFriend(String fLoginId) throws Exception {
		String url = getWebsiteServerURL() + "/shangtanservice.do?_s=user&_m=cancelFriend&fLoginId=" + fLoginId + RequestInvokeHelper.getSimpleFixedParams();
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 群主拒绝用户的入职申请
	 * @param fQyescode
	 * @param fLoginId
	 * @return
	 */
	public static HttpResponse rejectJoinApply(String fQyescode,String fLoginId) throws Exception {
		// As in acceptJoinApply, the fQyescode argument goes out as tQyescode.
		String url = getOrganizationServiceBaseURL("rejectJoinApply") + "&tQyescode=" + fQyescode + "&fLoginId=" + fLoginId;
		return HttpUtil.postDataOfGet(url);
	}
	
	/******************************************************通知和行业分类**********************************************************/
	/**
	 * 获取用户的消息数（评论，点赞）
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getNewsCount() throws Exception
	{
		String url = getShangquanBaseURL("square", "getNewsCount");
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 获取用户的提醒消息列表
	 * @param start
	 * @param count
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listMessageNews(int start, int count) throws Exception
	{
		// Paging values are appended after the square prefix as ints.
		String url = getShangquanBaseURL("square", "listMessageNews") + "&start=" + start + "&count=" + count;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 删除单个或全部消息的方法
	 * @param msgnewsId
	 * @param delType
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse hideMessageNews(String msgnewsId, String delType) throws Exception
	{
		// delType "all" drops msgnewsId entirely, and any other value, not only "single", sends
		// delType=single with the id. A null delType throws NullPointerException at equals.
		String paramters = "";
		if(delType.equals("all"))
		{
			paramters = "&delType=all";
		}else{
			paramters = "&delType=single&msgnewsId=" + msgnewsId;
		}
		String url = getShangquanBaseURL("square", "hideMessageNews") + paramters;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 行业公司列表的请求地址
	 */
	public static String getIndustryCompany()
	{
		// Returns the URL only, and the account is fixed at build time.
		return getShangquanBaseURL("account", "getIndustryCompany");
	}
	
	/**
	 * 应用配置（菜单等）的请求地址
	 */
	public static String getAppConfig()
	{
		// Reads QyesApp._vt and QyesApp.loc at call time and appends them after the prefix.
		return getShangquanBaseURL("account", "getAppConfig") + "&_vt=" + QyesApp._vt + "&loc=" + QyesApp.loc;
	}
	
	/**
	 * 行业配置（广场配置 square）的请求地址
	 */
	public static String getIndustryConfig()
	{
		// Like getAppConfig but without loc.
		return getShangquanBaseURL("account", "getIndustryConfig") + "&_vt=" + QyesApp._vt;
	}
	
	/**
	 * 取主公司所属的行业公司
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse getOwnerCompany() throws Exception
	{
		// The company code comes from QyesApp.mainCompany as it stands when the method is called.
		String url = getShangquanBaseURL("account", "getOwnerCompany") + "&tQyescode=" + QyesApp.mainCompany;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**************************************************分组管理*****************************************************/
	/**
	 * 显示所有分组
	 * @param filtrNoPermission
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listSquareProgram(String filtrNoPermission) throws Exception
	{
		// The filter value is appended as given.
		String url = getShangquanBaseURL("square", "listSquareProgram") + "&filtrNoPermission=" + filtrNoPermission;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 删除一个分组
	 * @param spId
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse deleteSquareProgram(String spId, String tQyescode) throws Exception
	{
		String url = getShangquanBaseURL("square", "deleteSquareProgram") + "&spId=" + spId + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 修改一个分组
	 * @param spId
	 * @param name
	 * @param permission
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse updateSquareProgram(String spId, String name, String permission, String tQyescode) throws Exception
	{
		// spId, name, permission and tQyescode are all joined as given.
		String url = getShangquanBaseURL("square", "updateSquareProgram") + "&spId=" + spId + "&name=" + name + "&permission=" + permission + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 添加一个分组
	 * @param name
	 * @param permission
	 * @param tQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse addSquareProgram(String name, String permission, String tQyescode) throws Exception
	{
		// Same fields as updateSquareProgram, minus spId.
		String url = getShangquanBaseURL("square", "addSquareProgram") + "&name=" + name + "&permission=" + permission + "&tQyescode=" + tQyescode;
		return HttpUtil.postDataOfGet(url);
	}
	
	/**
	 * 某个公司的商圈权限分组列表
	 * @param fQyescode
	 * @return
	 * @throws Exception
	 */
	public static HttpResponse listSquareProgramOfCompany(String fQyescode) throws Exception
	{
		// Queries another company's program groups by its code.
		String url = getShangquanBaseURL("square", "listSquareProgramOfCompany") + "&fQyescode=" + fQyescode;
		return HttpUtil.postDataOfGet(url);
	}
}

/*
 * Runs the whole sign-in off the UI thread and turns it into session state for the app. The
 * current environment picks one of two paths: a website login whose reply gives routes, the user
 * profile, organizations and form types, or a profile taken from the environment plus an
 * application-server login that yields a token. Both paths then fill the static QyesApp fields and
 * the shared preferences, save routes, and refresh friend lists and remark names. doInBackground
 * returns null on success or a message to show. onPostExecute uses that result either to show a
 * toast or to bind the push alias, start syncing and move on from the calling activity.
 */
package com.daltavex.sns.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.LoginActivity;
import com.daltavex.sns.activity.RegisterActivity3;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.DBOpenHelper;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.MemoService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.register.RegisterSuccessActivity;
import com.daltavex.sns.service.DynamicResourceManager;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.environment.Environment;
import com.daltavex.sns.service.environment.EnvironmentManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CryptUtils;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.JpushTagAliasCallback;
import com.daltavex.sns.util.JpushUtil;
import com.daltavex.sns.util.Md5Encode;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * The String result is the whole outcome: null means every step succeeded, anything else is text
 * shown to the user in a toast.
 */
public class LoginAsyncTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = "LoginAsyncTask";
	
	/**
	 * Integer codes accepted by setRegisterType.
	 */
	public static final int REGISTER_TYPE_SEARCH_FRIENDS = 1;
	public static final int REGISTER_TYPE_ADDRESS = 2;
	public static final int REGISTER_TYPE_SEARCH_ORG = 3;
	public static final int REGISTER_TYPE_CREATE_ORG = 4;
	public static final int REGISTER_TYPE_NEWFRIEND = 5;
	public static final int REGISTER_TYPE_LATER = 6;
	private int registerType ;
	
	/**
	 * Created in onPreExecute, retitled from the background thread through runOnUiThread, and
	 * dismissed in onPostExecute, so it relies on AsyncTask running those callbacks in that order.
	 */
	private ProgressDialog dialog ;
	private Activity mActivity;
	private String mAccount;//当前登录的是用户名或将要注册的手机号码
	private String mPassword;
	/**
	 * Decides whether a successful login writes the account and password to preferences or blanks
	 * them.
	 */
	private boolean isSaveAccountAndPwd;
	
	public void setRegisterType(int registerType){
		this.registerType = registerType;
	}

	
	/**
	 * The password is kept as given; doInBackground MD5-hashes it before any request, and only the
	 * unhashed value is written to preferences.
	 */
	public LoginAsyncTask(Activity activity,String account,String password,boolean isSaveAccountAndPwd){
		this.mActivity = activity ;
		this.mPassword = password;
		this.mAccount = account ;
		this.isSaveAccountAndPwd = isSaveAccountAndPwd;
	}

	/**
	 * 以验证码登录(绑定微信账号时)的参数：user 账号、validCode 验证码
	 */
	public static Map<String, String> maps = new HashMap<String, String>();

	/**
	 * 以验证码登录：map 中的 validCode 代替密码，不保存
	 */
	public LoginAsyncTask(Activity activity, String account, Map<String, String> map) {
		// The map's validCode stands in for the password, so it is hashed and sent like one, and
		// saving is off, so success clears any stored account and password.
		this(activity, account, map.get("validCode"), false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Not cancelable, so the user cannot dismiss it while requests and database writes are
		// still running.
		this.dialog = new ProgressDialog(mActivity);
		this.dialog.setMessage(mActivity.getResources().getString(R.string.loging)+"...");
		this.dialog.setCancelable(false);
		this.dialog.show();
	}

	@Override
	protected String doInBackground(Void... args) {
		// Returned before any request is made; onPostExecute shows this text as the error toast.
		if(!Utils.networkAvailable(mActivity)){
			return mActivity.getResources().getString(R.string.check_network);
		}
		String errMsg = null;
		try {
			// Preset so that every early return below reports the generic login failure; it is set
			// back to null only after the last sync step.
			errMsg = this.mActivity.getResources().getString(R.string.login_failure);
			
			// 密码md5加密
			String password = CryptUtils.encryptToMD5(mPassword);
			// The device model is sent with the website login request.
			String deviceName = Build.MODEL;
			//服务器返回的路由列表
			Map<String,String> routesMap = null;
			
			List<OrgInfoBean> list = new ArrayList<OrgInfoBean>();
			String myPhone = "";// 自己手机号码
			String curUserAccount = "";// 当前用户账号
			String myQyescode = "";
			String myCompanyId = "";
			String employeeName = ""; // 当前登录用户姓名
			Environment environment = EnvironmentManager.getInstance().getCurrentEnvironment();
			String brmurl = null;
			String brmfileurl = null;
			String token  = null;
			//这三个字串用来表示自动加好友功能
			String autoMatchContact = ""; //自动加好友
			String allowSearchPhone = "";//允许通过手机号搜索
			String autoSyncContacts = "";//自动同步手机通讯录
			
			// Website path: the reply must have result "true" and a content object, and each
			// required key missing from content aborts the login.
			if(environment.useWebsite()){
				//登录，同时提交设备名称
				HttpResponse response = WebsiteServiceInvoker.login(mAccount, password, deviceName);
				if(HttpUtil.isAvaliable(response)){
					String result = EntityUtils.toString(response.getEntity());
					JSONObject loginObj = new JSONObject(result); 
					// The result is compared as a string, so a boolean true and the string "true"
					// are both accepted, because getString converts values.
					if(loginObj.has("result") && "true".equals(loginObj.getString("result"))){
						JSONObject loginObj2 = loginObj.getJSONObject("content");
						AppRouteService ars = new AppRouteService(this.mActivity);
						
						//解析应用系统列表
						if(loginObj2.has("appRoute") && !loginObj2.isNull("appRoute")){
							JSONObject appRoutes = loginObj2.getJSONObject("appRoute");
							String appRoutesStr = appRoutes.toString();
							Map<String, String> appRoutesMap = JSON.parseObject(appRoutesStr, Map.class);
							// App routes are saved at once, before the remaining fields are
							// checked, so they stay stored even if a later key is missing and the
							// login fails.
							ars.saveAppRoute(appRoutesMap);	
						}else{
							return errMsg;
						}
						
						//解析模块路由列表
						if(loginObj2.has("routes") && !loginObj2.isNull("routes")){
							JSONObject jsonRoute = loginObj2.getJSONObject("routes");
							String routeListStr = jsonRoute.toString();
							// Held in memory and saved only after both paths join, together with
							// the other session data.
							routesMap = JSON.parseObject(routeListStr, Map.class);
						}else{
							return errMsg;
						}
						
						//解析文件系统列表
						if(loginObj2.has("appFileRoute") && !loginObj2.isNull("appFileRoute")){
							JSONObject appFileRoutes = loginObj2.getJSONObject("appFileRoute");
							String appFileRoutesStr = appFileRoutes.toString();
							Map<String, String> appFileRoutesMap = JSON.parseObject(appFileRoutesStr, Map.class);
							ars.saveAppFileRoute(appFileRoutesMap);
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("loginId")){
							curUserAccount = loginObj2.getString("loginId");
							// The database name and current account are set as soon as loginId is
							// known, and set again after the branches for both paths.
							DBOpenHelper.DBNAME = curUserAccount+ "_DaltavexSns.db";// 数据库名称
							QyesApp.curAccount = curUserAccount; // QyesApp重新赋值,以便其他地方使用
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("bindPhone")){
							myPhone = loginObj2.getString("bindPhone");
						}else{
							myPhone = "123456789";
						}
						
						// 员工姓名
						if (loginObj2.has("userName")) {
							employeeName = loginObj2.getString("userName");
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("qyescode")){
							myQyescode = loginObj2.getString("qyescode");
						}else{
							return errMsg;
						}
						
						if (loginObj2.has("companyId")) {
							myCompanyId = loginObj2.getString("companyId");
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("brmurl")){
							brmurl = loginObj2.getString("brmurl");
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("brmfileurl")){
							// The suffix is appended here and in the other path, e.g. "x" becomes
							// "x/fileManager/".
							brmfileurl = loginObj2.getString("brmfileurl")+"/fileManager/";
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("token")){
							token = loginObj2.getString("token");
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("autoMatchContacts")){
							autoMatchContact = loginObj2.getString("autoMatchContacts");
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("allowSearchPhone")){
							allowSearchPhone = loginObj2.getString("allowSearchPhone");
						}else{
							return errMsg;
						}
						
						if(loginObj2.has("autoSyncContacts")){
							autoSyncContacts = loginObj2.getString("autoSyncContacts");
						}else{
							return errMsg;
						}
						
						// 先删除内存中原来的所有机构,以避免重复入库.
						IOrgManager om = OrgManager.getInstance();
						// The in-memory organization list is emptied before parsing, so a failure
						// part-way through the array leaves no organizations loaded.
						om.deleteAll();

						// 解析companyList数组
						if(loginObj2.has("companyList") && !loginObj2.isNull("companyList")){
							JSONArray jsonArray = loginObj2.getJSONArray("companyList");
	
							// Every entry needs all of the keys checked below except orgType and
							// isEc; one missing key fails the whole login.
							for (int i = 0; i < jsonArray.length(); i++) {
								OrgInfoBean oib = new OrgInfoBean();
	
								JSONObject obj = jsonArray.getJSONObject(i);
								
								if(obj.has("companyName")){
									oib.setOrgname(obj.getString("companyName"));
								}else{
									return errMsg;
								}
								
								if(obj.has("shortName")){
									oib.setOrgShortName(obj.getString("shortName"));
								}else{
									return errMsg;
								}
								
								if(obj.has("tQyescode")){
									oib.setQyescode(obj.getString("tQyescode"));
								}else{
									return errMsg;
								}
								
								if(obj.has("tCompanyId")){
									oib.setCompanyId(obj.getString("tCompanyId"));
								}else{
									return errMsg;
								}
								
								if(obj.has("tLoginId")){
									oib.setLoginId(obj.getString("tLoginId"));
									System.out.println(">>>>>>> loginAsyncTask loginId is "+oib.getLoginId() +"<<<<<<<<<<<<<");
								}else{
									return errMsg;
								}
								
								if(obj.has("brmurl")){
									oib.setBrmurl(obj.getString("brmurl"));
								}else{
									return errMsg;
								}
								
								if(obj.has("brmfileurl")){
									oib.setBrmfileurl(obj.getString("brmfileurl"));
								}else{
									return errMsg;
								}
								
								if(obj.has("isCompanyAdmin")) {
									// A non-numeric value throws NumberFormatException, which the
									// catch below turns into the error message.
									oib.setIsSuperManager(Integer.parseInt(obj.getString("isCompanyAdmin")));
								}else{
									return errMsg;
								}
								
								if(obj.has("isAdmin")) {
									oib.setIsManager(Integer.parseInt(obj.getString("isAdmin")));
								}else{
									return errMsg;
								}
								
								if(obj.has("invitePermission")){
									oib.setInviteAuthority(obj.getString("invitePermission"));
								}else{
									return errMsg;
								}
								
								if(obj.has("orgType")){
									oib.setOrgType(obj.getString("orgType"));
								}else{
									oib.setOrgType("1");
								}
								
								if(obj.has("isEc")){
									oib.setIsEc(obj.getString("isEc"));
								}else{
									oib.setIsEc("0");
								}
	
								list.add(oib);
							}
							// Saved in one batch only after every entry parsed; the same list
							// later drives the per-organization friend refresh.
							om.batchedSave(list);
						}else{
							return errMsg;
						}
						
						//处理表单类型列表
						if(loginObj2.has("formTypeList") && !loginObj2.isNull("formTypeList")){
							JSONArray formTypeArray = loginObj2.getJSONArray("formTypeList");
							FormService fs = new FormService(mActivity);
							// Existing form types for this qyescode are removed first, so the
							// batch below replaces them rather than adding duplicates.
							fs.deleteAllFormTypeByQyescode(myQyescode);
							List<Map<String, String>> formTypeList = new ArrayList<Map<String, String>>();
							for(int i=0;i<formTypeArray.length();i++){
								Map<String, String> typeItem = new HashMap<String, String>();
								JSONObject typeItemObj = formTypeArray.getJSONObject(i);
								
								//解析id
								typeItem.put("fid", typeItemObj.getString("id"));
								
								//解析name
								typeItem.put("name", typeItemObj.getString("name"));
								
								//默认都是未读
								typeItem.put("flag", "0");
								
								//判断表单是否是流程型
								typeItem.put("type", "0".equals(typeItemObj.getString("isFlow"))?"0":"1");
								
								//当前组织机构id
								typeItem.put("orgId", myCompanyId);
								
								//当前组织机构qyescode
								typeItem.put("qyescode",myQyescode);
								
								// id, name, isFlow and lastTime are read with getString, so a
								// missing one throws JSONException; typecode is optional.
								typeItem.put("updateTime", typeItemObj.getString("lastTime"));
								
								if(typeItemObj.has("typecode")){
									typeItem.put("typecode", typeItemObj.getString("typecode"));
								}
								
								formTypeList.add(typeItem);
							}
							fs.batchSavingFormType(formTypeList);
						}else{
							return errMsg;
						} 
					}else if(loginObj.has("msg")){
						// Here msg holds a status code, which checkLoginResult maps to a specific
						// message.
						return checkLoginResult(loginObj.getString("msg"));
					}else{
						return errMsg;
					}
				}else{
					return errMsg;
				}
			}else{
				// Non-website path: the profile comes from the environment, only the token comes
				// from the server, and list stays empty, so the per-organization friend loop later
				// does nothing.
				String result = EnvironmentManager.getInstance().getCurrentEnvironment().getUserInfoWhenDoNotUseWebsite();
				JSONObject obj = new JSONObject(result);
				myPhone = obj.getString("bindPhone");
				curUserAccount = obj.getString("loginname");
				myQyescode = obj.getString("qyescode");
				brmurl = obj.getString("brmurl");
				brmfileurl =  obj.getString("brmfileurl")+"/fileManager/";
				// The value is discarded; the call only makes a missing companyname key throw
				// JSONException.
				obj.getString("companyname");
				myCompanyId = obj.getString("brmcompanyid");
				employeeName = obj.getString("xingming");
				autoMatchContact = ""; //自动加好友
				allowSearchPhone = "";//允许通过手机号搜索
				autoSyncContacts = "";//自动同步手机通讯录
				HttpResponse response = ApplicationServiceInvoker.loginApplication(
						myQyescode,mAccount, password);
				
				if(!HttpUtil.isAvaliable(response)){
					return errMsg;
				}
				
				result = EntityUtils.toString(response.getEntity());
				// The whole response body goes to checkLoginResult; if it maps to anything other
				// than the generic failure text, that specific message is returned, otherwise the
				// body is parsed for the token.
				String resultStr = checkLoginResult(result);
				if(!resultStr.equals(this.mActivity.getResources().getString(R.string.login_failure))){
					return resultStr;
				}
				obj = new JSONObject(result);
				token = obj.getString("tn");
				response = ApplicationServiceInvoker.initUserInfo(QyesApp.qyescode);
				// If this request is unavailable, employeeName keeps the value from the
				// environment profile.
				if(HttpUtil.isAvaliable(response)){
					result = EntityUtils.toString(response.getEntity());
					obj = new JSONObject(result);
					employeeName = obj.getString("xingming");
				}
			}
			
			// Both paths join here: server URLs, database name and the static session fields are
			// published for the rest of the app before any further request.
			DynamicResourceManager.setApplicationServerURL(brmurl);
			DynamicResourceManager.setApplicationFileServerURL(brmfileurl);
			DBOpenHelper.DBNAME = curUserAccount+"_DaltavexSns.db";//数据库名称
			QyesApp.curAccount = curUserAccount;//QyesApp重新赋值,以便其他地方使用
			QyesApp.qyescode = myQyescode;
			QyesApp.daltavexCompanyId = myCompanyId;
			QyesApp.employeeName = employeeName;
			QyesApp.autoMatchContact = autoMatchContact;
			QyesApp.allowSearchPhone = allowSearchPhone;
			QyesApp.autoSyncContacts = autoSyncContacts;
			QyesApp.setMyPhoneNumber( myPhone);
			QyesApp.token = token;
			
			// 保存路由信息
			AppRouteService ars = new AppRouteService(mActivity);
			ars.saveRoutes(routesMap);
			
			// Writes the session values to the private "shangtan_cn" file and clears LOGOUT_FLAG
			// in one commit.
			SharedPreferences preferences = this.mActivity.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
			preferences.edit()
				.putString("qyescode", myQyescode)
				.putString("daltavexCompanyId", String.valueOf(myCompanyId))
				.putString("brmurl", brmurl)
				.putString("brmfileurl", brmfileurl)
				.putString("employeeName", employeeName)
				.putString("autoMatchContact", autoMatchContact)
				.putString("allowSearchPhone", allowSearchPhone)
				.putString("token", token)
				.putBoolean(QyesApp.LOGOUT_FLAG, false)
				.commit();
			// A second commit on the same file stores the account and password or overwrites both
			// with empty strings.
			if (isSaveAccountAndPwd) {
				preferences.edit().putString("account", curUserAccount)
						.putString("password", mPassword).commit();
			} else {
				preferences.edit().putString("account", "")
						.putString("password", "").commit();
			}
			// The dialog belongs to the UI thread, so the new message is posted there instead of
			// being set from this background thread.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.setMessage(mActivity.getResources()
							.getString(R.string.initializing) + "...");
				}
			});
			// 加载交流机构好友列表
			TimeStampUtil tsu = new TimeStampUtil();
			// The timestamp is looked up by account, method name and qyescode, so each list is
			// tracked separately for each organization.
			String currentTimeStamp = tsu.getTimeStamp(mActivity, QyesApp.curAccount, "listFriend4Choose", QyesApp.qyescode,"");

			HttpResponse friends = ApplicationServiceInvoker.listFriend4Choose(currentTimeStamp, QyesApp.qyescode);
			// 请求不可用时跳过刷新，继续后续步骤
			if(HttpUtil.isAvaliable(friends)){
				if(!ReceiverAsyncTask.refreshDataOfOrgInDB(friends, this.mActivity, QyesApp.qyescode)){
					return errMsg;
				}
			}
			
			// 加载机构好友
			for (OrgInfoBean oi : list) {
				// Same rule as above: each organization's friends are refreshed under its own
				// qyescode and timestamp.
				String otherOrgQyescode = String.valueOf(oi.getQyescode());
				String timeStamp = tsu.getTimeStamp(mActivity, QyesApp.curAccount, "listFriendOfCompany4Choose", otherOrgQyescode,"");
				
				friends = ApplicationServiceInvoker.listFriendOfCompany4Choose(
						otherOrgQyescode, timeStamp);
				if (HttpUtil.isAvaliable(friends)) {
					if(!ReceiverAsyncTask.refreshDataOfOrgInDB(friends, this.mActivity, otherOrgQyescode)){
						return errMsg;
					}
				}
			}
			
			// 备注名同步
			TimeStampUtil tsuMemo = new TimeStampUtil();
			tsuMemo.getTimeStamp(mActivity, QyesApp.curAccount, "listRemarkName", QyesApp.qyescode,"");
			// Remark names are written only when result is "true" and extra.hasNewData is "true".
			HttpResponse removeRname = WebsiteServiceInvoker.listRemarkName("0");
			if(HttpUtil.isAvaliable(removeRname)){
				String result = EntityUtils.toString(removeRname.getEntity());
				JSONObject objRemark = new JSONObject(result);
				if(objRemark.getString("result").equals("true")){
					String hasNewData = objRemark.getJSONObject("extra").getString("hasNewData");
					if("true".equals(hasNewData)){
						if(!objRemark.isNull("content")){
							JSONObject objJsonObject = objRemark.getJSONObject("content");
							// Keys of content are login ids and values are remark names.
							JSONArray loginIdsArray = objJsonObject.names();
							List<Map<String, String>> memoList = new ArrayList<Map<String, String>>();
							for(int i=0;i<loginIdsArray.length();i++){
								String loginId = loginIdsArray.getString(i);
								String memoStr = objJsonObject.getString(loginId);
								Map<String, String> memoMap = new HashMap<String, String>();
								// Blank or literal "null" names are dropped, e.g.
								// {"u1":"Bob","u2":" "} keeps only u1.
								if(!memoStr.trim().equals("") && !memoStr.equals("null")){
									memoMap.put("loginId", loginId);
									memoMap.put("memo", memoStr);
									memoList.add(memoMap);
								}
							}
							MemoService ms = new MemoService();
							// The stored memos are all deleted and replaced by the new list, which
							// may be empty.
							ms.delAllMemo();
							ms.batchSavingMemo(memoList);
						}
						if(objRemark.has("extra")){
							objRemark.getJSONObject("extra").getString("lastTime");
						}
					}
				}
			}
			
			// Reached only when every step above succeeded, and this null is what onPostExecute
			// reads as success.
			errMsg = null;
		}catch(KeyManagementException e){
			Log.e(TAG,e.getMessage());
			errMsg = e.getMessage();
		} catch (NumberFormatException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			errMsg = e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			// IOException messages can be null, so a fixed prefix is used instead.
			errMsg = e.getMessage() != null ? e.getMessage() : "请求异常：";
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			errMsg = "服务端返回数据异常："+e.getMessage();
		} catch (Exception e){
			// The catch-all covers runtime failures such as JSON fields of the wrong type and uses
			// the fixed prefix when there is no message.
			if(e != null && e.getMessage() != null ){
				Log.e(TAG,e.getMessage());
				errMsg = "请求异常："+e.getMessage();
			}else{
				errMsg = "请求异常：";
			}
		}
		return errMsg ;
	}
	/**
	 * Runs on the UI thread with the background result and always dismisses the dialog first.
	 */
	protected void onPostExecute(String errMsg) {
		super.onPostExecute(errMsg);
		this.dialog.dismiss();
		if(errMsg == null){
			// A per-account audio directory on external storage, created once if absent.
			String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "shangtan_cn"
					+ File.separator + "audio"+ File.separator + QyesApp.curAccount;;
			File f = new File(path);
			if (!f.exists()) {
				f.mkdirs();
			}
				
			// 设置推送别名
			String jpushAlias = Md5Encode.md5(QyesApp.curAccount);
			// An empty or invalid alias only shows a toast, and the push setup, sync service start
			// and navigation below are all skipped.
			if(TextUtils.isEmpty(jpushAlias)){
			     Toast.makeText(mActivity,  mActivity.getResources().getString(R.string.alias_not_empty), Toast.LENGTH_SHORT).show();
			}else if(!JpushUtil.isValidTagAndAlias(jpushAlias)){
			     Toast.makeText(mActivity, mActivity.getResources().getString(R.string.alias_format_wrong), Toast.LENGTH_SHORT).show();
			}else{
				// PUSH_TYPE picks JPush; any other value uses the Getui PushManager.
				if(QyesApp.PUSH_TYPE==QyesApp.JPUSH){
					if(QyesApp.stopPush){
						// Push stopped earlier is resumed before the alias is set.
						JPushInterface.resumePush(mActivity.getApplicationContext());
						Log.e(TAG, "resumePush");
					}
					 JpushTagAliasCallback ac = new JpushTagAliasCallback(mActivity);
					 JPushInterface.setAlias(mActivity.getApplicationContext(), jpushAlias, ac);
				}
				else{
					//个推
					PushManager.getInstance().turnOnPush(mActivity);
					boolean result = PushManager.getInstance().bindAlias(mActivity.getApplicationContext(), jpushAlias);
					if(result){
						Log.e("个推", "设置别名成功");
					}
				}
				// Cleared for both push providers once the alias step has run.
				QyesApp.stopPush = false;
	
				//启动同步服务
				Intent syncIntent = new Intent(mActivity, SyncNoteService.class);
				mActivity.startService(syncIntent);
				
				NewsService newsservice = new NewsService(mActivity);
				// Trims old news rows before leaving the login screen.
				newsservice.deleteOverloadRows();
				// Exact class checks, so a subclass of either activity gets no navigation.
				if (mActivity.getClass().equals(LoginActivity.class)) {
					
					FinalBitmap.rebuildCache();
					
					((LoginActivity) this.mActivity).gotoMainActivity();
				} else if (this.mActivity.getClass().equals(RegisterActivity3.class)) { 
					
					Intent intent = new Intent(this.mActivity, RegisterSuccessActivity.class);
					// The login id is read from a static field of RegisterActivity3, not from this
					// task.
					intent.putExtra("loginId", RegisterActivity3.loginId);
					this.mActivity.startActivity(intent);
					this.mActivity.finish();
				}
			}
		}else{
			// On failure the calling activity stays open and only the message is shown.
			Toast.makeText(this.mActivity, errMsg, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Maps a server status code to a message, e.g. "10.109" gives pwd_wrong; any other value gives
	 * login_failure, which callers treat as "no specific error".
	 */
	private String checkLoginResult(String statusCode){
		String str = this.mActivity.getResources().getString(R.string.login_failure);
		if(statusCode.equals("10.106")){
			str = this.mActivity.getResources().getString(R.string.user_not_exist);
		}else if(statusCode.equals("10.108")){
			str = this.mActivity.getResources().getString(R.string.user_out_of_date);
		}else if(statusCode.equals("10.109")){
			str = this.mActivity.getResources().getString(R.string.pwd_wrong);
		}
		return str;
	}
}

/*
 * Shows one person's business card, lets the card's owner edit it, and saves the changes to the
 * server and the local database. onCreate reads the card from FriendService. When an organisation
 * account id is passed, it also loads that organisation's card and shows the role-dependent rows.
 * For anyone other than the owner, the editable fields are switched to a toast that says only the
 * owner may change them. The save button checks the website and email, then an AsyncTask posts the
 * personal fields and the organisation fields, writes the accepted values locally and closes with
 * a result Intent. Head pictures go through a popup, the camera or gallery, a 640x640 crop into
 * crop.jpg, and a HeadPicturePost upload.
 */
package com.daltavex.sns.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HeadPicturePost;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.Checker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BizcardEditActivity extends BaseActivity{
	/**
	 * Directory on external storage that holds the camera capture temp.jpg and the cropped
	 * crop.jpg. It is only created in onCreate after the logout check, and the popup buttons and
	 * onActivityResult all build file paths from it.
	 */
	private File fileDir = null;
	/**
	 * Request codes matched in onActivityResult. OPEN_GALLERY_REQUEST_CODE is also used for the
	 * crop step after the camera, so both the camera and gallery paths end in the same upload
	 * branch.
	 */
	protected static final int TO_AREA_REQUEST_CODE = 0;
	protected static final int OPEN_GALLERY_REQUEST_CODE = 4;
	protected static final int OPEN_CAMERA_REQUEST_CODE = 5;
	protected static final int TO_MAIL_MOBILE_CHANGE_REQUEST_CODE = 6;
	protected static final int TO_SET_SUPER_MANAGER_REQUEST_CODE = 101;
	
   
	protected static final int TO_CHOSE_DEPT_REQUEST_CODE = 10;
	private Button bizcardEditOk = null;
	private PopupWindow popupWindow = null;
	private Button useCameraBtnOfHead = null;
	private Button chooseBtnOfHead = null;
	private Button cancelBtnOfHead = null;
	public final static String F_LOGIN_ID = "fLoginId";  // 名片所属人帐号
	public final static String T_LOGIN_ID = "tLoginId";  // 名片所属人在组织中的帐号
	/**
	 * Intent extra for the owner flag; when it is absent, getBooleanExtra yields false and the
	 * card is read-only.
	 */
	public final static String IS_MYSELF = "isMyself";
	/**
	 * Organisation account id from the intent. When it is non-null, onCreate shows the
	 * organisation rows and the save task runs the second, organisation-level update.
	 */
	private String tLoginId;
	/**
	 * Organisation code taken from the local organisation card. It is used to look up OrgInfoBean,
	 * and it is sent with the organisation update and to the department chooser.
	 */
	private String tQyescode;
	private String tCompanyId;
	private String fLoginId;
	/**
	 * Code from the personal card map, used to build the head icon URL and stored with the local
	 * card update.
	 */
	private String qyescode;
	private String deptId;
	private String deptName;
	private String position;
	/**
	 * Side length of the square crop requested from the crop screens; aspectX and aspectY are both
	 * 1, so the result is 640 by 640.
	 */
	private int outputX = 640;
	private int outputY = 640;
	
	private View bizcardInfoView = null;
	private ImageView headImage = null;
	private EditText nameText = null;
	private EditText positionTextView = null;
	private LinearLayout genderLayout = null;
	private TextView genderText = null;
	private TextView isAdminTextView = null;
	private TextView isCompanyAdminTextView = null;
	private TextView deptTextView = null;
	private LinearLayout mobileLayout = null;
	private TextView mobileText = null;
	private LinearLayout mailLayout = null;
	private EditText mailText = null;
	private EditText telNumText = null;
	private EditText webSiteText = null;
	private EditText companyText = null;
	private LinearLayout areaLayout = null;
	private TextView areaText = null;
	private EditText addressText = null;
	/**
	 * Admin flag as the server string "1" or "0". It stays empty unless setBizcardDataInOrg or the
	 * admin dialog sets it, and it is sent unchanged in the organisation update.
	 */
	private String isAdmin = "";
	private String isCompanyAdmin = "";
	/**
	 * Card values copied out of the views when save is pressed, so the background task reads
	 * fields rather than widgets.
	 */
	private String name = "";
	private String gender = "";
	private String companyName = "";
	private String area = "";
	private String address = "";
	private String mobileNum = "";
	private String telNum = "";
	private String mail = "";
	private String webSite = "";
	private String company = "";
	public  boolean changeHead = false;// 标记本界面头像是否要修改
	private Bitmap headBitmapInLocal; // 新修改头像bitmap
	/**
	 * Absolute path of crop.jpg after a crop finishes; it is returned to the caller as
	 * head_localpath on back and on a successful save.
	 */
	private String head_localpath;// 头像本地路径
	private boolean isMyself = false;  // 是否是本人查看此名片, 其他人只能看，不能修改。
	
	/**设备返回键处理*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes with RESULT_OK and the head change extras, even when nothing was
		// saved, so the caller can refresh the head picture.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent finishIntent = new Intent();
			finishIntent.putExtra("changeHead", changeHead);
			finishIntent.putExtra("head_localpath", head_localpath);
			setResult(RESULT_OK, finishIntent);
			// The image view is cleared first so it never draws the bitmap after it is recycled.
			if( headBitmapInLocal!=null && !headBitmapInLocal.isRecycled() ){
				headImage.setImageBitmap(null);
				headBitmapInLocal.recycle();    // 注意回收bitmap,防止内存泄漏。
	            System.gc();	
			}
			finish();
			flag = true;
		} else {
			// Every other key keeps the default handling.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When logout_flag is set in the shangtan_cn preferences, the screen closes without
		// inflating its layout, and none of the fields below are initialised.
		SharedPreferences sharedPref = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		boolean logout = sharedPref.getBoolean("logout_flag", false);
		if(logout){
			finish();
		} else{
			setContentView(R.layout.bizcard_edit);
			//设置头像的图片的保存路径
			fileDir = new File(Environment.getExternalStorageDirectory()+"/shangtan_cn/temp/");
			if(!fileDir.exists()){
				fileDir.mkdirs();
			}
			// Account whose card is shown; it is the key for the local personal card lookup.
			fLoginId = getIntent().getStringExtra(F_LOGIN_ID);
			
			// initUI must run before setPersonalData, because setPersonalData writes into the
			// views that initUI finds.
			initUI();
			FriendService fServiceDao = new FriendService(this);
			Map<String, String> bizInfoMap = fServiceDao.getPersonalBizcardInfo(fLoginId);
			
			// An account with no local card shows a toast and closes.
			if(bizInfoMap == null){
				Toast.makeText(this, R.string.account_is_not_exist, Toast.LENGTH_SHORT).show();
				finish();
			}else{
				// qyescode must be set before setPersonalData(..., true), because the head icon
				// URL is built from it.
				qyescode = bizInfoMap.get("qyescode");
				setPersonalData(bizInfoMap,true);
				tLoginId = getIntent().getStringExtra(T_LOGIN_ID);	
				// The organisation section is used only when the caller passed an organisation
				// account id.
				if(tLoginId != null){
					Map<String, String> bizcardInOrg = fServiceDao.getBizcardInfoOfOrgByTLogindId(tLoginId);
					tQyescode = bizcardInOrg.get("tQyescode");
					OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(tQyescode);
					// If OrgManager does not know the organisation, the screen closes at once.
					if(orgInfo == null){
						finish();
						return;
					}
					tCompanyId = orgInfo.getCompanyId();
					int isSuperManager = orgInfo.getIsSuperManager();
					int isManager = orgInfo.getIsManager();
					
					// A super manager sees the admin, company-admin, department and position rows.
					// A manager sees only the department and position rows. Any other role sees
					// none of them, and the organisation values are not loaded into the views.
					if(isSuperManager == 1){
						((View)isAdminTextView.getParent()).setVisibility(View.VISIBLE);
						((View)isCompanyAdminTextView.getParent()).setVisibility(View.VISIBLE);
						((View)deptTextView.getParent()).setVisibility(View.VISIBLE);
						findViewById(R.id.separate_line_for_dept).setVisibility(View.VISIBLE);
						findViewById(R.id.separate_line_for_gender).setVisibility(View.VISIBLE);
						((View)positionTextView.getParent()).setVisibility(View.VISIBLE);
						findViewById(R.id.separate_line_for_position).setVisibility(View.VISIBLE);
						setBizcardDataInOrg(bizcardInOrg);
						// On the viewer's own card, both admin rows are hidden again, so a super
						// manager cannot change their own admin flags here.
						if(fLoginId != null && fLoginId.equals(QyesApp.curAccount)){
							((View)isAdminTextView.getParent()).setVisibility(View.GONE);
							((View)isCompanyAdminTextView.getParent()).setVisibility(View.GONE);
						}
					}else if(isManager == 1){
						((View)deptTextView.getParent()).setVisibility(View.VISIBLE);
						findViewById(R.id.separate_line_for_dept).setVisibility(View.VISIBLE);
						findViewById(R.id.separate_line_for_gender).setVisibility(View.VISIBLE);
						((View)positionTextView.getParent()).setVisibility(View.VISIBLE);
						findViewById(R.id.separate_line_for_position).setVisibility(View.VISIBLE);
						setBizcardDataInOrg(bizcardInOrg);
					}
				}
				
				// Read after the organisation setup; only the owner flag decides whether the
				// personal fields are locked below.
				isMyself = getIntent().getBooleanExtra(IS_MYSELF, false);
				
				// A new OnClickListener replaces the ones initUI put on headImage, genderLayout
				// and areaLayout. Those views then show the toast instead of opening the popup or
				// pickers.
				if(!isMyself){
					View.OnClickListener listener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Toast.makeText(BizcardEditActivity.this, R.string.only_himself_modify_it, Toast.LENGTH_SHORT).show();
						}
					};
					
					// Making each EditText non-focusable stops keyboard entry, so a tap reaches
					// the toast listener instead.
					nameText.setFocusable(false);
					nameText.setOnClickListener(listener);
					
					headImage.setFocusable(false);
					headImage.setOnClickListener(listener);
					
					genderLayout.setFocusable(false);
					genderLayout.setOnClickListener(listener);
					
					mobileText.setFocusable(false);
					mobileText.setOnClickListener(listener);
					
					mailText.setFocusable(false);
					mailText.setOnClickListener(listener);
					
					telNumText.setFocusable(false);
					telNumText.setOnClickListener(listener);
					
					webSiteText.setFocusable(false);
					webSiteText.setOnClickListener(listener);
					
					areaText.setFocusable(false);
					areaText.setOnClickListener(listener);
					
					addressText.setFocusable(false);
					addressText.setOnClickListener(listener);
					
					areaLayout.setOnClickListener(listener);
				}
			}
		}
	}
	
	
	/**
	 * 弹出设置超级管理员窗口
	 */
	public void pupupSelectedSuperAdminWindow(View v){
	
		// Passes the organisation code, both account ids and the name to
		// MailMobileChangeOneActivity with the setSuperAdmin flag. A RESULT_OK under code 101
		// marks company admin as yes and closes this screen.
		Intent intent = new Intent(this, MailMobileChangeOneActivity.class);
		intent.putExtra("setSuperAdmin", true);
		intent.putExtra("setSuperAdmin_tQyescode", tQyescode);
		intent.putExtra("setSuperAdmin_fLoginId", fLoginId);
		intent.putExtra("setSuperAdmin_tLoginId", tLoginId);
		intent.putExtra("setSuperAdmin_name", name);
		startActivityForResult(intent, TO_SET_SUPER_MANAGER_REQUEST_CODE);
		
	}
	
	public void pupupSelectedAdminWindow(View v){
		// Either choice sets isAdmin to "1" or "0" and updates the label only. Nothing is sent
		// until the save button runs.
		final Dialog dialog = new Dialog(BizcardEditActivity.this);
		
		LinearLayout layout= (LinearLayout)getLayoutInflater()
				.inflate(R.layout.item_for_radio_btn, null);
		layout.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				isAdmin = "1";
				isAdminTextView.setText(R.string.yes);
				
			}
		});
		layout.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				isAdmin = "0";
				isAdminTextView.setText(R.string.no);
			}
		});
		
		// The current choice is marked by comparing the label with the yes string, and any other
		// text, empty included, marks no. setBounds is required because setCompoundDrawables draws
		// with the bounds the drawable already has.
		CharSequence yes = getResources().getString(R.string.yes);
		if(isAdminTextView.getText().equals(yes)){
			Resources res = getResources();
			Drawable img_arrow_up = res.getDrawable(R.drawable.option_selected_flag);
			img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(), img_arrow_up.getMinimumHeight());
			TextView yes_view = (TextView)layout.findViewById(R.id.yes);
			yes_view.setCompoundDrawables(null, null, img_arrow_up, null);
		}else{
			Resources res = getResources();
			Drawable img_arrow_up = res.getDrawable(R.drawable.option_selected_flag);
			img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(), img_arrow_up.getMinimumHeight());
			TextView no_view = (TextView)layout.findViewById(R.id.no);
			no_view.setCompoundDrawables(null, null, img_arrow_up, null);
		}

		dialog.setTitle(R.string.set_admin_tip);
		dialog.setContentView(layout);
		dialog.show();
	}
	
	public void pupupDeptsWindow(View v){
	
		// The chooser receives the current department and organisation code. Its RESULT_OK under
		// code 10 replaces deptId and deptName.
		Intent intent = new Intent(this, BizcardEditChoosingDeptActivity.class);
		intent.putExtra("deptId", deptId);
		intent.putExtra("deptName", deptName);
		intent.putExtra("qyescode", tQyescode);
		startActivityForResult(intent, TO_CHOSE_DEPT_REQUEST_CODE);
		
	}
	
	
	private void initUI(){
		isAdminTextView = (TextView)findViewById(R.id.isAdminTextView);
		isCompanyAdminTextView = (TextView)findViewById(R.id.isSuperAdminTextView);
		bizcardEditOk = (Button)findViewById(R.id.bizcardEditOkBtn);
		bizcardInfoView = (View)findViewById(R.id.bizcardEditContainer);
		headImage = (ImageView)findViewById(R.id.cardHeadImageViewEdit);
		nameText = (EditText)findViewById(R.id.cardNameTextEdit);
		positionTextView = (EditText)findViewById(R.id.cardPositionTextEdit);
		genderLayout = (LinearLayout)findViewById(R.id.bizcardGenderLayout);
		genderText = (TextView)findViewById(R.id.genderTextEdit);
		deptTextView = (TextView)findViewById(R.id.cardCompanyTextEdit);
		mobileLayout = (LinearLayout)findViewById(R.id.bizcardMobileLayout);
		mobileText = (TextView)findViewById(R.id.bizcardMobileNumText);
		mailLayout = (LinearLayout)findViewById(R.id.bizcardMailLayout);
		mailText = (EditText)findViewById(R.id.bizcardMailText);
		telNumText = (EditText)findViewById(R.id.cardTelNumTextEdit);
		webSiteText = (EditText)findViewById(R.id.cardWebSiteTextEdit);
		companyText = (EditText)findViewById(R.id.companyTextEdit);
		areaLayout = (LinearLayout)findViewById(R.id.bizcardAreaLayout);
		// The area picker reports success with result code 2, which onActivityResult checks
		// instead of RESULT_OK.
		areaLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BizcardEditActivity.this, SelectAreaActivity.class);
				startActivityForResult(intent, TO_AREA_REQUEST_CODE);
			}
		});
		areaText = (TextView)findViewById(R.id.cardAreaTextEdit);
		addressText = (EditText)findViewById(R.id.cardAddressTextEdit);

		// The head popup is built on the first tap and reused after that.
		headImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(popupWindow ==null){
					initPopupWindow();
				}
				// The popup is anchored at the bottom of the card container and sized to fill the
				// screen.
				popupWindow.showAtLocation(bizcardInfoView, Gravity.BOTTOM
						, 0, 0);
			}
		});
		
		bizcardEditOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every field is copied from its view before the task starts. doInBackground works
				// from these copies, except for the area text, which it reads again.
				name = nameText.getText().toString();
				gender = genderText.getText().toString();
				position = positionTextView.getText().toString();
				companyName = deptTextView.getText().toString();
				area = areaText.getText().toString();
				address = addressText.getText().toString();
				mobileNum = mobileText.getText().toString();
				telNum = telNumText.getText().toString();
				mail = mailText.getText().toString();
				webSite = webSiteText.getText().toString();
				company = companyText.getText().toString();
				
				//验证网址
				if(webSite.trim().equals("") || Checker.isURL(webSite)){
					//验证邮箱
					if(mail.trim().equals("") || checkEmail(mail)){
						// deptName is taken from the label, which onActivityResult sets after a
						// department is chosen.
						deptName = deptTextView.getText().toString();
						AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
							private ProgressDialog progressDialog;
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								// The progress dialog is created on the UI thread before the work
								// starts and is dismissed first in onPostExecute.
								progressDialog = new ProgressDialog(BizcardEditActivity.this);
								progressDialog.setMessage(getResources().getString(R.string.help_text_waitting));
								progressDialog.show();
								
							}
							@Override
							protected String doInBackground(Void... params) {
								// A null msg means success; any non-null string becomes the toast,
								// and the screen stays open.
								String msg = null;
								
								// Personal card fields are sent only when the owner is viewing. If
								// that call reports failure, it returns at once and the
								// organisation update below is skipped. An exception here is logged
								// and marks the save as failed, and the organisation update still runs.
								if(isMyself){
									String genderFlag ;
									// A gender label equal to the female string maps to "1"; any
									// other label maps to "0".
									if(gender.equals(getResources().getString(R.string.bizcard_female))){
										genderFlag = "1";
									}else{
										genderFlag = "0";
									}
									
									// Area text has the form "X Y" after onActivityResult turns
									// the picker's commas into spaces. Only exactly two parts are
									// used: "X Y" gives area1 X and area2 Y, while "X" alone
									// leaves both empty.
									String [] temps = areaText.getText().toString().split(" ");
									String area1 = "";
									String area2 = "";
									if(temps.length==2){
										area1 = temps[0];
										area2 = temps[1];
									}
										
									
									try{
										HashMap<String, Object> datas = new HashMap<String, Object>();
										datas.put("website", webSite);
										// The server address is "area1 area2,address", for example
										// "X Y,Z". With every part empty, the string " ," trims to
										// "," and is sent as an empty string instead.
										String str = area1 + " " + area2 + "," + address;
										if(str.trim().equals(",")){
											str = "";
										}
										datas.put("address", str);
										datas.put("name", name);
										datas.put("phone", telNum);
										datas.put("gender", genderFlag);
										datas.put("bindPhone", mobileNum);
										datas.put("email", mail);
										datas.put("company", company);
										
										HttpResponse response = WebsiteServiceInvoker.updateUserCardInfo(datas);
										// An unavailable response returns failed at once, so the
										// organisation update is not attempted.
										if(HttpUtil.isAvaliable(response)){
											String result = EntityUtils.toString(response.getEntity());
											JSONObject obj = new JSONObject(result);
											// The server reply must carry a result field equal to
											// the string "true"; any other value is treated as
											// failure.
											if(obj.getString("result").equals("true")){
												HashMap<String,String> map = new HashMap<String, String>();
												map.put("qyescode", qyescode);
												map.put("name", name);
												map.put("gender", genderFlag);
												map.put("loginId", fLoginId);
												// The local copy keeps the untrimmed combined
												// address, so empty parts store " ,".
												// setPersonalData later splits that at the comma
												// into area " " and an empty street.
												map.put("address", area1 + " " + area2 + "," + address);
												map.put("mobile_phone", mobileNum);
												map.put("tel_phone", telNum);
												map.put("mail", mail);
												map.put("website", webSite);
												map.put("company", company);
												
												
												FriendService friendService = new FriendService(BizcardEditActivity.this);
												// The local card is updated under
												// QyesApp.curAccount, the signed-in account, with
												// the same values the server accepted.
												friendService.updateBizcardInfo(QyesApp.curAccount,map);
												// 更新当前人员名字及缓存
												if(QyesApp.employeeName != null && name != null && !QyesApp.employeeName.equals(name)){
													QyesApp.employeeName = name;
													CacheUtil.updateCacheOfName( QyesApp.curAccount, name, BizcardEditActivity.this);
												}
												SharedPreferences sp = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
												// commit writes the preference synchronously; this
												// runs on the background thread.
												sp.edit().putString("employeeName", QyesApp.employeeName).commit();//更新SP中的人员名字
												
											}else{
												return getResources().getString(R.string.failed);
												
											}
										}else{
											return getResources().getString(R.string.failed); 
										}
									}catch(Exception e){
										Log.e(BizcardEditActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
										msg = getResources().getString(R.string.failed);
									}
								}
								// The organisation update runs whenever an organisation account id
								// is present, whether or not the viewer is the owner.
								if(tLoginId != null){
									try{
										HashMap<String,String> map = new HashMap<String, String>();
										HashMap<String, Object> datas = new HashMap<String, Object>();
										datas.put("fLoginId", fLoginId);
										datas.put("tQyescode", tQyescode);
										datas.put("tCompanyId", tCompanyId);
										datas.put("depId", deptId);
										datas.put("position", position);
										datas.put("isAdmin", isAdmin);
										HttpResponse response = ApplicationServiceInvoker.updateUserCardInfoInCompany(datas, tQyescode);
										if(HttpUtil.isAvaliable(response)){
											String result = EntityUtils.toString(response.getEntity());
											JSONObject obj = new JSONObject(result);
											
											if(obj.getString("result").equals("true")){
												// The local organisation card is changed only after
												// the server answers "true", and only its
												// department, position and admin fields.
												map.put("deptId", deptId);
												map.put("deptName", deptName);
												map.put("position", position);
												map.put("isAdmin", isAdmin);
												
												FriendService friendService = new FriendService(BizcardEditActivity.this);
												friendService.updateBizcardInfoInOrg(tLoginId, map);
											}else{
												msg = getResources().getString(R.string.failed);
											}
										}else{
											msg = getResources().getString(R.string.failed); 
										}
									}catch(Exception e){
										Log.e(BizcardEditActivity.this.getClass().toString(), String.valueOf(e.getMessage()));
										msg = getResources().getString(R.string.failed);
									}
								}
								return msg;
							}
							
							@Override
							protected void onPostExecute(String result) {
								progressDialog.dismiss();
								super.onPostExecute(result);
								// On failure the toast shows and the screen stays open. On success
								// the result matches the back key's, plus updated=true, and the
								// local bitmap is released before finishing.
								if(result != null){
									Toast.makeText(BizcardEditActivity.this, result, Toast.LENGTH_SHORT).show();
								}else{
									//传送头像修改标志，发消息跟新头像
									Intent intent = new Intent();
									intent.putExtra("changeHead", changeHead);
									intent.putExtra("updated", true);
									intent.putExtra("head_localpath", head_localpath);
									setResult(RESULT_OK,intent);
									if(headBitmapInLocal!=null && !headBitmapInLocal.isRecycled()){
										headImage.setImageBitmap(null);
										headBitmapInLocal.recycle();    // 注意回收bitmap,防止内存泄漏。
							            System.gc();	
									}
									finish();
								}
							}
						};
						task.execute();
					}else{
						Toast.makeText(BizcardEditActivity.this, R.string.input_email, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(BizcardEditActivity.this, R.string.url_wrong, Toast.LENGTH_SHORT).show();
				}

			}
		});
		
		genderLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// The update/delete dialog layout is reused with its two labels set to male and
				// female. A choice only changes genderText, which save reads back into gender.
				final Dialog dialog = new Dialog(BizcardEditActivity.this,R.style.confirm_dialog);
				LinearLayout layout= (LinearLayout)getLayoutInflater()
						.inflate(R.layout.dialog_from_del_or_update, null);
				((TextView)layout.findViewById(R.id.modify_form_type)).setText(R.string.bizcard_male);
				((TextView)layout.findViewById(R.id.delete_form_type)).setText(R.string.bizcard_female);
				dialog.setContentView(layout);
				dialog.show();
				layout.findViewById(R.id.modify_form_type).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						//设置性别为男
						genderText.setText(R.string.bizcard_male);
					}
				});
				layout.findViewById(R.id.delete_form_type).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						//设置性别为女
						genderText.setText(R.string.bizcard_female);
					}
				});
			}
		});
		
		mobileLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the mobile change screen. Its RESULT_OK reloads the card from the local
				// database without reloading the head picture.
				Intent intent = new Intent();
				intent.putExtra("actionType", "mobile");
				intent.setClass(BizcardEditActivity.this, MailMobileChangeOneActivity.class);
				startActivityForResult(intent, TO_MAIL_MOBILE_CHANGE_REQUEST_CODE);
			}
		});		
	}
	/**
	 * Fills the position, department and admin rows from the organisation card and hides the
	 * company text row. The save task later sends these values with the organisation update.
	 */
	public void setBizcardDataInOrg(Map<String, String> bizInfoMap){
		positionTextView.setText(bizInfoMap.get("position"));
		position = bizInfoMap.get("position");
		deptTextView.setText(bizInfoMap.get("deptName")); 
		deptId = bizInfoMap.get("deptId");
		deptName = bizInfoMap.get("deptName");
		// "1" shows yes and any other value shows no. Both isAdmin and isCompanyAdmin must be
		// present in the map, because a null value throws NullPointerException at equals.
		isAdminTextView.setText(bizInfoMap.get("isAdmin").equals("1")? getResources().getString(R.string.yes) : getResources().getString(R.string.no) );
		isCompanyAdminTextView.setText(bizInfoMap.get("isCompanyAdmin").equals("1")? getResources().getString(R.string.yes) : getResources().getString(R.string.no) );
		isAdmin = bizInfoMap.get("isAdmin");
		isCompanyAdmin = bizInfoMap.get("isCompanyAdmin");
		((View)companyText.getParent()).setVisibility(View.GONE);
	}
	
	private boolean checkEmail(String email) {
		Pattern pattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"); 
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	/**
	 * setHeadImg is false when the card is refreshed after a mobile or mail change, so the head
	 * view keeps what it shows.
	 */
	public void setPersonalData(Map<String, String> bizInfoMap,boolean setHeadImg){
		
		if(setHeadImg){
			String head_url = ApplicationFileServiceInvoker.getUserHeadIcon(qyescode, fLoginId);
			// The head image is loaded asynchronously into headImage, with cache sizes of 2 MiB
			// and 20 MiB. The myhead drawable shows while it loads and if loading fails.
			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024*1024*2, 1024*1024*20, 2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display(headImage, head_url);
		}
		name = bizInfoMap.get("name");
		gender = bizInfoMap.get("gender");
		address = bizInfoMap.get("address");
		mobileNum = bizInfoMap.get("mobile_phone");
		telNum =bizInfoMap.get("tel_phone");
		mail = bizInfoMap.get("mail");
		webSite = bizInfoMap.get("website");
		company = bizInfoMap.get("company");
		
		// The mobile row shows only when canSeePhone is "1" and the number is non-empty. The next
		// check shows it for the signed-in user's own card whatever canSeePhone says. canSeePhone
		// must be present in the map.
		if(bizInfoMap.get("canSeePhone").equals("1") && !"".equals(mobileNum)){
			((View)mobileText.getParent()).setVisibility(View.VISIBLE);
		}else{
			((View)mobileText.getParent()).setVisibility(View.GONE);
		}
		if(!"".equals(mobileNum) && fLoginId.equals(QyesApp.curAccount)){ //如果是自己的名片，总是显示手机号码
			((View)mobileText.getParent()).setVisibility(View.VISIBLE);
		}

		
		// Values stored as the literal text "null" are displayed as empty fields.
		nameText.setText( name.equals("null")? "" : name);
	
		
		// A gender of "1" shows female; anything else, null included, shows male.
		genderText.setText("1".equals(gender)?getResources().getString(R.string.bizcard_female):
			getResources().getString(R.string.bizcard_male));
		
		mobileText.setText( mobileNum.equals("null")? "" : mobileNum );
	
		mailText.setText( mail.equals("null")? "" : mail );
		
		
		telNumText.setText(telNum.equals("null")? "" : telNum );
		
		webSiteText.setText(webSite.equals("null")? "" : webSite);
		
		companyText.setText(company.equals("null")? "" : company);
		
		//当不是自己的名片时,屏蔽掉以下内容
		if(fLoginId != null && !fLoginId.equals(QyesApp.curAccount)){
			genderText.setCompoundDrawables(null, null, null, null);
			((ImageView)findViewById(R.id.genderTextEdit_arrow_right)).setImageBitmap(null);
			
			mobileText.setCompoundDrawables(null, null, null, null);
			((ImageView)findViewById(R.id.bizcardMobileNumText_arrow_right)).setImageBitmap(null);
			
			mailText.setCompoundDrawables(null, null, null, null);
			((ImageView)findViewById(R.id.bizcardMailText_arrow_right)).setImageBitmap(null);
			
			telNumText.setCompoundDrawables(null, null, null, null);
			((ImageView)findViewById(R.id.cardTelNumTextEdit_arrow_right)).setImageBitmap(null);
			
			webSiteText.setCompoundDrawables(null, null, null, null);
			((ImageView)findViewById(R.id.cardWebSiteTextEdit_arrow_right)).setImageBitmap(null);
			
			areaText.setCompoundDrawables(null, null, null, null);
			((ImageView)findViewById(R.id.cardAreaTextEdit_arrow_right)).setImageBitmap(null);
			
			addressText.setCompoundDrawables(null, null, null, null);
			((ImageView)findViewById(R.id.cardAddressTextEdit_arrow_right)).setImageBitmap(null);
		}
		
		// Every "null" substring is removed before splitting, so "null null,null" becomes " ,".
		// The address must be non-null when it reaches this call.
		address = address.replace("null", "");
		
		if(address != null && !"".equals(address.trim()) && !"null null".equals(address)){
			int i = address.indexOf(",");
			// The address is split at its first comma: "X Y,Z" gives area "X Y" and street "Z".
			// With no comma, or a comma at index 0, the whole string goes to the street field.
			if(i>0){
				
				areaText.setText(address.substring(0, i));
				addressText.setText(address.substring(i+1));
			}else{

				addressText.setText(address.equals("null")? "": address);
			}
		}
	}	
	private void initPopupWindow() {
		View headPopupLayout = getLayoutInflater().inflate(
				R.layout.head_popup_window, null);
		
		// This listener sees touches that the three buttons do not consume, so a tap on the
		// popup's empty area closes it. Returning false leaves the event unconsumed.
		headPopupLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				return false;
			}
		});
		useCameraBtnOfHead = (Button) headPopupLayout
				.findViewById(R.id.useCameraBtnOfHead);
		chooseBtnOfHead = (Button) headPopupLayout
				.findViewById(R.id.chooseBtnOfHead);
		cancelBtnOfHead = (Button) headPopupLayout
				.findViewById(R.id.cancelBtnOfHead);
		useCameraBtnOfHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// The camera is asked to write its full image to temp.jpg; a RESULT_OK under the
				// camera code then starts a crop of that file.
				Intent  intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File file = new File(fileDir,"temp.jpg");
				Uri photoUri = Uri.fromFile(file);
				intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(intent, OPEN_CAMERA_REQUEST_CODE);
			}
		});
		
		chooseBtnOfHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// The gallery request carries 1:1, 640 by 640 crop extras and an output of
				// crop.jpg. Its RESULT_OK goes straight to the upload branch.
				File file = new File(fileDir+"/"+"crop.jpg");
				Intent backIntent = new Intent();
				backIntent.setType("image/*");
				backIntent.setAction(Intent.ACTION_GET_CONTENT);
				backIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				backIntent.putExtra("crop", "true");
		    	backIntent.putExtra("aspectX", 1);
		    	backIntent.putExtra("aspectY", 1);
		    	backIntent.putExtra("outputX", outputX);
		    	backIntent.putExtra("outputY", outputY);
		    	backIntent.putExtra("scale", true);
				startActivityForResult(backIntent, OPEN_GALLERY_REQUEST_CODE);
			}
		});
		
		cancelBtnOfHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		popupWindow = new PopupWindow(this);
		// FILL_PARENT in both directions lets the popup's own background receive taps outside the
		// buttons; being focusable lets it take key input such as back.
		popupWindow.setWidth(LayoutParams.FILL_PARENT);
		popupWindow.setHeight(LayoutParams.FILL_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(headPopupLayout);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 区域
		if(requestCode == TO_AREA_REQUEST_CODE
				&& resultCode == 2){
			String obtainArea = data.getStringExtra("areaName");
			obtainArea = obtainArea.replace(",", " ");
			areaText.setText(obtainArea);
		// 拍照	
		}else if(resultCode == RESULT_OK
				&& requestCode == OPEN_CAMERA_REQUEST_CODE){
			File file = new File(fileDir, "temp.jpg");
			File output = new File(fileDir, "crop.jpg");
			// After the camera returns, temp.jpg is cropped into crop.jpg. return-data is false,
			// so the image arrives as the file rather than in the Intent. The crop reuses the
			// gallery code so its result reaches the upload branch.
			Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(Uri.fromFile(file), "image/*");
	        intent.putExtra("output", Uri.fromFile(output));
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("outputX", outputX);
	        intent.putExtra("outputY", outputY);
	        intent.putExtra("return-data", false);	        
	        intent.putExtra("scale", true);
	        intent.putExtra("scaleUpIfNeeded", true);
	        
	        startActivityForResult(intent, OPEN_GALLERY_REQUEST_CODE);
		// 相册选择		
		}else if (resultCode == RESULT_OK
				&& requestCode == OPEN_GALLERY_REQUEST_CODE) {
			// 拿出crop.jpg文件
			File file = new File(fileDir, "crop.jpg");
			// The path is recorded before the upload runs and is returned to the caller as
			// head_localpath.
			head_localpath = file.getAbsolutePath();
			
			//关闭窗口
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			//开一个线程，POST上传头像
			HeadPicturePost headPicturePost = new HeadPicturePost(this,"crop.jpg",file.getAbsolutePath());
			headPicturePost.execute();	
			
			
		// 修改邮箱和手机
		}else if(resultCode == RESULT_OK
				&& requestCode == TO_MAIL_MOBILE_CHANGE_REQUEST_CODE){
			FriendService fServiceDao = new FriendService(this);
			// The card is reloaded under QyesApp.curAccount, the signed-in account, and applied
			// without reloading the head picture.
			Map<String, String> bizInfoMap = fServiceDao.getPersonalBizcardInfo(QyesApp.curAccount);
			setPersonalData(bizInfoMap,false);// 更新界面数据即可
		}
		//设置部门
		else if(resultCode == RESULT_OK
				&& requestCode == TO_CHOSE_DEPT_REQUEST_CODE){
			// A chosen department only changes deptId, deptName and the label; the save button
			// sends them.
			deptId = data.getStringExtra("deptId");
			deptName = data.getStringExtra("deptName");
			deptTextView.setText(deptName);
		}else if(resultCode == RESULT_OK
				&& requestCode == TO_SET_SUPER_MANAGER_REQUEST_CODE){
			// A successful super manager change returns a plain RESULT_OK with no extras and
			// closes this screen.
			isCompanyAdminTextView.setText(R.string.yes);
			setResult(RESULT_OK);
			finish();
		}
	}
	
	
	/**
	 * 重新设置头像
	 * @param filepath
	 */
	public void resetHeadImg(String filepath){
		// Sets changeHead so the result Intent tells the caller the head picture changed. The new
		// picture shows from the local file, and the signed-in user's small and large icon URLs
		// are removed from FinalBitmap's memory and disk caches so later loads fetch them again.
		changeHead = true;
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount);
		String head_url_large = ApplicationFileServiceInvoker.getUserHeadIcon(QyesApp.qyescode, QyesApp.curAccount);
		// The decoded bitmap is kept so the back key and a successful save can recycle it after
		// clearing the view.
		headBitmapInLocal= Utils.loadImage(filepath);
		headImage.setImageBitmap(headBitmapInLocal);
		FinalBitmap fb = FinalBitmap.create(this);
		fb.clearCache(head_url);
		fb.clearCache(head_url_large);
		fb.clearDiskCache(head_url);
		fb.clearDiskCache(head_url_large);
		fb.clearMemoryCache(head_url);
		fb.clearMemoryCache(head_url_large);
	}
}

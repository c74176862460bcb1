/*
 * Shows an organization or subscription profile from an OrgInfoBean and lets managers edit it
 * field by field through child activities. onCreate reads the intent extras and either has a bean
 * at once or starts GetOrgInfoAsyncTask and waits for setWebData. Both paths then run initView,
 * initViewStatus and setUpLabelTeamAndShop in that order, because initViewStatus uses views that
 * initView binds. One action button is wired by mode flags: apply or follow, cancel apply, accept
 * or reject an invite, cancel follow, or disband behind a password dialog. Public result methods
 * update the local managers, show a toast and mostly finish the activity.
 */
package com.daltavex.sns.org;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.HeartSelectActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.SelectAreaActivity;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.activity.tuwen.TuwenWebViewActivity;
import com.daltavex.sns.async.ApplyOrgAsyncTask;
import com.daltavex.sns.async.CancelApplyOrgAsyncTask;
import com.daltavex.sns.async.CancelFollowSubAsyncTask;
import com.daltavex.sns.async.DisbandOrgAsyncTask;
import com.daltavex.sns.async.GetOrgInfoAsyncTask;
import com.daltavex.sns.async.GetPteamInfoAsyncTask;
import com.daltavex.sns.async.GetShopPicAnsycTask;
import com.daltavex.sns.async.UpdateOrgInfoAsyncTask;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.db.AppRouteService;
import com.daltavex.sns.db.PublicDatabaseManager;
import com.daltavex.sns.department.DepartmentInfoBean;
import com.daltavex.sns.department.DepartmentManager;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.maps.util.ToastUtil;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.orgapply.OrgApplyManager;
import com.daltavex.sns.orgmember.OrgMemberManager;
import com.daltavex.sns.receiver.RefreshOrgReceiveer;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.team.TeamManager;
import com.daltavex.sns.upload.HeadPicturePost;
import com.daltavex.sns.util.Checker;
import com.daltavex.sns.util.ImgUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class SubInfoActivity extends BaseActivity {
	/**
	 * Values of status. initViewStatus acts only on these two, and onCreate finishes when the
	 * extra is missing and the default -1 comes back.
	 */
	public static final int ACTIVITY_NORMAL = 0;
	public static final int ACTIVITY_EDIT = 1;
	/**
	 * Values of searchType. A missing SEARCH_TYPE extra gives TYPE_SUB, and getOrgInfo sends the
	 * value as orgType text, so "1" or "3".
	 */
	public static final int TYPE_ORG = 1;
	public static final int TYPE_SUB = 3;
	/**
	 * Gallery and camera results both start a crop with OPEN_CAMER_IMG_CODE, and only that crop
	 * result is uploaded.
	 */
	protected static final int OPEN_GALLERY_REQUEST_CODE = 4;
	protected static final int OPEN_CAMERA_REQUEST_CODE = 5;
	protected static final int OPEN_CAMER_IMG_CODE = 6;
	/**
	 * Switched to ACTIVITY_EDIT by the Edit label and back to ACTIVITY_NORMAL by saveOrgInfo. The
	 * visibility toggles and the icon click read it to refuse changes outside edit mode.
	 */
	private int status = ACTIVITY_NORMAL;
	public static final String ACTIVITY_STATUS = "status";

	public static final String ORG_INFO = "orginfo";
	public static final String QYESCODE = "qyescode";
	public static final String ORG_APPLY = "apply";
	public static final String ORG_CALCEL_APPLY = "cancelapply";
	public static final String SUB_CALCEL_FOLLOW = "cancelSubFollow";
	public static final String INVITE = "invite";
	public static final String FINISH = "finish";
	public static final String ORG_AGREE_DISAGREE = "orgAgreeDisagree";
	public static final String ORG_AUTHORITY = "authority";
	public static final String SEARCH_TYPE = "search_type";
	/**
	 * Request codes for the field editors, matched in onActivityResult under RESULT_OK.
	 * REQUEST_CODE_TO_AREA instead expects result code 2.
	 */
	private static final int REQUEST_CODE_AUTHORITY = 100;
	private static final int REQUEST_CODE_EDIT_NAME = 101;
	private static final int REQUEST_CODE_EDIT_SHORTNAME = 102;
	private static final int REQUEST_CODE_EDIT_EDADDR = 103;
	private static final int REQUEST_CODE_TO_AREA = 104;
	private static final int REQUEST_CODE_INDUSTRY = 105;
	private static final int REQUESR_CODE_SUMMARY = 106;

	private TextView txtDone;
	private TextView txtEdit;
	private TextView txtPrompt, txtOrgName, txtOrgName_id,txtOrgShortName, txtOrgNum, txtOrgAddr,
			txtOrgDetailAddr, txtOrgIndustry, txtOrgAuthority,
			txtOrgDetailSummary;
	private ImageView imgOrgName, imgOrgShortName, imgOrgAddr, imgOrgDetailAddr,
			imgOrgIndustry, imgOrgAuthority, imgOrgSummary, imgOrgIcon;
	private Button btnDisband, btnDisAgree;
	private RelativeLayout llOrgName, llOrgShortName, llOrgNum, llOrgAddr,
			llOrgDetailAddr, llOrgIndustry, llOrgAuthority,
			llOrgDetailSummary;
	/**
	 * When the extra is true, Back and a successful disband open MainActivity instead of returning
	 * a result to the caller.
	 */
	public static String FROM_REGISTER = "fromregister";
	private boolean fromRegister = false;
	/**
	 * Mode flags from the intent. initView checks them in the order apply, cancelapply, invite,
	 * cancelFollow and wires the action button for the first one that is set.
	 */
	private boolean apply = false;
	private boolean cancelapply = false;
	private boolean invite = false;
	private boolean cancelFollow=false;
	/**
	 * Null until setWebData runs. Each fetched bean gets the current value before it is stored,
	 * and the field is then reread from the stored bean.
	 */
	private String tLoginId;
	private OrgInfoBean mOrgInfo;
	/**
	 * Org code this page is about. The click handlers read it when they fire, not when they are
	 * created.
	 */
	private String qyescode;
	/**
	 * Team number from the intent bean or, when that is absent, from the bean stored by
	 * setWebData. It goes to the team info, QR code and cancel follow requests.
	 */
	private String pteamNo;
	/**
	 * Visibility flags held as "1" or "0". They are seeded from the bean in initView, flipped by
	 * the ball images in edit mode and sent back through getOrgInfo.
	 */
	private String allowSeePhone = "1",allowSeeMember = "1";
	/**
	 * Read from the team info response in setApiMsg. A "1" in either one shows the seeFans entry.
	 */
	private String isAdmin;
	private String isCompanyAdmin;
	private String head_url;
	private String pteamName;
	private String isSubscriber;
	private Dialog dialog;
	/**
	 * Created on the first icon click in edit mode and reused after that.
	 */
	private PopupWindow popupWindow = null;
	private RefreshOrgReceiveer refreshOrgReceiver;
	/**
	 * Guards unregisterReceiver in onDestroy, because a start with the logout flag set finishes
	 * without registering.
	 */
	private boolean isReceiverRegistered;
	/**
	 * Built on the first disband click and reused. Cancel, a wrong password or an empty one drop
	 * it, so the next click builds a fresh dialog with an empty field.
	 */
	private Dialog unbindDialog;
	private PublicDatabaseManager dbm;
	/**
	 * Kept apart from the industry label so getOrgInfo can send the main and sub industry
	 * separately.
	 */
	private String mainIndustry;
	private String subIndustry;
	/**
	 * Set by resetHeadImg and handed back to the caller on Back as changeHead.
	 */
	public boolean changeHead = false;
	/**
	 * Anchor view the picture source popup is shown against, at the bottom.
	 */
	private View bizcardInfoView = null;
	private ImageView member_availabe_img = null;
	private ImageView member_availabe_yes = null;
	private ImageView member_availabe_no = null;
	private ImageView phone_availabe_img = null;
	private ImageView phone_availabe_yes = null;
	private ImageView phone_availabe_no = null;

	private int searchType=TYPE_ORG;
	/**
	 * When true, a successful follow in applySubInfoResult also opens HeartSelectActivity for this
	 * org.
	 */
	private boolean isHeart=false;
	/**
	 * A value of 1 means the invite authority is open ("y") and 2 means managers only. It stays -1
	 * until initView or setWebData sets it, and getOrgInfo maps 1 to "y" and any other value to
	 * "n".
	 */
	private int authority = -1;
	/**
	 * Decoded picture of the new icon. It is recycled on Back and in onDestroy once it is no
	 * longer shown.
	 */
	private Bitmap bitmap ;

	public String getQyescode() {
		return this.qyescode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_bizcard);
		if (QyesApp.isXianBei()) {
			this.findViewById(R.id.subscription_title_lin).setBackgroundColor(this.getResources().getColor(R.color.xianbeiicon));
			this.findViewById(R.id.btnOrgDisband).setBackgroundColor(this.getResources().getColor(R.color.xianbeiicon));
			((Button)this.findViewById(R.id.btnOrgDisband)).setTextColor(this.getResources().getColor(R.color.mywhite));
			this.findViewById(R.id.btnDisAgree).setBackgroundColor(this.getResources().getColor(R.color.xianbeiicon));
			((Button)this.findViewById(R.id.btnDisAgree)).setTextColor(this.getResources().getColor(R.color.mywhite));
		}

		SharedPreferences msharedPreferences = getSharedPreferences(
				"shangtan_cn",
				Context.MODE_PRIVATE);
		// A stored logout flag ends the activity before any extra is read or the receiver is
		// registered.
		boolean logoutFlag = msharedPreferences.getBoolean("logout_flag", false);
		if (logoutFlag) {
			finish();
		} else {
			this.isHeart=getIntent().getBooleanExtra("isHeart", false);
			// Without the extra, the page is treated as a subscription.
			searchType=getIntent().getIntExtra(SEARCH_TYPE, TYPE_SUB);
			fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);
			// Registration happens only on this path, so isReceiverRegistered is true only when
			// the receiver really was registered.
			refreshOrgReceiver = new RefreshOrgReceiveer(this);
			IntentFilter refreshFilter = new IntentFilter(
					"com.daltavex.sns.receiver.RefreshOrgReceiveer");
			registerReceiver(refreshOrgReceiver, refreshFilter);
			isReceiverRegistered = true;
			// A value of -1 marks a missing status extra, and the page cannot be shown without a
			// mode.
			status = this.getIntent().getIntExtra(ACTIVITY_STATUS, -1);
			if (status == -1) {
				finish();
			} else {
				apply = this.getIntent().getBooleanExtra(ORG_APPLY, false);
				cancelFollow=this.getIntent().getBooleanExtra(SUB_CALCEL_FOLLOW, false);
				invite = getIntent().getBooleanExtra(INVITE, false);
				mOrgInfo = (OrgInfoBean) getIntent().getSerializableExtra(
						ORG_INFO);
				// The intent bean may carry the team number used later by the team info and cancel
				// follow requests.
				if(mOrgInfo!=null){
					pteamNo=mOrgInfo.getPteamNo();
				}
				// In apply mode the code comes from the bean, so the ORG_INFO extra must be
				// present whenever this flag is set.
				if (apply) {
					qyescode = mOrgInfo.getQyescode();
				} else {
					// Cancel follow takes the code from the intent and falls back to the locally
					// cached org when no bean was passed.
					if(cancelFollow){
						qyescode=this.getIntent().getStringExtra(QYESCODE);
						if(mOrgInfo==null){
							mOrgInfo=OrgManager.getInstance().getOrgInfo(qyescode);
						}
					}else{
						// The other modes need the code. Without it the activity finishes and
						// returns before any view is touched.
						qyescode = getIntent().getStringExtra(QYESCODE);
						if (qyescode == null) {
							finish();
							return;
						} else {
							cancelapply = getIntent()
									.getBooleanExtra(ORG_CALCEL_APPLY, false);
							// A pending application is read from the local apply records. If none
							// is cached, it is fetched, and this method returns and leaves view
							// setup to setWebData.
							if (cancelapply) {
								mOrgInfo = OrgApplyManager.getInstance()
										.getOrgApplyInfo(qyescode);
								if (mOrgInfo == null) {
									GetOrgInfoAsyncTask asyncTask = new GetOrgInfoAsyncTask(
											this, qyescode);
									asyncTask.execute();
									return;
								}
							} else if (invite) {
								GetOrgInfoAsyncTask asyncTask = new GetOrgInfoAsyncTask(
										this, qyescode);
								asyncTask.execute();
								return;
							}
						}
					}
				}
				// These are the same three steps setWebData runs. initViewStatus reads views that
				// initView binds, so the order must stay.
				initView(); 
				initViewStatus(status);
				setUpLabelTeamAndShop();
			}
		}
	}

	/** Labels, the team info, the shop's release button and its picture, once the org is known. */
	private void setUpLabelTeamAndShop() {
		// The static labels are written before the team info request starts. A title set later
		// from the response, as setApiMsg does with the team name, is therefore not replaced.
		setSubLabel();
		new GetPteamInfoAsyncTask(this,this.qyescode,this.pteamNo).execute();

		findViewById(R.id.release_latest).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(SubInfoActivity.this, TuwenWebViewActivity.class);
					intent.putExtra("from", OrganizationActivity.class.toString());
					AppRouteService appRouteService = new AppRouteService(SubInfoActivity.this);
					// For example, a route value R gives
					// R//store?storeCode=<code>&mtn=<token>&loginId=<account>. The code, token and
					// account are read at click time.
					String url = appRouteService.getRoute("sc:app") + "//store?storeCode=" + qyescode + "&mtn=" + QyesApp.token + "&loginId=" + QyesApp.curAccount;
					intent.putExtra("url", url);
					SubInfoActivity.this.startActivity(intent);
			}
		});
		// Started with the org code as its only parameter.
		GetShopPicAnsycTask getPicAsync = new GetShopPicAnsycTask(this);
		getPicAsync.execute(qyescode);
	}

	/**
	 * Toasts success. With isHeart it first opens HeartSelectActivity using the code from
	 * mOrgInfo, and it finishes in every case.
	 */
	public void applySubInfoResult() {
		ToastUtil.show(getApplicationContext(), getResources().getString(R.string.follow_successfully));
		if(isHeart){
			Intent intent = new Intent(this, HeartSelectActivity.class);
			intent.putExtra("hospitalCode",mOrgInfo.getQyescode());
			startActivity(intent);  
		}
		finish();
	}
	
	private ApiMsg apiMsg;
	/**
	 * Parses getOrContent as JSON holding a "pteam" object and a "company" object, and fills the
	 * title, the team name, the company name and the summary from them.
	 */
	public void setApiMsg(ApiMsg ma) {
		this.apiMsg=ma;
		String content = ma.getOrContent();
		try {
			JSONObject jsonObject = new JSONObject(content);
			Log.i("tagg", jsonObject.toString());
			// Both objects are required. A missing key throws JSONException, which is only
			// printed, so every value not reached by then keeps its earlier content.
			JSONObject jsonPteam = jsonObject.getJSONObject("pteam");
			JSONObject jsonCompany = jsonObject.getJSONObject("company");
			pteamName= jsonPteam.getString("pteamName");
			((TextView) this.findViewById(R.id.txtOrgNum_C))
			.setText(pteamName);
			((TextView) this.findViewById(R.id.txtTitle)).setText(pteamName);
			String name = jsonCompany.getString("name");
			((TextView) this.findViewById(R.id.txtOrgName)).setText(name);
			// The company summary is written first, and the team summary overwrites it when
			// present. The literal text "null" is shown as empty in both cases.
			if(jsonCompany.has("summary")){
				String sumamry = jsonCompany.getString("summary");
				if ("null".equals(sumamry)) {
					txtOrgDetailSummary.setText("");
				} else {
					txtOrgDetailSummary.setText(jsonCompany.getString("summary"));
				}
			}
			if(jsonPteam.has("summary")){
				String sumamry = jsonPteam.getString("summary");
				if ("null".equals(sumamry)) {
					txtOrgDetailSummary.setText("");
				} else {
					txtOrgDetailSummary.setText(jsonPteam.getString("summary"));
				}
			}

			// These are read last, so a parse failure earlier leaves both as they were, and the
			// check below uses those values.
			isAdmin = jsonCompany.getString("isAdmin");
			isCompanyAdmin = jsonCompany.getString("isCompanyAdmin");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An admin of either kind reveals the seeFans entry. Otherwise its visibility is left as
		// the layout has it.
		if ((isAdmin != null && isAdmin.equals("1"))
				|| (isCompanyAdmin != null && isCompanyAdmin
						.equals("1"))) {
				findViewById(R.id.seeFans).setVisibility(View.VISIBLE);
				findViewById(R.id.seeFans).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(
										SubInfoActivity.this,
										TeamInfoActivity.class);
								// The cached org is looked up at click time for its login id. The
								// team number and code come from this activity's fields.
								OrgInfoBean orgInfoBean=OrgManager.getInstance().getOrgInfo(qyescode);
								intent.putExtra("title", pteamName);
								intent.putExtra("companyid", pteamNo);
								intent.putExtra("tqyescode",
										qyescode);
								intent.putExtra("subflag", "flag");
								intent.putExtra("tloginid",orgInfoBean.getLoginId());
								startActivity(intent);
							}
						});
			}
	}
	
	/**
	 * 说明： 修改各种label内容
	 */
	private void setSubLabel(){
		((TextView) this.findViewById(R.id.txtTitle)).setText(R.string.sub_info);
		((TextView) this.findViewById(R.id.txtPrompt)).setText(R.string.update_sub_info);
		((TextView) this.findViewById(R.id.txtOrgIcon)).setText(R.string.sub_icon);
		((TextView) this.findViewById(R.id.txtOrgName_C)).setText(R.string.sub_name);
		((TextView) this.findViewById(R.id.txtOrgShortName_C)).setText(R.string.sub_short_name);
	}

	/**
	 * The four toggle methods keep the ball image, the yes and no marks and the string flag in
	 * step. The click handlers decide the next state from the flag alone.
	 */
	private void phoneNumberAvailable() {
		phone_availabe_img
				.setImageResource(R.drawable.st_ball_parent_on);
		phone_availabe_yes.setVisibility(View.VISIBLE);
		phone_availabe_no.setVisibility(View.INVISIBLE);
		this.allowSeePhone = "1";
	}

	private void phoneNumberNotAvailable() {
		phone_availabe_img
				.setImageResource(R.drawable.ball_parent_off);
		phone_availabe_yes.setVisibility(View.INVISIBLE);
		phone_availabe_no.setVisibility(View.VISIBLE);
		this.allowSeePhone = "0";
	}

	/**
	 * Member visibility follows the same pattern. For TYPE_ORG, initView calls memberNotAvailable
	 * after seeding, so the flag starts as "0".
	 */
	private void memberAvailable() {
		member_availabe_img
				.setImageResource(R.drawable.st_ball_parent_on);
		member_availabe_yes.setVisibility(View.VISIBLE);
		member_availabe_no.setVisibility(View.INVISIBLE);
		this.allowSeeMember = "1";
	}

	private void memberNotAvailable() {
		member_availabe_img
				.setImageResource(R.drawable.ball_parent_off);
		member_availabe_yes.setVisibility(View.INVISIBLE);
		member_availabe_no.setVisibility(View.VISIBLE);
		this.allowSeeMember = "0";
	}

	/**
	 * Unregisters only if onCreate got far enough to register, and recycles the icon bitmap that
	 * resetHeadImg decoded.
	 */
	protected void onDestroy() {
		if (isReceiverRegistered) {
			unregisterReceiver(refreshOrgReceiver);
			isReceiverRegistered = false;
		}
		if(bitmap!=null&&!bitmap.isRecycled()){
			bitmap.recycle();
			bitmap=null;
		}
		super.onDestroy();
	}

	/**
	 * Builds a fresh bean from what the views and fields hold now, not from mOrgInfo, so any value
	 * not set here is absent from it. This is the bean the Done label sends.
	 */
	private OrgInfoBean getOrgInfo() {
		OrgInfoBean orgInfo = new OrgInfoBean();
		orgInfo.setOrgname(txtOrgName.getText().toString());
		orgInfo.setOrgShortName(txtOrgShortName.getText().toString());
		orgInfo.setQyescode(txtOrgNum.getText().toString());
		// The area text is split on single spaces. "Zhejiang Hangzhou" gives province Zhejiang and
		// city Hangzhou, while an empty text, or one with three parts, leaves both null.
		String str = txtOrgAddr.getText().toString();
		String[] temps = str.split(" ");
		String area1 = null, area2 = null;
		if (temps.length == 2) {
			area1 = temps[0];
			area2 = temps[1];
		}
		orgInfo.setProvince(area1);
		orgInfo.setCity(area2);
		orgInfo.setAddress(txtOrgDetailAddr.getText().toString());
		orgInfo.setMainIndustry(mainIndustry);
		orgInfo.setSubIndustry(subIndustry);
		// An authority of 1 becomes "y", and 2, -1 or any other value becomes "n".
		orgInfo.setInviteAuthority(authority == 1 ? "y"
				: "n");
		orgInfo.setAllowSeePhone(allowSeePhone);
		orgInfo.setAllowSeeMember(allowSeeMember);
		// String.valueOf gives "1" for TYPE_ORG and "3" for TYPE_SUB.
		orgInfo.setOrgType(String.valueOf(searchType));
		orgInfo.setIsSubscriber(this.isSubscriber);
		orgInfo.setSummary(txtOrgDetailSummary.getText().toString());
		return orgInfo;
	}
	
	/**
	 * 获取组织简称
	 */
	private String getOrgShortName(String strSource) {
		// The length cap depends on how Checker classes the text. Chinese keeps 4 characters,
		// English letters or spaces keep 12, and anything else keeps 10. For example,
		// "International Business Machines" has 31 characters and becomes "Internationa", while
		// "Acme" stays whole.
		String strShortName;
		// 是否是完全中文
		if (Checker.isChinese(strSource)) {
			if (strSource.length() > 4)
				strShortName = strSource.substring(0, 4);
			else
				strShortName = strSource;
		} else if (Checker.strIsEnglishOrSpace(strSource)) {// 是否是完全英文
			if (strSource.length() > 12)
				strShortName = strSource.substring(0, 12);
			else
				strShortName = strSource;
		} else {
			if (strSource.length() > 10)
				strShortName = strSource.substring(0, 10);
			else
				strShortName = strSource;
		}
		return strShortName;
	}

	/**
	 * popupwindow初始化
	 */
	private void initPopupWindow() {
		// The popup covers the whole screen. Touches that reach its backdrop dismiss it, and
		// returning false lets the event continue.
		View view = getLayoutInflater().inflate(R.layout.head_popup_window,
				null);
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				return false;

			}
		});

		Button useCameraBtnOfHead = (Button) view
				.findViewById(R.id.useCameraBtnOfHead);
		Button chooseBtnOfHead = (Button) view
				.findViewById(R.id.chooseBtnOfHead);
		Button cancelBtnOfHead = (Button) view
				.findViewById(R.id.cancelBtnOfHead);

		useCameraBtnOfHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to temp.jpg in fileDir, which is the file the
				// OPEN_CAMERA_REQUEST_CODE result then crops.
				File file = new File(fileDir, "temp.jpg");
				Uri uri = Uri.fromFile(file);
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, OPEN_CAMERA_REQUEST_CODE);
			}
		});

		chooseBtnOfHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Intent intent = new Intent();
				// Any image type is offered. The returned URI is turned into a file path before
				// cropping.
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, OPEN_GALLERY_REQUEST_CODE);
			}
		});

		cancelBtnOfHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		// Full size, focusable and outside-touchable, so it takes focus and a tap outside its
		// content can close it.
		popupWindow = new PopupWindow(this);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(view);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
	}

	/**
	 * Needs mOrgInfo to be set. The views and the local copies are filled from it, so setWebData
	 * can call this again after replacing the bean.
	 */
	private void initView() {
		this.bizcardInfoView = (View) this
				.findViewById(R.id.bizcardEditContainer);
		this.allowSeeMember = this.mOrgInfo.getAllowSeeMember();
		this.allowSeePhone = this.mOrgInfo.getAllowSeePhone();
		this.isSubscriber=this.mOrgInfo.getIsSubscriber();
		this.mainIndustry=this.mOrgInfo.getMainIndustry();
		this.subIndustry=this.mOrgInfo.getSubIndustry();
		// A null value, or any value other than "y", gives 2, and "y" gives 1.
		this.authority=(this.mOrgInfo.getInviteAuthority()==null||!this.mOrgInfo.getInviteAuthority().equals("y")?2:1);
		phone_availabe_yes = (ImageView) findViewById(R.id.phone_availabe_yes);
		phone_availabe_no = (ImageView) findViewById(R.id.phone_availabe_no);
		phone_availabe_img = (ImageView) findViewById(R.id.phone_availabe_img);
		phone_availabe_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggling works only in edit mode (status 1). Otherwise a toast says the field
				// cannot be edited.
				if (status == 1) {
					if (SubInfoActivity.this.allowSeePhone != null
							&& SubInfoActivity.this.allowSeePhone.equals("1")) {
						phoneNumberNotAvailable();
					} else {
						phoneNumberAvailable();
					}
				} else {
					Toast.makeText(SubInfoActivity.this,
							R.string.not_editable_in_display,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		member_availabe_yes = (ImageView) findViewById(R.id.member_availabe_yes);
		member_availabe_no = (ImageView) findViewById(R.id.member_availabe_no);
		member_availabe_img = (ImageView) findViewById(R.id.member_availabe_img);
		member_availabe_img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (status == 1) {
					if (SubInfoActivity.this.allowSeeMember != null
							&& SubInfoActivity.this.allowSeeMember.equals("1")) {
						memberNotAvailable();
					} else {
						
						memberAvailable();
						
					}
				} else {
					Toast.makeText(SubInfoActivity.this,
							R.string.not_editable_in_display,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Seeds the toggle images from the bean, and a null value counts as not allowed.
		if (allowSeePhone != null && allowSeePhone.equals("1")) {
			phoneNumberAvailable();
		} else {
			phoneNumberNotAvailable();
		}
		if (allowSeeMember != null && allowSeeMember.equals("1")) {
			memberAvailable();
		} else {
			memberNotAvailable();
		}
		if(searchType==TYPE_ORG)memberNotAvailable();// 所属组织不要是否允许其他成员查看该组织
		// The placeholder and the failure image depend on the type. The URL is derived from the
		// org code and kept in head_url for the QR code page.
		imgOrgIcon = (ImageView) this.findViewById(R.id.imgOrgIcon);
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2 * 1024 * 1024, 20 * 1024 * 1024, 2);
		head_url = ApplicationFileServiceInvoker.getOrgHeadIcon(qyescode);
		if(searchType == TYPE_ORG){
			fb.configLoadfailImage(R.drawable.companytree);
			fb.configLoadingImage(R.drawable.companytree);
		}else{
			fb.configLoadfailImage(R.drawable.subscription_icon);
			fb.configLoadingImage(R.drawable.subscription_icon);
		}
		fb.display(imgOrgIcon, head_url, 100, 100);
		imgOrgIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The picture source popup opens only in edit mode, and elsewhere the click does
				// nothing.
				if (status == ACTIVITY_EDIT) {
					if (popupWindow == null) {
						initPopupWindow();
					}
					popupWindow.showAtLocation(bizcardInfoView, Gravity.BOTTOM,
							0, 0);
				}
			}
		});
		txtDone = (TextView) this.findViewById(R.id.txtOk);
		txtDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sends the bean built from the current screen. saveOrgInfo returns the page to
				// normal mode when it is given a non-null bean.
				UpdateOrgInfoAsyncTask asyncTask = new UpdateOrgInfoAsyncTask(
						SubInfoActivity.this, getOrgInfo());
				asyncTask.execute();
			}
		});
		txtEdit = (TextView) this.findViewById(R.id.txtEdit);
		txtEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Enters edit mode, which shows the Done label and hides the Edit label.
				status = ACTIVITY_EDIT;
				initViewStatus(status);
			}
		});
		txtPrompt = (TextView) this.findViewById(R.id.txtPrompt);
		txtOrgName = (TextView) this.findViewById(R.id.txtOrgName);
		txtOrgName_id= (TextView) this.findViewById(R.id.txtOrgName_id);
		// Null values from the bean are shown as empty text, here and in the fields below.
		if (mOrgInfo.getOrgname() == null) {			txtOrgName.setText("");
		} else {
			txtOrgName.setText(mOrgInfo.getOrgname());
		}
		// Copied once here, so editing the name later does not update this second view.
		txtOrgName_id.setText(txtOrgName.getText());
		txtOrgShortName = (TextView) this
				.findViewById(R.id.txtOrgShortName);
		if (mOrgInfo.getOrgShortName() == null) {
			txtOrgShortName.setText("");
		} else {
			txtOrgShortName.setText(mOrgInfo.getOrgShortName());
		}
		txtOrgNum = (TextView) this.findViewById(R.id.txtOrgNum);
		if (mOrgInfo.getQyescode() == null) {
			txtOrgNum.setText("");
		} else {
			txtOrgNum.setText(mOrgInfo.getQyescode());
		}

		txtOrgAddr = (TextView) this.findViewById(R.id.txtOrgAddr);
		// Shown as province and city joined by one space, which is the form getOrgInfo splits
		// again.
		if (mOrgInfo.getProvince() == null && mOrgInfo.getCity() == null) {
			txtOrgAddr.setText("");
		} else {
			txtOrgAddr.setText(mOrgInfo.getProvince() + " "
					+ mOrgInfo.getCity());
		}

		txtOrgDetailAddr = (TextView) this
				.findViewById(R.id.txtOrgDetailAddr);
		if (mOrgInfo.getAddress() == null) {
			txtOrgDetailAddr.setText("");
		} else {
			txtOrgDetailAddr.setText(mOrgInfo.getAddress());
		}

		txtOrgIndustry = (TextView) this
				.findViewById(R.id.txtOrgIndustry);
		// The main and sub industry are joined with no separator, as setTextIndustry also does.
		if (mOrgInfo.getMainIndustry() == null
				&& mOrgInfo.getSubIndustry() == null) {
			txtOrgIndustry.setText("");
		} else {
			txtOrgIndustry.setText(mOrgInfo.getMainIndustry()
					+ mOrgInfo.getSubIndustry());
		}

		txtOrgAuthority = (TextView) this
				.findViewById(R.id.txtOrgAuthority);
		if (mOrgInfo.getInviteAuthority() == null) {
			txtOrgAuthority.setText("");
		} else {
			txtOrgAuthority.setText(mOrgInfo.getInviteAuthority().equals("y") ? getResources()
					.getString(R.string.org_authority_open)
					: getResources().getString(
							R.string.org_authority_onlymanager));
		}

		txtOrgDetailSummary = (TextView) this
				.findViewById(R.id.txtMeOrgDetailSummary);
		// The literal text "null" is treated like a missing summary.
		if (mOrgInfo.getSummary() == null
				|| "null".equals(mOrgInfo.getSummary())) {
			txtOrgDetailSummary.setText("");
		} else {
			txtOrgDetailSummary.setText(mOrgInfo.getSummary());
		}

		imgOrgName = (ImageView) this.findViewById(R.id.imgOrgName);
		imgOrgShortName = (ImageView) this
				.findViewById(R.id.imgOrgShortName);
		imgOrgAddr = (ImageView) this.findViewById(R.id.imgOrgAddr);
		imgOrgDetailAddr = (ImageView) this
				.findViewById(R.id.imgOrgDetailAddr);
		imgOrgIndustry = (ImageView) this
				.findViewById(R.id.imgOrgIndustry);
		imgOrgAuthority = (ImageView) this
				.findViewById(R.id.imgOrgAuthority);
		imgOrgSummary = (ImageView) this
				.findViewById(R.id.imgOrgDetailSummary);
		btnDisband = (Button) this.findViewById(R.id.btnOrgDisband);
		btnDisAgree = (Button) this.findViewById(R.id.btnDisAgree);
		// Exactly one action is wired, chosen in the order apply, cancelapply, invite,
		// cancelFollow, then disband. Apply shows Follow for subscriptions and an apply label for
		// organizations, and both start ApplyOrgAsyncTask.
		if (apply) {
			if(searchType == TYPE_SUB){
				btnDisband.setText(this.getResources().getString(
						R.string.follow));
			}else{
				btnDisband.setText(this.getResources().getString(
						R.string.apply_org));
			}
			btnDisband.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ApplyOrgAsyncTask asyncTask = new ApplyOrgAsyncTask(
							SubInfoActivity.this, qyescode, mOrgInfo);
					asyncTask.execute();
				}
			});
		} else if (cancelapply) {
			btnDisband.setText(getResources().getString(
					R.string.btn_cancel_apply_org));
			btnDisband.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					CancelApplyOrgAsyncTask asyncTask = new CancelApplyOrgAsyncTask(
							SubInfoActivity.this, qyescode);
					asyncTask.execute();
				}
			});
		} else if (invite) {
			btnDisband.setText(getResources().getString(R.string.agree));
			btnDisband.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AcceptJoinIviteAsyncTask asyncTask = new AcceptJoinIviteAsyncTask(
							SubInfoActivity.this, qyescode);
					asyncTask.execute();
				}
			});
			// An invite also shows the second button, which rejects the invite.
			btnDisAgree.setVisibility(View.VISIBLE);
			btnDisAgree.setText(getResources().getString(R.string.disagree));
			btnDisAgree.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					RejectJoinInviteAsyncTask asyncTask = new RejectJoinInviteAsyncTask(
							SubInfoActivity.this, qyescode);
					asyncTask.execute();
				}
			});
		}else if(cancelFollow){
			cancelFollowBtnAction();
		} else {
			btnDisband.setText(getResources().getString(
					R.string.org_disbandment));
			if(searchType == TYPE_SUB){
				btnDisband.setText(getResources().getString(R.string.dismiss));
			}
			btnDisband.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (unbindDialog == null) {
						unbindDialog = buildUnbindOrgDialog();
					}
					unbindDialog.show();
				}
			});
		}
		// The field rows open editors whose results are handled in onActivityResult.
		// initViewStatus makes the rows clickable only in edit mode.
		llOrgName = (RelativeLayout) findViewById(R.id.llOrgName);
		llOrgName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SubInfoActivity.this,
						EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "name");
				intent.putExtra("content", txtOrgName.getText().toString());
				startActivityForResult(intent, REQUEST_CODE_EDIT_NAME);
			}
		});
		llOrgDetailSummary = (RelativeLayout) findViewById(R.id.llOrgDetailSummary);
		llOrgDetailSummary.setMinimumHeight(Utils.dip2px(this, 45));
		llOrgDetailSummary.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SubInfoActivity.this,
						EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "summary");
				intent.putExtra("content", txtOrgDetailSummary.getText()
						.toString());
				startActivityForResult(intent, REQUESR_CODE_SUMMARY);
			}
		});
		llOrgShortName = (RelativeLayout) findViewById(R.id.llOrgShortName);
		llOrgShortName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SubInfoActivity.this,
						EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "shortname");
				intent.putExtra("content", txtOrgShortName.getText()
						.toString());
				startActivityForResult(intent, REQUEST_CODE_EDIT_SHORTNAME);
			}
		});
		llOrgNum = (RelativeLayout) findViewById(R.id.llOrgNum);
		// The number row has no editor, and its listener does nothing.
		llOrgNum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		// The area picker's result arrives with result code 2, not RESULT_OK.
		llOrgAddr = (RelativeLayout) findViewById(R.id.llOrgAddr);
		llOrgAddr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SubInfoActivity.this,
						SelectAreaActivity.class);
				startActivityForResult(intent, REQUEST_CODE_TO_AREA);
			}
		});
		llOrgDetailAddr = (RelativeLayout) findViewById(R.id.llOrgDetailAddr);
		llOrgDetailAddr.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SubInfoActivity.this,
						EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "detailaddr");
				// Seeded from the stored bean's address rather than from the text view.
				intent.putExtra("content", mOrgInfo.getAddress());
				startActivityForResult(intent, REQUEST_CODE_EDIT_EDADDR);
			}
		});
		llOrgIndustry = (RelativeLayout) findViewById(R.id.llOrgIndustry);
		llOrgIndustry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String industry=txtOrgIndustry.getText().toString();
				Intent intent = new Intent();
				intent.setClass(SubInfoActivity.this, IndustryActivity.class);
				intent.putExtra("industryname", industry);
				startActivityForResult(intent, REQUEST_CODE_INDUSTRY);
			}
		});
		llOrgAuthority = (RelativeLayout) findViewById(R.id.llOrgAuthority);
		llOrgAuthority.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(SubInfoActivity.this,
						OrgInviteAuthorityActivity.class);
				// Passes 2 for any value other than 1, including -1.
				if (authority == 1)
					intent.putExtra("authority", 1);
				else
					intent.putExtra("authority", 2);
				startActivityForResult(intent, REQUEST_CODE_AUTHORITY);
			}
		});
		released_tv=(TextView) this.findViewById(R.id.released_tv);
		// The label depends on the app variant. If both checks pass, the second one wins.
		if (QyesApp.isDlkHeart()){
			released_tv.setText(this.getResources().getString(R.string.service));
		}
		if (QyesApp.isXianBei()){
			released_tv.setText(this.getResources().getString(R.string.shop));
		}

	}

	private TextView released_tv;

	private void initViewStatus(int status) {

		// Normal mode hides the Done label. For apply, for cancelapply, or for a user who passes
		// neither OrgManager manager check, it also hides the Edit label, and it never makes Edit
		// visible again.
		if (status == ACTIVITY_NORMAL) {
			txtDone.setVisibility(View.GONE);
			if(this.apply){
				txtEdit.setVisibility(View.GONE);
			}else{
				if(this.cancelapply){
					txtEdit.setVisibility(View.GONE);
				}else{
					if(!OrgManager.getInstance().isSuperManager(this.qyescode)
							&&!OrgManager.getInstance().isManager(this.qyescode)){
						txtEdit.setVisibility(View.GONE);
					}
				}
			}
			// The two visibility toggles are hidden together with the Edit label.
			if(txtEdit.getVisibility()==View.GONE
					||txtEdit.getVisibility()==View.INVISIBLE){
				findViewById(R.id.phone_available_layout).setVisibility(View.GONE);
				findViewById(R.id.member_available_layout).setVisibility(View.GONE);
			}
			imgOrgName.setVisibility(View.GONE);
			imgOrgShortName.setVisibility(View.GONE);
			imgOrgAddr.setVisibility(View.GONE);
			imgOrgDetailAddr.setVisibility(View.GONE);
			imgOrgIndustry.setVisibility(View.GONE);
			imgOrgAuthority.setVisibility(View.GONE);
			imgOrgSummary.setVisibility(View.GONE);
			// The action button shows for apply, for a super manager, or in cancelapply, invite or
			// cancelFollow mode. For example, a plain manager in none of those modes sees no
			// button.
			if(this.apply){
				btnDisband.setVisibility(View.VISIBLE);
			}else{
				if(OrgManager.getInstance().isSuperManager(this.qyescode)){
					btnDisband.setVisibility(View.VISIBLE);
				}else{
					if(this.cancelapply){
						btnDisband.setVisibility(View.VISIBLE);
					}else{
						if(this.invite){
							btnDisband.setVisibility(View.VISIBLE);
						}else if(this.cancelFollow){
							btnDisband.setVisibility(View.VISIBLE);
						}else{
							btnDisband.setVisibility(View.GONE);
						}
					}
				}
			}
			llOrgName.setClickable(false);
			llOrgShortName.setClickable(false);
			llOrgNum.setClickable(false);
			llOrgAddr.setClickable(false);
			llOrgDetailAddr.setClickable(false);
			llOrgIndustry.setClickable(false);
			llOrgAuthority.setClickable(false);
			llOrgDetailSummary.setClickable(false);
		} else if (status == ACTIVITY_EDIT) {
			txtDone.setVisibility(View.VISIBLE);
			txtEdit.setVisibility(View.GONE);
			imgOrgName.setVisibility(View.VISIBLE);
			imgOrgShortName.setVisibility(View.VISIBLE);
			imgOrgAddr.setVisibility(View.VISIBLE);
			imgOrgDetailAddr.setVisibility(View.VISIBLE);
			imgOrgIndustry.setVisibility(View.VISIBLE);
			imgOrgAuthority.setVisibility(View.VISIBLE);
			imgOrgSummary.setVisibility(View.VISIBLE);
			btnDisband.setVisibility(View.GONE);
			llOrgName.setClickable(true);
			llOrgShortName.setClickable(true);
			llOrgNum.setClickable(true);
			llOrgAddr.setClickable(true);
			llOrgDetailAddr.setClickable(true);
			llOrgIndustry.setClickable(true);
			llOrgAuthority.setClickable(true);
			llOrgDetailSummary.setClickable(true);
		}
	}

	/**
	 * Shows the new picture at once from the local file. It then clears both icon URLs from the
	 * general, disk and memory caches, so the next load fetches the server copy. The local
	 * head_url shadows the field.
	 */
	public void resetHeadImg(String filepath) {
		this.changeHead = true;
		String head_url = ApplicationFileServiceInvoker.getOrgHeadIcon(qyescode);
		String head_url_large = ApplicationFileServiceInvoker.getOrgHeadIconSmall(qyescode);
		bitmap = Utils
				.loadImage(filepath);
		imgOrgIcon.setImageBitmap(bitmap);
		FinalBitmap fb = FinalBitmap.create(SubInfoActivity.this);
		fb.clearCache(head_url);
		fb.clearCache(head_url_large);
		fb.clearDiskCache(head_url);
		fb.clearDiskCache(head_url_large);
		fb.clearMemoryCache(head_url);
		fb.clearMemoryCache(head_url_large);
	}
	
	private String iconPath;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The area picker is matched on result code 2, ahead of the RESULT_OK cases. Its comma
		// list becomes space separated, so "Guangdong,Shenzhen" shows as "Guangdong Shenzhen" and
		// splits back into two parts in getOrgInfo.
		if (resultCode == 2 && requestCode == REQUEST_CODE_TO_AREA) {
			String temp = data.getStringExtra("areaName");
			temp = temp.replace(",", " ");
			txtOrgAddr.setText(temp);
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case OPEN_GALLERY_REQUEST_CODE:
				// The gallery URI is resolved to a file path and cropped into crop.jpg in fileDir.
				Uri imageInfoReturnedUri = data.getData();
				File cropFile = new File(fileDir, "crop.jpg");
				File newFile = new File(ImgUtil.getPath(SubInfoActivity.this,
						imageInfoReturnedUri));
				Uri androidData1 = Uri.fromFile(newFile);
				Uri androidData2 = Uri.fromFile(cropFile);
				Intent intent = ImgUtil.getImgCrop(androidData1, androidData2);
				startActivityForResult(intent, OPEN_CAMER_IMG_CODE);
				break;
			case OPEN_CAMERA_REQUEST_CODE:
				// The camera shot in temp.jpg is cropped into crop.jpg, which is the file the crop
				// result reads.
				cropFile = new File(fileDir, "temp.jpg");
				newFile = new File(fileDir, "crop.jpg");
				androidData1 = Uri.fromFile(cropFile);
				androidData2 = Uri.fromFile(newFile);
				intent = ImgUtil.getImgCrop(androidData1, androidData2);
				startActivityForResult(intent, OPEN_CAMER_IMG_CODE);
				break;
			case OPEN_CAMER_IMG_CODE:
				// The cropped file is uploaded, and its path is kept for Back, where it is
				// returned as head_localpath.
				newFile = new File(fileDir, "crop.jpg");
				this.iconPath = newFile.getAbsolutePath();
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				new HeadPicturePost(this, "crop.jpg", iconPath).execute();

				break;
			case REQUEST_CODE_AUTHORITY:
				// A missing extra gives -1, which leaves the label unchanged but is sent as "n" by
				// getOrgInfo.
				authority = data.getIntExtra("authority", -1);
				if (authority == 1) {
					txtOrgAuthority.setText(getResources().getString(
							R.string.org_authority_open));
				} else if (authority == 2) {
					txtOrgAuthority.setText(getResources().getString(
							R.string.org_authority_onlymanager));
				}
				break;
			case REQUEST_CODE_EDIT_NAME:
				// A new name also regenerates the short name through getOrgShortName, and an
				// edited short name can then replace it.
				String name = data.getStringExtra("name");
				txtOrgName.setText(name);
				txtOrgShortName.setText(getOrgShortName(name));
				break;
			case REQUEST_CODE_EDIT_SHORTNAME:
				String shortname = data.getStringExtra("shortname");
				txtOrgShortName.setText(shortname);
				break;
			case REQUEST_CODE_EDIT_EDADDR:
				String detailaddr = data.getStringExtra("detailaddr");
				txtOrgDetailAddr.setText(detailaddr);
				break;
			case REQUEST_CODE_INDUSTRY:
				// Only a main industry is chosen here, so the sub industry is cleared.
				mainIndustry = data.getStringExtra("industry");
				subIndustry = "";
				setTextIndustry(mainIndustry, subIndustry);
				break;
			case REQUESR_CODE_SUMMARY:
				String summary = data.getStringExtra("summary");
				txtOrgDetailSummary.setText(summary);
			default:
				break;

			}
		}
	}

	/**
	 * For example, main "Finance" and an empty sub give "Finance".
	 */
	private void setTextIndustry(String main, String sub) {
		txtOrgIndustry.setText(main + sub);
	}

	/**
	 * Filled by IndustryAdapter from the database. Its selected flags drive the check marks in the
	 * industry dialog.
	 */
	private List<IndustryInfoUI> mainIndustrys = new ArrayList<IndustryInfoUI>();

	/**
	 * A single-choice list. Tapping a row toggles it, and when it ends up selected, all other rows
	 * are cleared and the industry fields and label are updated. Tapping a row that is already
	 * selected only clears it.
	 */
	private Dialog buildIndustrySelectDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_industry, null);
		ListView lvMainIndustry = (ListView) view
				.findViewById(R.id.lvMainIndustry);
		final IndustryAdapter adapter = new IndustryAdapter(this);
		lvMainIndustry.setAdapter(adapter);
		lvMainIndustry.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				boolean isSelected = mainIndustrys.get(position).isSelected();
				mainIndustrys.get(position).setSelected(!isSelected);
				if (mainIndustrys.get(position).isSelected()) {
					for (int i = 0; i < mainIndustrys.size(); i++) {
						if (i != position) {
							if (mainIndustrys.get(i).isSelected()) {
								mainIndustrys.get(i).setSelected(false);
							}
						}
					}
					mainIndustry=mainIndustrys.get(position).getName();
					subIndustry="";
					setTextIndustry(mainIndustry, subIndustry);
				}
				// The list is redrawn, and the dialog held in the dialog field, if any, is closed
				// and released.
				adapter.notifyDataSetChanged();
				if(dialog!=null){
					dialog.dismiss();
					dialog=null;
				}
			}
		});

		return new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.industry_selected))
				.setView(view).create();
	}

	/**
	 * The title depends on the type. Confirming compares the typed text with the password stored
	 * in the shangtan_cn preferences.
	 */
	private Dialog buildUnbindOrgDialog() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_unbindorg, null);
		final EditText ed = (EditText) view.findViewById(R.id.edPwd);
		String tips =  getResources().getString(
				R.string.org_disbandment);
		if(searchType == TYPE_SUB){
			tips = getResources().getString(R.string.dismiss);
		}
		return new AlertDialog.Builder(this)
				.setTitle(tips)
				.setView(view)
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								String key = ed.getText().toString();
								if (key != null && key.length() != 0) {
									String password = getSharedPreferences(
											"shangtan_cn",
											Context.MODE_PRIVATE)
											.getString("password", null);
									// Only an exact match starts DisbandOrgAsyncTask. A mismatch,
									// or no stored password, shows an error toast.
									if (password != null
											&& password.equals(key)) {
										DisbandOrgAsyncTask asyncTask = new DisbandOrgAsyncTask(
												SubInfoActivity.this, qyescode);
										asyncTask.execute();
									} else {
										Toast.makeText(
												SubInfoActivity.this,
												getResources().getString(
														R.string.input_pwd_error),
												Toast.LENGTH_SHORT).show();
										unbindDialog = null;
									}
								} else {
									Toast.makeText(
											SubInfoActivity.this,
											getResources().getString(
													R.string.pwd_not_null),
											Toast.LENGTH_SHORT).show();
									unbindDialog = null;
								}
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel closes and drops the cached dialog, so the next one
								// starts empty.
								unbindDialog.dismiss();
								unbindDialog = null;
							}
						}).create();
	}

	/**
	 * A null bean means the update failed, and the page stays in edit mode. Otherwise the page
	 * returns to normal mode and stores the bean under the code from mOrgInfo, not the code shown
	 * in the text view.
	 */
	public void saveOrgInfo(OrgInfoBean orgInfo) {
		if (orgInfo == null) {
			Toast.makeText(
					this,
					getResources().getString(R.string.update_orginfo_fail),
					Toast.LENGTH_SHORT).show();
		} else {
			status = ACTIVITY_NORMAL;
			initViewStatus(status);
			OrgManager.getInstance().updateOrgInfo(mOrgInfo.getQyescode(),
					orgInfo);

		}
	}

	public void setWebData(OrgInfoBean orgInfo) {
		// On failure only a toast is shown, and the views stay unbound.
		if (orgInfo == null) {
			Toast.makeText(
					this,
					getResources()
							.getString(R.string.get_orginfo_fail),
					Toast.LENGTH_LONG).show();
		} else {
			// Outside cancelapply, the fetched bean is inserted into or updated in OrgManager and
			// reread from there. With cancelapply it goes to the apply records instead. Either
			// way, the derived fields are refreshed from the stored copy.
			if(!cancelapply){
				orgInfo.setLoginId(tLoginId);
				if(OrgManager.getInstance().getOrgInfo(qyescode)!=null){
					OrgManager.getInstance().updateOrgInfo(qyescode, orgInfo);
				}else{
					OrgManager.getInstance().save(orgInfo);
				}
				mOrgInfo=OrgManager.getInstance().getOrgInfo(qyescode);
				this.tLoginId=mOrgInfo.getLoginId();
				this.mainIndustry=mOrgInfo.getMainIndustry();
				this.subIndustry=mOrgInfo.getSubIndustry();
				this.authority=(mOrgInfo.getInviteAuthority()==null||!mOrgInfo.getInviteAuthority().equals("y")?2:1);;
			}else{
				orgInfo.setLoginId(tLoginId);
				OrgApplyManager.getInstance().saveOrgApplyInfo(orgInfo);
				mOrgInfo=OrgApplyManager.getInstance().getOrgApplyInfo(qyescode);
				this.tLoginId=mOrgInfo.getLoginId();
				this.mainIndustry=mOrgInfo.getMainIndustry();
				this.subIndustry=mOrgInfo.getSubIndustry();
				this.authority=(mOrgInfo.getInviteAuthority()==null||!mOrgInfo.getInviteAuthority().equals("y")?2:1);;
			}
			// This is the same setup as onCreate. A team number from the intent is kept, and it is
			// filled from the bean only when absent.
			initView();
			initViewStatus(status);
			if(pteamNo==null){
				pteamNo=mOrgInfo.getPteamNo();
			}
			setUpLabelTeamAndShop();
		}
	}

	/**
	 * Success needs a known bean, which is recorded as an apply entry, and the caller gets
	 * RESULT_OK with finish set. On failure, the server message follows the failure text after
	 * four spaces.
	 */
	public void setApplyOrgResult(boolean b, String faileMsg) {
		if (b && mOrgInfo != null) {
			OrgApplyManager.getInstance().saveOrgApplyInfo(mOrgInfo);
			if(searchType==TYPE_SUB){
				Toast.makeText(
						this,
						getResources().getString(
								R.string.follow_successfully),
						Toast.LENGTH_LONG).show();
			}else{
			Toast.makeText(
					this,
					getResources().getString(
							R.string.apply_org_success),
					Toast.LENGTH_LONG).show();
			}
			Intent intent=new Intent();
			intent.putExtra("finish", true);
			this.setResult(RESULT_OK, intent);
			this.finish();
		} else {
			Toast.makeText(
					this,
					getResources().getString(R.string.apply_org_fail)
							+ "    " + faileMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Success removes the local apply record for this code and closes the page.
	 */
	public void setCancelApplyOrgResult(boolean b, String faileMsg) {
		if (b) {
			OrgApplyManager.getInstance().deleteOrgApplyInfo(qyescode);
			Toast.makeText(
					this,
					getResources().getString(
							R.string.cancel_apply_org_success),
					Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.cancel_apply_org_fail)
							+ "    " + faileMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both invite results only toast and finish.
	 */
	public void setAcceptJoinResult() {
		Toast.makeText(
				this,
				getResources().getString(R.string.join_org_success),
				Toast.LENGTH_SHORT).show();
		this.finish();
	}

	public void setRejectJoinResult() {
		Toast.makeText(
				this,
				getResources().getString(R.string.reject_org_success),
				Toast.LENGTH_SHORT).show();
		this.finish();
	}

	/**
	 * On success, removes the org, its departments, its members and its team info for the code,
	 * and sends a refresh broadcast before the page closes.
	 */
	public void setUnbindOrgResult(boolean b, String error) {
		if (b) {
			OrgManager.getInstance().deleteOrgInfoByQyescode(
					mOrgInfo.getQyescode());
			DepartmentManager.getInstance().deleteDepartmentByQyescode(
					mOrgInfo.getQyescode());
			OrgMemberManager.getInstance().deleteAll(mOrgInfo.getQyescode());
			TeamManager.getInstance().deleteAllTeamInfo(mOrgInfo.getQyescode());
			Intent intent=new Intent();
			intent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
			sendBroadcast(intent);
			Toast.makeText(
					this,
					getResources()
							.getString(R.string.unbind_org_success),
					Toast.LENGTH_LONG).show();
			// A page opened from registration goes to MainActivity. Otherwise the caller gets
			// RESULT_OK with finish set.
			if (!fromRegister) {
				intent=new Intent();
				intent.putExtra("finish", true);
				this.setResult(RESULT_OK, intent);
			} else {
				intent = new Intent(this, MainActivity.class);
				this.startActivity(intent);
			}
			finish();
		} else {
			Toast.makeText(
					this,
					getResources().getString(R.string.unbind_org_fail)
							+ "    " + error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Deletes a department subtree depth first, removing each child subtree before the department
	 * itself. For A with children B and C, the order is B's subtree, then C's subtree, then A.
	 * Both branches end by deleting departid.
	 */
	private void deleteDepInfo(String departid) {
		List<DepartmentInfoBean> list = DepartmentManager.getInstance()
				.getDepartmentListByParentOrgId(departid,
						mOrgInfo.getQyescode());
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				deleteDepInfo(list.get(i).getDepartmentid());
			}
			DepartmentManager.getInstance().deleteDepartmentByDepartId(
					departid, mOrgInfo.getQyescode());
		} else {
			DepartmentManager.getInstance().deleteDepartmentByDepartId(
					departid, mOrgInfo.getQyescode());
		}
	}

	/**
	 * The same depth-first walk over child departments, but it deletes the members of each
	 * department and leaves the departments in place.
	 */
	private void deleteOrgMemberInfo(String departid) {
		List<DepartmentInfoBean> list = DepartmentManager.getInstance()
				.getDepartmentListByParentOrgId(departid,
						mOrgInfo.getQyescode());
		if (list != null && list.size() > 0) {
			for (DepartmentInfoBean bean : list) {
				deleteOrgMemberInfo(bean.getDepartmentid());
			}
			OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(
					departid, mOrgInfo.getQyescode());
		} else {
			OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(
					departid, mOrgInfo.getQyescode());
		}
	}

	/**
	 * The constructor queries the main industry names and appends one row per result to the outer
	 * mainIndustrys list. The adapter methods read that list directly.
	 */
	private class IndustryAdapter extends BaseAdapter {

		private Context context;
		private Cursor mInduCursor;

		public IndustryAdapter(Context context) {
			this.context = context;
			// Also stores the database manager in the outer dbm field.
			dbm = PublicDatabaseManager
					.getInstance(context);
			mInduCursor = dbm
					.queryMainIndustryList();
			while (mInduCursor.moveToNext()) {
				String upid = mInduCursor.getString(mInduCursor
						.getColumnIndex("industrytype"));
				IndustryInfoUI ii = new IndustryInfoUI();
				ii.setName(upid);
				ii.setSelected(false);
				mainIndustrys.add(ii);
			}
		}

		@Override
		public int getCount() {
			return mainIndustrys.size();
		}

		@Override
		public Object getItem(int position) {
			return mainIndustrys.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// Rows are reused through a ViewHolder kept in the view tag, so only a new row is
			// inflated and searched.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_industry, null);
				holder = new ViewHolder();
				holder.industryName = (TextView) convertView
						.findViewById(R.id.txtPrompt);
				holder.imgSelected = (ImageView) convertView
						.findViewById(R.id.imgAuOpen);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.industryName.setText(mainIndustrys.get(position).getName());
			// The check image reflects the row's selected flag.
			holder.imgSelected
					.setBackgroundResource(mainIndustrys.get(position)
							.isSelected() ? R.drawable.selected
							: R.drawable.select);
			return convertView;
		}

		private class ViewHolder {
			private TextView industryName;
			private ImageView imgSelected;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled here and consumed. From registration it opens MainActivity. Otherwise it
		// returns changeHead and the cropped file path, which is null when no picture was cropped,
		// and then frees the bitmap.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fromRegister) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent=new Intent();
				intent.putExtra("changeHead", changeHead);
				intent.putExtra("head_localpath", iconPath);
				this.setResult(RESULT_OK, intent);
				if(bitmap!=null&&!bitmap.isRecycled()){
					bitmap.recycle();
					bitmap=null;
					System.gc();
				}
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Row model for the industry list: a name and a selected flag.
	 */
	private class IndustryInfoUI {
		private boolean isSelected;
		private String name;

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * 跳转到二维码界面
	 * @param v
	 */
	public void orgQrcode(View v){
		// Hands the org code, its icon URL set in initView and the team number to the QR code
		// page, with the title and tip passed as resource ids.
		Intent intent = new Intent(this, ShowQrCodeActivity.class);
		intent.putExtra("titleId", R.string.org_qrcode);
		intent.putExtra("tipId", R.string.scan_qrcode_for_joining_orgnization);
		intent.putExtra("value", this.qyescode);
		intent.putExtra("key", "qyescode");
		intent.putExtra("icon_url", head_url);
		intent.putExtra("type", "company");
		intent.putExtra("mainPteam", pteamNo);
		this.startActivity(intent);
	}
	
	/**
	 * 关注按钮
	 */
	public void followBtnAction(){
		// Turns the action button into Follow, which starts the same ApplyOrgAsyncTask as apply
		// mode.
		btnDisband.setVisibility(View.VISIBLE);
		btnDisband.setText(this.getResources().getString(R.string.follow));
		btnDisband.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ApplyOrgAsyncTask asyncTask = new ApplyOrgAsyncTask(SubInfoActivity.this,qyescode,mOrgInfo);
				asyncTask.execute();
			}
		});
	}
	
	/**
	 * 取消关注按钮
	 */
	public void cancelFollowBtnAction(){
		btnDisband.setVisibility(View.VISIBLE);
		// When QyesApp.isXianBei() is true the button is hidden here, though it still gets its
		// label and handler.
		if (QyesApp.isXianBei()) {
			btnDisband.setVisibility(View.GONE);
		}
		btnDisband.setText(this.getResources().getString(R.string.cancel_follow_sub));
		btnDisband.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks the network first, and shows a toast instead of starting the request when
				// it is down.
				boolean result = Utils.networkAvailable(SubInfoActivity.this);
				if (!result) {
					Toast.makeText(SubInfoActivity.this,
							R.string.check_network, Toast.LENGTH_SHORT).show();
					return;
				} else {
					new CancelFollowSubAsyncTask(SubInfoActivity.this,qyescode,pteamNo).execute();
				}
			}
		});
	}
}

/*
 * Shows one organization or subscription account, keyed by its qyescode, and lets the user edit
 * it, apply to join, cancel an application, answer an invitation, unfollow, or disband it,
 * depending on which intent extras start the screen. onCreate takes the starting bean from the
 * intent, from the local OrgManager or OrgApplyManager stores, or from a GetOrgInfoAsyncTask
 * fetch, and builds the views only once a bean is in mOrgInfo. setWebData takes a network bean,
 * stores it and builds the views itself. initView binds bean fields to widgets and wires
 * listeners, and initViewStatus must follow it to set visibility and row clickability for
 * ACTIVITY_NORMAL or ACTIVITY_EDIT. Edits reach the text views and fields such as mainIndustry and
 * authority through onActivityResult, getOrgInfo reads them back into a new bean for saving, and
 * the public result methods update the local stores, toast, and close the screen.
 */
package com.daltavex.sns.org;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.activity.SelectAreaActivity;
import com.daltavex.sns.activity.qrcode.ShowQrCodeActivity;
import com.daltavex.sns.async.ApplyOrgAsyncTask;
import com.daltavex.sns.async.CancelApplyOrgAsyncTask;
import com.daltavex.sns.async.DisbandOrgAsyncTask;
import com.daltavex.sns.async.GetOrgInfoAsyncTask;
import com.daltavex.sns.async.UpdateOrgInfoAsyncTask;
import com.daltavex.sns.db.PublicDatabaseManager;
import com.daltavex.sns.department.DepartmentInfoBean;
import com.daltavex.sns.department.DepartmentManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.orgapply.OrgApplyManager;
import com.daltavex.sns.orgmember.OrgMemberManager;
import com.daltavex.sns.receiver.RefreshOrgReceiveer;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.team.TeamManager;
import com.daltavex.sns.upload.HeadPicturePost;
import com.daltavex.sns.util.Checker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 查看企业信息服务
 * 
 */
public class OrgInfoActivity extends BaseActivity
{
	/**
	 * Intent extra keys read by onCreate; ACTIVITY_STATUS is required, and a missing value (read
	 * as -1) closes the screen at once.
	 */
	public static final String	ACTIVITY_STATUS		= "status";
	public static final String	ORG_INFO			= "orginfo";
	public static final String	QYESCODE			= "qyescode";
	public static final String	ORG_APPLY			= "apply";
	public static final String	SUB_CALCEL_FOLLOW	= "cancelSubFollow";
	public static final String	INVITE				= "invite";
	public static final String	FINISH				= "finish";
	public static final String	ORG_CALCEL_APPLY	= "cancelapply";
	/**
	 * Request codes for child screens; onActivityResult routes on this number alone, so each must
	 * differ from the others, including OPEN_GALLERY_REQUEST_CODE and OPEN_CAMERA_REQUEST_CODE.
	 */
	private static final int REQUEST_CODE_EDIT_NAME = 0x65;
	private static final int REQUEST_CODE_EDIT_SHORTNAME = 0x66;
	private static final int REQUEST_CODE_EDIT_EDADDR = 0x67;
	private static final int REQUEST_CODE_AUTHORITY = 0x64;
	private static final int REQUEST_CODE_TO_AREA = 0x68;
	private static final int REQUEST_CODE_INDUSTRY = 0x69;
	/**
	 * Extra used both ways with OrgInviteAuthorityActivity: 1 maps to invite authority "y", 2 to
	 * "n".
	 */
	public static final String ORG_AUTHORITY = "authority";
	/**
	 * When true in the intent, leaving by the back key or after a disband opens MainActivity
	 * instead of returning a result.
	 */
	public static String		FROM_REGISTER		= "fromregister";
	public static final String	ORG_AGREE_DISAGREE	= "orgAgreeDisagree";
	public static final String	SEARCH_TYPE			= "search_type";
	public static final int		TYPE_SUB			= 3;				// type为1是查看企业组织信息，为3是查看订阅号信息
	public static final int		TYPE_ORG			= 1;
	private boolean				fromRegister		= false;
	/**
	 * Current mode, ACTIVITY_NORMAL or ACTIVITY_EDIT; replaced by the intent value in onCreate,
	 * set to edit by the edit button and back to normal by saveOrgInfo.
	 */
	private int					status				= ACTIVITY_NORMAL;
	/**
	 * Mode flags from the intent; initView and initViewStatus test them in the order apply,
	 * cancelapply, invite, cancelFollow, so the earliest true flag wins. onCreate can also turn
	 * cancelFollow on for a subscription the user is not super manager of.
	 */
	private boolean				apply				= false;
	private boolean				cancelapply			= false;
	private boolean				invite				= false;
	private boolean				cancelFollow		= false;
	/**
	 * Visibility settings sent on save as "1" or "0"; the four toggle helpers keep these strings
	 * and the switch images in step.
	 */
	private String				allowSeePhone		= "1";
	private String				allowSeeMember		= "1";

	public static final int		ACTIVITY_NORMAL		= 0x00;
	public static final int		ACTIVITY_EDIT		= 0x01;

	private PublicDatabaseManager		dbm;
	private TextView			txtOrgName, txtOrgNum, txtOrgAddr, txtOrgIndustry, txtOrgAuthority, txtOrgDetailAddr,
			txtOrgShortName;
	private ImageView			imgOrgName, imgOrgAddr, imgOrgIndustry, imgOrgAuthority, imgOrgDetailAddr,
			imgOrgShortName;
	private RelativeLayout		llOrgName, llOrgNum, llOrgAddr, llOrgIndustry, llOrgDetailAddr, llOrgShortName;
	private RelativeLayout		llOrgAuthority;
	private Button				btnDisband, btnDisAgree;
	private Dialog				dialog, unbindDialog;
	private Bitmap				bitmap;
	private PopupWindow			popupWindow				= null;

	/**
	 * The bean on screen; null until local or fetched data arrives, and initView dereferences it,
	 * so initView must not run before it is set.
	 */
	private OrgInfoBean			mOrgInfo;
	private TextView			txtDone;
	private TextView			txtEdit;
	private TextView			txtPrompt;
	private ImageView			imgOrgIcon;
	/**
	 * Absolute path of the cropped icon file, set when the crop or gallery result comes back and
	 * returned on back as head_localpath; null otherwise.
	 */
	private String				iconPath;
	private String				qyescode;

	public String getQyescode()
	{
		return qyescode;
	}

	/**
	 * Kept apart from the text view, which shows them joined; getOrgInfo sends these fields, not
	 * the displayed text.
	 */
	private String				mainIndustry, subIndustry;
	/**
	 * Pixel size asked of the crop screen; with the 1:1 aspect extras this gives square 640 by 640
	 * icons.
	 */
	private int					outputX					= 640;
	private int					outputY					= 640;

	// 是否更换头像
	public boolean				changeHead				= false;
	/**
	 * Login id from the local record, put onto fetched beans in setWebData before they are stored.
	 */
	private String				tLoginId;
	private View				bizcardInfoView			= null;
	private ImageView			member_availabe_img		= null;
	private ImageView			member_availabe_yes		= null;
	private ImageView			member_availabe_no		= null;
	private ImageView			phone_availabe_img		= null;
	private ImageView			phone_availabe_yes		= null;
	private ImageView			phone_availabe_no		= null;
	/**
	 * TYPE_ORG or TYPE_SUB from the intent; picks labels, placeholder icons and button texts, and
	 * is sent back as the orgType string on save.
	 */
	private int searchType = TYPE_ORG;

	/**
	 * Builds the screen from intent extras. It exits early when the logged-out flag is set, when
	 * status is missing, or when no qyescode is given outside the apply and unfollow paths. The
	 * views are built here only when a bean is already known; otherwise it returns after starting
	 * a fetch and leaves building to setWebData.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orginfo);

		// 检查应用程序是否退出
		SharedPreferences sp = this.getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		// A screen opened after logout closes before the receiver is registered, which is why
		// onDestroy checks isReceiverRegistered.
		boolean logout = sp.getBoolean("logout_flag", false);
		if (logout)
		{
			finish();
		}
		else
		{
			searchType = getIntent().getIntExtra(SEARCH_TYPE, TYPE_ORG);
			fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);
			// Registered before the status check can close the screen, so from here on onDestroy
			// must unregister it.
			refreshOrgReceiver = new RefreshOrgReceiveer(this);
			IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.RefreshOrgReceiveer");
			registerReceiver(refreshOrgReceiver, intentFilter);
			isReceiverRegistered = true;

			status = getIntent().getIntExtra(ACTIVITY_STATUS, -1);
			if (status == -1)
			{
				this.finish();
			}
			else
			{
				apply = getIntent().getBooleanExtra(ORG_APPLY, false);
				cancelFollow = getIntent().getBooleanExtra(OrgInfoActivity.SUB_CALCEL_FOLLOW, false);
				invite = getIntent().getBooleanExtra(OrgInfoActivity.INVITE, false);
				// Apply path: the whole bean comes in the intent, so no store lookup or fetch
				// happens.
				if (apply)
				{
					mOrgInfo = (OrgInfoBean) getIntent().getSerializableExtra(ORG_INFO);
					qyescode = mOrgInfo.getQyescode();
				}
				else
				// cancelfollow
				if (cancelFollow)
				{
					// 从订阅号列表中取消
					qyescode = getIntent().getStringExtra(QYESCODE);
					// Unfollow from the subscription list reads only the local store; no fetch is
					// started.
					mOrgInfo = OrgManager.getInstance().getOrgInfo(qyescode);
				}
				else
				{
					qyescode = getIntent().getStringExtra(QYESCODE);
					if (qyescode == null)
					{
						finish();
						return;
					}

					cancelapply = getIntent().getBooleanExtra(ORG_CALCEL_APPLY, false);
					if (cancelapply)
					{
						mOrgInfo = OrgApplyManager.getInstance().getOrgApplyInfo(qyescode);
						// A pending application not yet stored locally is fetched; setWebData then
						// saves it to the apply store and builds the views.
						if (mOrgInfo == null)
						{
							GetOrgInfoAsyncTask asyncTask = new GetOrgInfoAsyncTask(this, qyescode);
							asyncTask.execute();
							return;
						}
					}
					else
					{
						if (invite)
						{
							// Invitations skip the local store and wait for the fetch before
							// anything is shown.
							GetOrgInfoAsyncTask asyncTask = new GetOrgInfoAsyncTask(this, qyescode);
							asyncTask.execute();
							return;
						}
						else
						{
							mOrgInfo = OrgManager.getInstance().getOrgInfo(qyescode);
							if (mOrgInfo != null)
							{
								tLoginId = mOrgInfo.getLoginId();
								mainIndustry = mOrgInfo.getMainIndustry();
								subIndustry = mOrgInfo.getSubIndustry();
								// 1 only when invite authority is exactly "y"; "n", any other
								// text, or null gives 2.
								authority = (mOrgInfo.getInviteAuthority() != null && mOrgInfo.getInviteAuthority()
										.equals("y")) ? 1 : 2;

								// orgType "3" is the same value as TYPE_SUB; such an account that
								// the user is not super manager of opens in unfollow mode, so the
								// bottom button offers cancel follow instead of dismiss.
								if (mOrgInfo.getIsSuperManager() == 0 && (mOrgInfo.getOrgType() != null && "3".equals(mOrgInfo.getOrgType()) ))
									cancelFollow = true;
							}
						}

						// 网络请求
						GetOrgInfoAsyncTask asyncTask = new GetOrgInfoAsyncTask(this, qyescode);
						// Runs even when local data exists, so setWebData later overwrites the
						// store and rebuilds the views with fresh data.
						asyncTask.execute();

						// 如果本地不存在数据，需要返回并取到数据再来
						// 如果取本地数据已经成功了，直接展示就可以了
						if (mOrgInfo == null)
						{
							// With nothing local there is nothing to show yet.
							return;
						}
					}
				}

				// Order matters: initViewStatus reads views that initView finds, and it turns off
				// the row clickability that setOnClickListener turned on.
				initView();
				initViewStatus(status);
				if(searchType == TYPE_SUB)
					setSubLabel();
			}
		}
	}

	/* 订阅号 */
	private void setSubLabel()
	{
		((TextView)findViewById(R.id.txtTitle)).setText(R.string.sub_info);
		((TextView)findViewById(R.id.txtPrompt)).setText(R.string.update_sub_info);
		((TextView)findViewById(R.id.txtOrgIcon)).setText(R.string.sub_icon);
		((TextView)findViewById(R.id.txtOrgName_C)).setText(R.string.sub_name);
		((TextView)findViewById(R.id.txtOrgShortName_C)).setText(R.string.sub_short_name);
		((TextView)findViewById(R.id.txtOrgNum_C)).setText(R.string.sub_number);
		((TextView)findViewById(R.id.orcodeTextView)).setText(R.string.sub_qrcode);
	}

	/**
	 * The four toggle helpers set the switch image, show one of the yes/no marks and store "1" or
	 * "0"; they assume initView has already found these image views.
	 */
	private void phoneNumberAvailable()
	{
		phone_availabe_img.setImageResource(R.drawable.ball_parent_on);
		phone_availabe_yes.setVisibility(View.VISIBLE);
		phone_availabe_no.setVisibility(View.INVISIBLE);
		allowSeePhone = "1";
	}

	private void phoneNumberNotAvailable()
	{
		phone_availabe_img.setImageResource(R.drawable.ball_parent_off);
		phone_availabe_yes.setVisibility(View.INVISIBLE);
		phone_availabe_no.setVisibility(View.VISIBLE);
		allowSeePhone = "0";
	}

	private void memberAvailable()
	{
		member_availabe_img.setImageResource(R.drawable.ball_parent_on);
		member_availabe_yes.setVisibility(View.VISIBLE);
		member_availabe_no.setVisibility(View.INVISIBLE);
		allowSeeMember = "1";
	}

	private void memberNotAvailable()
	{
		member_availabe_img.setImageResource(R.drawable.ball_parent_off);
		member_availabe_yes.setVisibility(View.INVISIBLE);
		member_availabe_no.setVisibility(View.VISIBLE);
		allowSeeMember = "0";
	}

	/**
	 * Unregisters only when onCreate got far enough to register, since unregistering a receiver
	 * that was never registered throws. The bitmap is recycled here unless the back key already
	 * did it.
	 */
	protected void onDestroy()
	{
		if (isReceiverRegistered)
		{
			unregisterReceiver(refreshOrgReceiver); // 注销Receiver
			isReceiverRegistered = false;
		}
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
			bitmap = null;
		}
		super.onDestroy();

	}

	/**
	 * True between registration in onCreate and unregistration in onDestroy.
	 */
	private boolean isReceiverRegistered;
	private RefreshOrgReceiveer refreshOrgReceiver;

	/**
	 * Builds a new bean for saving from the text on screen plus the fields that hold edits. The
	 * area text is split on spaces and kept only when it has exactly two parts: "Guangdong
	 * Shenzhen" gives province Guangdong and city Shenzhen, while "Beijing" or empty text leaves
	 * both null.
	 */
	private OrgInfoBean getOrgInfo()
	{
		OrgInfoBean bean = new OrgInfoBean();

		bean.setOrgname(txtOrgName.getText().toString());
		bean.setOrgShortName(txtOrgShortName.getText().toString());
		bean.setQyescode(txtOrgNum.getText().toString());

		String[] temps = txtOrgAddr.getText().toString().split(" ");
		String province = null;
		String city = null;
		if (temps.length == 2)
		{
			province = temps[0];
			city = temps[1];
		}
		bean.setProvince(province);
		bean.setCity(city);

		bean.setAddress(txtOrgDetailAddr.getText().toString());
		bean.setMainIndustry(mainIndustry);
		bean.setSubIndustry(subIndustry);

		// authority 1 becomes "y"; 2 and the initial -1 both become "n".
		bean.setInviteAuthority(this.authority == 1 ? "y" : "n");
		bean.setAllowSeePhone(allowSeePhone);
		bean.setAllowSeeMember(allowSeeMember);
		// orgType becomes "1" for organizations or "3" for subscriptions.
		bean.setOrgType(""+searchType);
		return bean;
	}

	/**
	 * 根据组织名称 获取组织缩写 规则 ： 中文4个；英文12个；其他10个
	 * 
	 * @param org_name
	 * @return
	 */
	private String getOrgShortName(String org_name)
	{
		// For example, a 15-character name that Checker.strIsEnglishOrSpace accepts keeps its
		// first 12 characters, and a 3-character name that Checker.isChinese accepts is returned
		// whole.
		String name_str = "";
		if (Checker.isChinese(org_name))
		{
			if (org_name.length() > 4)
			{
				name_str = org_name.substring(0, 4);
			}
			else
			{
				name_str = org_name;
			}
		}
		else if (Checker.strIsEnglishOrSpace(org_name))
		{
			if (org_name.length() > 12)
			{
				name_str = org_name.substring(0, 12);
			}
			else
			{
				name_str = org_name;
			}
		}
		else
		{
			if (org_name.length() > 10)
			{
				name_str = org_name.substring(0, 10);
			}
			else
			{
				name_str = org_name;
			}
		}
		return name_str;
	}

	/**
	 * 初始化popupWindow
	 * 
	 */
	private void initPopupWindow()
	{
		// The sheet fills the screen; a touch that reaches its root view dismisses it, and
		// returning false leaves the touch unconsumed.
		View view = getLayoutInflater().inflate(R.layout.head_popup_window, null);

		view.setOnTouchListener(new OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (popupWindow != null && popupWindow.isShowing())
				{
					popupWindow.dismiss();
				}
				return false;
			}
		});

		Button useCameraBtnOfHead = (Button) view.findViewById(R.id.useCameraBtnOfHead);
		// 开启相册
		Button chooseBtnOfHead = (Button) view.findViewById(R.id.chooseBtnOfHead);
		Button cancelBtnOfHead = (Button) view.findViewById(R.id.cancelBtnOfHead);
		// Capture writes to temp.jpg in fileDir; the result comes back under
		// OPEN_CAMERA_REQUEST_CODE and is then sent to a crop step.
		useCameraBtnOfHead.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
				// 开启摄像头
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File file = new File(fileDir, "temp.jpg");
				Uri uri = Uri.fromFile(file);
				camera.putExtra("orientation", 0);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(camera, OPEN_CAMERA_REQUEST_CODE);
			}

		});

		// Asks the picker to crop to a 1:1, 640 by 640 image in crop.jpg and to report under
		// OPEN_GALLERY_REQUEST_CODE, the same code the camera's crop step uses, so both paths end
		// in one upload branch.
		chooseBtnOfHead.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();

				File file = new File(fileDir + "/crop.jpg");

				Intent innerIntent = new Intent(); // "android.intent.action.GET_CONTENT"

				innerIntent.setType("image/*");
				innerIntent.setAction(Intent.ACTION_GET_CONTENT);
				innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				innerIntent.putExtra("crop", "true");
				innerIntent.putExtra("aspectX", 1);
				innerIntent.putExtra("aspectY", 1);
				innerIntent.putExtra("outputX", outputX);
				innerIntent.putExtra("outputY", outputY);

				innerIntent.putExtra("scale", true);

				startActivityForResult(innerIntent, OPEN_GALLERY_REQUEST_CODE);
			}
		});
		cancelBtnOfHead.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
			}
		});

		// Built once and reused, since the icon click creates it only while popupWindow is null;
		// focusable plus outside-touchable lets back and outside taps close it.
		popupWindow = new PopupWindow(this);
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(view);

		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
	}

	/**
	 * Binds mOrgInfo to the widgets and wires every listener. It can run twice, once from onCreate
	 * with local data and again from setWebData, each time finding the views again and replacing
	 * their listeners.
	 */
	private void initView()
	{
		bizcardInfoView = findViewById(R.id.bizcardEditContainer);

		// The switches start from the bean; a null value is not "1" and shows the off state.
		allowSeeMember = mOrgInfo.getAllowSeeMember();
		allowSeePhone = mOrgInfo.getAllowSeePhone();

		// 职员是否可见；电话是否可见；
		phone_availabe_yes = (ImageView) findViewById(R.id.phone_availabe_yes);
		phone_availabe_no = (ImageView) findViewById(R.id.phone_availabe_no);
		phone_availabe_img = (ImageView) findViewById(R.id.phone_availabe_img);
		// Toggles only in edit mode; in normal mode a tap just toasts.
		phone_availabe_img.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (status == ACTIVITY_EDIT)
				{
					if (allowSeePhone != null && allowSeePhone.equals("1"))
						phoneNumberNotAvailable();
					else
						phoneNumberAvailable();

				}
				else
				{
					Toast.makeText(OrgInfoActivity.this, R.string.not_editable_in_display, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 企业成员是否可见
		member_availabe_yes = (ImageView) findViewById(R.id.member_availabe_yes);
		member_availabe_no = (ImageView) findViewById(R.id.member_availabe_no);
		member_availabe_img = (ImageView) findViewById(R.id.member_availabe_img);

		member_availabe_img.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (status == ACTIVITY_EDIT)
				{
					if (allowSeeMember != null && allowSeeMember.equals("1"))
						memberNotAvailable();
					else
						memberAvailable();
				}
				else
				{
					Toast.makeText(OrgInfoActivity.this, R.string.not_editable_in_display, Toast.LENGTH_SHORT).show();
				}
			}
		});

		if (allowSeePhone != null && allowSeePhone.equals("1"))
			phoneNumberAvailable();
		else
			phoneNumberNotAvailable();

		if (allowSeeMember != null && allowSeeMember.equals("1"))
			memberAvailable();
		else
			memberNotAvailable();

		// For organizations the member switch is forced off after the bean is applied, so a save
		// from this screen sends allowSeeMember "0".
		if (searchType == TYPE_ORG)
		{
			memberNotAvailable();
		}

		imgOrgIcon = (ImageView) findViewById(R.id.imgOrgIcon);
		// A new loader each time; the size arguments work out to 2 MB and 20 MB, and the
		// placeholder and failure images depend on searchType.
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024 * 1024 * 2,
				1024 * 1024 * 20, 2);

		// Kept in the field so orgQrcode can pass it on.
		head_url = ApplicationFileServiceInvoker.getOrgHeadIcon(qyescode);
		if(searchType == TYPE_ORG)
		{
			fb.configLoadfailImage(R.drawable.companytree);
			fb.configLoadingImage(R.drawable.companytree);
		}
		else
		{
			fb.configLoadfailImage(R.drawable.subscription_icon);
			fb.configLoadingImage(R.drawable.subscription_icon);
		}
		fb.display(imgOrgIcon, head_url, 100, 100);

		// Opens the picture sheet only in edit mode; taps in normal mode do nothing.
		imgOrgIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (status == ACTIVITY_EDIT)
				{
					if (popupWindow == null)
						initPopupWindow();
					popupWindow.showAtLocation(bizcardInfoView, Gravity.BOTTOM, 0, 0);
				}
			}
		});

		txtDone = (TextView) findViewById(R.id.txtOk);
		// Saves the screen contents as a fresh bean from getOrgInfo, not the edited mOrgInfo,
		// which stays unchanged.
		txtDone.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// 保存
				UpdateOrgInfoAsyncTask asyncTask = new UpdateOrgInfoAsyncTask(OrgInfoActivity.this, getOrgInfo());
				asyncTask.execute();
			}
		});
		txtEdit = (TextView) findViewById(R.id.txtEdit);
		// Only switches the mode; nothing is sent until the save button.
		txtEdit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				status = ACTIVITY_EDIT;
				initViewStatus(status);
			}
		});
		txtPrompt = (TextView) findViewById(R.id.txtPrompt);

		txtOrgName = (TextView) findViewById(R.id.txtOrgName);
		// Null fields show as empty text, so getOrgInfo reads "" back for them.
		if (mOrgInfo.getOrgname() == null)
		{
			txtOrgName.setText("");
		}
		else
		{
			txtOrgName.setText(mOrgInfo.getOrgname());
		}

		txtOrgShortName = (TextView) findViewById(R.id.txtOrgShortName);
		if (mOrgInfo.getOrgShortName() == null)
		{
			txtOrgShortName.setText("");
		}
		else
		{
			txtOrgShortName.setText(mOrgInfo.getOrgShortName());
		}

		txtOrgNum = (TextView) findViewById(R.id.txtOrgNum);
		if (mOrgInfo.getQyescode() == null)
		{
			txtOrgNum.setText("");
		}
		else
		{
			txtOrgNum.setText(mOrgInfo.getQyescode());
		}

		txtOrgAddr = (TextView) findViewById(R.id.txtOrgAddr);
		// Blank only when both parts are null; province and city are joined with one space, the
		// form getOrgInfo splits again.
		if (mOrgInfo.getProvince() == null && mOrgInfo.getCity() == null)
		{
			txtOrgAddr.setText("");
		}
		else
		{
			txtOrgAddr.setText(mOrgInfo.getProvince() + " " + mOrgInfo.getCity());
		}

		txtOrgDetailAddr = (TextView) findViewById(R.id.txtOrgDetailAddr);
		if (mOrgInfo.getAddress() == null)
		{
			txtOrgDetailAddr.setText("");
		}
		else
		{
			txtOrgDetailAddr.setText(mOrgInfo.getAddress());
		}

		txtOrgIndustry = (TextView) findViewById(R.id.txtOrgIndustry);
		if (mOrgInfo.getMainIndustry() == null && mOrgInfo.getSubIndustry() == null)
		{
			txtOrgIndustry.setText("");
		}
		else
		{
			// Joined with no separator; after a pick on this screen subIndustry is "", so only the
			// main name shows.
			txtOrgIndustry.setText(mOrgInfo.getMainIndustry() + mOrgInfo.getSubIndustry());
		}

		txtOrgAuthority = (TextView) findViewById(R.id.txtOrgAuthority);
		if (mOrgInfo.getInviteAuthority() == null)
		{
			txtOrgAuthority.setText("");
		}
		else
		{
			// Any value other than "y" shows the managers-only text.
			txtOrgAuthority.setText(mOrgInfo.getInviteAuthority().equals("y") ? getResources().getString(
					R.string.org_authority_open) : getResources().getString(R.string.org_authority_onlymanager));
		}

		imgOrgName = (ImageView) findViewById(R.id.imgOrgName);
		imgOrgShortName = (ImageView) findViewById(R.id.imgOrgShortName);
		imgOrgAddr = (ImageView) findViewById(R.id.imgOrgAddr);
		imgOrgDetailAddr = (ImageView) findViewById(R.id.imgOrgDetailAddr);
		imgOrgIndustry = (ImageView) findViewById(R.id.imgOrgIndustry);
		imgOrgAuthority = (ImageView) findViewById(R.id.imgOrgAuthority);
		btnDisband = (Button) findViewById(R.id.btnOrgDisband);
		btnDisAgree = (Button) findViewById(R.id.btnDisAgree);
		// One bottom button serves five modes; the first true flag among apply, cancelapply,
		// invite and cancelFollow decides its text and action, and otherwise it is the owner's
		// disband or dismiss button.
		if (apply)
		{
			// apply
			if(searchType == TYPE_SUB)
			{
				// Subscriptions say follow and organizations say apply; both send the same
				// ApplyOrgAsyncTask.
				btnDisband.setText(getResources().getString(R.string.follow));
			}
			else
			{
				btnDisband.setText(getResources().getString(R.string.apply_org));
			}
			btnDisband.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					ApplyOrgAsyncTask asyncTask = new ApplyOrgAsyncTask(OrgInfoActivity.this, qyescode);
					asyncTask.execute();
				}
			});
		}
		else if (cancelapply)
		{
			btnDisband.setText(getResources().getString(R.string.btn_cancel_apply_org));
			// cancel apply
			btnDisband.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					CancelApplyOrgAsyncTask asyncTask = new CancelApplyOrgAsyncTask(OrgInfoActivity.this, qyescode);
					asyncTask.execute();
				}
			});
		}
		else if (invite)
		{
			btnDisband.setText(getResources().getString(R.string.agree));

			// accept join
			btnDisband.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					AcceptJoinIviteAsyncTask asyncTask = new AcceptJoinIviteAsyncTask(OrgInfoActivity.this, qyescode);
					asyncTask.execute();
				}
			});
			btnDisAgree.setVisibility(View.VISIBLE);
			btnDisAgree.setText(getResources().getString(R.string.disagree));
			// reject join
			btnDisAgree.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					RejectJoinInviteAsyncTask asyncTask = new RejectJoinInviteAsyncTask(OrgInfoActivity.this, qyescode);
					asyncTask.execute();
				}
			});
		}
		else if (cancelFollow)
		{
			btnDisband.setVisibility(View.VISIBLE);
			btnDisband.setText(getResources().getString(R.string.cancel_follow_sub));
			btnDisband.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Checks connectivity first, so no progress dialog appears when offline.
					if (!Utils.networkAvailable(OrgInfoActivity.this))
					{
						Toast.makeText(OrgInfoActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// 取消关注 订阅号
						new AsyncTask<Void, Void, String>()
						{
							private ProgressDialog	progressDialog;

							@Override
							protected void onPreExecute()
							{
								super.onPreExecute();
								progressDialog = new ProgressDialog(OrgInfoActivity.this);
								progressDialog.setMessage(getResources().getString(R.string.waiting));
								progressDialog.show();
							}

							@Override
							protected String doInBackground(Void... params)
							{
								// Returns null on success and a failure text otherwise; success
								// needs a usable response whose JSON has result equal to the
								// string "true", and only then is the local record deleted. Any
								// exception is logged and counts as failure.
								try
								{
									HttpResponse response = WebsiteServiceInvoker.exitCompany(qyescode);
									if (HttpUtil.isAvaliable(response))
									{
										String resultStr = EntityUtils.toString(response.getEntity());
										JSONObject jsonObj = new JSONObject(resultStr);
										if (jsonObj.has("result") && "true".equals(jsonObj.getString("result")))
										{
											OrgManager.getInstance().deleteOrgInfoByQyescode(qyescode);
											return null;
										}
									}
								}
								catch (Exception e)
								{
									Log.e(OrgInfoActivity.this.getClass().toString(), e.getMessage());
								}
								return getResources().getString(R.string.failed);
							}

							@SuppressLint("NewApi")
							@Override
							protected void onPostExecute(String result)
							{
								// Dismissed first on both outcomes. On success the bizcard refresh
								// broadcast goes out and the caller gets FINISH true before the
								// screen closes.
								progressDialog.dismiss();
								super.onPostExecute(result);
								if (result == null)
								{
									Toast.makeText(OrgInfoActivity.this, R.string.sucessful, Toast.LENGTH_SHORT).show();
									sendBroadcast(new Intent("com.daltavex.sns.receiver.RefreshBizcardReceiver"));
									Intent data = new Intent();
									data.putExtra(FINISH, true);
									OrgInfoActivity.this.setResult(RESULT_OK, data);
									OrgInfoActivity.this.finish();
								}
								else
								{
									Toast.makeText(OrgInfoActivity.this, result, Toast.LENGTH_SHORT).show();
								}
							}

						}.execute();
					}
				}
			});
		}
		else
		{
			btnDisband.setText(getResources().getString(R.string.org_disbandment));
			if(searchType == TYPE_SUB)
				btnDisband.setText(getResources().getString(R.string.dismiss));
			btnDisband.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Built on the first tap and reused; the password handlers drop it after a
					// rejected entry, so the next tap builds a fresh dialog with an empty field.
					if (unbindDialog == null)
					{
						unbindDialog = buildUnbindOrgDialog();
					}
					unbindDialog.show();
				}
			});
		}

		llOrgName = (RelativeLayout) findViewById(R.id.llOrgName);
		llOrgName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Row editors get the current text and report back through onActivityResult;
				// initViewStatus makes the rows clickable only in edit mode.
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "name");
				intent.putExtra("content", txtOrgName.getText().toString());
				startActivityForResult(intent, REQUEST_CODE_EDIT_NAME);
			}
		});
		llOrgShortName = (RelativeLayout) findViewById(R.id.llOrgShortName);
		llOrgShortName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "shortname");
				intent.putExtra("content", txtOrgShortName.getText().toString());
				startActivityForResult(intent, REQUEST_CODE_EDIT_SHORTNAME);
			}
		});

		llOrgNum = (RelativeLayout) findViewById(R.id.llOrgNum);
		llOrgNum.setOnClickListener(new OnClickListener()
		{
			// Takes taps but does nothing, so the qyescode cannot be edited here.
			@Override
			public void onClick(View arg0)
			{

			}
		});
		llOrgAddr = (RelativeLayout) findViewById(R.id.llOrgAddr);
		llOrgAddr.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, SelectAreaActivity.class);
				startActivityForResult(intent, REQUEST_CODE_TO_AREA);
			}
		});

		llOrgDetailAddr = (RelativeLayout) findViewById(R.id.llOrgDetailAddr);
		llOrgDetailAddr.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, EditOrgInfoActivity.class);
				intent.putExtra("editinfo", "detailaddr");
				// Unlike the other rows, this editor gets the stored address from mOrgInfo rather
				// than the text on screen.
				intent.putExtra("content", mOrgInfo.getAddress());
				startActivityForResult(intent, REQUEST_CODE_EDIT_EDADDR);
			}
		});
		llOrgIndustry = (RelativeLayout) findViewById(R.id.llOrgIndustry);
		llOrgIndustry.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The shown industry text goes along; the choice returns under
				// REQUEST_CODE_INDUSTRY.
				String industryName = txtOrgIndustry.getText().toString();

				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, IndustryActivity.class);
				intent.putExtra("industryname", industryName);
				startActivityForResult(intent, REQUEST_CODE_INDUSTRY);
			}
		});
		llOrgAuthority = (RelativeLayout) findViewById(R.id.llOrgAuthority);
		llOrgAuthority.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent();
				intent.setClass(OrgInfoActivity.this, OrgInviteAuthorityActivity.class);
				// Any value other than 1, including the initial -1, is passed as 2.
				if (authority == 1)
				{
					intent.putExtra(ORG_AUTHORITY, 1);
				}
				else
				{
					intent.putExtra(ORG_AUTHORITY, 2);
				}

				startActivityForResult(intent, REQUEST_CODE_AUTHORITY);
			}
		});
	}

	/**
	 * 1 or 2 once a bean is read or OrgInviteAuthorityActivity answers; -1 before that.
	 */
	private int authority = -1;

	/**
	 * Sets visibility and clickability for the given mode and reads views found by initView, so it
	 * must be called after it. In edit mode every row is clickable, the pencil icons show, and the
	 * bottom button hides.
	 */
	private void initViewStatus(int status)
	{
		if (status == ACTIVITY_NORMAL)
		{
			txtDone.setVisibility(View.GONE);
			if (apply)
			{
				txtEdit.setVisibility(View.GONE);
			}
			else if (cancelapply)
			{
				txtEdit.setVisibility(View.GONE);
			}
			else
			{
				// Edit shows only for a super manager or manager of this qyescode, and never in
				// apply or cancel-apply mode.
				if(OrgManager.getInstance().isSuperManager(qyescode) || OrgManager.getInstance().isManager(qyescode))
				{
					// 超级管理员是创建者
					txtEdit.setVisibility(View.VISIBLE);
				}
				else
				{
					txtEdit.setVisibility(View.GONE);
				}
			}

			// The two visibility switches are hidden whenever editing is not offered; this method
			// never shows them again, so otherwise they keep their layout visibility.
			if (txtEdit.getVisibility() == View.GONE || txtEdit.getVisibility() == View.INVISIBLE)
			{
				findViewById(R.id.phone_available_layout).setVisibility(View.GONE);
				findViewById(R.id.member_available_layout).setVisibility(View.GONE);
			}

			txtPrompt.setVisibility(View.INVISIBLE);
			imgOrgName.setVisibility(View.GONE);
			imgOrgShortName.setVisibility(View.GONE);
			imgOrgAddr.setVisibility(View.GONE);
			imgOrgDetailAddr.setVisibility(View.GONE);
			imgOrgIndustry.setVisibility(View.GONE);
			imgOrgAuthority.setVisibility(View.GONE);
			if (apply)
			{
				btnDisband.setVisibility(View.VISIBLE);
			}
			else
			{
				// Visible for apply, for the super manager, and in cancel-apply, invite and
				// unfollow modes; hidden for any other viewer.
				if (OrgManager.getInstance().isSuperManager(qyescode))
				{
					// 超级管理员是创建者
					btnDisband.setVisibility(View.VISIBLE);
				}
				else if (cancelapply)
				{
					btnDisband.setVisibility(View.VISIBLE);
				}
				else if (invite)
				{
					btnDisband.setVisibility(View.VISIBLE);
				}
				else if (cancelFollow)
				{
					btnDisband.setVisibility(View.VISIBLE);
				}
				else
				{
					btnDisband.setVisibility(View.GONE);
				}
			}

			// This must follow initView's setOnClickListener calls, which make the rows clickable;
			// in normal mode it turns them back off.
			llOrgName.setClickable(false);
			llOrgShortName.setClickable(false);
			llOrgNum.setClickable(false);
			llOrgAddr.setClickable(false);
			llOrgDetailAddr.setClickable(false);
			llOrgIndustry.setClickable(false);
			llOrgAuthority.setClickable(false);
		}
		else if (status == ACTIVITY_EDIT)
		{
			txtDone.setVisibility(View.VISIBLE);
			txtEdit.setVisibility(View.GONE);
			txtPrompt.setVisibility(View.VISIBLE);
			imgOrgName.setVisibility(View.VISIBLE);
			imgOrgShortName.setVisibility(View.VISIBLE);
			imgOrgAddr.setVisibility(View.VISIBLE);
			imgOrgDetailAddr.setVisibility(View.VISIBLE);
			imgOrgIndustry.setVisibility(View.VISIBLE);
			imgOrgAuthority.setVisibility(View.VISIBLE);
			btnDisband.setVisibility(View.GONE);

			llOrgName.setClickable(true);
			llOrgShortName.setClickable(true);
			llOrgNum.setClickable(true);
			llOrgAddr.setClickable(true);
			llOrgDetailAddr.setClickable(true);
			llOrgIndustry.setClickable(true);
			llOrgAuthority.setClickable(true);
		}
	}

	/**
	 * Gallery pick and the camera's crop step share OPEN_GALLERY_REQUEST_CODE; raw camera capture
	 * uses OPEN_CAMERA_REQUEST_CODE.
	 */
	protected final static int	OPEN_GALLERY_REQUEST_CODE	= 0x04;
	protected final static int	OPEN_CAMERA_REQUEST_CODE	= 0x05;
	/**
	 * Remote icon URL set in initView; null before initView runs.
	 */
	private String head_url;

	/**
	 * Shows the new icon from a local file at once and clears memory and disk cache entries for
	 * both remote icon URLs, so later loads fetch them again instead of showing the old picture;
	 * the local head_url here hides the field of the same name.
	 */
	public void resetHeadImg(String filepath)
	{
		changeHead = true;
		String head_url = ApplicationFileServiceInvoker.getOrgHeadIcon(qyescode);
		String head_url_large = ApplicationFileServiceInvoker.getOrgHeadIconSmall(qyescode);
		// Held in the field so the back key and onDestroy can recycle it.
		bitmap = Utils.loadImage(filepath);
		imgOrgIcon.setImageBitmap(bitmap);

		// 更新头像后清理该图片的缓存
		FinalBitmap fb = FinalBitmap.create(this);
		fb.clearCache(head_url);
		fb.clearCache(head_url_large);
		fb.clearDiskCache(head_url);
		fb.clearDiskCache(head_url_large);
		fb.clearMemoryCache(head_url);
		fb.clearMemoryCache(head_url_large);
	}

	/**
	 * Routes by request code; the area picker reports with result code 2 rather than RESULT_OK and
	 * is handled on its own, and any other result code, such as a cancelled child, changes
	 * nothing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 2){
			switch(requestCode){
			case REQUEST_CODE_TO_AREA:
				// The picker joins names with commas; swapping them for spaces turns
				// "Guangdong,Shenzhen" into "Guangdong Shenzhen", the form getOrgInfo splits.
				String areaText = data.getStringExtra("areaName").replace(",", " ");
				txtOrgAddr.setText(areaText);
				break;
			}
		}else
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case REQUEST_CODE_EDIT_NAME:
					String name = data.getStringExtra("name");
					txtOrgName.setText(name);
					// A new name also resets the short name by getOrgShortName's rule, overwriting
					// any earlier short-name edit.
					txtOrgShortName.setText(getOrgShortName(name));
					break;
				case REQUEST_CODE_EDIT_SHORTNAME:
					String shortName = data.getStringExtra("shortname");
					txtOrgShortName.setText(shortName);
					break;
				case REQUEST_CODE_EDIT_EDADDR:
					String detailaddr = data.getStringExtra("detailaddr");
					txtOrgDetailAddr.setText(detailaddr);
					break;
				case OPEN_CAMERA_REQUEST_CODE:
					// Hands temp.jpg to the system crop screen, which writes a 640 by 640
					// crop.jpg, and asks for that result under the gallery code so both picture
					// paths finish in the same branch.
					File tempFile = new File(fileDir, "temp.jpg");
					File cropFile = new File(fileDir, "crop.jpg");

					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(Uri.fromFile(tempFile), "image/*");
					intent.putExtra("output", Uri.fromFile(cropFile));
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", outputX);
					intent.putExtra("outputY", outputY);
					intent.putExtra("return-data", false);
					intent.putExtra("scale", true);
					intent.putExtra("scaleUpIfNeeded", true);

					startActivityForResult(intent, OPEN_GALLERY_REQUEST_CODE);
					break;

				case OPEN_GALLERY_REQUEST_CODE:
					File localTempImageFile = new File(fileDir, "crop.jpg");
					// Remembered for the result the back key returns.
					iconPath = localTempImageFile.getAbsolutePath();
					if (popupWindow != null && popupWindow.isShowing())
					{
						popupWindow.dismiss();
					}

					// Uploads crop.jpg; the icon view is not changed in this branch.
					HeadPicturePost picturePost = new HeadPicturePost(this, "crop.jpg",
							localTempImageFile.getAbsolutePath());
					picturePost.execute();

					break;
				case REQUEST_CODE_AUTHORITY:
					// A missing extra gives -1, which leaves the text as it was while getOrgInfo
					// sends "n".
					authority = data.getIntExtra(ORG_AUTHORITY, -1);
					if (authority == 1)
						txtOrgAuthority.setText(getResources().getString(R.string.org_authority_open));
					else if (authority == 2)
						txtOrgAuthority.setText(getResources().getString(R.string.org_authority_onlymanager));
					break;
				case REQUEST_CODE_INDUSTRY:
					mainIndustry = data.getStringExtra("industry");
					// A pick from this screen holds only a main industry, so the sub industry is
					// cleared.
					subIndustry = "";
					setTextIndustry(mainIndustry, subIndustry);

					break;
			}
		}
	}

	private void setTextIndustry(String mainIndustry, String subIndustry)
	{
		txtOrgIndustry.setText(mainIndustry + subIndustry);
	}

	/**
	 * Rows for the industry dialog, filled by IndustryAdapter and indexed by list position in the
	 * dialog's click handler.
	 */
	private List<IndustryInfoUI>	mainIndustrys	= new ArrayList<IndustryInfoUI>();

	/**
	 * Single-choice list: a tap flips the row; if that turns it on, every other row is turned off
	 * and its name becomes mainIndustry with subIndustry cleared. Tapping the selected row turns
	 * it off and leaves mainIndustry as it was. The list is then redrawn, and the dialog field, if
	 * set, is dismissed and cleared.
	 */
	private Dialog buildIndustrySelectDialog()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_industry, null);

		ListView lvMainIndustry = (ListView) view.findViewById(R.id.lvMainIndustry);

		final IndustryAdapter adapter = new IndustryAdapter(this);
		lvMainIndustry.setAdapter(adapter);
		lvMainIndustry.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				boolean isSelected = mainIndustrys.get(position).isSelected();
				mainIndustrys.get(position).setSelected(!isSelected);
				if (mainIndustrys.get(position).isSelected())
				{
					for (int i = 0; i < mainIndustrys.size(); i++)
					{
						if (i != position)
						{
							if (mainIndustrys.get(i).isSelected())
							{
								mainIndustrys.get(i).setSelected(false);
							}
						}
					}
					mainIndustry = mainIndustrys.get(position).getName();
					subIndustry = "";
					setTextIndustry(mainIndustry, subIndustry);
				}
				adapter.notifyDataSetChanged();
				if (dialog != null)
				{
					dialog.dismiss();
					dialog = null;
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.industry_selected)).setView(view);
		return builder.create();
	}

	/**
	 * Adapter over mainIndustrys; the constructor also sets the activity's dbm field, reads the
	 * industrytype column of each row of the main industry query, and appends each name
	 * unselected.
	 */
	private class IndustryAdapter extends BaseAdapter
	{
		private Context		context;
		private Cursor		mInduCursor;

		public IndustryAdapter(Context context)
		{
			this.context = context;
			dbm = PublicDatabaseManager.getInstance(context);
			mInduCursor = dbm.queryMainIndustryList();
			while (mInduCursor.moveToNext())
			{
				String mainIndustry = mInduCursor.getString(mInduCursor.getColumnIndex("industrytype"));
				IndustryInfoUI industryInfoUI = new IndustryInfoUI();
				industryInfoUI.setName(mainIndustry);
				industryInfoUI.setSelected(false);
				mainIndustrys.add(industryInfoUI);
			}
		}

		@Override
		public int getCount()
		{
			return mainIndustrys.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mainIndustrys.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2)
		{
			// Reuses recycled rows through a ViewHolder kept in the view's tag, then sets the name
			// and the selected or unselected drawable.
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.item_industry, null);
				holder = new ViewHolder();
				holder.industryName = (TextView) convertView.findViewById(R.id.txtPrompt);
				holder.imgSelected = (ImageView) convertView.findViewById(R.id.imgAuOpen);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.industryName.setText(mainIndustrys.get(position).getName());
			holder.imgSelected.setBackgroundResource(mainIndustrys.get(position).isSelected() ? R.drawable.selected
					: R.drawable.select);
			return convertView;
		}

		private class ViewHolder
		{
			private TextView		industryName;
			private ImageView		imgSelected;
		}
	}

	/**
	 * Name and selection state of one industry row.
	 */
	private class IndustryInfoUI
	{
		private boolean	isSelected;
		private String	name;

		public boolean isSelected()
		{
			return isSelected;
		}

		public void setSelected(boolean isSelected)
		{
			this.isSelected = isSelected;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

	}

	/**
	 * 根据类型判断是解散还是删除*
	 * @return
	 */
	private Dialog buildUnbindOrgDialog()
	{
		// One dialog serves both disbanding an organization and dismissing a subscription; only
		// the title differs. OK compares the entry with the value saved under password in
		// shangtan_cn and runs DisbandOrgAsyncTask on a match.
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_unbindorg, null);
		final EditText ed = (EditText) view.findViewById(R.id.edPwd);
		String tips = getResources().getString(R.string.org_disbandment);
		if(searchType == TYPE_SUB)
			tips = getResources().getString(R.string.dismiss);

		return new AlertDialog.Builder(this)
				.setTitle(tips)
				.setView(view)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						String key = ed.getText().toString();
						// An empty entry only toasts; setting unbindDialog to null makes the next
						// tap build a new dialog.
						if (key == null || key.length() == 0)
						{
							Toast.makeText(OrgInfoActivity.this, getResources().getString(R.string.pwd_not_null),
									Toast.LENGTH_SHORT).show();
							unbindDialog = null;
						}
						else
						{
							String pwd = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE).getString(
									"password", null);
							if (pwd != null && pwd.equals(key))
							{
								DisbandOrgAsyncTask asyncTask = new DisbandOrgAsyncTask(OrgInfoActivity.this, qyescode);
								asyncTask.execute();
							}
							else
							{
								Toast.makeText(OrgInfoActivity.this,
										getResources().getString(R.string.input_pwd_error), Toast.LENGTH_SHORT).show();
								unbindDialog = null;
							}

						}
					}

				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Dismisses and drops the dialog, so the next tap builds a new one.
						unbindDialog.dismiss();
						unbindDialog = null;
					}
				}).create();
	}

	/**
	 * A null bean toasts a failure and leaves edit mode on. Otherwise it returns to normal mode
	 * and updates the local store under the shown bean's code; the text views already hold the
	 * saved values.
	 */
	public void saveOrgInfo(OrgInfoBean orgInfo)
	{
		if (orgInfo == null)
		{
			Toast.makeText(this, getResources().getString(R.string.update_orginfo_fail), Toast.LENGTH_SHORT).show();
		}
		else
		{
			status = ACTIVITY_NORMAL;
			initViewStatus(status);
			OrgManager.getInstance().updateOrgInfo(mOrgInfo.getQyescode(), orgInfo);
		}
	}

	/**
	 * A null bean only toasts. Otherwise it stores or shows the bean, refreshes the industry and
	 * authority fields from the result, and rebuilds the views.
	 */
	public void setWebData(OrgInfoBean orgInfo)
	{
		if (orgInfo == null)
		{
			Toast.makeText(this, getResources().getString(R.string.get_orginfo_fail), Toast.LENGTH_LONG).show();
		}
		else
		{
			// Network data goes to the org store unless this is a pending application, which has
			// its own store, or an invitation, which is only shown. When stored, the bean is read
			// back from the store, so the fields below match what was saved.
			if (!cancelapply)
			{
				// Carries over the login id from the local record; null when none was read first,
				// as on the invite path.
				orgInfo.setLoginId(tLoginId);

				if (invite)
					mOrgInfo = orgInfo;
				else
				{
					// Updates when a local record exists and inserts otherwise.
					if (OrgManager.getInstance().getOrgInfo(qyescode) != null)
						OrgManager.getInstance().updateOrgInfo(qyescode, orgInfo);
					else
						OrgManager.getInstance().save(orgInfo);
					mOrgInfo = OrgManager.getInstance().getOrgInfo(qyescode);
				}
				tLoginId = mOrgInfo.getLoginId();
				mainIndustry = mOrgInfo.getMainIndustry();
				subIndustry = mOrgInfo.getSubIndustry();
				authority = (mOrgInfo.getInviteAuthority() != null && mOrgInfo.getInviteAuthority().equals("y")) ? 1 : 2;

			}
			else
			{
				orgInfo.setLoginId(tLoginId);

				OrgApplyManager.getInstance().saveOrgApplyInfo(orgInfo);
				mOrgInfo = OrgApplyManager.getInstance().getOrgApplyInfo(qyescode);
				tLoginId = mOrgInfo.getLoginId();
				mainIndustry = mOrgInfo.getMainIndustry();
				subIndustry = mOrgInfo.getSubIndustry();
				authority = (mOrgInfo.getInviteAuthority() != null && mOrgInfo.getInviteAuthority().equals("y")) ? 1 : 2;
			}

			// Runs after the fields are set, because initView reads mOrgInfo and initViewStatus
			// reads the mode flags.
			initView();
			initViewStatus(status);
		}
	}

	/**
	 * Toasts the failure text plus msg when the call failed or no bean is known. On success it
	 * records the application locally, toasts follow or apply text by type, and returns FINISH
	 * true to the caller.
	 */
	public void setApplyOrgResult(boolean isSuccess, String msg)
	{
		if (!isSuccess || mOrgInfo == null)
		{
			Toast.makeText(this, getResources().getString(R.string.apply_org_fail) + "    " + msg,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			OrgApplyManager.getInstance().saveOrgApplyInfo(mOrgInfo);
			if(searchType == TYPE_SUB)
			{
				Toast.makeText(this, getResources().getString(R.string.follow_successfully),
						Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.apply_org_success),
					Toast.LENGTH_LONG).show();
			}
			Intent data = new Intent();
			data.putExtra(FINISH, true);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * On success removes the pending application from the apply store and closes without setting a
	 * result; on failure only toasts with msg.
	 */
	public void setCancelApplyOrgResult(boolean isSuccess, String msg)
	{
		if (isSuccess)
		{
			OrgApplyManager.getInstance().deleteOrgApplyInfo(qyescode);
			Toast.makeText(this, getResources().getString(R.string.cancel_apply_org_success),
					Toast.LENGTH_LONG).show();
			finish();
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.cancel_apply_org_fail) + "    " + msg,
					Toast.LENGTH_LONG).show();
		}
	}

	public void setAcceptJoinResult()
	{
		// the invitation's organisation is joined now, so it is kept locally (setWebData only showed it)
		if (OrgManager.getInstance().getOrgInfo(qyescode) != null)
			OrgManager.getInstance().updateOrgInfo(qyescode, mOrgInfo);
		else
			OrgManager.getInstance().save(mOrgInfo);
		Toast.makeText(this, getResources().getString(R.string.join_org_success), Toast.LENGTH_SHORT).show();
		finish();
	}

	public void setRejectJoinResult()
	{
		// the invitation's organisation is not joined, so no local record of it is kept
		OrgManager.getInstance().deleteOrgInfoByQyescode(qyescode);
		Toast.makeText(this, getResources().getString(R.string.reject_org_success), Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * On success removes all local data under the code, meaning the organization, departments,
	 * members and teams, then broadcasts the bizcard refresh. A screen opened from registration
	 * goes to MainActivity; otherwise the caller gets FINISH true.
	 */
	public void setUnbindOrgResult(boolean isSuccess, String msg)
	{
		if (isSuccess)
		{
			OrgManager.getInstance().deleteOrgInfoByQyescode(mOrgInfo.getQyescode());
			DepartmentManager.getInstance().deleteDepartmentByQyescode(mOrgInfo.getQyescode());
			OrgMemberManager.getInstance().deleteAll(mOrgInfo.getQyescode());
			TeamManager.getInstance().deleteAllTeamInfo(mOrgInfo.getQyescode());

			Intent it = new Intent();
			it.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
			sendBroadcast(it);

			Toast.makeText(this, getResources().getString(R.string.unbind_org_success), Toast.LENGTH_LONG).show();

			if (!fromRegister)
			{
				Intent data = new Intent();
				data.putExtra(FINISH, true);
				setResult(RESULT_OK, data);
			}
			else
			{
				Intent it1 = new Intent(OrgInfoActivity.this, MainActivity.class);
				startActivity(it1);
			}

			finish();
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.unbind_org_fail) + "    " + msg, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Deletes a department with its whole subtree, children first: with A over B over C it removes
	 * C, then B, then A. Both branches end by deleting depId itself.
	 */
	private void deleteDepInfo(String depId)
	{
		List<DepartmentInfoBean> depList = DepartmentManager.getInstance().getDepartmentListByParentOrgId(depId,
				mOrgInfo.getQyescode());
		if (depList != null && depList.size() > 0)
		{
			for (int i = 0; i < depList.size(); i++)
			{
				deleteDepInfo(depList.get(i).getDepartmentid());
			}
			DepartmentManager.getInstance().deleteDepartmentByDepartId(depId, mOrgInfo.getQyescode());
		}
		else
		{
			DepartmentManager.getInstance().deleteDepartmentByDepartId(depId, mOrgInfo.getQyescode());
		}

	}

	/**
	 * Walks the same subtree and removes the members of each department, deepest first; the
	 * departments themselves stay.
	 */
	private void deleteOrgMemberInfo(String depId)
	{
		List<DepartmentInfoBean> depList = DepartmentManager.getInstance().getDepartmentListByParentOrgId(depId,
				mOrgInfo.getQyescode());
		if (depList != null && depList.size() > 0)
		{
			for (DepartmentInfoBean temp : depList)
			{
				deleteOrgMemberInfo(temp.getDepartmentid());
			}
			OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(depId, mOrgInfo.getQyescode());
		}
		else
		{
			OrgMemberManager.getInstance().deleteOrgMemberByDepartmentId(depId, mOrgInfo.getQyescode());
		}
	}

	/**
	 * Consumes the back key. From registration it opens MainActivity without a result; otherwise
	 * it returns changeHead and the cropped file path, recycles the bitmap so onDestroy finds it
	 * recycled, and closes. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (fromRegister)
			{
				Intent it1 = new Intent(this, MainActivity.class);
				startActivity(it1);
				finish();
			}
			else
			{
				Intent data = new Intent();
				data.putExtra("changeHead", changeHead);
				data.putExtra("head_localpath", iconPath);
				setResult(RESULT_OK, data);
				if (bitmap != null && !bitmap.isRecycled())
				{
					bitmap.recycle();
					bitmap = null;
					// Only a hint to the runtime to collect the freed bitmap memory.
					System.gc();
				}
				finish();
			}
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Its public (View) signature is the shape Android needs for a layout onClick handler. Opens
	 * the QR screen with qyescode under key qyescode, the icon URL from initView, and type
	 * company, for subscriptions as well.
	 */
	public void orgQrcode(View v)
	{
		Intent it = new Intent(this, ShowQrCodeActivity.class);
		it.putExtra("titleId", R.string.org_qrcode);
		it.putExtra("tipId", R.string.scan_qrcode_for_joining_orgnization);
		it.putExtra("value", qyescode);
		it.putExtra("key", "qyescode");
		it.putExtra("icon_url", head_url);
		it.putExtra("type", "company");
		startActivity(it);
	}
}

/*
 * Lets the signed-in user complete their business card. onCreate loads the card from the server
 * into the shared map field, stores it in the local database through FriendService and fills the
 * form; saveMsg later sends the edited map back. Each album tile in imgLayout carries a JSON
 * descriptor as its view tag. New local pictures get that descriptor from a background upload in
 * uploadPic2, and saveMsg gathers the tags into the album string. The head picture takes its own
 * path: popup, camera or gallery, crop to crop.jpg, then upload through HeadPicturePost. A
 * successful save updates the local row and the cached name, then finishes with RESULT_OK.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.upload.HeadPicturePost;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.ImgUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.daltavex.sns.view.CircularImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
*
*完善名片界面*
*/
public class WanSZLActivity extends Activity implements OnClickListener{
	/**
	 * Request codes handed to the picture chooser. onActivityResult uses them to tell a camera
	 * shot, read from picPath, apart from a multi-select result, read from the path_list extra.
	 */
	public static final int PICTURES_REQUEST_BY_INTENT_CODE = 1000;
	public static final int GALLERY_REQUEST_CODE = 400;
	/**
	 * Static, so it is shared across instances. onActivityResult reads it for the camera-shot
	 * album case and acts only if a file exists at that path.
	 */
	public static String picPath;
	private TextView baocun;
	private RelativeLayout headLayout, nameLayout, genderLayout, IDLayout, homeLayout, unitLayout, posLayout;
	private EditText cardNameTextEdit,idEdit,homeEdit,unitEdit,posEdit;
	private TextView genderEdit;
	private CircularImage headImageEdit;
	//头像btn
	private Button cancelBtnOfHead, chooseBtnOfHead, useCameraBtnOfHead;
	//头像pop
	private PopupWindow popupWindow = null;
	/**
	 * Scratch folder on external storage for the head picture. The camera writes temp.jpg here and
	 * the cropper writes crop.jpg, and both are overwritten on every use.
	 */
	private File fileDir;
	/**
	 * Head picture request codes: 5 for camera, 4 for gallery, 60 for the crop result. All
	 * requests share onActivityResult, so these values must stay distinct from 400 and 1000.
	 */
	protected static final int OPEN_CAMERA_REQUEST_CODE = 5;
	protected static final int OPEN_GALLERY_REQUEST_CODE = 4;
	protected static final int OPEN_CAMER_IMG_CODE = 60;
	private Activity mActivity;
	/**
	 * Card fields loaded from the server under local key names. It stays null until the load
	 * succeeds, and saveMsg refuses to save while it is null. The load task assigns it on a
	 * background thread, and saveMsg overwrites entries in place.
	 */
	private Map<String, String> map;
	private LinearLayout bizcardInfoView;
	private HttpResponse httpResponse;
	private LinearLayout imgLayout;
	private ImageView add_img ;
	
	/**
	 * 不再使用的文件名列表
	 */
	private List<String> filesToDelete = new ArrayList<String>();
	/**
	 * Written by each album upload task with the map the upload returned, so a later upload
	 * replaces an earlier one.
	 */
	Map<String,String> resultMap;
	/**
	 * Rebuilt on every save from the album tile tags, then stored in map as the album string.
	 */
	public JSONArray newValueArray;
	private String head_url;
	/**
	 * Bitmap set by resetHeadImg. After a successful save it is detached from the header view and
	 * recycled.
	 */
	private Bitmap headBitmapInLocal;
	private String head_localpath;
	
	/**
	 * Copied into the card map only when it is non-null.
	 */
	private String zhuGongZhongHao;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wanshanzl);
		// The folder must exist before the camera or cropper is asked to write temp.jpg or
		// crop.jpg into it.
		fileDir = new File(Environment.getExternalStorageDirectory()
				+ "/shangtan_cn/temp/");
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		mActivity=this;
		// initView has to run first, because the load started by setPersonalData writes into the
		// views that initView looks up.
		initView();
		setPersonalData();
		
	}
	private void initView() {
		bizcardInfoView=(LinearLayout)findViewById(R.id.bizcardEditContainer);
		baocun=(TextView)findViewById(R.id.baocun);
		headLayout = (RelativeLayout)findViewById(R.id.headLayout);
		headImageEdit = (CircularImage)findViewById(R.id.headImageEdit);
		nameLayout = (RelativeLayout)findViewById(R.id.nameLayout);
		cardNameTextEdit = (EditText)findViewById(R.id.cardNameTextEdit);
		genderLayout = (RelativeLayout)findViewById(R.id.genderLayout);
		genderEdit =  (TextView)findViewById(R.id.genderEdit);
		IDLayout = (RelativeLayout)findViewById(R.id.IDLayout);
		idEdit = (EditText)findViewById(R.id.idEdit);
		homeLayout = (RelativeLayout)findViewById(R.id.homeLayout);
		homeEdit = (EditText)findViewById(R.id.homeEdit);
		unitLayout = (RelativeLayout)findViewById(R.id.unitLayout);
		unitEdit = (EditText)findViewById(R.id.unitEdit);
		posLayout = (RelativeLayout)findViewById(R.id.posLayout);
		posEdit = (EditText)findViewById(R.id.posEdit);
		//照片
		add_img = (ImageView)findViewById(R.id.add_img);
		imgLayout = (LinearLayout)findViewById(R.id.imgLayout);
		
		baocun.setOnClickListener(this);
		headLayout.setOnClickListener(this);
		headImageEdit.setOnClickListener(this);
		nameLayout.setOnClickListener(this);
		genderLayout.setOnClickListener(this);
		IDLayout.setOnClickListener(this);
		homeLayout.setOnClickListener(this);
		unitLayout.setOnClickListener(this);
		posLayout.setOnClickListener(this);
		add_img.setOnClickListener(this);
		
		// The header shows the server head URL, with myhead displayed while loading and on
		// failure. A newly cropped picture appears only through resetHeadImg.
		head_url = ApplicationFileServiceInvoker.getUserHeadIcon(QyesApp.qyescode, QyesApp.curAccount);
        FinalBitmap fb = FinalBitmap.create(this,QyesApp.getCacheDir(), 2097152, 20971520,2);
        fb.configLoadfailImage(R.drawable.myhead);
        fb.configLoadingImage(R.drawable.myhead);
        fb.display(headImageEdit, head_url);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.baocun:
			this.saveMsg();
			break;
		case R.id.headImageEdit:
			// The popup is built on the first tap and reused afterwards, anchored to the bottom of
			// the card container.
			if (popupWindow == null)
				initPopupWindow();
			popupWindow.showAtLocation(bizcardInfoView, Gravity.BOTTOM, 0, 0);
			break;
		case R.id.genderLayout:
			// The gender picker reuses a two-choice dialog layout and relabels its entries. A
			// choice only sets genderEdit's text; the numeric code is worked out in saveMsg.
			final Dialog dialog = new Dialog( mActivity, R.style.confirm_dialog);
			LinearLayout layout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.dialog_from_del_or_update, null);
			TextView textViewM = (TextView) layout.findViewById(R.id.modify_form_type);
			textViewM.setText(R.string.bizcard_male);
			TextView textViewF = (TextView) layout.findViewById(R.id.delete_form_type);
			textViewF.setText(R.string.bizcard_female);
			dialog.setContentView(layout);
			dialog.show();
			layout.findViewById(R.id.modify_form_type).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					genderEdit.setText(R.string.bizcard_male);
				}
			});
			layout.findViewById(R.id.delete_form_type).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					genderEdit.setText(R.string.bizcard_female);
				}
			});
			break;
		case R.id.add_img:
			// Example: 10 children give a count of 9, so the limit toast appears. 8 children give
			// 7, so the chooser opens with 7 already used and a maximum of 9.
			int childCount = imgLayout.getChildCount()-1;//减去add_img
			if(childCount<9){
				WidgetUtil.choosePicDialog(PICTURES_REQUEST_BY_INTENT_CODE, GALLERY_REQUEST_CODE, childCount, mActivity, "intent",  picPath, 9);
			}else{
				Toast.makeText(mActivity, I18NUtil.getMessage(R.string.picture_limit_desc, 9), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	private void saveMsg() {
		// Without the loaded map there is no base set of fields to send, so saving stops with the
		// load-failure toast.
		if (map == null) {
			Toast.makeText(mActivity, getResources().getString(R.string.bizcard_info_get_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		newValueArray = new JSONArray();
		// Every tile's JSON tag is collected. Tiles whose tag is null, because uploadPic2 returned
		// null, are left out of the album.
		for (int i = 0; i < imgLayout.getChildCount(); i++) {
				FrameLayout itemLayouyt = (FrameLayout)imgLayout.getChildAt(i);
				JSONObject obj = (JSONObject)itemLayouyt.getTag();
				if (obj != null) {
					newValueArray.put(obj);
				}
		}
		// Edited fields overwrite the loaded ones. Loaded fields not shown on this form, such as
		// phones, qq and the version keys, keep their values and are sent as well.
		map.put("name", cardNameTextEdit.getText().toString());
		// Text equal to "男" becomes "0" and anything else becomes "1". This matches
		// setPersonalData, which shows "男" for code "0".
		map.put("gender", genderEdit.getText().toString().equals("男")?"0":"1");
		map.put("idNum", idEdit.getText().toString());
		map.put("address", homeEdit.getText().toString());
		map.put("company", unitEdit.getText().toString());
		map.put("mail", posEdit.getText().toString());
		map.put("album", newValueArray.toString());
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			// Set once the server has taken the card. A failure in the local copy after that does
			// not undo the save.
			private boolean saved;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(mActivity);
				progressDialog.setMessage(getResources().getString(R.string.help_text_waitting));
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
						Map<String,Object>updateMap = new HashMap<String, Object>();
						// Every key is copied. For "mail" the value is also added under "email",
						// so the request carries both keys with the same value.
						for(String key : map.keySet()){
							//把mail的key改为email
							if(key.equals("mail")){
								updateMap.put("email", map.get(key));
							}
							updateMap.put(key, map.get(key));
						}
						HttpResponse response = WebsiteServiceInvoker.updateUserCardInfo(updateMap);
						// A save counts only when HttpUtil accepts the response and its JSON
						// "result" is the string "true". Any other outcome returns the failure
						// text.
						if (HttpUtil.isAvaliable(response)) {
							String result = EntityUtils.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.getString("result").equals("true")) {
								saved = true;
								// The local card row is updated with the same map. The in-memory
								// name and the name cache change only when the name changed, but
								// employeeName is written to shared preferences either way.
								FriendService friendService = new FriendService(mActivity);
								friendService.updateBizcardInfo(QyesApp.curAccount, map);
								
								String name = map.get("name");
								if (QyesApp.employeeName != null && name != null && !QyesApp.employeeName.equals(name)) {
									QyesApp.employeeName = name;
									CacheUtil.updateCacheOfName(QyesApp.curAccount, name, mActivity);
								}
								SharedPreferences sp = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
								sp.edit().putString("employeeName", QyesApp.employeeName).commit();
							} else {
								return getResources().getString(R.string.failed);
							}
						} else {
							return getResources().getString(R.string.failed);
						}
				} catch (Exception e) {
					return saved ? null : getResources().getString(R.string.failed);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				super.onPostExecute(result);
				// A non-null result is an error text; it is toasted and the screen stays open.
				// Null means the card was saved.
				if (result != null) {
					Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
				} else {
					// The bitmap is cleared from the view before it is recycled, so the view never
					// draws a recycled bitmap. The screen then reports RESULT_OK and closes.
					if (headBitmapInLocal != null && !headBitmapInLocal.isRecycled()) {
						headImageEdit.setImageBitmap(null);
						headBitmapInLocal.recycle();
						System.gc();
					}
					setResult(RESULT_OK);
					WanSZLActivity.this.finish();
				}
			}
		}.execute();
	}
	/**
	 * Loads the card in a background task and maps its JSON into map, filling defaults for null
	 * fields. It writes the result to the local database and, on success, fills the form through
	 * setPersonalData(map).
	 */
	private void setPersonalData() {
		new FriendService(this);
		Map<String, String> localMap = null;
		//访问网络
		if (localMap == null) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog dialog;

			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(mActivity);
				dialog.setMessage(mActivity.getResources().getString(R.string.waiting)+"...");
				// Not cancelable, so the form cannot be used until loading ends.
				dialog.setCancelable(false);
				dialog.show();
			}
			@Override
			protected String doInBackground(Void... params) {
				// With no network the check-network text is returned and shown as a toast. map
				// stays null, so saving is refused.
				if (!Utils.networkAvailable(mActivity)) {
					return mActivity.getResources().getString(R.string.check_network);
				} else {
					try {
						httpResponse = WebsiteServiceInvoker.getUserCardInfo(QyesApp.curAccount,QyesApp.qyescode);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jsonObject = new JSONObject(result);
							String resultCode = jsonObject.getString("result");
							if (resultCode.equals("true")) {
								JSONObject contentJson = jsonObject.getJSONObject("content");
								// A new map replaces any earlier one. Null fields get defaults:
								// most become "", gender becomes "1" (shown as 女), inSameCompany
								// "0", status and mainCompany "3", and album "{}".
								map = new HashMap<String, String>();
								FriendService friendService = new FriendService(mActivity);
								map.put("qyescode",contentJson.getString("qyescode") );
								map.put("loginId",QyesApp.curAccount);
								map.put("name", contentJson.isNull("name")? "" : contentJson.getString("name"));
								map.put("gender", contentJson.isNull("gender") ? "1" : contentJson.getString("gender"));
								map.put("address", contentJson.isNull("address") ? "" : contentJson.getString("address"));
								map.put("mobile_phone", contentJson.isNull("bindPhone") ? "" : contentJson.getString("bindPhone"));
								map.put("tel_phone", contentJson.isNull("phone") ? "" : contentJson.getString("phone"));
								// The server's "email" is stored under "mail", and saveMsg sends
								// it back under both names.
								map.put("mail", contentJson.isNull("email") ? "" : contentJson.getString("email"));
								map.put("qq", contentJson.isNull("qq") ? "" : contentJson.getString("qq"));
								map.put("inSameCompany", contentJson.isNull("inSameCompany") ? "0" : contentJson.getString("inSameCompany"));
								map.put("website", contentJson.isNull("website") ? "" : contentJson.getString("website"));
								map.put("status", contentJson.isNull("status") ? "3" : contentJson.getString("status"));
								map.put("album", (contentJson.isNull("album") ? "{}" : contentJson.getString("album")));
								map.put("idNum", (contentJson.isNull("idNum") ? "" : contentJson.getString("idNum")));
								if (zhuGongZhongHao != null) {
									map.put("zhuGongZhongHao", zhuGongZhongHao);
								}
								map.put("mainCompany", contentJson.isNull("mainCompany") ? "3" : contentJson.getString("mainCompany"));
								map.put("signature", contentJson.isNull("signature") ? "" : contentJson.getString("signature"));
								map.put("birthday", contentJson.isNull("birthday")? "" : contentJson.getString("birthday"));
								map.put("age", contentJson.isNull("age")? "" : contentJson.getString("age"));
								// company and canSeePhone are also checked with has(), so a
								// missing key gets the default instead of making getString throw.
								if (contentJson.has("company")) {
									map.put("company", contentJson.isNull("company")? "" : contentJson.getString("company"));
								} else {
									map.put("company", "");
								}
								if (contentJson.has("canSeePhone")&&!contentJson.isNull("canSeePhone")) {
									map.put("canSeePhone", contentJson.getString("canSeePhone"));
								} else {
									map.put("canSeePhone", "0");
								}
								// The two version keys are taken only as a pair. If either one is
								// missing, both become "0".
								if (contentJson.has("name_ver") && contentJson.has("avatar_ver")) {
									map.put("name_ver", contentJson.getString("name_ver"));
									map.put("avatar_ver", contentJson.getString("avatar_ver"));
								} else {
									map.put("name_ver", "0");
									map.put("avatar_ver", "0");
								}
								//保存职业信息
								if (contentJson.has("extraInfo")) {
									JSONObject obj = contentJson.getJSONObject("extraInfo");
									Log.i("tag", obj.toString());
									map.put("isDoctor", obj.isNull("companyRole") ? "0":obj.getString("companyRole"));
									if (obj.has("infos")) {
										JSONArray ary = obj.getJSONArray("infos");
										String diseaseInfos = ary.toString();
										map.put("diseaseInfos", diseaseInfos);
									}
								}
								//用主公司角色替换isDoctor
								if (contentJson.has("mainCompanyRole")) {
									String mainCompanyRole = contentJson.getString("mainCompanyRole");
									map.put("isDoctor", mainCompanyRole);
									QyesApp.mainCompanyRole = mainCompanyRole;
								}
								
								//保存公司信息
								if (contentJson.has("mainCompanyInfo")) {
									JSONObject obj = contentJson.getJSONObject("mainCompanyInfo");
									map.put("companyName", obj.isNull("name") ? "" : obj.getString("name"));
								}
								
								//更新或插入数据库
								if (friendService.getPersonalBizcardInfo(QyesApp.curAccount)!=null) {
									friendService.updateBizcardInfo(QyesApp.curAccount, map);
								} else {
									friendService.saveBisCardInfo(map);
								}
								return null;
							} 
						} 
					} catch (Exception e) {
						Log.e("GetAccoutInfoAsyncTask", e.getMessage());
					}
					// Reached after any exception, such as a missing qyescode or bad JSON, and
					// after a non-"true" result; both show the load-failure text.
					return mActivity.getResources().getString(R.string.bizcard_info_get_fail);
				}
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if (result == null) {
					// Passes the field that the background task just filled.
					setPersonalData(map);
				} else {
					Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	} else {
		this.map = localMap;
		setPersonalData(localMap);
	}
	}
	/**
	 * Fills the form from a card map. name, gender, idNum, address, company and mail must be
	 * present, because calling toString on a missing entry throws.
	 */
	protected void setPersonalData(Map<String, String> map) {
		
		String name=map.get("name").toString();
		cardNameTextEdit.setText(name);
		
		if (map.get("gender").toString().equals("0")) {
			genderEdit.setText("男");
		} else {
			genderEdit.setText("女");
		}
		String idNum=map.get("idNum").toString();
		// An idNum of "{}" is treated as empty and leaves the field blank.
		if(!idNum.equals("{}")){
		idEdit.setText(idNum);
		}
		String address=map.get("address").toString();
		homeEdit.setText(address);
		
		String company=map.get("company").toString();//公司
		unitEdit.setText(company);
		
		String email = map.get("mail").toString();
		posEdit.setText(email);
		
		// Paths and album entries come from the same album array in the same order, so
		// imageList.get(i) pairs with entry i. With the default album "{}", parsing it as an array
		// throws in both places, the exception is caught, and no photos are shown.
		ArrayList<String> imageList=getPhotoPathList(map);
		//显示图片
		String albumString = map.get("album");
		if (albumString != null && !"[]".equals(albumString.trim())) {
			try {
				JSONArray ary = new JSONArray(albumString);
				if (ary.length() > 0) {
					for (int i = 0; i < ary.length(); i++) {
						JSONObject obj = ary.getJSONObject(i);
						// Server items keep their JSON entry as the tag, so saveMsg sends them
						// back unchanged without uploading them again.
						createImgItem(imageList.get(i), imgLayout,obj);
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	/**
	 * Builds the full-screen head picture popup with camera, gallery and cancel buttons. Each
	 * button dismisses the popup before it acts.
	 */
	private void initPopupWindow() {
		//加载布局
		View view = this.getLayoutInflater().inflate(R.layout.head_popup_window, null);
		//点击其它区域使弹出框消失
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// A touch on the popup's background dismisses it. Returning false leaves the event
				// unconsumed.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				return false;
			}
		});
		useCameraBtnOfHead = (Button) view.findViewById(R.id.useCameraBtnOfHead);
		chooseBtnOfHead = (Button) view.findViewById(R.id.chooseBtnOfHead);
		cancelBtnOfHead = (Button) view.findViewById(R.id.cancelBtnOfHead);
		useCameraBtnOfHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// The camera writes its full-size output to temp.jpg through EXTRA_OUTPUT.
				// onActivityResult then sends that file to cropping.
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File file = new File(fileDir, "temp.jpg");
				Uri uri = Uri.fromFile(file);
				String uuString = uri.toString();
				Log.i(".........", uuString);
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
				// The gallery returns a content Uri in the result data. It is resolved to a file
				// path before cropping.
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent,OPEN_GALLERY_REQUEST_CODE);
			}
		});
		cancelBtnOfHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow = new PopupWindow(this);
		// Both dimensions are MATCH_PARENT, so the popup covers the whole screen and its
		// background catches touches.
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(view);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
	}
	/* 意图处理后的回调函数 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			if (requestCode == OPEN_CAMERA_REQUEST_CODE) { // 使用相机返回
				// Camera and gallery both end in a crop request whose output is crop.jpg. The crop
				// result then uploads that file through HeadPicturePost.
				File file = new File(fileDir, "temp.jpg");
				File output = new File(fileDir, "crop.jpg");
				Intent intent = ImgUtil.getImgCrop(Uri.fromFile(file), Uri.fromFile(output));
				startActivityForResult(intent, OPEN_CAMER_IMG_CODE);
			} else if (requestCode == OPEN_CAMER_IMG_CODE) {  //剪切图片返回
					File pic = new File(fileDir, "crop.jpg");
					head_localpath = pic.getAbsolutePath();
					if(popupWindow != null && popupWindow.isShowing()){
						popupWindow.dismiss();
					}
					HeadPicturePost post = new HeadPicturePost(mActivity, "crop.jpg", pic.getAbsolutePath());
					post.execute();
			}else if(requestCode == OPEN_GALLERY_REQUEST_CODE){  //使用图库返回
				Uri uri = data.getData();
				File output = new File(fileDir, "crop.jpg");
				String imgPath = ImgUtil.getPath(this, uri);//文件的绝对路径
				File file = new File(imgPath);
				Intent intent = ImgUtil.getImgCrop(Uri.fromFile(file), Uri.fromFile(output));//剪切图片
				startActivityForResult(intent, OPEN_CAMER_IMG_CODE);
			}else if(requestCode == GALLERY_REQUEST_CODE){//选择照片后返回
				// The picker returns the selected paths under path_list. Each path becomes an
				// album tile and starts its own upload.
				List<String> pathes = (List<String>)data.getSerializableExtra("path_list");
				if (pathes != null && pathes.size() != 0) {
					for(String s : pathes){
						createImgItem(s,imgLayout,null);
					}
				}
			}else if(requestCode == PICTURES_REQUEST_BY_INTENT_CODE){//拍照后返回
				// picPath is used only if its file exists. The file is compressed and rotated in
				// place and the gallery is refreshed before the tile is added.
				if (picPath != null && new File(picPath).exists()) {
					Utils.compressPicAndRotate(picPath, picPath);
					Utils.refreshGallery(this, picPath);
					createImgItem(picPath,imgLayout,null);
				}
			}
		}
	}
	/**
	 * Shows the picture at filepath in the header. It also clears the general, disk and memory
	 * caches for both the small and the large head URLs, so later loads fetch the new picture
	 * instead of a cached copy.
	 */
	public void resetHeadImg(String filepath) {
		String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, QyesApp.curAccount);
		String head_url_large = ApplicationFileServiceInvoker.getUserHeadIcon(QyesApp.qyescode , QyesApp.curAccount);
		headBitmapInLocal = Utils.loadImage(filepath);
		headImageEdit.setImageBitmap(headBitmapInLocal);
		FinalBitmap fb = FinalBitmap.create(this);
		fb.clearCache(head_url);
		fb.clearCache(head_url_large);
		fb.clearDiskCache(head_url);
		fb.clearDiskCache(head_url_large);
		fb.clearMemoryCache(head_url);
		fb.clearMemoryCache(head_url_large);
	}
	
	/**
	 * Inflates one album tile, loads its image, wires its delete button and sets its JSON tag. A
	 * null object marks a new local picture, which starts an upload.
	 */
	private void createImgItem(String path,final LinearLayout imgLayout,JSONObject object) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater().inflate(R.layout.item_img, null);
		
		final ImageView img_item =  (ImageView)itemLayouyt.findViewById(R.id.img);
		//判断是本地路径还是url路径(从file service中取)
		final String url = getFilePath(path);

		// An "http" prefix means a cached network load. Anything else gets a thumbnail of size
		// 100, built off the UI thread and set through runOnUiThread.
		if (url.startsWith("http")) {
			FinalBitmap fb = FinalBitmap.create(mActivity,QyesApp.getCacheDir(), 2097152, 20971520,2);
			fb.display(img_item,url);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bm = Utils.createThumbnail(url, 100);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							img_item.setImageBitmap(bm);
						}
					});
				}
			}).start();
		}
		//删除图片
		itemLayouyt.findViewById(R.id.del).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A removed tile drops out of the next save, because saveMsg reads only the tiles
				// still in the layout.
				imgLayout.removeView(itemLayouyt);
			}
		});
		if (object != null) {
			itemLayouyt.setTag(object);
		} else {
			// uploadPic2 returns its JSON object at once and the upload fills it later. The tile
			// holds that same object, so the tag gains its fields only after the upload finishes.
			JSONObject obj = uploadPic2(url);
			itemLayouyt.setTag(obj);
		}
		imgLayout.addView(itemLayouyt);
	}
	
	
	/**
	 * Returns attach unchanged when a file exists at that path. Otherwise it returns the server
	 * image path from ApplicationFileServiceInvoker.getImagePath("", attach).
	 */
	private String getFilePath(String attach) {
		if (!new File(attach).exists()) {
			WebsiteFileServiceInvoker.getImagePath(attach);
			ApplicationFileServiceInvoker.getImagePath("", attach);
			attach = ApplicationFileServiceInvoker.getImagePath("", attach);
		}

		return attach;
	}
	 
	//上传相册图片
	JSONObject uploadPic2(final String url){
		final JSONObject resultJson;
		try {
			resultJson = new JSONObject();
			//检查文件是否存在
			File f = new File(url);
			if (f.exists()) {
				new AsyncTask<Void, Void, String>() {
					private ProgressDialog progressDialog;
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = new ProgressDialog(mActivity);
						progressDialog.setMessage(mActivity.getResources().getString(R.string.is_save));
						progressDialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						try {
							resultMap = SyncNoteService.uploadFile( url,
									-1, true, "1", filesToDelete,QyesApp.qyescode);
							resultMap.toString();
							if (resultMap != null) {
								// Upload keys are renamed: cloudType to fileType, cloudPath to
								// filePath, localPath to imagePath; all other keys are copied as
								// they are. getPicPath reads imagePath and filePath back under
								// these names.
								for (Map.Entry<String, String> entry : resultMap.entrySet()) {
									if (entry.getKey().equals("cloudType")) {
										resultJson.put("fileType", entry.getValue());
									}else if (entry.getKey().equals("cloudPath")) {
										resultJson.put("filePath", entry.getValue());
									}else if (entry.getKey().equals("localPath")) {
										resultJson.put("imagePath", entry.getValue());
									}else if (entry.getKey().equals("fileNum")) {
										resultJson.put("fileNum", entry.getValue());
									}else{
										resultJson.put(entry.getKey(), entry.getValue());
									}
								}
							} 
						} catch (Exception e) {
							resultMap = null;
						}
						// A thrown exception sets resultMap to null, so the failure toast shows.
						// Entries put into the JSON object before the exception remain there.
						return resultMap == null ? mActivity.getResources().getString(R.string.failed) : null;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
						if (result != null) {
							Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute();
			}
			
		} catch (Exception e) {
			Toast.makeText(mActivity, e.toString(), Toast.LENGTH_SHORT).show();
			return null;
		}
		return resultJson;
	}
	
	/**
	 * Returns one path per album entry, in array order, through getPicPath. A null album, "[]" or
	 * text that is not a JSON array gives an empty list.
	 */
	private ArrayList<String> getPhotoPathList(Map<String, String> map) {
		ArrayList<String> imageList = new ArrayList<String>();
		final String albumString = map.get("album");
		if (albumString != null && !"[]".equals(albumString.trim())) {
			try {
				JSONArray ary = new JSONArray(albumString);
				if (ary.length() > 0) {
					imageList.clear();
					for (int i = 0; i < ary.length(); i++) {
						JSONObject obj = ary.getJSONObject(i);
						imageList.add(getPicPath(obj));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return imageList;
	}
	/**
	 * Prefers imagePath while that file still exists. Otherwise it builds a server path from
	 * filePath with QyesApp.mainCompany, or returns "" when filePath is absent or any error
	 * occurs. Example: an entry whose imagePath file was deleted but which has filePath x returns
	 * the server path for x.
	 */
	private String getPicPath(JSONObject attach) {
		String pic = "";
		try {
			if (attach.has("imagePath")) {
				pic = attach.getString("imagePath");
				if (new File(pic).exists()) {
					return pic;
				}
			}
			if (attach.has("filePath")) {
				String path =  attach.getString("filePath");
				pic  = ApplicationFileServiceInvoker.getImagePath(QyesApp.mainCompany, path);
			} else {
				pic = "";
			}
		} catch (Exception e) {
			pic = "";
		}
		return pic;
	}
}

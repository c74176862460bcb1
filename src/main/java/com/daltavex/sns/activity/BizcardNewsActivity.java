/*
 * Shows a list of pending contact and organization notices: rows are read from local FriendService
 * storage and refreshed from the web service. onCreate resets the stored badge count and clears
 * notifications. It then either draws the cached rows and refreshes quietly, or fetches with a
 * progress dialog when the cache is empty. getNewFriendsFromNet replaces the whole local table
 * with the server list and redraws it through buildNewFriends and createNewsItem. Each row's
 * button, click target and long-press delete are chosen from its "type" and "status" strings.
 * Agree, accept and delete call the server first and only then change the local row, so local
 * storage follows confirmed server results.
 */
package com.daltavex.sns.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.org.OrgInfoActivity;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CacheUtil;
import com.daltavex.sns.util.CompatibleUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BizcardNewsActivity extends BaseActivity{
	/**
	 * Read from the FROM_REGISTER intent extra in onCreate; onKeyDown uses it to decide whether
	 * Back opens MainActivity or returns a result to the caller.
	 */
	private boolean fromRegister = false;
	public static String FROM_REGISTER = "fromregister";
	/**
	 * Container for the whole list. buildNewFriends empties it and refills it with one row view
	 * plus one separator view per entry.
	 */
	private LinearLayout linearLayout = null;
	public static final String NEW_FRIENDS_HAS_CHANGED = "newFriendsHasChanged";
	/**
	 * Set to true after a successful agree or accept; onKeyDown puts the constant true in its
	 * result rather than reading this field.
	 */
	private boolean newFriendsHasChanged;
	/**
	 * Both request codes lead to the same quiet refresh in onActivityResult; they are kept apart
	 * only to tell the two launch paths apart.
	 */
	protected static final int TO_ORGINFO_REQUEST_CODE = 100;
	protected static final int TO_BIZCARD_REQUEST_CODE = 101;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bizcard_news);
		
		fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);
		
		// Zeroing "bizcardNewsCount" marks every notice as seen as soon as the screen opens;
		// commit() writes synchronously before the list is drawn.
		SharedPreferences datas = getSharedPreferences("shangtan_cn", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = datas.edit();
		editor.putInt("bizcardNewsCount", 0);
		editor.commit();
		
		// cancelAll() removes every notification this app has posted, not only the ones about new
		// contacts.
		NotificationManager  nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		linearLayout = (LinearLayout) findViewById(R.id.bizcardNewsList);
		// The title view lasts only until the first buildNewFriends call, because that method
		// removes every child of linearLayout, this header included.
		LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.bizcard_news_title, null);
		linearLayout.addView(ll);
		
		FriendService friendService = new FriendService(this);
		List<Map<String, String>> list = friendService.getAllNewFriends();
		// With an empty cache the user sees a blocking progress dialog while the list loads.
		// Otherwise the cached rows appear at once and the network refresh runs without a dialog,
		// replacing them when it finishes.
		if (list.size() == 0) {
			getNewFriendsFromNet(true);
		} else {
			buildNewFriends(list);
			getNewFriendsFromNet(false);
		}
	}
	
	/**
	 * Runs on the UI thread. For n entries it adds 2n children, each row followed by a 1-pixel
	 * light gray line. An empty list leaves the container blank.
	 */
	public void buildNewFriends(List<Map<String, String>> list) {
		linearLayout.removeAllViews();
		for (Map<String, String> map : list) {
			RelativeLayout newsLayout = createNewsItem(map);
			linearLayout.addView(newsLayout);
			View seperateLine = new View(this);
			seperateLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			seperateLine.setBackgroundColor(getResources().getColor(R.color.light_gray));
			linearLayout.addView(seperateLine);
		}
	}
	
	/**
	 * When offline it only shows a toast and returns, so the current rows and local table stay
	 * untouched. The task's String result is null on success, or else the message to toast.
	 */
	private void getNewFriendsFromNet(final boolean showDialog) {
		if (Utils.networkAvailable(this) == false) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			// Created when the task object is built on the calling thread. The same instance
			// writes in doInBackground and reads back in onPostExecute.
			FriendService friendService = new FriendService(BizcardNewsActivity.this);
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The dialog exists only when showDialog is true; onPostExecute checks the same
				// flag before dismissing, so it never touches a null progressDialog.
				if (showDialog) {
					progressDialog = new ProgressDialog(BizcardNewsActivity.this);
					progressDialog.setMessage(getResources().getString(R.string.waiting));
					progressDialog.show();
				}
			}
			@Override
			protected String doInBackground(Void... voids) {
				try{
					HttpResponse httpResponse = WebsiteServiceInvoker.listNewRelation();
					if(HttpUtil.isAvaliable(httpResponse)){
						String result = EntityUtils.toString(httpResponse.getEntity());
						String stringVal = result.toString();
						
						JSONObject jObject = new JSONObject(stringVal);
						// A missing or non-"true" result, or a null content, counts as failure. In
						// that case "msg" is parsed again as a JSON object holding "code": code
						// "11" maps to the generic failed text, and any other code returns the raw
						// msg text for the toast. If msg is not JSON, the JSONException falls to
						// the catch and the generic failed text.
						if(!jObject.has("result") || !"true".equals(jObject.getString("result")) || jObject.isNull("content")){
							stringVal = jObject.getString("msg");
							JSONObject jsonObject = new JSONObject(stringVal);
							String code = jsonObject.getString("code");
							if ("11".equals(code)) {
								stringVal = getResources().getString(R.string.failed);
							}
							return stringVal;
						}
						
						// The local table is wiped before the loop. An exception while reading any
						// entry therefore leaves the table empty, while the screen keeps its old
						// rows, because onPostExecute only redraws on a null result.
						JSONArray jArray = jObject.getJSONArray("content");
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						
						// 删除所有
						friendService.deleteAllNewFriends();
						
						// "type", "name" and "status" are read with getString, so a missing one
						// throws and fails the whole refresh. The other keys are copied only when
						// present, which is why later code checks for them with containsKey or
						// null.
						for (int i = 0; i < jArray.length(); i++) {
                            Map<String, String> map = new HashMap<String, String>();
                            JSONObject json = jArray.getJSONObject(i);
                            String type = json.getString("type");
                            map.put("type", type);
                            
                            String name = json.getString("name");
                            map.put("name", name);
                            if (json.has("extra")) {
                            	String extra = json.getString("extra");
                            	// org.json turns a JSON null into the string "null", so it is
                            	// stored as empty text instead of showing the word on screen.
                            	if (extra.equals("null")) {
                            		extra = "";
                            	}
	                            map.put("extra", extra);
	                        }
                            if (json.has("fLoginId")) {
                            	String fLoginId = json.getString("fLoginId");
	                            map.put("fLoginId", fLoginId);
                            }
                            if (json.has("fQyescode")) {
                            	String fQyescode = json.getString("fQyescode");
	                            map.put("fQyescode", fQyescode);
                            }
                            if (json.has("cQyescode")) {
                            	String cQyescode = json.getString("cQyescode");
	                            map.put("cQyescode", cQyescode);
                            }
                            if (json.has("name_ver")) {
                            	String name_ver = json.getString("name_ver");
	                            map.put("name_ver", name_ver);
                            }
                            if (json.has("avatar_ver")) {
                            	String avatar_ver = json.getString("avatar_ver");
	                            map.put("avatar_ver", avatar_ver);
                            }
                            
                            String status = json.getString("status");
                            map.put("status", status);
                            
                            list.add(map);
                        }
						
						// No "id" is put into these maps; rows on screen carry the id only because
						// onPostExecute rereads them from FriendService after this save.
						friendService.batchSaveNewFriends(list);
						return null;
					}
				}catch(Exception ex){
					Log.e(BizcardNewsActivity.this.getClass().toString(),ex.getMessage());
				}
				// Reached when the response is not usable or when any step above throws; both
				// cases give the same generic failure text.
				return getResources().getString(R.string.failed);
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (showDialog) {
					progressDialog.dismiss();
				}
				super.onPostExecute(result);
				// On success the list is reread from storage rather than taken from the parsed
				// JSON. An empty result shows the no_new_friends toast and still redraws, which
				// clears the old rows.
				if(result == null){
					List<Map<String, String>> list = friendService.getAllNewFriends();
					if (list.size() == 0) {
						Toast.makeText(BizcardNewsActivity.this, R.string.no_new_friends, Toast.LENGTH_SHORT).show();
					}
					buildNewFriends(list);
				}else{
					Toast.makeText(BizcardNewsActivity.this, result, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	/**
	 * Builds one row from a stored entry. Types "1" and "2" are person entries and "3" and "4" are
	 * organization entries, as the click handler below shows. The returned view is tagged with the
	 * map and registered for the context menu.
	 */
	private RelativeLayout createNewsItem(final Map<String, String> map) {
		RelativeLayout newsLayout =  (RelativeLayout)getLayoutInflater().inflate(R.layout.bizcard_news_item, null);
		
		final String type = map.get("type");
		final String fLoginId = map.get("fLoginId");
		final String fQyescode = map.get("fQyescode");
		final String cQyescode = map.get("cQyescode");
		
		String name = map.get("name");
		ImageView imgView = (ImageView)newsLayout.findViewById(R.id.img);
		
		// Any type other than "1" or "2" gets the organization icon looked up by cQyescode. The
		// numbers passed to FinalBitmap.create are 1024*1024*2 = 2,097,152 and 1024*1024*20 =
		// 20,971,520.
		if(!type.equals("1") && !type.equals("2")){
				FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024*1024*2, 1024*1024*20,  2);
				String head_url = ApplicationFileServiceInvoker.getOrgHeadIconSmall(cQyescode);
				fb.configLoadfailImage(R.drawable.companytree);
				fb.configLoadingImage(R.drawable.companytree);
				fb.display(imgView, head_url, 50, 50);	
		}else{
			
			// The displayed name goes through CacheUtil only when both version keys are present;
			// otherwise the name stored from the server is shown as is.
			if (map.get("name_ver")!=null && map.get("avatar_ver")!=null) {
				String name_ver = map.get("name_ver");
				String avatar_ver = map.get("avatar_ver");
	
				String ret = CacheUtil.getNameCache(fLoginId, name_ver, name, avatar_ver, fQyescode, BizcardNewsActivity.this);
				name = ret;
			}
			String headUrl = ApplicationFileServiceInvoker.getUserHeadIconSmall(fQyescode, fLoginId);
			// The tag joins the display name and the head-icon URL with a comma, for example
			// "Ann,<url>".
			imgView.setTag(name + "," + headUrl);
			
			FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 1024*1024*2, 1024*1024*20,  2);
			fb.configLoadfailImage(R.drawable.myhead);
			fb.configLoadingImage(R.drawable.myhead);
			fb.display(imgView, headUrl, 50, 50);	
		}

		TextView nameTextView = (TextView)newsLayout.findViewById(R.id.nameTextView);
		nameTextView.setText(name);
		
		TextView extraTextView = (TextView)newsLayout.findViewById(R.id.extraTextView);
		// Without an "extra" key the text view keeps whatever text the layout gives it.
		if (map.containsKey("extra")) {
			String extra = map.get("extra");
			extraTextView.setText(extra);
		}
		
		final Button operateBtn = (Button)newsLayout.findViewById(R.id.operateBtn);
		final String status = map.get("status");
		// Each known type/status pair sets the button text. Only status "0" on type "2" (agree)
		// and type "4" (accept) gives a live button with a background and a listener; every other
		// pair is a non-clickable label with no background. A pair not listed, such as status "4",
		// keeps the layout's default button. Only type "1" status "0" uses orange text.
		if (type.equals("1") && status.equals("0")) {// 等待验证
			operateBtn.setText(R.string.wait_for_approval);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#ff9500"));
		} else if (type.equals("1") && status.equals("1")) {// 已添加
			operateBtn.setText(R.string.added);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("1") && status.equals("2")) {// 已拒绝
			operateBtn.setText(R.string.refused);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("1") && status.equals("3")) {// 已取消
			operateBtn.setText(R.string.canceled);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("2") && status.equals("0")) {// 同意
			operateBtn.setText(R.string.agree);
			operateBtn.setBackgroundResource(R.drawable.btn_new_friends_bg);
			operateBtn.setTextColor(Color.WHITE);
			// Agreeing sends addFriendRequest with "y" for fLoginId. On success it sends two
			// refresh broadcasts so other screens reload their contact lists. Known server codes
			// map to specific messages, and any other outcome gives the generic failed text.
			operateBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 如果无网络直接返回
					if (Utils.networkAvailable(BizcardNewsActivity.this) == false) {
						Toast.makeText(BizcardNewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
						return;
					}
					
					new AsyncTask<Void, Void, String>() {
						private ProgressDialog progressDialog;
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = new ProgressDialog(BizcardNewsActivity.this);
							progressDialog.setMessage(getResources().getString(R.string.waiting));
							progressDialog.show();
						}
						@Override
						protected String doInBackground(Void... voids) {
							try{
								HttpResponse httpResponse = WebsiteServiceInvoker.addFriendRequest(fLoginId, "y");
								if(HttpUtil.isAvaliable(httpResponse)){
									String result = EntityUtils.toString(httpResponse.getEntity());
									String stringVal = result.toString();
									
									JSONObject jObject = new JSONObject(stringVal);
									
									if(jObject.has("result") && "true".equals(jObject.getString("result"))){
										//发送广播刷新通讯录
										Intent intent = new Intent();
								        intent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
								        sendBroadcast(intent);
										
										Intent intent1 = new Intent();
								        intent1.setAction("com.daltavex.sns.receiver.RefreshFriendReceiver");
								        sendBroadcast(intent1);
										return null;
									}
									stringVal = jObject.getString("msg");
									if(stringVal.equals("10.106")){
										return getResources().getString(R.string.user_not_exist);
									}else if(stringVal.equals("13.101")){
										return getResources().getString(R.string.he_or_she_has_been_your_friend);
									}else if(stringVal.equals("13.102")){
										return getResources().getString(R.string.added);
									}else if(stringVal.equals("13.104")){
										return getResources().getString(R.string.canceled);
									}
								}
							}catch(Exception ex){
								Log.e(BizcardNewsActivity.this.getClass().toString(),ex.getMessage());
							}
							return getResources().getString(R.string.failed);
						}
						
						@Override
						protected void onPostExecute(String result) {
							progressDialog.dismiss();
							super.onPostExecute(result);
							if(result == null){
								// Success sets the local row's status to "1", looked up by the
								// "id" the stored map carries. The button is then switched to the
								// "added" look in place, without redrawing the list.
								newFriendsHasChanged = true;
								
								FriendService friendService = new FriendService(BizcardNewsActivity.this);
								Map<String, String> updateMap = new HashMap<String, String>();
								updateMap.put("status", "1");
								friendService.updateNewFriendById(updateMap, map.get("id"));
								
								operateBtn.setText(R.string.added);
								operateBtn.setClickable(false);
								CompatibleUtil.setBackGround(operateBtn, null);
								operateBtn.setTextColor(Color.parseColor("#0173d4"));
							}else{
								Toast.makeText(BizcardNewsActivity.this, result, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
				}
			});
		} else if (type.equals("2") && status.equals("1")) {// 已添加
			operateBtn.setText(R.string.added);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("2") && status.equals("2")) {// 已拒绝
			operateBtn.setText(R.string.refused);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("2") && status.equals("3")) {// 已取消
			operateBtn.setText(R.string.canceled);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("3") && status.equals("0")) {// 待审批
			operateBtn.setText(R.string.wait_for_approval);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("3") && status.equals("1")) {// 已添加
			operateBtn.setText(R.string.added);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("3") && status.equals("2")) {// 已拒绝
			operateBtn.setText(R.string.refused);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("3") && status.equals("3")) {// 已取消
			operateBtn.setText(R.string.canceled);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("4") && status.equals("0")) {// 接受
			operateBtn.setText(R.string.accept);
			operateBtn.setBackgroundResource(R.drawable.btn_blue_bg);
			operateBtn.setTextColor(Color.WHITE);
			
			// Accepting an organization invite calls acceptJoinInvite with cQyescode. Its failure
			// codes are mapped the same way as in the agree handler.
			operateBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 如果无网络直接返回
					if (Utils.networkAvailable(BizcardNewsActivity.this) == false) {
						Toast.makeText(BizcardNewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
						return;
					}
					
					new AsyncTask<Void, Void, String>() {
						private ProgressDialog progressDialog;
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = new ProgressDialog(BizcardNewsActivity.this);
							progressDialog.setMessage(getResources().getString(R.string.waiting));
							progressDialog.show();
						}
						@Override
						protected String doInBackground(Void... voids) {
							try{
								HttpResponse httpResponse = WebsiteServiceInvoker.acceptJoinInvite(cQyescode);
								if(HttpUtil.isAvaliable(httpResponse)){
									String result = EntityUtils.toString(httpResponse.getEntity());
									String stringVal = result.toString();
									
									JSONObject jObject = new JSONObject(stringVal);
									
									if(jObject.has("result") && "true".equals(jObject.getString("result"))){
										return null;
									}
									stringVal = jObject.getString("msg");
									if(stringVal.equals("11.102")){
										return getResources().getString(R.string.org_has_been_dismissed_or_uncreated);
									}else if(stringVal.equals("11.104")){
										return getResources().getString(R.string.user_has_been_the_member_of_the_organization);
									}else if(stringVal.equals("12.107")){
										return getResources().getString(R.string.canceled);
									}
								}
							}catch(Exception ex){
								Log.e(BizcardNewsActivity.this.getClass().toString(),ex.getMessage());
							}
							return getResources().getString(R.string.failed);
						}
						
						@Override
						protected void onPostExecute(String result) {
							progressDialog.dismiss();
							super.onPostExecute(result);
							if(result == null){
								// Besides updating the row and button like the agree path, a
								// successful accept starts a full refetch with a dialog, so the
								// list is rebuilt from the server once it finishes.
								newFriendsHasChanged = true;
								
								FriendService friendService = new FriendService(BizcardNewsActivity.this);
								Map<String, String> updateMap = new HashMap<String, String>();
								updateMap.put("status", "1");
								friendService.updateNewFriendById(updateMap, map.get("id"));
								
								operateBtn.setText(R.string.added);
								operateBtn.setClickable(false);
								CompatibleUtil.setBackGround(operateBtn, null);
								operateBtn.setTextColor(Color.parseColor("#0173d4"));
								getNewFriendsFromNet(true);
							}else{
								Toast.makeText(BizcardNewsActivity.this, result, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
				}
			});
		} else if (type.equals("4") && status.equals("1")) {// 已添加
			operateBtn.setText(R.string.added);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("4") && status.equals("2")) {// 已拒绝
			operateBtn.setText(R.string.refused);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		} else if (type.equals("4") && status.equals("3")) {// 已取消
			operateBtn.setText(R.string.canceled);
			operateBtn.setClickable(false);
			CompatibleUtil.setBackGround(operateBtn, null);
			operateBtn.setTextColor(Color.parseColor("#0173d4"));
		}
		
		// Tapping a person row opens BizcardShowActivity. Tapping an organization row opens
		// OrgInfoActivity. Both are started for a result so onActivityResult refreshes the list on
		// return.
		newsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (type.equals("1") || type.equals("2")) {// 名片
					Intent intent = new Intent(BizcardNewsActivity.this, BizcardShowActivity.class);
					intent.putExtra("come_from_class", BizcardNewsActivity.this.getClass().toString());
					// The showBtnNewFriend code follows type and status: 1 waiting, 2 agree, 3
					// added, 4 refused or canceled, and the last one also passes tip text. Types
					// "1" and "2" exclude each other, so at most one of the two chains sets it. An
					// unlisted status leaves the extra unset.
					if (type.equals("1") && status.equals("0")) {// 等待验证
						intent.putExtra("showBtnNewFriend", 1);
					} else if (type.equals("1") && status.equals("1")) {// 已添加
						intent.putExtra("showBtnNewFriend", 3);
					} else if (type.equals("1") && status.equals("2")) {// 已拒绝
						intent.putExtra("showBtnNewFriend", 4);
						intent.putExtra("showTextTipNewFriend", getResources().getString(R.string.refused));
					} else if (type.equals("1") && status.equals("3")) {// 已取消
						intent.putExtra("showBtnNewFriend", 4);
						intent.putExtra("showTextTipNewFriend", getResources().getString(R.string.canceled));
					}
					
					if (type.equals("2") && status.equals("0")) {// 同意
						intent.putExtra("showBtnNewFriend", 2);
					} else if (type.equals("2") && status.equals("1")) {// 已添加
						intent.putExtra("showBtnNewFriend", 3);
					} else if (type.equals("2") && status.equals("2")) {// 已拒绝
						intent.putExtra("showBtnNewFriend", 4);
						intent.putExtra("showTextTipNewFriend", getResources().getString(R.string.refused));
					} else if (type.equals("2") && status.equals("3")) {// 已取消
						intent.putExtra("showBtnNewFriend", 4);
						intent.putExtra("showTextTipNewFriend", getResources().getString(R.string.canceled));
					}
					intent.putExtra("fLoginId", fLoginId);
					intent.putExtra("id", map.get("id"));
					intent.putExtra("newFriendType", type);
					intent.putExtra("fQyescode", fQyescode);
					intent.putExtra("bizcard_type", "person_bizcard");
					startActivityForResult(intent, TO_BIZCARD_REQUEST_CODE);
				} else if (type.equals("3") || type.equals("4")) {// 组织
					Intent intent = new Intent();
					intent.setClass(BizcardNewsActivity.this, OrgInfoActivity.class);
					intent.putExtra("status", 0);
					intent.putExtra("qyescode", cQyescode);
					// For organization rows, status "0" on type "3" asks for a cancel-apply
					// option, and status "0" on type "4" asks for the invite agree/disagree
					// controls. Status "1" opens the plain details.
					if(type.equals("3") && status.equals("0")){
						intent.putExtra("cancelapply", true);
					}else if(type.equals("3") && status.equals("1")){
						// 直接打开组织详情
					}else if(type.equals("3") && status.equals("2")){
						// A refused entry opens only if OrgManager already holds info for
						// cQyescode; otherwise the tap does nothing. Canceled entries (status "3")
						// never open.
						if(OrgManager.getInstance().getOrgInfo(cQyescode) != null){
							// 本地已有该组织，继续打开
						}else{
							return;
						}
					}else if(type.equals("3") && status.equals("3")){
						return;
					}else if(type.equals("4") && status.equals("0")){
						intent.putExtra("invite", true);
						intent.putExtra("orgAgreeDisagree", true);
					}else if(type.equals("4") && status.equals("1")){
						// 直接打开组织详情
					}else if(type.equals("4") && status.equals("2")){
						if(OrgManager.getInstance().getOrgInfo(cQyescode) != null){
							// 本地已有该组织，继续打开
						}else{
							return;
						}
					}else if(type.equals("4") && status.equals("3")){
						return;
					}
					startActivityForResult(intent, TO_ORGINFO_REQUEST_CODE);
				}
			}
		});
		
		// The map travels as the view tag because onCreateContextMenu receives only the view.
		newsLayout.setTag(map);
		registerForContextMenu(newsLayout);
		
		return newsLayout;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// onContextItemSelected receives only the MenuItem, so the row's map is placed in the
		// item's intent to be read back there. Item id 0 matches the only case that switch
		// handles.
		Map<String, String> tag = (Map<String, String>)v.getTag(); 
		
		Intent intent = new Intent();
        intent.putExtra("tag", (Serializable)tag);
        
		menu.setHeaderTitle(R.string.operate);
		MenuItem menuItem = menu.add(0, 0, 0, R.string.delete);
		menuItem.setActionView(v);
		menuItem.setIntent(intent);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		switch(item.getItemId()){
		case 0://删除
			// The confirm dialog checks the network only after OK is pressed. When offline it
			// shows a toast and stays open, and it is dismissed only once the request is about to
			// start.
			final Dialog dialog = new Dialog(this, R.style.confirm_dialog);
			dialog.setContentView(R.layout.confirm_dialog);
			TextView msg = (TextView)dialog.findViewById(R.id.msg);
			msg.setText(R.string.make_sure_to_delete);
			dialog.show();
			
			dialog.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Map<String, String> tag = (Map<String, String>)item.getIntent().getSerializableExtra("tag"); 
					
					final String type = tag.get("type");
					final String fLoginId = tag.get("fLoginId");
					final String fQyescode = tag.get("fQyescode");
					final String cQyescode = tag.get("cQyescode");
					
					// 如果无网络直接返回
					if (Utils.networkAvailable(BizcardNewsActivity.this) == false) {
						Toast.makeText(BizcardNewsActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
						return;
					}
					
					dialog.dismiss();
					
					new AsyncTask<Void, Void, String>() {
						private ProgressDialog progressDialog;
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = new ProgressDialog(BizcardNewsActivity.this);
							progressDialog.setMessage(getResources().getString(R.string.waiting));
							progressDialog.show();
						}
						@Override
						protected String doInBackground(Void... voids) {
							try {
								String qyescode;
								// Person types send the contact's fQyescode and organization types
								// send cQyescode. For example, a type "3" row sends its cQyescode.
								if (type.equals("1") || type.equals("2")) {// 个人
									qyescode = fQyescode;
								} else {
									qyescode = cQyescode;
								}
								
								HttpResponse httpResponse = WebsiteServiceInvoker.hideNewFriendRequest(fLoginId, type, QyesApp.curAccount, qyescode);
								if(HttpUtil.isAvaliable(httpResponse)){
									String result = EntityUtils.toString(httpResponse.getEntity());
									JSONObject jsonObj = new JSONObject(result);
									// The messages mapped here are returned to onPostExecute, but
									// that method shows the generic failed text for any non-null
									// result.
									if(jsonObj.has("result") && "true".equals(jsonObj.getString("result"))){
										return null;
									}else if(jsonObj.has("msg")){
										String msg = jsonObj.getString("msg");
										if(msg.equals("10.101")){
											return getResources().getString(R.string.no_permission);
										}else if(msg.equals("11.102")){
											return getResources().getString(R.string.org_has_been_dismissed_or_uncreated);
										}else if(msg.equals("11.104")){
											return getResources().getString(R.string.user_has_been_the_member_of_the_organization);
										}else if(msg.equals("12.102")){
											return getResources().getString(R.string.apply_has_handled);
										}else if(msg.equals("12.106")){
											return getResources().getString(R.string.apply_has_been_canceled);
										}else if(msg.equals("13.101")){
											return getResources().getString(R.string.he_or_she_has_been_your_friend);
										}
									}
								}
							}catch(Exception ex){
								Log.e(BizcardNewsActivity.this.getClass().toString(),ex.getMessage());
							}
							return getResources().getString(R.string.failed);
						}

						@Override
						protected void onPostExecute(String result) {
							progressDialog.dismiss();
							super.onPostExecute(result);
							// The server hide must succeed before the local row is deleted by its
							// "id". The list is then redrawn from storage, not just stripped of
							// one view.
							if(result == null){
								// 更新本地数据库数据
								FriendService friendService = new FriendService(BizcardNewsActivity.this);
								friendService.deleteNewFriendById(tag.get("id"));
								
								List<Map<String, String>> list = friendService.getAllNewFriends();
								buildNewFriends(list);
							}else{
								Toast.makeText(BizcardNewsActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
					
				}
			});
			
			// Cancel only closes the dialog; nothing is sent and nothing local changes.
			dialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			break;
		default:
			break;
		}
		// Returns true for every item, so the event is treated as handled even for ids the switch
		// ignores.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are not read: returning from either detail screen triggers a quiet
		// refresh without a dialog, whatever the user did there.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==TO_ORGINFO_REQUEST_CODE) {
			getNewFriendsFromNet(false);
		}
		if (requestCode==TO_BIZCARD_REQUEST_CODE) {
			getNewFriendsFromNet(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// From the registration flow, Back launches MainActivity and closes this screen. Otherwise
		// it returns RESULT_OK with NEW_FRIENDS_HAS_CHANGED set to true every time. Both paths
		// finish before the superclass also handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(fromRegister) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra(NEW_FRIENDS_HAS_CHANGED, true);
				setResult(RESULT_OK, intent);
				finish();
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}
}

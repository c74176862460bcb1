/*
 * Lists address-book contacts who are not yet friends; each row has a button that either favorites
 * a registered user's card or invites a non-user by SMS. onCreate gathers the phone numbers
 * through ContactUtils, sends them as JSON on a background thread, and hands the response to the
 * handler. The handler builds one row per non-friend via createBizcardContacts. The search button
 * filters those rows by name in place, and showAllBizcardContact restores them with alternating
 * backgrounds.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.async.FavoriteCardAsyncTask;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.ContactUtils;
import com.daltavex.sns.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizcardContactActivity extends BaseActivity {

	private LinearLayout linearLayout = null;
	private EditText searchText = null;
	private ImageView searchBtn = null;
	
	/**
	 * Counts the rows added so far; it drives the alternating row color in createBizcardContacts.
	 */
	private int contactIndex = 0;
	private ArrayList<String> mobileNums = new ArrayList<String>();
	/**
	 * Maps each number to its contact name; filled alongside mobileNums and used to label rows.
	 */
	private Map<String, String> numAndNames = new HashMap<String, String>();
	private Map<String, Object> datas = new HashMap<String, Object>();
	private ProgressDialog progressDialog = null;
	
	/**
	 * Runs on the thread that created the activity; dismisses the progress dialog first, then
	 * branches on the "action" string in the bundle.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
			Bundle bundle = msg.getData();
			String action = bundle.getString("action");
			String responseText = bundle.getString("responseText");
			if (action.equals("initcontact")) {
				try {
					JSONArray jsonArray = new JSONArray(responseText);
					for (int i=0; i<jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String mobileNum = jsonObject.getString("mobileNum");
						String isFriend = jsonObject.getString("isFriend");
						// The server's isInvite field serves as the registered flag: "Y" gives the
						// favorite button, any other value the SMS invite.
						String isRegister = jsonObject.getString("isInvite");
						createBizcardContacts(mobileNum, isFriend, isRegister);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (action.equals("favcard")) {
				try {
					JSONObject jsonObject = new JSONObject(responseText);
					String status = jsonObject.getString("status");
					// Only a status of exactly "true" hides the row passed in msg.obj and shows
					// the success toast.
					if (status.equals("true")) {
						if (msg.obj != null) {
							((RelativeLayout)msg.obj).setVisibility(View.GONE);
						}
						Toast.makeText(BizcardContactActivity.this, getResources().getString(R.string.bizcard_favcard_success), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bizcard_contact);
		
		linearLayout = (LinearLayout)findViewById(R.id.bizcardContactList);
		searchText = (EditText)findViewById(R.id.bizcardContactText);
		searchBtn = (ImageView)findViewById(R.id.bizcardContactBtn);
		
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String temp = searchText.getText().toString();
				// An empty query shows every row again; any other text filters by name.
				if (temp.equals("")) {
					showAllBizcardContact();
				} else {
					searchBizcardContact(temp);
				}
			}
		});
		
		// Fills mobileNums and numAndNames in place.
		ContactUtils.getContactPhoneNums(mobileNums, numAndNames, true);
		
		//查找通讯录中号码的用户信息
		if (mobileNums.size()>0) {
			// The dialog and the request exist only when numbers were found; with none, the list
			// stays empty.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.help_text_waitting));
			progressDialog.show();
			// The request body pairs each number with its name as JSON built by ContactUtils.
			datas.put("mobileNumParams", ContactUtils.buildContactPhoneNumsJson(mobileNums, numAndNames));
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpResponse response = WebsiteServiceInvoker.searchUserInContacts4Request(datas);
						// On a null response no message is sent, so the progress dialog stays
						// open; an exception closes it.
						if (response != null) {
							HttpEntity entity = response.getEntity();
							String responseText = EntityUtils.toString(entity);
							Message message = new Message();
							Bundle bundle = new Bundle();
							bundle.putString("action", "initcontact");
							bundle.putString("responseText", responseText);
							message.setData(bundle);
							handler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Dismissal is posted to the handler's thread because the dialog belongs
						// to the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
				}
			}).start();
		}
	}
	
	/**
	 * Skips contacts the server marks as friends (isFriend "Y"); any other value adds a row to
	 * linearLayout.
	 */
	private void createBizcardContacts(String mobileNum, String isFriend, String isRegister) {
		if (!isFriend.equals("Y")) {
			final String number = mobileNum;
			String name = numAndNames.get(mobileNum);
			RelativeLayout relativeLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.bizcard_contact_item, null);
			// Alternates by insertion count: contactIndex 0 gives (0+1)%2 = 1, white; contactIndex
			// 1 gives 0, light gray.
			relativeLayout.setBackgroundResource((contactIndex+1)%2 ==0 ? R.color.lightgray : R.color.white);		
			TextView nameText = (TextView)relativeLayout.findViewById(R.id.bizcardContactName);
			Button actionText = (Button)relativeLayout.findViewById(R.id.bizcardContactAction);
			nameText.setText(name);
			if (isRegister.equals("Y")) {
				actionText.setText(getResources().getString(R.string.bizcard_favcard));
				actionText.setTextColor(getResources().getColor(R.color.blue));
				actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Utils.networkAvailable(BizcardContactActivity.this)) {
							Toast.makeText(BizcardContactActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
						} else {
							// The task gets the clicked button and the number; network
							// availability is checked first, so no task starts offline.
							FavoriteCardAsyncTask task = new FavoriteCardAsyncTask(BizcardContactActivity.this, (Button)v, number);
							task.execute();
						}
					}
				});
			} else {
				SharedPreferences datas = getSharedPreferences("shangtan_cn", MODE_PRIVATE);
				String userLoginFlag = datas.getString("userLoginMobileOrMail", "");
				// The login identifier is labelled as a mailbox when it contains "@", otherwise as
				// a phone number.
				final String content = "商谈协作平台让您的工作变轻松，从这里开始扩大职场人脉吧：http://www.download.example/download_mobile，记得在名片中加我的"
						+(userLoginFlag.indexOf("@")>-1 ? "邮箱" : "手机")+userLoginFlag+"为好友哦。";
				actionText.setText(getResources().getString(R.string.bizcard_invite));
				actionText.setTextColor(getResources().getColor(R.color.green));
				actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens an SMS composer addressed to the contact with the invitation
						// prefilled.
						Uri smsToUri = Uri.parse("smsto:"+number);
					    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
					    intent.putExtra("sms_body", content);
					    startActivity(intent);
					}
				});
			}
			contactIndex++;
			linearLayout.addView(relativeLayout);
		}
	}
	
	/**
	 * Resets every row first so each query starts from the full list, then hides rows whose name
	 * lacks the query as a case-sensitive substring. Visible rows are restriped by their own
	 * count: with rows A, B and C and only B hidden, A gets the even background and C the odd one.
	 */
	private void searchBizcardContact(String name) {
		showAllBizcardContact();
		int index = 0;
		for (int i=0; i<linearLayout.getChildCount(); i++) {
			RelativeLayout relativeLayout = (RelativeLayout)linearLayout.getChildAt(i);
			TextView nameText = (TextView)relativeLayout.findViewById(R.id.bizcardContactName);
			String temp = nameText.getText().toString();
			if (!temp.contains(name)) {
				relativeLayout.setVisibility(View.GONE);
			} else {
				relativeLayout.setBackgroundDrawable(getResources().getDrawable((index+1)%2 ==0 ? R.drawable.bizcard_news_item_odd_bg : R.drawable.bizcard_news_item_even_bg));
				index++;
			}
		}
	}
	
	private void showAllBizcardContact() {
		for (int i=0; i<linearLayout.getChildCount(); i++) {
			RelativeLayout relativeLayout = (RelativeLayout)linearLayout.getChildAt(i);
			// Stripes by child position i, since every row ends up visible.
			relativeLayout.setBackgroundDrawable(getResources().getDrawable((i+1)%2 ==0 ? R.drawable.bizcard_news_item_odd_bg : R.drawable.bizcard_news_item_even_bg));
			if (relativeLayout.getVisibility() == View.GONE) {
				relativeLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}

/*
 * Lets the user type one or more phone numbers and search for matching users, either as friends or
 * as invitees to an organization. onCreate reads the search type; for "org" it closes the screen
 * unless both tqyescode and orgname are supplied. The search button checks each non-blank row,
 * joins the numbers with commas and starts the matching search task. setSearchResult forwards the
 * three result lists to SearchResultActivity, and the back key returns to MainActivity when the
 * screen was opened from registration.
 */
package com.daltavex.sns.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.util.Checker;

import java.io.Serializable;
import java.util.List;

public class InputPhoneSearchActivity extends BaseActivity {
	/**
	 * Intent extra keys and type values; they are not final, so they can be reassigned at runtime.
	 */
	public static String SEARCH_TYPE = "type";
	public static String SEARCH_FRIENDS = "friends";
	public static String SEARCH_ORG = "org";
	public static String TQYESCODE = "tqyescode";
	public static String ORGNAME = "orgname";
	public static String FROM_REGISTER = "fromregister";
	private Button btnAddEdit, btnSearch;
	private LinearLayout llEdit;

	private String type, tqyescode, orgName;
	private boolean fromRegister = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inputphonesearch);

		// The type extra must be present: if it is missing, type is null and the equals call below
		// throws.
		type = getIntent().getStringExtra(SEARCH_TYPE);
		// 就算是组织的邀请 如果tqyescode没有也直接推出
		if (type.equals(SEARCH_FRIENDS)) {

		} else if (type.equals(SEARCH_ORG)) {
			tqyescode = getIntent().getStringExtra(TQYESCODE);
			if (tqyescode == null) {
				this.finish();
				return;
			}
			orgName=getIntent().getStringExtra(ORGNAME);
			if (orgName == null) {
				this.finish();
				return;
			}
		}
		
		fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);

		 
		initView();
	}

	private void initView() {
		View addFirstView = getLayoutInflater().inflate(
				R.layout.item_inputsearch, null);
		llEdit = (LinearLayout) findViewById(R.id.llEdit);
		// The screen starts with one input row; each tap on btnAddEdit appends another row to the
		// same container.
		llEdit.addView(addFirstView);
		btnAddEdit = (Button) findViewById(R.id.btnAddPhone);
		btnAddEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View addView = getLayoutInflater().inflate(
						R.layout.item_inputsearch, null);
				llEdit = (LinearLayout) findViewById(R.id.llEdit);
				llEdit.addView(addView);

			}
		});
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobiles = "";
				// Activity中的方法 activity的子view
				for (int i = 0; i < llEdit.getChildCount(); i++) {
					EditText et = (EditText) llEdit.getChildAt(i).findViewById(
							R.id.editPhoneNum);
					// Spaces are removed, so "138 0013 8000" becomes "13800138000"; rows left
					// empty are skipped.
					String mobile = et.getText().toString().replaceAll(" ", "");
					if (mobile == null || mobile.length() == 0) {
						continue;
					}

					// One invalid number aborts the whole search with a toast, and nothing is
					// sent.
					if (!Checker.checkTelNum(mobile)) {
						Toast.makeText(InputPhoneSearchActivity.this, "输入有效手机号", Toast.LENGTH_SHORT).show();
						return;
					} else {
						mobiles += mobile + ",";
					}
					
				}
				if(!mobiles.equals("")){
					// Drops the trailing comma, for example "a,b," becomes "a,b".
					mobiles = mobiles.substring(0,mobiles.length()-1);
					// A type other than friends or org starts no task.
					if(type.equals(SEARCH_FRIENDS)){
						SearchUserByPhonesAsyncTask asyncTask = new SearchUserByPhonesAsyncTask(InputPhoneSearchActivity.this, mobiles, null,"n");
						asyncTask.execute();
					}
					else if(type.equals(SEARCH_ORG)){
						SearchUserByPhonesForInviteAsyncTask asyncTask = new SearchUserByPhonesForInviteAsyncTask(InputPhoneSearchActivity.this, mobiles, null,"n",tqyescode);
						asyncTask.execute();
					}	
				}
				else{
					Toast.makeText(InputPhoneSearchActivity.this, "输入手机号搜索！", Toast.LENGTH_SHORT).show();
				}
				
				
			}
		});
	}

	/**
	 * Opens SearchResultActivity with the three result lists; each list object must be
	 * Serializable, or the casts below throw.
	 */
	public void setSearchResult(List<FriendUser> friendList,
			List<NotFriendUser> notfriendList, List<NotUser> notuserList) {
		Intent intent = new Intent();

		intent.setClass(this, SearchResultActivity.class);
		if(type.equals(SEARCH_FRIENDS)){
			intent.putExtra("type", "friends");
		}
		else if(type.equals(SEARCH_ORG)){
			// The type passed on is "organization", not the SEARCH_ORG value "org".
			intent.putExtra("type", "organization");
			intent.putExtra("tqyescode", tqyescode);
			intent.putExtra("orgname", orgName);
		}
		intent.putExtra("friendlist", (Serializable) friendList);
		intent.putExtra("notfriendlist", (Serializable) notfriendList);
		intent.putExtra("notuserlist", (Serializable) notuserList);
 		startActivity(intent);
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When fromRegister is set, back opens MainActivity and finishes this screen;
		// super.onKeyDown still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && fromRegister) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}

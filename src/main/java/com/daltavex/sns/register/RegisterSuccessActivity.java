/*
 * Shows the screen after registration. It offers to find friends by phone, invite from the address
 * book, search for or create an organization, skip to the main screen, or open pending
 * invitations. onCreate reads the login id and starts CountJoinInviteAsyncTask before building the
 * views. The task calls back into setCountJoinInviteResult, which reveals the hidden invitation
 * bar only for a positive count. Each option starts its screen and finishes this one, so going
 * back from there does not return here.
 */
package com.daltavex.sns.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.BizcardNewsActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.invite.InputPhoneSearchActivity;
import com.daltavex.sns.invite.InviteFromAddressActivity;
import com.daltavex.sns.org.CreateOrgActivity;
import com.daltavex.sns.org.SearchOrgActivity;

/**
 * 注册成功页面
 *
 */
public class RegisterSuccessActivity extends BaseActivity {
	
	/**
	 * Intent extra keys; this activity reads only LOGINID, from the intent that starts it.
	 */
	public static final String ACCOUNT="account";
	public static final String PWD="pwd";
	public static final String LOGINID="loginId";
	private Button btnRegSearchFriends;
	private Button btnRegAddress;
	private Button btnRegSearchOrg;
	private Button btnRegCreateOrg;
	private TextView txtNoOpt;
	private int count = 0;
	private TextView txtInviteCount;
	private TextView txtInvOpt;
	private LinearLayout llBottom;
	private String loginId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registersuccess);
		loginId = getIntent().getStringExtra(LOGINID);
		System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<"+" RegisterSuccessActivity loginId is : "+loginId);
		// The task starts before initView, but its onPostExecute is posted to the main thread and
		// cannot run until onCreate returns. By then llBottom and txtInviteCount are already set
		// when setCountJoinInviteResult uses them.
		new CountJoinInviteAsyncTask(RegisterSuccessActivity.this, loginId).execute();
		initView();
	}
	
	private void initView(){
		btnRegSearchFriends=(Button) findViewById(R.id.btnRegSearchFriends);
		btnRegSearchFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterSuccessActivity.this, InputPhoneSearchActivity.class);
				// Most options set their target's FROM_REGISTER flag, so the opened screen can
				// tell it came from registration.
				intent.putExtra(InputPhoneSearchActivity.SEARCH_TYPE, InputPhoneSearchActivity.SEARCH_FRIENDS);
				intent.putExtra(InputPhoneSearchActivity.FROM_REGISTER, true);
				startActivity(intent);
				RegisterSuccessActivity.this.finish();
			}
		});
		btnRegAddress=(Button) findViewById(R.id.btnRegAddress);
		btnRegAddress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setClass(RegisterSuccessActivity.this, InviteFromAddressActivity.class);
				intent.putExtra("type", "friends");
				intent.putExtra(InviteFromAddressActivity.FROM_REGISTER, true);
				startActivity(intent);
				RegisterSuccessActivity.this.finish();
			}
		});
		btnRegSearchOrg=(Button) findViewById(R.id.btnRegSearchOrg);
		btnRegSearchOrg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterSuccessActivity.this, SearchOrgActivity.class);
				intent.putExtra(SearchOrgActivity.FROM_REGISTER, true);
				startActivity(intent);
				RegisterSuccessActivity.this.finish();
			}
		});
		btnRegCreateOrg=(Button) findViewById(R.id.btnRegCreateOrg);
		btnRegCreateOrg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterSuccessActivity.this, CreateOrgActivity.class);
				intent.putExtra(CreateOrgActivity.FROM_REGISTER, true);
				startActivity(intent);
				RegisterSuccessActivity.this.finish();
			}
		});
		txtNoOpt=(TextView) findViewById(R.id.txtNoOpt);
		txtNoOpt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterSuccessActivity.this, MainActivity.class);
				// The skip path marks MainActivity with "fromlogin" instead of a register flag.
				intent.putExtra("fromlogin", true);
				startActivity(intent);
				RegisterSuccessActivity.this.finish();
			}
		});

		llBottom = (LinearLayout) findViewById(R.id.llBottom);
		// Hidden until the invitation count comes back positive; with a count of zero, or when the
		// request fails, it stays hidden.
		llBottom.setVisibility(View.GONE);
		txtInviteCount=(TextView) findViewById(R.id.txtInviteCount);
		txtInvOpt=(TextView) findViewById(R.id.txtInvOpt);
		txtInvOpt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(RegisterSuccessActivity.this, BizcardNewsActivity.class);
				intent.putExtra(BizcardNewsActivity.FROM_REGISTER, true);
				startActivity(intent);
				RegisterSuccessActivity.this.finish();
			}
		});
	}
	
	/**
	 * Example: a count of 3 shows the bar with "您有3个邀请,". A count of 0 only stores the value and
	 * leaves the bar hidden.
	 */
	public void setCountJoinInviteResult (int count){
		this.count = count;
		if(count > 0){
			llBottom.setVisibility(View.VISIBLE);
			txtInviteCount.setText("您有"+count+"个邀请,");
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity and finishes this screen instead of returning to the
		// registration pages. Every key, Back included, is still passed to super.onKeyDown
		// afterwards.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent(RegisterSuccessActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}

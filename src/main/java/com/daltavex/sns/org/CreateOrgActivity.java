/*
 * Lets the user name a new organization or subscription space and starts CreateOrgAsyncTask to
 * create it on the server. setWebData takes the created OrgInfoBean and saves it to the local
 * database. It then broadcasts refreshes to the contact, news and subscription receivers and
 * replaces this screen with OrgInfoActivity. The search type and the from-register flag come in
 * through the launching intent, are kept in fields, and are passed on to the next screen.
 */
package com.daltavex.sns.org;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.async.CreateOrgAsyncTask;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;

public class CreateOrgActivity extends BaseActivity {

	// 业务类型，1：组织空间，3：订阅空间
	public final static String SEARCH_TYPE = "search_type"; // 群空间分类
	public final static int TYPE_ORG = 1; // 组织空间
	public final static int TYPE_SUB = 3; // 订阅空间

	/**
	 * This is the intent extra key for the boolean that marks a launch from the registration flow.
	 * It is also what changes the back-key handling.
	 */
	public static String FROM_REGISTER = "fromregister";

	// 顶部文本
	private TextView txtDone;

	// 文本框内容
	private EditText editOrgName;
	private boolean fromRegister = false;

	private int searchType = TYPE_ORG; // 字段传递

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createorg);

		// Any value other than TYPE_SUB keeps the default title. The value is still sent to the
		// server and passed on unchanged.
		searchType = getIntent().getIntExtra(SEARCH_TYPE, TYPE_ORG);
		if (searchType == TYPE_SUB) {
			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtTitle.setText(R.string.create_subscription);
		}

		fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);

		initView();
	}

	private void initView() {
		txtDone = (TextView) findViewById(R.id.txtOk);
		txtDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only plain spaces are removed, both inside and around the name, so "My Org" is
				// sent as "MyOrg". A name of only spaces becomes empty and is rejected below.
				String orgName = editOrgName.getText().toString()
						.replaceAll(" ", "");
				if (orgName == null || orgName.length() == 0) {
					Toast.makeText(
							CreateOrgActivity.this,
							getResources()
									.getString(R.string.please_input_org_name),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// The type is sent as its decimal text, "1" or "3".
				CreateOrgAsyncTask asyncTask = new CreateOrgAsyncTask(
						CreateOrgActivity.this, orgName,
						String.valueOf(searchType));
				asyncTask.execute();

			}
		});

		editOrgName = (EditText) findViewById(R.id.editTextOrgName);
	}

	/**
	 * Does nothing when opb is null, so this screen stays open.
	 */
	public void setWebData(OrgInfoBean opb) {
		if (opb != null) {
			// The row value is only printed and is not checked.
			long row = OrgManager.getInstance().save(opb); // 保存至本地数据库
			System.out.println("<<<<<<<<<<<<< row is : " + row
					+ ">>>>>>>>>>>>>>>>>>");

			// 发送广播，刷新联系人列表
			Intent intent = new Intent();
			intent.setAction("com.daltavex.sns.receiver.RefreshBizcardReceiver");
			sendBroadcast(intent);

			// 更新“动态”，刷新动态数据
			intent = new Intent();
			intent.setAction("com.daltavex.sns.receiver.NewsReceiver");
			intent.putExtra("refreshOrgnizations", true);
			sendBroadcast(intent);

			intent = new Intent();
			intent.setAction("com.daltavex.sns.receiver.ShangquanReceiver");
			intent.putExtra("refreshSubscription", true);
			sendBroadcast(intent);

			// status 1 and the new space's code tell OrgInfoActivity which space to show. The
			// register flag and search type are passed along so the next screen sees the same
			// context.
			Intent organizationIntent = new Intent();
			organizationIntent.setClass(CreateOrgActivity.this,
					OrgInfoActivity.class);
			organizationIntent.putExtra("status", 1);
			organizationIntent.putExtra("qyescode", opb.getQyescode());
			organizationIntent.putExtra(OrgInfoActivity.FROM_REGISTER,
					fromRegister);
			organizationIntent.putExtra(SEARCH_TYPE, searchType);

			startActivity(organizationIntent);
			// Finishing here means the back key from the info screen does not return to this form.
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// During registration, back opens MainActivity and finishes this screen. The key is still
		// passed to the default handling afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && fromRegister) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

}

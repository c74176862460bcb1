/*
 * Edits one organization text field: its name, short name or detail address. The EDITINFO extra
 * picks the field and selects both the prompt and the validation message. CONTENT fills the box
 * with the current value. On confirm, non-blank input is returned with RESULT_OK under the same
 * key as the chosen mode, and the screen finishes.
 */
package com.daltavex.sns.org;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;

public class EditOrgInfoActivity extends BaseActivity {

	// 修改组织的名称、简称或详细地址
	public static final String INPUT_NAME = "name";
	public static final String INPUT_SHORT_NAME = "shortname";
	public static final String INPUT_DETAILADDR = "detailaddr";

	public static final String CONTENT = "content";
	public static final String EDITINFO = "editinfo";

	// 输入提示文本框
	private TextView txtPrompt;

	// 输入修改的组织信息
	private EditText editOrgInfo;

	// 确定
	private TextView txtDone;

	/**
	 * This must be one of INPUT_NAME, INPUT_SHORT_NAME or INPUT_DETAILADDR. Any other value leaves
	 * the prompt unset and makes the confirm button do nothing.
	 */
	private String editinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editorginfo);

		txtPrompt = (TextView) findViewById(R.id.txtPrompt);
		editOrgInfo = (EditText) findViewById(R.id.editTextOrgName);

		editinfo = getIntent().getStringExtra(EDITINFO);
		String content = getIntent().getStringExtra(CONTENT);

		if (editinfo.equals(INPUT_NAME)) {
			txtPrompt.setText(getResources().getString(
					R.string.input_org_name));
			// A missing CONTENT extra shows an empty box instead of the text "null".
			editOrgInfo.setText(content == null ? "" : content);
		} else if (editinfo.equals(INPUT_SHORT_NAME)) {
			txtPrompt.setText(getResources().getString(
					R.string.input_ort_shortname));
			editOrgInfo.setText(content == null ? "" : content);
		} else if (editinfo.equals(INPUT_DETAILADDR)) {
			txtPrompt.setText(getResources()
					.getString(R.string.input_org_detailaddr));
			editOrgInfo.setText(content == null ? "" : content);

		}
		initView();
	}

	private void initView() {

		txtDone = (TextView) findViewById(R.id.txtOk);
		txtDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String orgName = editOrgInfo.getText().toString();
				// The blank check uses trim, but the value returned below is not trimmed, so "
				// abc " is returned with its spaces.
				if (orgName == null || orgName.trim().length() == 0) {
					if (editinfo.equals(INPUT_NAME)) {
						Toast.makeText(
								EditOrgInfoActivity.this,
								getResources().getString(
										R.string.please_input_org_name),
								Toast.LENGTH_SHORT).show();
						return;
					} else if (editinfo.equals(INPUT_SHORT_NAME)) {
						Toast.makeText(
								EditOrgInfoActivity.this,
								getResources().getString(
										R.string.please_input_org_shortname),
								Toast.LENGTH_SHORT).show();
						return;
					} else if (editinfo.equals(INPUT_DETAILADDR)) {
						Toast.makeText(
								EditOrgInfoActivity.this,
								getResources().getString(
										R.string.please_input_org_detailaddr),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The result key matches the mode, so a "shortname" edit returns the new text
				// under the "shortname" extra.
				if (editinfo.equals(INPUT_NAME)) {
					Intent intent = new Intent();
					intent.putExtra(INPUT_NAME, orgName);
					EditOrgInfoActivity.this.setResult(RESULT_OK, intent);
					EditOrgInfoActivity.this.finish();
				} else if (editinfo.equals(INPUT_SHORT_NAME)) {
					Intent intent = new Intent();
					intent.putExtra(INPUT_SHORT_NAME, orgName);
					EditOrgInfoActivity.this.setResult(RESULT_OK, intent);
					EditOrgInfoActivity.this.finish();
				} else if (editinfo.equals(INPUT_DETAILADDR)) {
					Intent intent = new Intent();
					intent.putExtra(INPUT_DETAILADDR, orgName);
					EditOrgInfoActivity.this.setResult(RESULT_OK, intent);
					EditOrgInfoActivity.this.finish();
				}
			}
		});
	}
}

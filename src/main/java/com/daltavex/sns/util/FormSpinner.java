/*
 * Form field that opens SelectEmployeeActivity for a result in one of two modes, list option or
 * employee. The TYPE extra tells that activity which mode to show, and the request code tells the
 * host which mode is returning. Each instance gets a generated view id, so several fields on one
 * form each have their own componentId. The value view holds the state: its text in both modes,
 * plus its tag for the employee id.
 */
package com.daltavex.sns.util;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.ChildFormActivity;
import com.daltavex.sns.activity.CreateNoteActivity;
import com.daltavex.sns.activity.NewsDetailActivity;
import com.daltavex.sns.activity.SelectEmployeeActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 表单的下拉选（Spinner）和人员选择（Employee）控件：布局 spinner（display 标题、value 值）。
 * 点击整行打开 SelectEmployeeActivity；选择结果由所在界面的 onActivityResult 按 componentId
 * 找回本控件，再调用 setSpannerValue / setEmployeeValue。
 * 下拉选的值是 value 的文字；人员的值是 value 的 tag（人员 id），文字是姓名。
 */
public class FormSpinner extends LinearLayout implements View.OnClickListener {

	private Activity activity;
	private List<String> options;
	private boolean isEmployee;

	/**
	 * @param options    下拉选的选项；人员选择时为 "id-姓名" 形式（可为空）
	 * @param isEmployee true 为人员选择
	 */
	public FormSpinner(Activity activity, List<String> options, boolean isEmployee) {
		super(activity);
		this.activity = activity;
		this.options = options;
		this.isEmployee = isEmployee;
		// With attachToRoot true the spinner layout becomes a child of this view, so findViewById
		// on this view finds value.
		LayoutInflater.from(activity).inflate(R.layout.spinner, this, true);
		// 选择界面把 componentId 原样带回，界面据此找回本控件
		setId(View.generateViewId());
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		TextView valueView = (TextView) findViewById(R.id.value);
		Intent intent = new Intent(activity, SelectEmployeeActivity.class);
		intent.putExtra("componentId", getId());
		// The shown text is sent as selectedName in both modes.
		intent.putExtra("selectedName", valueView.getText().toString());
		if (isEmployee) {
			intent.putExtra(SelectEmployeeActivity.TYPE, SelectEmployeeActivity.TYPE_EMP);
			intent.putExtra("tQyescode", getQyescode());
			// No tag means no employee has been chosen yet, and null is sent as current.
			intent.putExtra("current", valueView.getTag() == null ? null : valueView.getTag().toString());
			activity.startActivityForResult(intent, CreateNoteActivity.TO_SELECT_EMPLOYEE_REQUEST_CODE);
		} else {
			intent.putExtra(SelectEmployeeActivity.TYPE, SelectEmployeeActivity.TYPE_SPANNER);
			// The options are copied into an ArrayList so the extra is Serializable; options must
			// not be null in list mode.
			intent.putExtra(SelectEmployeeActivity.SPANNER_LIST, (Serializable) new ArrayList<String>(options));
			// 下拉选的 id 与显示文字相同
			intent.putExtra("current", valueView.getText().toString());
			activity.startActivityForResult(intent, CreateNoteActivity.TO_SELECT_SPANNER_REQUEST_CODE);
		}
	}

	/**
	 * 人员从表单所属的组织中选
	 */
	private String getQyescode() {
		// The organization comes from the host form when it carries one, and otherwise from the
		// app-wide QyesApp.qyescode.
		if (activity instanceof CreateNoteActivity) {
			return ((CreateNoteActivity) activity).qyescode;
		}
		if (activity instanceof ChildFormActivity) {
			return ((ChildFormActivity) activity).qyescode;
		}
		// newsMap is checked for null first; a map without a serverCode key still returns null.
		if (activity instanceof NewsDetailActivity && ((NewsDetailActivity) activity).newsMap != null) {
			return ((NewsDetailActivity) activity).newsMap.get("serverCode");
		}
		return QyesApp.qyescode;
	}

	/**
	 * 设置选中的人员
	 * 
	 * @param value "id-姓名"（姓名中可以再有 "-"），null 表示清空
	 */
	public void setEmployeeValue(String value) {
		TextView valueView = (TextView) findViewById(R.id.value);
		if (value == null) {
			valueView.setText("");
			valueView.setTag(null);
		} else {
			// The split is at the first '-': "7-x-y" shows "x-y" and stores the tag "7".
			valueView.setText(value.substring(value.indexOf("-") + 1));
			valueView.setTag(value.substring(0, value.indexOf("-")));
		}
	}

	/**
	 * 设置下拉选的值（"" 表示清空）
	 */
	public void setSpannerValue(String value) {
		((TextView) findViewById(R.id.value)).setText(value);
	}
}

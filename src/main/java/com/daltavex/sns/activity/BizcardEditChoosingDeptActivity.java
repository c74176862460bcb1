/*
 * Shows the departments for the company code passed in the intent as a single-choice list and
 * returns the chosen department's id and name as the activity result. onCreate reads the code and
 * any preselected id and name from the extras, gets the department list from DepartmentManager,
 * and adds one row per department from createDeptItem with 1-pixel grey dividers between rows.
 * Each row's click listener rewrites the shared fields deptId, deptName and hasSelected and swaps
 * the check images. ok refuses to finish until hasSelected is true, then hands back deptId and
 * deptName with RESULT_OK.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.department.DepartmentInfoBean;
import com.daltavex.sns.department.DepartmentManager;

import java.util.List;

public class BizcardEditChoosingDeptActivity extends DaltavexActivity {

	private LinearLayout linearLayout;
	/**
	 * Starts as the preselected id from the intent (null if none was passed) and is replaced by
	 * the clicked row's tag on each new selection.
	 */
	private String deptId;
	/**
	 * Starts from the intent and is only replaced on a click, so ok returns the passed-in name
	 * when the user accepts the preselection unchanged.
	 */
	private String deptName;
	/**
	 * Set when a row is built for the preselected id or when a row is clicked; if the intent's id
	 * matches no department it stays false until the user clicks.
	 */
	private boolean hasSelected = false;

	/**
	 * The same keys are used to read the input extras and to write the result extras.
	 */
	public final static String QYESCODE = "qyescode";
	public final static String DEPT_ID = "deptId";
	public final static String DEPT_NAME = "deptName";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bizcard_choosing_dept4editing);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		String qyescode = getIntent().getStringExtra(QYESCODE);
		deptId = getIntent().getStringExtra(DEPT_ID);
		deptName = getIntent().getStringExtra(DEPT_NAME);
		List<DepartmentInfoBean> list = DepartmentManager.getInstance().getDepartmentListByQyescode(qyescode);
		DepartmentInfoBean bean = null;
		LinearLayout layout = null;
		LinearLayout.LayoutParams params = null;
		for (int i = 0; i < list.size(); ++i) {
			bean = list.get(i);

			boolean selected = false;
			// Marks the row whose id equals the intent's deptId as checked; with a null deptId no
			// row starts checked.
			if ((deptId != null) && deptId.equals(bean.getDepartmentid())) {
				selected = true;
			}

			layout = createDeptItem(bean, selected);
			linearLayout.addView(layout);
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);

			// Dividers go only between rows, so 3 departments give 5 children: row, divider, row,
			// divider, row.
			if (i != list.size() - 1) {
				View view = new View(this);
				view.setBackgroundColor(Color.parseColor("#cccccc"));
				linearLayout.addView(view);
				params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
				view.setLayoutParams(params);
			}
		}
	}

	/**
	 * Builds a horizontal row whose children are, in order, the check image (0), the company icon
	 * (1) and the name text (2); the click listener relies on those positions, and building a
	 * selected row also sets hasSelected as a side effect.
	 */
	private LinearLayout createDeptItem(DepartmentInfoBean bean, boolean selected) {
		LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundResource(R.drawable.item_bg);
		layout.setPadding(10, 10, 10, 10);

		ImageView checkedImg = new ImageView(this);
		if (selected) {
			hasSelected = true;
			checkedImg.setImageResource(R.drawable.selected);
		} else {
			checkedImg.setImageResource(R.drawable.select);
		}
		layout.addView(checkedImg);

		ImageView icon = new ImageView(this);
		icon.setImageResource(R.drawable.mycompany);
		layout.addView(icon);
		// One params object with a 10px left margin is shared by the icon and the name text.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 0, 0, 0);
		icon.setLayoutParams(params);

		TextView nameTextView = new TextView(this);
		nameTextView.setText(bean.getDepartmentname());
		nameTextView.setTextColor(Color.BLACK);
		nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		layout.addView(nameTextView);
		nameTextView.setLayoutParams(params);

		layout.setClickable(true);
		// The tag carries the department id, which the click listener reads back as the new
		// deptId.
		layout.setTag(bean.getDepartmentid());
		layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the already-selected row does nothing; otherwise every row is reset to
				// unchecked, and dividers are skipped because they are plain Views, not
				// LinearLayouts.
				if ((BizcardEditChoosingDeptActivity.this.deptId == null)
						|| !v.getTag().toString().equals(BizcardEditChoosingDeptActivity.this.deptId)) {
					int count = linearLayout.getChildCount();
					for (int i = 0; i < count; ++i) {
						View view = linearLayout.getChildAt(i);
						if (view instanceof LinearLayout) {
							LinearLayout layout = (LinearLayout) view;
							ImageView iv = (ImageView) layout.getChildAt(0);
							iv.setImageResource(R.drawable.select);
						}
					}
					ImageView iv = (ImageView) ((LinearLayout) v).getChildAt(0);
					iv.setImageResource(R.drawable.selected);
					hasSelected = true;
					BizcardEditChoosingDeptActivity.this.deptId = v.getTag().toString();
					// Child 2 is the name TextView, per the add order in createDeptItem.
					TextView tv = (TextView) ((LinearLayout) v).getChildAt(2);
					BizcardEditChoosingDeptActivity.this.deptName = tv.getText().toString();
				}
			}
		});
		return layout;
	}

	public void ok(View v) {
		if (!hasSelected) {
			Toast.makeText(this, R.string.choose_dept, Toast.LENGTH_SHORT).show();
		} else {
			Intent data = new Intent();
			data.putExtra(DEPT_ID, deptId);
			data.putExtra(DEPT_NAME, deptName);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

}

/*
 * Shows one level of a company organisation tree: sub-departments as rows that open another copy
 * of this activity one level deeper, followed by employees grouped under letter headers. onCreate
 * reads the "dept", "type" and "deptid" extras, sets the title, adds a first set of hidden letter
 * headers and runs GetCompanyOrgAsyncTask with this activity and the type and id. createItem takes
 * the department and employee lists as string maps and appends them to the same container.
 * Employee rows come from createItemOfEmp and open the person's business card.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.GetCompanyOrgAsyncTask;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

/**
 * 组织结构子界面
 */
public class ChildDeptGroupActivity extends DaltavexActivity {
	private LinearLayout linearlayout;
	private String dept;
	private String type;
	private String deptid;
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_dept_group);
		linearlayout = (LinearLayout) findViewById(R.id.layout);
		dept = getIntent().getStringExtra("dept");
		this.type = getIntent().getStringExtra("type");
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(dept);

		deptid = getIntent().getStringExtra("deptid");

		// One hidden section header per initial plus "other"; each is tagged with its letter.
		String[] capital = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "M", "L", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
				"Y", "Z", "other" };
		for (String s : capital) {
			LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.capital, null);
			layout.setTag(s);
			((TextView) layout.getChildAt(0)).setText(s);
			linearlayout.addView(layout);
			layout.setVisibility(View.GONE);
		}
		GetCompanyOrgAsyncTask task = new GetCompanyOrgAsyncTask(this, type, deptid);

		task.execute();
	}

	/**
	 * Departments are read from the "name" and "departmentId" keys; each row hides the person-name
	 * field and shows the department name in the company-name field.
	 */
	public void createItem(List<Map<String, String>> list, List<Map<String, String>> empList) {
		for (Map<String, String> m : list) {
			LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.item_friend, null);

			ImageView img = (ImageView) layout.findViewById(R.id.head);
			img.setImageDrawable(getResources().getDrawable(R.drawable.mycompany));

			((TextView) layout.findViewById(R.id.name)).setVisibility(View.GONE);
			TextView cpnameTextView = ((TextView) layout.findViewById(R.id.cpname));
			cpnameTextView.setText(m.get("name"));

			// Copied into finals so the anonymous listener can capture them for its intent.
			final String dept = m.get("name");
			final String deptid = m.get("departmentId");

			layout.setTag(m.get("departmentId"));
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap starts a new instance with the same type, so every tree level is a
					// separate activity on the back stack.
					Intent intent = new Intent(ChildDeptGroupActivity.this, ChildDeptGroupActivity.class);
					intent.putExtra("dept", dept);
					intent.putExtra("deptid", deptid);
					intent.putExtra("type", type);
					ChildDeptGroupActivity.this.startActivity(intent);
				}
			});
			linearlayout.addView(layout);

		}

		// A second set of headers is added after the departments; employees are filed under this
		// set, looked up by letter in a local map.
		Map<String, LinearLayout> headers = new HashMap<String, LinearLayout>();
		String[] capital = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "M", "L", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
				"Y", "Z", "other" };
		for (String s : capital) {
			LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.capital, null);
			layout.setTag(s);
			headers.put(s, layout);
			((TextView) layout.getChildAt(0)).setText(s);
			linearlayout.addView(layout);
			layout.setVisibility(View.GONE);
		}

		// The "capital" value picks the header; a null value or one with no header (a lowercase
		// letter, for example) is filed under "other".
		for (Map<String, String> m : empList) {

			String cap = m.get("capital");
			LinearLayout capitalLayout;
			if (headers.get(cap) == null) {
				capitalLayout = headers.get("other");
			} else if (headers.get(cap) instanceof LinearLayout) {
				capitalLayout = headers.get(cap);
			} else {
				capitalLayout = headers.get("other");
			}

			// A header becomes visible only when it receives an employee, so letters with no
			// employees stay hidden.
			capitalLayout.setVisibility(View.VISIBLE);

			View item_itemView = createItemOfEmp(m);
			// The employee row is added inside the header layout itself, after its letter TextView
			// at child 0.
			capitalLayout.addView(item_itemView);
		}
	}

	/**
	 * Builds one employee row, with name and company text set from the "name" and "cpname" keys.
	 */
	private View createItemOfEmp(Map<String, String> m) {
		LinearLayout layout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.item_friend, null);
		ImageView img = (ImageView) layout.findViewById(R.id.head);

		// A FinalBitmap instance is created for every employee row; it shows the myhead drawable
		// while loading and on failure, then loads the small head icon for QyesApp.qyescode and
		// the employee's loginId at 50x50.
		FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
		fb.configLoadfailImage(R.drawable.myhead);
		fb.configLoadingImage(R.drawable.myhead);
		fb.display(img, ApplicationFileServiceInvoker.getUserHeadIconSmall(QyesApp.qyescode, m.get("loginId")), 50, 50);

		TextView nameTextView = (TextView) layout.findViewById(R.id.name);
		nameTextView.setText(m.get("name"));
		TextView cpnameTextView = ((TextView) layout.findViewById(R.id.cpname));
		cpnameTextView.setText(m.get("cpname"));

		// The login id is kept in the tag and passed to BizcardShowActivity as "accountId".
		layout.setTag(m.get("loginId"));
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChildDeptGroupActivity.this, BizcardShowActivity.class);
				intent.putExtra("accountId", v.getTag().toString());
				ChildDeptGroupActivity.this.startActivity(intent);
			}
		});
		return layout;
	}

}

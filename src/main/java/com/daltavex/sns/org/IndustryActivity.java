/*
 * Shows a single-choice list of industries read from the shared public database. The list is
 * pre-selected from the INDUSTRY_NAME extra. Rows are held in mainIndustrys, which the item-click
 * handler changes and the adapter reads. A tap toggles a row and clears every other row, and
 * notifyDataSetChanged redraws the icons. The confirm button returns the selected name under
 * INDUSTRY with RESULT_OK, or shows a toast when nothing is selected.
 */
package com.daltavex.sns.org;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.db.PublicDatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择行业界面
 */
public class IndustryActivity extends BaseActivity {

	/**
	 * This extra is the input key for the industry to pre-select. INDUSTRY is the key for the
	 * returned choice.
	 */
	public static final String INDUSTRY_NAME = "industryname";
	public static final String INDUSTRY = "industry";

	// 全局参数
	private String industryname = null;
	// 行业参数
	private String mainIndustry = null;

	// 行业
	private List<IndustryInfoUI> mainIndustrys = new ArrayList<IndustryInfoUI>();

	// 底层公共数据库操作
	private PublicDatabaseManager dbm;
	// 行业表游标
	private Cursor mInduCursor;

	// 显示所有行业List
	private ListView lvMainIndustry;

	// 确定
	private TextView txtOk;

	// 行业信息UI
	private class IndustryInfoUI {

		/**
		 * This row flag drives both the tick icon and the result picked on confirm.
		 */
		private boolean isSelected;
		private String name;

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	// 用于显示行业信息Adapter
	private IndustryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_industry);

		industryname = getIntent().getStringExtra(INDUSTRY_NAME);

		// 查询行业
		dbm = PublicDatabaseManager.getInstance(IndustryActivity.this);
		// Each cursor row becomes one list entry named from its "industrytype" column.
		mInduCursor = dbm.queryMainIndustryList(); // 返回行业
		while (mInduCursor.moveToNext()) {
			// 获取行业名称
			String mainIndustry = mInduCursor.getString(mInduCursor
					.getColumnIndex("industrytype"));

			IndustryInfoUI industry = new IndustryInfoUI();
			industry.setName(mainIndustry);

			// Only the entry whose name equals the passed name exactly starts selected. A null or
			// empty name selects none.
			if (industryname == null
					|| "".equals(industryname)
					|| !industryname.equals(mainIndustry)) {
				industry.setSelected(false);
			} else {
				industry.setSelected(true);
			}
			mainIndustrys.add(industry);
		}

		initView();
	}

	private void initView() {

		// 显示行业列表
		lvMainIndustry = (ListView) findViewById(R.id.lvMainIndustry);
		adapter = new IndustryAdapter(IndustryActivity.this);
		lvMainIndustry.setAdapter(adapter);

		lvMainIndustry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a selected row clears it, so the list can end up with no selection.
				boolean isSelected = mainIndustrys.get(position).isSelected();
				mainIndustrys.get(position).setSelected(!isSelected);

				if (mainIndustrys.get(position).isSelected()) {
					// 当前行业被选
					for (int i = 0; i < mainIndustrys.size(); i++) {
						if (i != position) {
							if (mainIndustrys.get(i).isSelected()) {
								// 将选择的其他的行业选取消
								mainIndustrys.get(i).setSelected(false);
							}
						}
					}
					mainIndustry = mainIndustrys.get(position).getName();
				} else {
					mainIndustry = null;
				}
				adapter.notifyDataSetChanged();
			}
		});

		txtOk = (TextView) findViewById(R.id.txtOk);
		txtOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first ticked row wins over the field. This covers a pre-selection that was
				// never tapped, where mainIndustry is still null.
				for (int i = 0; i < mainIndustrys.size(); i++) {
					if (mainIndustrys.get(i).isSelected()) {
						mainIndustry = mainIndustrys.get(i).getName();
						break;
					}
				}
				// With nothing ticked, the field is either null or holds the name from the last
				// tap that selected, which a later deselect sets back to null.
				if (mainIndustry == null || mainIndustry.equals("")) {
					Toast.makeText(IndustryActivity.this, "请选择行业",
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra(INDUSTRY, mainIndustry);
					IndustryActivity.this.setResult(RESULT_OK, intent);
					IndustryActivity.this.finish();
				}
			}
		});

	}

	/**
	 * 显示行业列表Adapter
	 */
	private class IndustryAdapter extends BaseAdapter {
		private Context context;

		public IndustryAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return mainIndustrys.size();
		}

		@Override
		public Object getItem(int position) {
			return mainIndustrys.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no own ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled row views reuse the ViewHolder stored in their tag, so findViewById runs
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_industry, null);
				holder = new ViewHolder();

				holder.industryName = (TextView) convertView
						.findViewById(R.id.txtPrompt);
				holder.imgSelected = (ImageView) convertView
						.findViewById(R.id.imgAuOpen);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.industryName.setText(mainIndustrys.get(position).getName());
			// The row's background is set again on every bind, so a recycled view never shows a
			// stale tick.
			holder.imgSelected
					.setBackgroundResource(mainIndustrys.get(position)
							.isSelected() ? R.drawable.selected
							: R.drawable.select);
			return convertView;
		}

		private class ViewHolder {
			private TextView industryName;
			private ImageView imgSelected;
		}
	}

}

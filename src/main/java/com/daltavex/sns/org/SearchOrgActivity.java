/*
 * Searches organizations by keyword, either to join them or to subscribe, as chosen by the
 * SEARCH_TYPE extra, and opens OrgInfoActivity for the chosen one. The search button starts
 * SearchOrgAsyncTask with the key and type as a string. The public setWebData overloads and
 * setRecommendTxt take the results. A single bean opens the details screen at once, null shows the
 * sorry panel, and a list fills the result list that backs the adapter. When the details screen
 * returns FINISH, this screen goes to MainActivity (if entered from registration) or passes FINISH
 * up to its own caller, and then closes.
 */
package com.daltavex.sns.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.activity.MainActivity;
import com.daltavex.sns.async.SearchOrgAsyncTask;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;

import java.util.ArrayList;
import java.util.List;

public class SearchOrgActivity extends BaseActivity
{
	//上下文标识
	public static String FROM_REGISTER = "fromregister";

	//组织搜索
    public static final int TYPE_ORG = 1;
    //组织订阅搜索
	public static final int TYPE_SUB = 3;
	public static final String FINISH = "finish";
	private static final int REQUEST_CODE_FINISH = 100;
	//搜索类型
	public static final String SEARCH_TYPE = "search_type";
	private boolean fromRegister = false;
	
	private ListView listView;
	private OrgAdapter adapter;
	private LinearLayout llSorry;
	private RelativeLayout rl_orgresult;
	private EditText editText;
	private Button btnSearch;
	/**
	 * The same list object is given to the adapter, so setWebData must clear and refill it in
	 * place before notifyDataSetChanged.
	 */
	private List<OrgInfo> mlist = new ArrayList<OrgInfo>();
	private int searchType = TYPE_ORG;
	private TextView txtGoCreateOrg;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchorg);
		// TYPE_SUB only changes the prompt and title texts here; the type also goes to the search
		// task, for example as "3".
		searchType = getIntent().getIntExtra(SEARCH_TYPE, TYPE_ORG);
		if (searchType == TYPE_SUB)
		{
			//搜索订阅-更改界面提示文字
			TextView txtPrompt = (TextView) findViewById(R.id.txtPrompt);
			txtPrompt.setText(R.string.search_sub_pro);
			TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtTitle.setText(R.string.search_subscription);
		}
		//是否从注册页进入
		fromRegister = getIntent().getBooleanExtra(FROM_REGISTER, false);
		initView();
	}
	//初始化界面
	private void initView() 
	{
		adapter = new OrgAdapter(this, mlist);
		listView = (ListView) findViewById(R.id.listViewResult);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Opened with startActivity, so a FINISH reply from this path never reaches
				// onActivityResult, unlike the single-result path.
				Intent intent = new Intent();
				intent.setClass(SearchOrgActivity.this, OrgInfoActivity.class);
				intent.putExtra("status", 0);
				intent.putExtra("qyescode", mlist.get(position).getQyescode());
				intent.putExtra("apply", true);//申请加入
				startActivity(intent);
			}
		});
		
		llSorry = (LinearLayout) findViewById(R.id.llSorry);
		llSorry.setVisibility(View.GONE);
		rl_orgresult = (RelativeLayout) findViewById(R.id.rl_orgresult);
		rl_orgresult.setVisibility(View.GONE);
		editText = (EditText) findViewById(R.id.editTextOrg);
		btnSearch = (Button) findViewById(R.id.btnSearchOrg);
		btnSearch.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				String key = editText.getText().toString();
				// Only an empty key is rejected with a toast; a key of spaces is sent as is.
				if (key == null || key.length() == 0)
				{
					Toast.makeText(SearchOrgActivity.this, getResources().getString(R.string.input_org_key), Toast.LENGTH_SHORT).show();
					return;
				}
				//按关键字和搜索类型搜索组织
				SearchOrgAsyncTask asyncTask = new SearchOrgAsyncTask(SearchOrgActivity.this,key, String.valueOf(searchType));
				asyncTask.execute();
			}
		});
		
	}
	public void setWebData(OrgInfoBean orgInfo) 
	{
		if (orgInfo == null) 
		{
			llSorry.setVisibility(View.VISIBLE);
			rl_orgresult.setVisibility(View.GONE);
		}
		else 
		{
			Intent intent = new Intent();
			intent.setClass(SearchOrgActivity.this, OrgInfoActivity.class);
			intent.putExtra("status", 0);
			intent.putExtra("orginfo", orgInfo);
			//本地已有该组织信息时可取消关注
			OrgInfoBean oldOrgBean = OrgManager.getInstance().getOrgInfo(orgInfo.getQyescode());
			if (oldOrgBean != null)
			{
				intent.putExtra("cancelSubFollow", true);//取消关注
				intent.putExtra("qyescode", orgInfo.getQyescode());
			}
			else
			{
				intent.putExtra("apply", true);//申请加入
			}
			intent.putExtra(SEARCH_TYPE, searchType);
			startActivityForResult(intent, REQUEST_CODE_FINISH);
		}
	}
	/**
	 * 在结果列表中显示推荐的组织
	 */
	public void setWebData(List<OrgInfoBean> orgInfoList) 
	{
		mlist.clear();
		for (OrgInfoBean orgInfo : orgInfoList)
		{
			OrgInfo info = new OrgInfo();
			info.setName(orgInfo.getOrgname());
			// The code string must be numeric: "10023" becomes 10023L, while a non-numeric code
			// throws NumberFormatException out of this method.
			info.setQyescode(Long.parseLong(orgInfo.getQyescode()));
			mlist.add(info);
		}
		adapter.notifyDataSetChanged();
		llSorry.setVisibility(View.GONE);
		rl_orgresult.setVisibility(View.VISIBLE);
	}
	/**
	 * 提示文字改为“推荐的组织”
	 */
	public void setRecommendTxt() 
	{
		((TextView) findViewById(R.id.txtPrompt)).setText(R.string.recommend_org);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any result other than RESULT_OK is ignored, so the data intent is read only when the
		// details screen accepted.
		if (resultCode != RESULT_OK) 
		{
			return;
		}
		switch (requestCode) 
		{
		case REQUEST_CODE_FINISH:
		{
			boolean isFinish = data.getBooleanExtra(FINISH, false);
			if (isFinish) 
			{
				if (fromRegister) 
				{
					Intent intent = new Intent(SearchOrgActivity.this,MainActivity.class);
					startActivity(intent);
				}
				else 
				{
					Intent intent = new Intent();
					intent.putExtra(FINISH, true);
					setResult(RESULT_OK, intent);
				}
				finish();
			}
			break;
		}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// super is still called after finish, so the default back handling runs as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && fromRegister)
		{
			Intent intent = new Intent(SearchOrgActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
			
		}
		return super.onKeyDown(keyCode, event);
	}
	private class OrgAdapter extends BaseAdapter
	{
		private List<OrgInfo> mList;
		private Context mContext;
		public OrgAdapter(Context context, List<OrgInfo> list)
		{
			mList = list;
			mContext = context;
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int position)
		{
			// The row position doubles as the item id; the organization code is not used as the
			// id.
			return position;
		}

		@Override
		public View getView(int positon, View convertView, ViewGroup parent) 
		{
			ViewHolder holder ;
			// A new row is inflated only when no recycled view is offered; recycled rows reuse the
			// TextViews cached in the tag.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_org_info, null);
				holder=new ViewHolder();
				holder.txtOrgName = (TextView) convertView
						.findViewById(R.id.txtSearch_OrgName);
				holder.txtOrgNum = (TextView) convertView
						.findViewById(R.id.txtSearch_OrgNum);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtOrgName.setText(mList.get(positon).getName());
			holder.txtOrgNum.setText(String.valueOf(mList.get(positon).getQyescode()));
			return convertView;
		}
		class ViewHolder
		{
			public TextView txtOrgName;
			public TextView txtOrgNum;
		}
	}
}

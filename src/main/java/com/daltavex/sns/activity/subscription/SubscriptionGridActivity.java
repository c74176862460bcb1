/*
 * Builds a screen of organisation blocks, each a coloured name header above a wrapping row of
 * clickable chips, in one of two modes chosen by a boolean intent extra. In company-forms mode the
 * companies and each one's "org" types come from ShangtanTypesService, and each chip opens
 * ShangtanShowByGroupActivity. Otherwise the organisations arrive as a serialized list in the
 * intent, each with a JSON array of subscription columns, and each chip opens
 * SubscriptionColumnsListActivity. Both chip builders check the network on click and show a toast
 * instead of navigating when it is unavailable.
 */
package com.daltavex.sns.activity.subscription;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;
import com.daltavex.sns.activity.DaltavexActivity;
import com.daltavex.sns.activity.ShangtanShowByGroupActivity;
import com.daltavex.sns.db.ShangtanTypesService;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.view.FlowLayout;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionGridActivity extends DaltavexActivity {
	/**
	 * Intent key for a serialized List of maps; each map is read for "name", "qyescode" and "sps",
	 * the last being a JSON array string of objects with "spId" and "name".
	 */
	public static final String SUBSCRIPTION_LIST = "subscription_list";
	/**
	 * Boolean intent key; when the extra is absent it reads as false, so the serialized-list mode
	 * is used.
	 */
	public static final String SHOW_COMPANY_FORMS = "showCompanyForms";
	public static final String SPID = "spId";
	public static final String QYESCODE = "qyescode";
	public static final String COLUMN_NAME = "columnName";
	private LinearLayout layout;
	/**
	 * Assigned only in the serialized-list branch of onCreate, so it stays null in company-forms
	 * mode.
	 */
	private List<Map<String, String>> list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.subscription_grid);
		
		// Receives one inflated block per company or list entry, in the order the source returns
		// them.
		layout = (LinearLayout)this.findViewById(R.id.columns_for_organization);
		
		boolean showCompanyForms = this.getIntent().getBooleanExtra(SHOW_COMPANY_FORMS, false);
		if(showCompanyForms) {
			ShangtanTypesService service = new ShangtanTypesService(this);
			TextView title = (TextView)findViewById(R.id.title);
			title.setText(R.string.thing_list);
			List<Map<String, String>> companyList = service.getAllCompanies();
			
			for (Map<String, String> eachCompanyMap : companyList) {
				LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.shangquan_columns_of_company_item, 
						null);
				// The separator and flow layout margins of the inflated row are zeroed so
				// consecutive blocks sit flush; the other branch repeats the same adjustment.
				LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams)ll.findViewById(R.id.separate_line).getLayoutParams();
				lllp.topMargin = 0;
				lllp.bottomMargin = 0;
				LinearLayout.LayoutParams lllp1 = (LinearLayout.LayoutParams)ll.findViewById(R.id.flowLayout).getLayoutParams();
				lllp1.topMargin = 0;
				lllp1.bottomMargin = 0;
				
				String name = eachCompanyMap.get("name");
				String qyescode = eachCompanyMap.get("qyescode");
				TextView orgName = (TextView)ll.findViewById(R.id.name);
				orgName.setBackgroundResource(R.drawable.org_name);
				orgName.setTextColor(Color.WHITE);
				orgName.setText(name);
				orgName.setTag(qyescode);
				
				// One query per company, with type "org" and that company's qyescode; an empty
				// result leaves a block with a header and no chips.
				List<Map<String, String>> shangtanTypeList = service.getShangtanTypesByType("org", qyescode);
				for (Map<String, String> shangtanTypeMap : shangtanTypeList) {
					String formName = shangtanTypeMap.get("name");
					String typecode = shangtanTypeMap.get("typecode");
					
					TextView columnNameTextView = createFormItem(formName, qyescode, typecode);
					ViewGroup.MarginLayoutParams flp = new ViewGroup.MarginLayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// Every chip gets 10dp left and right and 5dp top and bottom margins,
					// converted to pixels for the current density through Utils.dip2px.
					flp.leftMargin = Utils.dip2px(this, 10);
					flp.rightMargin = Utils.dip2px(this, 10);
					flp.topMargin = Utils.dip2px(this, 5);
					flp.bottomMargin = Utils.dip2px(this, 5);
					columnNameTextView.setLayoutParams(flp);
					// All chips of one company go into the same FlowLayout of that company's
					// block, in query order.
					FlowLayout fl = (FlowLayout)ll.findViewById(R.id.flowLayout);
					fl.addView(columnNameTextView);
				}
				
				layout.addView(ll);
			}
		} else {
			list = (List<Map<String, String>>)this.getIntent()
					.getSerializableExtra(SUBSCRIPTION_LIST);
	
			for (Map<String, String> map : list) {
				LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.shangquan_columns_of_company_item, 
						null);
				LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams)ll.findViewById(R.id.separate_line).getLayoutParams();
				lllp.topMargin = 0;
				lllp.bottomMargin = 0;
				LinearLayout.LayoutParams lllp1 = (LinearLayout.LayoutParams)ll.findViewById(R.id.flowLayout).getLayoutParams();
				lllp1.topMargin = 0;
				lllp1.bottomMargin = 0;
				
				String name = map.get("name").toString();
				String qyescode = map.get("qyescode").toString();
				TextView orgName = (TextView)ll.findViewById(R.id.name);
				orgName.setBackgroundResource(R.drawable.org_name);
				orgName.setTextColor(Color.WHITE);
				orgName.setText(name);
				orgName.setTag(qyescode);
				// The entry's "sps" string is parsed as a JSON array, and each element becomes one
				// chip in array order.
				String objStr = map.get("sps");
				try {
					JSONArray spArr = new JSONArray(objStr);
					for(int j = 0; j < spArr.length(); j++) {
						JSONObject obj = spArr.getJSONObject(j);
						
						String spId = obj.getString("spId");
						String columnName = obj.getString("name");
						// Only a name that is exactly the empty string is replaced by the
						// default_column text, which then appears both on the chip and in the
						// title passed on click.
						if("".equals(columnName)) {
							columnName = getResources().getString(R.string.default_column);
						}
						TextView columnNameTextView = createColumn(spId, columnName, qyescode, name);
						ViewGroup.MarginLayoutParams flp = new ViewGroup.MarginLayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, 
								ViewGroup.LayoutParams.WRAP_CONTENT);
						flp.leftMargin = Utils.dip2px(this, 10);
						flp.rightMargin = Utils.dip2px(this, 10);
						flp.topMargin = Utils.dip2px(this, 5);
						flp.bottomMargin = Utils.dip2px(this, 5);
						columnNameTextView.setLayoutParams(flp);
						FlowLayout fl = (FlowLayout)ll.findViewById(R.id.flowLayout);
						fl.addView(columnNameTextView);
					}
				} catch (JSONException e) {
					// A malformed "sps" string, or an element without "spId" or "name", stops
					// adding chips for this entry at that element, but the block with the chips
					// made so far is still added below.
					e.printStackTrace();
				}
				layout.addView(ll);
			}
		}
		

	}
	
	/**
	 * Chip for one subscription column. When the network is available, a click opens
	 * SubscriptionColumnsListActivity with qyescode, sp_id and a title made of the organisation
	 * and column names joined by a hyphen: for example, "Acme" and "News" give "Acme-News".
	 */
	public TextView createColumn(final String spId, final String columnName, 
			final String qyescode, final String cpname) {
		TextView columnNameTextView = new TextView(this);
		columnNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		columnNameTextView.setTextColor(Color.parseColor("#cccccc"));
		columnNameTextView.setText(columnName);
		columnNameTextView.setSingleLine(true);
		columnNameTextView.setBackgroundResource(R.drawable.orange_round_border_for_shangquan_column);
		columnNameTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!Utils.networkAvailable(SubscriptionGridActivity.this)) {
					Toast.makeText(SubscriptionGridActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					return;
				} else {
					Intent intent = new Intent(SubscriptionGridActivity.this, SubscriptionColumnsListActivity.class);
					intent.putExtra("qyescode", qyescode);
					intent.putExtra("sp_id", spId);
					intent.putExtra("title", cpname + "-" + columnName);
					
					startActivity(intent);
				}
			}
		});
		
		return columnNameTextView;
	}
	
	/**
	 * Chip for one form type of a company. On click it passes the form name under both typeName
	 * and thingType, and the company code under both ownerQyescode and group, together with the
	 * typecode, to ShangtanShowByGroupActivity.
	 */
	public TextView createFormItem(final String formName, final String qyescode, final String typecode) {
		TextView columnNameTextView = new TextView(this);
		columnNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		columnNameTextView.setTextColor(Color.parseColor("#cccccc"));
		columnNameTextView.setText(formName);
		columnNameTextView.setSingleLine(true);
		columnNameTextView.setBackgroundResource(R.drawable.orange_round_border_for_shangquan_column);
		columnNameTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!Utils.networkAvailable(SubscriptionGridActivity.this)) {
					Toast.makeText(SubscriptionGridActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
					return;
				} else {
					Intent intent = new Intent();
					intent.putExtra("ownerQyescode", qyescode);
					intent.putExtra("typeName", formName);
					intent.putExtra("thingType", formName);
					intent.putExtra("typecode", typecode);
					intent.putExtra("group", qyescode);
					intent.setClass(SubscriptionGridActivity.this, ShangtanShowByGroupActivity.class);
					startActivity(intent);
				}
			}
		});
		
		return columnNameTextView;
	}
	
	/**
	 * Closes the screen; the View parameter lets the method serve as a click handler.
	 */
	public void collapse(View view){
		finish();
	}
}

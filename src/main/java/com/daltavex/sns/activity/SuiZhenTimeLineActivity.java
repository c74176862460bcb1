/*
 * Reads a JSON array string from the "nodeInfo" intent extra and copies the id, formType, nodeDays
 * and nodeType of each object into a string map. It sorts the maps by nodeDays, smallest first,
 * then inflates one suizhen_item row per map into the linearLayout container. Each row shows the
 * formType and an interval label picked from the day count. An empty array only shows a toast. Any
 * exception during parsing or rendering is printed, and rows added before it stay on screen.
 */
package com.daltavex.sns.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuiZhenTimeLineActivity extends BaseActivity {
	/**
	 * Container from the suizhen_timeline layout that receives one inflated row per node, in
	 * sorted order.
	 */
	private LinearLayout linearLayout ;
	private String nodeInfo ;
	/**
	 * Holds one map per JSON object. All values are strings, so nodeDays is parsed again wherever
	 * it is compared or bucketed.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String,String>>() ;
    LinearLayout  item ;
    int j = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suizhen_timeline);
		linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
		try {
			nodeInfo = getIntent().getStringExtra("nodeInfo");
			// Throws if the extra is not a valid JSON array, which skips straight to the catch
			// block with nothing added.
			JSONArray ary = new JSONArray(nodeInfo) ;
			for(int i=0; i<ary.length(); i++){
				Map<String,String> map = new HashMap<String,String>() ;
				JSONObject obj = ary.getJSONObject(i);
				// A missing key becomes an empty string, not null. A missing nodeDays therefore
				// makes the later Integer.valueOf throw.
				map.put("id", obj.has("id")?obj.getString("id"):"") ;
				map.put("formType", obj.has("formType")?obj.getString("formType"):"") ;
				map.put("nodeDays", obj.has("nodeDays")?obj.getString("nodeDays"):"") ;
				map.put("nodeType", obj.has("nodeType")?obj.getString("nodeType"):"") ;
				list.add(map) ;
			}
			if(list!=null && list.size()>0){
				Collections.sort(list, new Comparator<Map<String, String>>(){

					@Override
					public int compare(Map<String, String> lhs,
							Map<String, String> rhs) {
						// Sorts ascending by day count. For example, nodes with 30 and 7 days
						// compare as 30 - 7 = 23, which is positive, so the 7-day node is placed
						// first.
						return Integer.valueOf(lhs.get("nodeDays"))-Integer.valueOf(rhs.get("nodeDays")) ;
					}
					
				});
				// Label each node by its follow-up interval: within a week, or the number of months
				for(Map<String,String> map:list){
					// formType becomes the row's main text, and nodeDays picks the bucket below.
					String formType = map.get("formType") ; 
					String nodeDays =  map.get("nodeDays");
					int nodeday = Integer.valueOf(nodeDays) ;
					// Day counts up to 7, including zero and negatives, use the separate nodedays
					// string with "7". Every later bucket fills node_days with a month count.
					if(nodeday<=7){
						// Inflated with no parent, so addView gives the row the container's
						// default layout params.
						LinearLayout item = (LinearLayout)getLayoutInflater().inflate(R.layout.suizhen_item, null) ;
						TextView container =  (TextView)item.findViewById(R.id.container) ;
						TextView node_Days = (TextView)item.findViewById(R.id.nodeDays) ;
						// The quoted value is passed through String.format into the resource's
						// format text.
						node_Days.setText(String.format(getResources().getString(R.string.nodedays),"7")) ;
						container.setText(formType) ;
						node_Days.setVisibility(View.VISIBLE);
						linearLayout.addView(item) ;
					}
					else if(nodeday>7 && nodeday<=30){
						LinearLayout item = (LinearLayout)getLayoutInflater().inflate(R.layout.suizhen_item, null) ;
						TextView container =  (TextView)item.findViewById(R.id.container) ;
						TextView node_Days = (TextView)item.findViewById(R.id.nodeDays) ;
						node_Days.setText(String.format(getResources().getString(R.string.node_days),"1")) ;
						container.setText(formType) ;
						node_Days.setVisibility(View.VISIBLE);
						linearLayout.addView(item) ;
					}
					else if(nodeday>30 && nodeday<=60){
						LinearLayout item = (LinearLayout)getLayoutInflater().inflate(R.layout.suizhen_item, null) ;
						TextView container =  (TextView)item.findViewById(R.id.container) ;
						TextView node_Days = (TextView)item.findViewById(R.id.nodeDays) ;
						node_Days.setText(String.format(getResources().getString(R.string.node_days),"2")) ;
						container.setText(formType) ;
						node_Days.setVisibility(View.VISIBLE);
						linearLayout.addView(item) ;
					}
					else if(nodeday>60 && nodeday<=90){
						LinearLayout item = (LinearLayout)getLayoutInflater().inflate(R.layout.suizhen_item, null) ;
						TextView container =  (TextView)item.findViewById(R.id.container) ;
						TextView node_Days = (TextView)item.findViewById(R.id.nodeDays) ;
						node_Days.setText(String.format(getResources().getString(R.string.node_days),"3")) ;
						container.setText(formType) ;
						node_Days.setVisibility(View.VISIBLE);
						linearLayout.addView(item) ;
					}
					else if(nodeday>90 && nodeday<=180){
						LinearLayout item = (LinearLayout)getLayoutInflater().inflate(R.layout.suizhen_item, null) ;
						TextView container =  (TextView)item.findViewById(R.id.container) ;
						TextView node_Days = (TextView)item.findViewById(R.id.nodeDays) ;
						node_Days.setText(String.format(getResources().getString(R.string.node_days),"6")) ;
						container.setText(formType) ;
						node_Days.setVisibility(View.VISIBLE);
						linearLayout.addView(item) ;
					}
					else{
						LinearLayout item = (LinearLayout)getLayoutInflater().inflate(R.layout.suizhen_item, null) ;
						TextView container =  (TextView)item.findViewById(R.id.container) ;
						TextView node_Days = (TextView)item.findViewById(R.id.nodeDays) ;
						node_Days.setText(String.format(getResources().getString(R.string.node_days),String.valueOf((nodeday+29)/30))) ;
						container.setText(formType) ;
						node_Days.setVisibility(View.VISIBLE);
						linearLayout.addView(item) ;
					}
				}
				
			}
			else{
			    // Reached when the array parsed but contained no objects.
			    Toast.makeText(this, "没有数据",Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
           // Any earlier failure, such as a non-numeric nodeDays, ends rendering here without any
           // message to the user.
           e.printStackTrace() ;
		}
	}
}

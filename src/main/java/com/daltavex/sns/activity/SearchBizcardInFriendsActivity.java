/*
 * Searches among friends' business cards and lists the matches grouped by initial letter. The key
 * arrives by intent, is placed in the search box and searched at once in onCreate. Later searches
 * come from the keyboard's editor action or from search(View). SearchBusinessCardAsyncTask
 * receives this activity and the search box. The public createItem rebuilds the result area under
 * sections A to Z plus "other", chosen by each entry's "pyszm". Tapping a row opens
 * BizcardShowActivity as a person card.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.SearchBusinessCardAsyncTask;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.Utils;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class SearchBizcardInFriendsActivity extends DaltavexActivity {
	private LinearLayout resultLayout;
	private Bitmap bgBitmap;
	protected int currentBackImageId = 0; 	
	/**
	 * Built once at construction from the external storage root.
	 */
	protected String fileDir = Environment.getExternalStorageDirectory() + "/shangtan_cn/backimage/";
	
	/**
	 * Reads "currentBackImage" as a string, defaulting to "0"; a non-numeric stored value makes
	 * parseInt throw NumberFormatException.
	 */
	protected int getBackImageId() { 	
		SharedPreferences sp = this.getSharedPreferences("shangtan_cn", MODE_PRIVATE);
		String temp = sp.getString("currentBackImage", "0");
		return Integer.parseInt(temp);
	}

	public void onDestroy() {
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}
	
	private EditText searchEditText;
    private LinearLayout searchLayout;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_friend);
	
		searchEditText = (EditText)findViewById(R.id.search_edittext);	
		resultLayout = (LinearLayout)findViewById(R.id.resultLayout);
		
		String key = getIntent().getStringExtra("key");
		// The intent's key fills the box before the listener is attached, so it is what the user
		// sees and can edit.
		searchEditText.setText(key);
		
		searchLayout = (LinearLayout)findViewById(R.id.searchLayout);
		searchEditText = (EditText)findViewById(R.id.search_edittext);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchLayout.clearFocus();
				// Unlike the business card search screen, a blank key here shows a toast before
				// the keyboard is hidden.
				if(v.getText() == null || "".equals(v.getText().toString().trim()))
					Toast.makeText(SearchBizcardInFriendsActivity.this, getResources().getString(R.string.input_key), Toast.LENGTH_SHORT).show();
				else {
					String key = v.getText().toString();
					search(key);
				}
				InputMethodManager imm = (InputMethodManager) 
    					getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(v
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}
		});
        
		// This first search skips the blank-key check that the keyboard and button paths apply;
		// only the network is checked.
		search(key);
	}	
	
	

	public void search(View v) {
		searchLayout.clearFocus();
		if(searchEditText.getText() == null || "".equals(searchEditText.getText().toString().trim()))
			Toast.makeText(this, this.getResources().getString(R.string.input_key), Toast.LENGTH_SHORT).show();
		else {
			String key = searchEditText.getText().toString();
			search(key);
		}
		// The keyboard is hidden only when some view has focus, since the window token comes from
		// that view.
		if(getCurrentFocus()!=null){
			InputMethodManager imm = (InputMethodManager) 
					getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void search(String key) {
		if(!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
			return ;
		}
		
		// The search box goes to the task together with the key.
		SearchBusinessCardAsyncTask asyncTask = new SearchBusinessCardAsyncTask(this, key, searchEditText);
		asyncTask.execute();		
	}
	
	public void createItem(List<Map<String, String>> list) {
		resultLayout.removeAllViews();
		if(list.size() ==0) {
			TextView tv = new TextView(this);
    		tv.setText(this.getResources().getString(R.string.no_this_man));
    		resultLayout.addView(tv);	
		}else {
			// one hidden section per initial letter; sections are shown once they get an entry
			String[] capital2 = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
					"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
					"X", "Y", "Z", "other"};
			// All 27 sections are added hidden and tagged with their label, so entries can find
			// their section by tag and only sections that receive an entry become visible.
			for(String s : capital2) {
				LinearLayout capitalLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.capital, null);
				capitalLayout.setTag(s);
	    		((TextView)capitalLayout.getChildAt(0)).setText(s);
	    		resultLayout.addView(capitalLayout);
	    		capitalLayout.setVisibility(View.GONE);
			}
			
			for(final Map<String, String> m : list){
				String capital =  m.get("pyszm");
				LinearLayout capitalLayout = null;
				// A "pyszm" matching no section tag, such as lowercase "b" or "#", puts the entry
				// under "other"; "B" goes under B.
				if(resultLayout.findViewWithTag(capital) == null)
					capitalLayout = (LinearLayout)resultLayout.findViewWithTag("other");
				else
					capitalLayout = (LinearLayout)resultLayout.findViewWithTag(capital);
				capitalLayout.setVisibility(View.VISIBLE);
	             LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.item_friend, null); 
	             ImageView img = (ImageView)layout.findViewById(R.id.head);
	             // A new FinalBitmap is created per row; the default head shows while loading and
	             // on failure, and the icon is drawn at 42 by 42.
	             FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
	             String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(m.get("qyescode"), m.get("loginId"));
	             fb.configLoadfailImage(R.drawable.myhead);
	             fb.configLoadingImage(R.drawable.myhead);
	             fb.display(img, head_url, 42, 42);
	             TextView nameTextView = (TextView)layout.findViewById(R.id.name);
	             nameTextView.setText(m.get("name"));
	             TextView cpnameTextView = (TextView)layout.findViewById(R.id.cpname);
	             // The company name line is hidden in this list.
	             cpnameTextView.setVisibility(View.GONE);
	             capitalLayout.addView(layout);
	             // The row's tag holds its login id, which the click reads as fLoginId, while
	             // qyescode comes from the captured map entry.
	             layout.setTag(m.get("loginId"));
	             layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SearchBizcardInFriendsActivity.this, BizcardShowActivity.class);
	        			intent.putExtra("fLoginId", v.getTag().toString());
	        			intent.putExtra("fQyescode", m.get("qyescode"));
	        			intent.putExtra("bizcard_type", "person_bizcard");
	        			startActivity(intent);
					}
				});
	         }
		}
	}
}

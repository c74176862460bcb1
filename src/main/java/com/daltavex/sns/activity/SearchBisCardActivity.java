/*
 * Searches business cards by keyword and shows the matches as rows. A search starts from the
 * keyboard's editor action or from search(View), and each starts SearchBusinessCardAsyncTask2 with
 * this activity. The public createItemOfBisCard takes a list of string maps and rebuilds the
 * result list from it. Each row shows a head icon and name, and its button's label and action
 * depend on the entry's "status". Tapping a head opens BizcardShowActivity for that login id.
 */
package com.daltavex.sns.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.FavoriteCardAsyncTask;
import com.daltavex.sns.async.InviteFriendAsyncTask;
import com.daltavex.sns.async.SearchBusinessCardAsyncTask2;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

public class SearchBisCardActivity extends BaseActivity{
	private LinearLayout linearLayout;
	private Bitmap bgBitmap;
    private EditText searchEditText;
    public LinearLayout searchLayout;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_biscard);	
		searchLayout = (LinearLayout)findViewById(R.id.searchLayout);
		searchEditText = (EditText)findViewById(R.id.search_edittext);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchLayout.clearFocus();
				// A blank or whitespace-only key starts no search and shows no message; a
				// non-blank key is sent untrimmed, unlike search(View), which trims it.
				if(v.getText() != null && !"".equals(v.getText().toString().trim())) {
					String key = v.getText().toString();
					search(key);
				}
				InputMethodManager imm = (InputMethodManager) 
    					getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(v
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Returning true consumes every editor action, and the keyboard is hidden even
				// when no search ran.
				return true;
			}
		});     
		
		linearLayout = (LinearLayout)findViewById(R.id.layout);
	}
	
	private void search(String key) {
		if(!Utils.networkAvailable(this)) {
			Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
			return ;
		}
		
		SearchBusinessCardAsyncTask2 asyncTask = new SearchBusinessCardAsyncTask2(this, key);
		asyncTask.execute();		
	}

	public void onDestroy() {
		if (bgBitmap != null && !bgBitmap.isRecycled()) {
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}
	
	/**
	 * WidgetUtil decides whether the field counts as empty; if not, the key is trimmed before the
	 * network check and the task.
	 */
	public void search(View v){
		if(WidgetUtil.isEditTextNull(searchEditText))
			Toast.makeText(this, this.getResources().getString(R.string.input_key), Toast.LENGTH_SHORT).show();
		else {
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
				return;
			}
			
			SearchBusinessCardAsyncTask2 task = new SearchBusinessCardAsyncTask2(this
										, searchEditText.getText().toString().trim());
			task.execute();				
		}
	}
	
	public void createItemOfBisCard(List<Map<String, String>> list) {
		// All earlier rows are removed first, so each call replaces the previous results instead
		// of appending.
		linearLayout.removeAllViews();
		// An empty list yields a single no-match text line and no rows.
		if(list.size() ==0) {
			TextView tv = new TextView(this);
    		tv.setText(this.getResources().getString(R.string.no_this_man));
    		linearLayout.addView(tv);	
		}else {
			 for(final Map<String, String> m : list){
	             RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.item_friend2, null); 
	             // Held in a final local so the head click listener can read it after the loop
	             // moves on.
	             final String loginid = m.get("loginId");	             
	             String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(m.get("cpcode"), loginid);
	             ImageView img = (ImageView)layout.findViewById(R.id.head);      
	             img.setClickable(true);
	             img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("accountId", loginid);
						intent.putExtra("showMore", "yes");
						intent.putExtra("showFavBtn", "yes");
						intent.putExtra("fLoginId", loginid);
						intent.putExtra("fQyescode", m.get("cpcode"));
						intent.setClass(SearchBisCardActivity.this, BizcardShowActivity.class);
						startActivity(intent);
					}
				});
	             // A new FinalBitmap is created for every row with the same settings: 2097152 is
	             // 2×1024×1024 and 20971520 is 20×1024×1024. The default head is shown when
	             // loading fails, and the icon is drawn at 50 by 50.
	             FinalBitmap fb = FinalBitmap.create(this, QyesApp.getCacheDir(), 2097152, 20971520, 2);
	             fb.configLoadfailImage(R.drawable.myhead);
	             fb.display(img, head_url, 50, 50);
	             TextView nameTextView = (TextView)layout.findViewById(R.id.name);
	             nameTextView.setText(m.get("name"));
	             // Status "1" makes the button start FavoriteCardAsyncTask, "2"
	             // InviteFriendAsyncTask, and "3" open the card. Any other value leaves the button
	             // as the layout defines it, with no listener set here.
	             if("1".equals(m.get("status"))){
	            	 Button btn = (Button)layout.findViewById(R.id.operation);
	            	 btn.setText(this.getResources().getString(R.string.collect_ta));
	            	 // The login id rides on the button's tag so the shared listener code reads it
	            	 // from the clicked view.
	            	 btn.setTag(loginid);
	            	 btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The clicked button itself goes to the task along with the id.
							FavoriteCardAsyncTask task = new FavoriteCardAsyncTask(SearchBisCardActivity.this, (Button)v, v.getTag().toString());
							task.execute();
						}
					});
	             }else if("2".equals(m.get("status"))){
	            	 Button btn = (Button)layout.findViewById(R.id.operation);
	            	 btn.setText(this.getResources().getString(R.string.bizcard_invite));
	            	 btn.setTag(loginid);
	            	 btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							InviteFriendAsyncTask task = new InviteFriendAsyncTask(SearchBisCardActivity.this,  (Button)v, v.getTag().toString());
							task.execute();
						}
					});
	            	 
	             }else if("3".equals(m.get("status"))){
	            	 Button btn = (Button)layout.findViewById(R.id.operation);
	            	 btn.setText(this.getResources().getString(R.string.view_card));
	            	 btn.setTag(loginid);
	            	 btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the card with accountId from the tag but without the showMore
							// and showFavBtn extras that a head click adds.
							Intent intent = new Intent(SearchBisCardActivity.this, BizcardShowActivity.class);
							intent.putExtra("accountId",  v.getTag().toString());
							intent.putExtra("fLoginId", loginid);
							intent.putExtra("fQyescode", m.get("cpcode"));
							startActivity(intent);
						}
					});
	             }
	             linearLayout.addView(layout);
	         }	
		}
	}	
}

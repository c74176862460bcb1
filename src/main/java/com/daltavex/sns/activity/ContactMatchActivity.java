/*
 * Two on and off switches, one for automatic contact matching and one for allowing search by
 * phone. Each switch is an ImageView whose ball image and Yes and No indicator images show the
 * state. The state is held in QyesApp statics as "1" for on and "2" for off. onCreate restores
 * both switches from those statics. A click flips the switch, updates the static, and sends the
 * new value to the server through changeConfig on a background thread.
 */
package com.daltavex.sns.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
* 功能：通讯录匹配
*/
public class ContactMatchActivity extends BaseActivity {

	private Bitmap bgBitmap;
	private String url = null;
	
	private ImageView autoContactMatch = null;
	private ImageView autoContactMatchOfYes = null;
	private ImageView autoContactMatchOfNo = null;
	private ImageView aollowContactSearch = null;
	private ImageView aollowContactSearchOfYes = null;
	private ImageView aollowContactSearchOfNo = null;

	@Override
	protected void onDestroy() {
		// Recycles the bitmap only when one is set and not already recycled, and does so before
		// super.onDestroy.
		if(bgBitmap != null && !bgBitmap.isRecycled()){
			bgBitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_match);
		autoContactMatch = (ImageView) this.findViewById(R.id.autoContactMatch);
		autoContactMatchOfYes = (ImageView) this.findViewById(R.id.autoContactMatchOfYes);
		autoContactMatchOfNo = (ImageView) this.findViewById(R.id.autoContactMatchOfNo);
		autoContactMatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Yes indicator's visibility is the switch state: VISIBLE turns it off and
				// sends "2", INVISIBLE turns it on and sends "1", and GONE matches neither branch,
				// so the click does nothing.
				if(autoContactMatchOfYes.getVisibility() == View.VISIBLE){
					autoContactMatch.setImageResource(R.drawable.ball_parent_off);
					autoContactMatchOfYes.setVisibility(View.INVISIBLE);
					autoContactMatchOfNo.setVisibility(View.VISIBLE);
					// "autoMatchcContacts" is the setting key sent to the server, spelled as
					// written here.
					changeConfig("autoMatchcContacts", "2");
					QyesApp.autoMatchContact = "2";
				} else if(autoContactMatchOfYes.getVisibility() == View.INVISIBLE){
					autoContactMatch.setImageResource(R.drawable.ball_parent_on);
					autoContactMatchOfYes.setVisibility(View.VISIBLE);
					autoContactMatchOfNo.setVisibility(View.INVISIBLE);
					changeConfig("autoMatchcContacts", "1");
					QyesApp.autoMatchContact = "1";
				}
			}
			
		});
		aollowContactSearch = (ImageView) this.findViewById(R.id.aollowContactSearch);
		aollowContactSearchOfYes = (ImageView) this.findViewById(R.id.aollowContactSearchOfYes);
		aollowContactSearchOfNo = (ImageView) this.findViewById(R.id.aollowContactSearchOfNo);
		aollowContactSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same toggle for phone search, sent under the key "allowSearchPhone".
				if(aollowContactSearchOfYes.getVisibility() == View.VISIBLE){
					aollowContactSearch.setImageResource(R.drawable.ball_parent_off);
					aollowContactSearchOfYes.setVisibility(View.INVISIBLE);
					aollowContactSearchOfNo.setVisibility(View.VISIBLE);
					changeConfig("allowSearchPhone", "2");
					QyesApp.allowSearchPhone = "2";
				} else if(aollowContactSearchOfYes.getVisibility() == View.INVISIBLE){
					aollowContactSearch.setImageResource(R.drawable.ball_parent_on);
					aollowContactSearchOfYes.setVisibility(View.VISIBLE);
					aollowContactSearchOfNo.setVisibility(View.INVISIBLE);
					changeConfig("allowSearchPhone", "1");
					QyesApp.allowSearchPhone = "1";
				}
			}
			
		});
		// Restores the displayed state from the statics; a value other than "1" or "2" leaves the
		// layout's default images and visibilities.
		if(QyesApp.autoMatchContact.equals("1")){
			autoContactMatch.setImageResource(R.drawable.ball_parent_on);
			autoContactMatchOfYes.setVisibility(View.VISIBLE);
			autoContactMatchOfNo.setVisibility(View.INVISIBLE);
		} else if(QyesApp.autoMatchContact.equals("2")){
			autoContactMatch.setImageResource(R.drawable.ball_parent_off);
			autoContactMatchOfYes.setVisibility(View.INVISIBLE);
			autoContactMatchOfNo.setVisibility(View.VISIBLE);
		}
		if(QyesApp.allowSearchPhone.equals("1")){
			aollowContactSearch.setImageResource(R.drawable.ball_parent_on);
			aollowContactSearchOfYes.setVisibility(View.VISIBLE);
			aollowContactSearchOfNo.setVisibility(View.INVISIBLE);
		} else if(QyesApp.allowSearchPhone.equals("2")){
			aollowContactSearch.setImageResource(R.drawable.ball_parent_off);
			aollowContactSearchOfYes.setVisibility(View.INVISIBLE);
			aollowContactSearchOfNo.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 修改用户配置信息
	 * @param key
	 * @param value
	 */
	private void changeConfig(final String key, final String value){
		// Each call starts a new thread so the network request stays off the UI thread; the switch
		// and the QyesApp static are already updated before the request runs, whatever its result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = WebsiteServiceInvoker.synUserSetting(key, value);
					if (response != null) {
						// The response body is read to a string and discarded; any exception is
						// only printed.
						EntityUtils.toString(response.getEntity());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

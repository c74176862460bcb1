package com.daltavex.sns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.frame.MyPreferences;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.map.MyMapLocate;
import com.daltavex.sns.map.PoiAroundSearchActivity;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import com.amap.api.location.AMapLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements OnOptionsSelectedLinstener,SensorEventListener{
	
	public LinearLayout alarmLayout,attachImgLayout;
	public LinearLayout attachmentLayout;
	public HorizontalScrollView imgScroll;
	private LinearLayout locationLayout;
	private LinearLayout inputLayout;
	public RelativeLayout audioLayout;
	public ImageButton audioBtn;
	private PopupWindow popupWindow;
	public View valueview;
	private RelativeLayout recordLayout;
	private List<TextView>  locationTextViewListOfWorkflow;
	private Map<String, String> m;
	public String fid;
	public String qyescode;
	public String formType;
	public List<Bitmap> recycleBitmapList=new ArrayList<Bitmap>();
	public PopupWindow selectPopupWindow=null;
	public boolean flag=false;
	//用于存储用户添加附件的数据。
	private List<Map<String, String>> attachList = new ArrayList<Map<String, String>>();
	//选中的receiver信息。
	public JSONArray receiverInfo=new JSONArray();
	public TextView locationTextView;
	/**
	 * Holds 0 (not locating), 1 (locating), 2 (located) or 3 (failed or stopped); the locate
	 * button stays disabled while the value is 1.
	 */
	private int locate_status=0;//0 = explicit not locating; 1= locating;2=locate ok;3=error or stopped by user;
	
	private void createImgItemOfField4Edit(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);
		((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.setTag(path);
		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = ((LinearLayout)itemLayouyt.getParent());
						parent.removeView(itemLayouyt);
					}
				});
		((LinearLayout)valueview).addView(itemLayouyt);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}
	
	private void createImgItemOfField(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);
		((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.setTag(path);
		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						LinearLayout parent = ((LinearLayout)itemLayouyt.getParent());
						parent.removeView(itemLayouyt);
					}
				});
		((LinearLayout)valueview).addView(itemLayouyt);
		valueview.setFocusable(true);
		valueview.requestFocus();
	}
	private void createImgItem(String path) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.item_img, null);
		Bitmap bm = Utils.createThumbnail(path, 100);
		recycleBitmapList.add(bm);
		((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						attachImgLayout.removeView(itemLayouyt);
						if (attachImgLayout.getChildCount() == 0) {
							imgScroll.setVisibility(View.GONE);
						}
					}
				});
		itemLayouyt.setTag(path);
		attachImgLayout.addView(itemLayouyt);
		imgScroll.setVisibility(View.VISIBLE);
	}
	public void setReceivers(List<Map<String,String>> people) {
		JSONArray jsonArray=new JSONArray();
		// Receivers are collected only when the list holds more than one entry; a list of zero or
		// one leaves receiverInfo empty, which greys out the send button below.
		if(people.size()>1){
			for (Map<String, String> map : people) {
				// Only entries whose "selected" value is exactly the string "true" become
				// receivers; empty maps and maps with no "selected" key are skipped.
				if(!map.isEmpty()&&map.containsKey("selected")&&"true".equals(map.get("selected"))){
					try {
						JSONObject json=new JSONObject();
						json.put("tLoginId", map.get("tLoginId"));
						json.put("tQyescode", map.get("tQyescode"));
						json.put("loginId", map.get("loginId"));
						json.put("qyescode", map.get("qyescode"));
						json.put("name", map.get("name"));
						json.put("deptId", map.get("deptId"));
						json.put("type", map.get("type"));
						json.put("pyszm", map.get("pyszm"));
						json.put("position", map.get("position"));
						jsonArray.put(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}	
			}
		}
		// The previous selection is always replaced, never merged, so a call with no selected
		// people clears every receiver.
		receiverInfo=jsonArray;
		if(receiverInfo.length()>0){
			((TextView)findViewById(R.id.send_btn)).setTextColor(Color.WHITE);
			findViewById(R.id.send_btn).setBackgroundResource(R.drawable.btn_new_friends_bg);
		}else{
			((TextView)findViewById(R.id.send_btn)).setTextColor(Color.parseColor("#808080"));
			findViewById(R.id.send_btn).setBackgroundResource(R.drawable.people_selected_border);
		}
	}
	
	protected void onPause() {
		super.onPause();
		// The proximity listener is unregistered when the screen pauses, so no mode switching or
		// replay happens while the activity is in the background.
		_sensorManager.unregisterListener(this); 
		Utils.stopPlayAudio();
	};
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && selectPopupWindow != null
				&& selectPopupWindow.isShowing()) {

			FormService formservice = new FormService(this);
			Map<String, String> map = formservice.getFormByIdAndQyescode(fid,qyescode);
			// A flag of "1" or "2" on the stored form means the form type has to be updated or
			// added again before the back key dismisses the selection popup.
			String falg = map.get("flag");
			if(falg != null && ( falg.equals("2") || falg.equals("1"))) {
				updateOrAddFormType(null, map);
			}

		}
		// While the guide popup is still showing above its anchor, back closes it and marks this
		// screen as guided instead of leaving the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
			if(popupWindow.isAboveAnchor()) {
				popupWindow.dismiss();
				popupWindow = null;
				MyPreferences.setIsGuided(getApplicationContext(), getClass().getName());
				
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else if(keyCode == KeyEvent.KEYCODE_BACK && recordLayout.getVisibility() == View.VISIBLE) {
			recordLayout.setVisibility(View.GONE);
		}else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	//得到上传的返回值，并添加到相应的view中。
	/**
	 * 保存相关数据到Map里，再加Tag保存到LayOut里，点x，便移除Map数据。
	 */
	public void addResult(String fileid,String filePath,String cloudPath,String fileNum,String cloudType,final int flag,int timeLong) {
		// The display name is the text after the last underscore, so "123_report.pdf" is shown as
		// "report.pdf"; a path with no underscore keeps the whole path, because lastIndexOf
		// returns -1 and substring then starts at 0.
		String filename = filePath.substring(filePath.lastIndexOf("_")+1);
		// Flags 1, 2 and 3 fill the form field held in valueview (image, file, audio); any other
		// flag adds a note-level attachment to attachList and to the attachment areas.
		if(flag == 1){
			// An upload result with a null or blank fileNum is dropped, and nothing is shown for
			// it.
			if(fileNum!=null&&!"".equals(fileNum.trim())){
				final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
					.inflate(R.layout.item_img, null);
				Bitmap bm = Utils.createThumbnail(filePath, 100);
				((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
				@SuppressWarnings("unchecked")
				final List<Map<String,String>> list =(List<Map<String, String>>) valueview.getTag();//用于存放所有图片附件集合。
				final Map<String,String> m = new HashMap<String, String>();
				m.put("fileNum", fileNum);
				m.put("cloudPath", cloudPath);
				m.put("cloudType", cloudType);
				m.put("localPath", filePath);
				list.add(m);//保存数据集合。
				itemLayouyt.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The same map instance is removed that was added above, so
								// deleting one image never removes a different entry that has
								// equal values.
								list.remove(m);
								((LinearLayout)valueview).removeView(itemLayouyt);
							}
						});
				((LinearLayout)valueview).addView(itemLayouyt);
				valueview.setFocusable(true);
				valueview.requestFocus();
			}
		}else if(flag == 2){
			if(fileNum!=null&&!"".equals(fileNum.trim())){
				final LinearLayout itemLayout = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.item_attachment, null);
				((TextView) itemLayout.findViewById(R.id.name)).setText(filename);
				@SuppressWarnings("unchecked")
				final List<Map<String,String>> list =(List<Map<String, String>>) valueview.getTag();
				final Map<String,String> m = new HashMap<String, String>();
				m.put("fileNum", fileNum);
				m.put("cloudPath", cloudPath);
				m.put("cloudType", "file");
				m.put("localPath", filePath);
				list.add(m);//保存数据集合。
				itemLayout.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								list.remove(m);
								((LinearLayout)valueview).removeView(itemLayout);
							}
						});
				((LinearLayout)valueview).addView(itemLayout);
				valueview.setFocusable(true);
				valueview.requestFocus();
			}
		}else if(flag == 3){
			if(fileNum!=null&&!"".equals(fileNum.trim())){
				final Map<String,String> m = new HashMap<String, String>();
				m.put("fileNum", fileNum);
				m.put("cloudPath", cloudPath);
				m.put("cloudType", "audio");
				m.put("localPath", filePath);
				((ImageButton)valueview).setTag(m);//保存数据集合。
				final RelativeLayout parent = (RelativeLayout)valueview.getParent();
				parent.setVisibility(View.VISIBLE);
				Utils.bindAudioPlayer(((ImageButton)valueview), filePath, this);
				parent.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Clearing the tag is what marks the field as empty; the layout is
								// only hidden with INVISIBLE, so it keeps its space in the form.
								parent.findViewById(R.id.value).setTag(null);
								parent.setVisibility(View.INVISIBLE);
								// The parent's tag holds the MediaPlayer only while playback is
								// bound, so a recording that is still playing is stopped when it
								// is deleted.
								Object play_object = parent.getTag();
								if(play_object!=null){
									MediaPlayer mp = (MediaPlayer)play_object;
									mp.stop();
								}
							}
						});
				valueview.setFocusable(true);
				valueview.requestFocus();
			}
		} else{
			Map<String, String> map = new HashMap<String, String>();
			map.put("path", cloudPath);
			map.put("name", filename);
			map.put("fileNum", fileNum);
			map.put("localPath", filePath);
			map.put("attachSize", String.valueOf(new File(filePath).length()));
			String type = "2";
			// The extension check ignores case, so "PHOTO.JPG" is type "1" (image); every other
			// extension is type "2".
			if (filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".gif")) {
				type = "1";
			}
			map.put("type", type);
			// The "$" prefix lets the delete handlers find this entry through containsValue
			// without matching a plain id or fileNum value that happens to be equal.
			map.put("fileid", "$"+fileid);
			map.put("id", fileid);
			map.put("timeLong", String.valueOf(timeLong));
			attachList.add(map);
			if(filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".gif")) {
				final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
						.inflate(R.layout.item_img, null);
				Bitmap bm = Utils.createThumbnail(filePath, 100);
				((ImageView)itemLayouyt.findViewById(R.id.img)).setImageBitmap(bm);
				attachImgLayout.addView(itemLayouyt);
				imgScroll.setVisibility(View.VISIBLE);
				itemLayouyt.findViewById(R.id.del).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								attachImgLayout.removeView(itemLayouyt);
								if (attachImgLayout.getChildCount() == 0) {
									imgScroll.setVisibility(View.GONE);
								}
								for (Map<String, String> map : attachList) {
									if(map.containsValue("$"+fileid)) {
										// Removing inside a for-each is only correct because of
										// the break right after it; continuing the loop would
										// throw ConcurrentModificationException.
										attachList.remove(map);
										break;
									}
								}
							}
						});

			} else {//amr格式的有录音的秒数。
				// A timeLong of -1 means there is no recording length, so such an .amr file is
				// shown as an ordinary file attachment and not in the audio player.
				if(filePath.toLowerCase().endsWith(".amr") && timeLong != -1){
					audioLayout.setVisibility(View.VISIBLE);
					audioBtn.setVisibility(View.VISIBLE);
					Utils.bindAudioPlayer(audioBtn, filePath, this);
					audioLayout.findViewById(R.id.del).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									audioLayout.setVisibility(View.GONE);
									Object play_object = audioLayout.getTag();
									if(play_object!=null){
										MediaPlayer mp = (MediaPlayer)play_object;
										mp.stop();
									}
									for (Map<String, String> map : attachList) {
										if(map.containsValue("$"+fileid)) {
											attachList.remove(map);
											break;
										}
									}
								}
							});
				}else{
					final LinearLayout layout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.item_attachment, null);
					Button delBtn = (Button) layout.findViewById(R.id.del);
					delBtn.setTag(layout);
					delBtn.setVisibility(View.VISIBLE);
					delBtn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The delete button's tag holds its own row, which lets one listener
							// remove the right row.
							attachmentLayout.removeView((View)(v.getTag()));
						}
					});
					((TextView) layout.findViewById(R.id.name)).setText(filename);
					// New file attachments are inserted at index 0, so the newest one is shown
					// first.
					attachmentLayout.addView(layout, 0);
				}
			}
		}
	}
	public void addAttachment(View v) {
		Utils.stopPlayAudio();
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}
		Intent intent = new Intent(this, FileActivity.class);
		startActivityForResult(intent, 100);
	}
	public void locate(View v) {
		Utils.stopPlayAudio();
		locate(0);
	}
	/**
	 * Type 0 opens the point-of-interest picker and passes the location views to it through the
	 * application object; any other type locates directly with the map SDK.
	 */
	private void locate(int type) {
		if (type == 0) {
			Intent intent = new Intent(this, PoiAroundSearchActivity.class);
			intent.putExtra("fromCreateNoteActivity", true);
			View[] views = {locationLayout,locationTextView};
			((QYESApplication)this.getApplication()).setParameter4transferActivity(views);
			startActivityForResult(intent, 2501);
		} else {
			// With no network the user is only warned; locating still starts.
			if (!Utils.networkAvailable(CreateNoteActivity.this)) {
				Toast.makeText(CreateNoteActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
			}
			MyMapLocate l_locate = new MyMapLocate(this,false) {
				@Override
				public void onLocateionReady() {
					locate_status = 1;
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(false);
				}
				@Override
				public void onLocationOK(AMapLocation location) {
					locationLayout.setVisibility(View.VISIBLE);
					locationTextView.setVisibility(View.VISIBLE);
					// The "desc" text from the location extras is shown, while the tag stores
					// "desc:longitude,latitude", which is the value read back when the note is
					// saved.
					locationTextView.setText(location.getExtras().getString("desc"));
					Double longitude=location.getLongitude();
					Double latitude=location.getLatitude();
					locationTextView.setTag(location.getExtras().getString("desc") + ":"+longitude+","+latitude);
					String type = formType;
					// Forms of type "1" keep the location only in the tags and text of the
					// workflow fields; the note's own location row stays hidden.
					if (type != null && "1".equals(type)) {
						locationLayout.setVisibility(View.GONE);
						locationTextView.setVisibility(View.GONE);
					}
					for (TextView tv : locationTextViewListOfWorkflow) {
						tv.setTag(location.getExtras().getString("desc") + ":"+longitude+","+latitude);
						tv.setText(location.getExtras().getString("desc"));
					}
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					// Locating stops after the first fix, so this callback runs once for each
					// locate request.
					locate_status = 2;
					this.stopLocation();
				}
				
				@Override
				public void onLocationError() {
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
					this.stopLocation();
					locate_status = 3;
				}
				@Override
				public void onStopLocationByHandler() {
					((Button) getActivity().findViewById(R.id.locatebtn)).setEnabled(true);
					Toast.makeText(CreateNoteActivity.this, R.string.locate_failed, Toast.LENGTH_SHORT).show();
					this.stopLocation();
					locate_status = 3;
				}
			};
			
			l_locate.startLocation(5000,10,10000);
		}
	}
	
	private void buildForm4Edit(List<Map<String, String>> list,String attachStr,String location,String alarmStr) throws JSONException {
		// The literal string "null" is treated the same as a missing location or alarm value.
		if(location != null && !"".equals(location) && !"null".equals(location)) {
			// Stored locations may carry " : " separators, which are stripped before parsing; the
			// tag keeps the raw string.
			String s = location.replace(" : ", "");
			String locationValue = WidgetUtil.parseLocationValue(s)[0];
			locationTextView.setText(locationValue);
			locationTextView.setTag(location);
			locationTextView.setVisibility(View.VISIBLE);
			((View)locationTextView.getParent()).setVisibility(View.VISIBLE);
		} else {
			locationTextView.setVisibility(View.GONE);
			((View)locationTextView.getParent()).setVisibility(View.GONE);
		}
		if(alarmStr != null && !"".equals(alarmStr) && !"null".equals(alarmStr)){
			JSONArray alarmJsonArray = new JSONArray(alarmStr);
			// An empty alarm array hides the alarm section, just as a missing value does.
			if(alarmJsonArray.length() == 0) {
				alarmLayout.setVisibility(View.GONE);
			} else {
				for(int i = 0;i< alarmJsonArray.length();i++){
					JSONObject jsonObj = alarmJsonArray.getJSONObject(i);
					createAlarmItem(jsonObj);
					
				}
			}
		}else{
			alarmLayout.setVisibility(View.GONE);
		}

		WidgetUtil.createComponent4Edit(list, inputLayout, this,qyescode);
		WidgetUtil.createAttachment4Edit(attachStr, this, attachImgLayout, attachmentLayout,qyescode);
	}

	
	private float f_proximiny = 0.0f;
	private SensorManager _sensorManager = null;
	private Sensor mProximiny = null;
	private AudioManager audioManager = null;
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		f_proximiny = event.values[0];		
		// A reading at the sensor's maximum range means nothing is near, so audio plays through
		// the speaker; a closer reading switches to earpiece mode and replays the audio from the
		// start.
		if(f_proximiny>=mProximiny.getMaximumRange()){
			audioManager.setMode(AudioManager.MODE_RINGTONE);
		}else{
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			Utils.replayAudio();
		}
	}

}

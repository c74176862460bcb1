/*
 * Builds an editable form for the user's enterprise profile from field descriptions sent by the
 * website, then saves the edited values back. onCreate fetches the field list and the saved values
 * in the background, then adds one row per field: a text box, a date field or a picture strip.
 * Picking images goes through onActivityResult into createImgItem, which shows each image and
 * starts its upload through uploadPic2. The done button copies every row's value into the shared
 * info object and posts it. falgImgLayout records which picture strip the next picker result
 * belongs to.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.service.SyncNoteService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteFileServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WanshanOrgActivity extends Activity {

	/**
	 * Request code for the picker result that returns a "path_list" of image paths;
	 * onActivityResult matches it.
	 */
	public static final int GALLERY_REQUEST_CODE = 400;

	/**
	 * Request code for the result whose image is read from picPath.
	 */
	public static final int PICTURES_REQUEST_BY_INTENT_CODE = 1000;

	/**
	 * Static path given to choosePicDialog and read back in onActivityResult; it is null until
	 * set.
	 */
	public static String picPath = null;

	String cachePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/shangtan_cn/ImgCache4Universal";

	private Activity mActivity;
	private TextView done;
	private LinearLayout container;
	/**
	 * Saved values keyed by field name, parsed from the server's "info" string. Picture values are
	 * JSON arrays stored as strings. The save handler creates it empty when the server sent none.
	 */
	private JSONObject info;

	/**
	 * Field descriptions with the keys name, label and type. The background task fills them in
	 * server order, and onPostExecute turns each one into a row.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	/**
	 * Picture strip whose add button was last tapped; images returned to onActivityResult are
	 * appended here.
	 */
	private LinearLayout falgImgLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wanshanorg);
		mActivity = this;
		container = (LinearLayout) findViewById(R.id.container);
		done = (TextView) findViewById(R.id.done);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			private HttpResponse httpRe;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(mActivity);
				progressDialog.setMessage(getResources().getString(
						R.string.help_text_waitting));
				progressDialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {

					// doInBackground always returns null, so onPostExecute always builds rows from
					// list. A failed request or parse leaves list short or empty, and an empty
					// list shows the fallback toast.
					httpRe = WebsiteServiceInvoker.getUserEnterpriseInfo();
					if (HttpUtil.isAvaliable(httpRe)) {
						String result = EntityUtils.toString(httpRe.getEntity());
						JSONObject object = new JSONObject(result);
						// The payload is expected as {"result":true,"content":{...}}, where
						// "infoMeta" and "info" are JSON text held in strings, so each is parsed a
						// second time.
						if (object.getBoolean("result")) {
							object = object.getJSONObject("content");
							String infoMeta = object.getString("infoMeta");
							JSONArray ary = new JSONArray(infoMeta);
							
							if(!object.isNull("info")){
								String str = object.getString("info");
								// info is assigned on the background thread and later read on the
								// UI thread in onPostExecute and the save handler.
								info = new JSONObject(str);
							}
							
							for (int i = 0; i < ary.length(); i++) {
								// Reuses object for each entry. getString throws on a missing
								// name, label or type, and the outer catch then ends the loop,
								// keeping only the entries added before it.
								object = ary.optJSONObject(i);

								Map<String, String> map = new HashMap<String, String>();
								map.put("name", object.getString("name"));
								map.put("label", object.getString("label"));
								map.put("type", object.getString("type"));
								list.add(map);

							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				if (null == result) {
					if (null != list && list.size() > 0) {

						for (int i = 0; i < list.size(); i++) {
							final Map<String, String> map = list.get(i);
							String type = map.get("type");
							final String name = map.get("name");
							String label = map.get("label");

							View item;

							// Any type other than "string" or "date" gets a picture row. On save,
							// only the types string, date and picture are written back into info.
							if (type.equals("string")) {
								item = mActivity.getLayoutInflater().inflate(
										R.layout.wanshanorg_string, null);

								final EditText et = (EditText) item.findViewById(R.id.name_edit);
								if(info!=null && !info.isNull(name)){
									try {
										String str = info.get(name).toString();
										// Skips a stored value whose text is the literal word
										// null.
										if(!str.equals("null")){
											et.setText(str);
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

							} else if (type.equals("date")) {
								item = mActivity.getLayoutInflater().inflate(
										R.layout.wanshanorg_date, null);

								TextView view = (TextView) item
										.findViewById(R.id.name_tv);
								final TextView et = (TextView) item
										.findViewById(R.id.name_edit);
								
								if(info!=null && !info.isNull(name)){
									try {
										// The stored value is shown exactly as saved, whatever its
										// date format.
										et.setText(info.get(name).toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								et.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The picker opens on today's date, not on the date
										// already in the field.
										Calendar c = Calendar.getInstance();
										Dialog dialog = new DatePickerDialog(
												mActivity,
												AlertDialog.THEME_HOLO_LIGHT,
												new DatePickerDialog.OnDateSetListener() {

													@Override
													public void onDateSet(
															DatePicker dp,
															int year,
															int month,
															int dayOfMonth) {

														// DatePicker months are zero-based, so month index 2
														// and day 5 are written after the year as "-3-5",
														// with no zero padding.
														et.setText(year + "-"
																+ (month + 1)
																+ "-" + dayOfMonth);
													}
												}, c.get(Calendar.YEAR),
												c.get(Calendar.MONTH),
												c.get(Calendar.DAY_OF_MONTH));
										dialog.show();
									}
								});

							} else {
								item = mActivity.getLayoutInflater().inflate(
										R.layout.wanshanorg_picture, null);

								final LinearLayout imgLayout = (LinearLayout) item
										.findViewById(R.id.imgLayout);
								
								if(info!=null && !info.isNull(name)){
									try {
										// Picture values must be strings holding a JSON array, the
										// same shape the save handler writes. Each entry's object
										// is passed along so createImgItem tags it directly
										// instead of uploading again.
										String str = (String) info.get(name);
										JSONArray array = new JSONArray(str);
										
										for(int j =0 ; j<array.length();j++){
											JSONObject obj = array.getJSONObject(j);
											
											String filePath = obj.getString("filePath");
											
											createImgItem(filePath, imgLayout,obj);
										}
									
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								}
								
								ImageView add_img = (ImageView) item
										.findViewById(R.id.add_img);
								add_img.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// The image count is taken as the child count minus one.
										// With 10 children the count is 9, which fails the check
										// and shows the limit toast, so a strip holds at most 9
										// picked images.
										int childCount = imgLayout
												.getChildCount()-1;
										if (childCount < 9) {
											// Must be set before the picker opens, because
											// onActivityResult adds the returned images to this
											// strip.
											falgImgLayout = imgLayout;

											WidgetUtil.choosePicDialog(
													PICTURES_REQUEST_BY_INTENT_CODE,
													GALLERY_REQUEST_CODE,
													childCount, mActivity,
													"intent", picPath,9);

										} else {
											Toast.makeText(
													mActivity,
													I18NUtil.getMessage(
															R.string.picture_limit_desc,
															new Object[] { 9 }), Toast.LENGTH_SHORT).show();
										}
									}
								});

							}

							// Every row layout must contain name_tv. The tag map lets the save
							// handler read each row's field name and type without using list.
							TextView tv = (TextView) item
									.findViewById(R.id.name_tv);
							tv.setText(label);
							Map<String, String> tagMap = new HashMap<String, String>();
							tagMap.put("name", name);
							tagMap.put("type", type);
							tagMap.put("label", label);
							item.setTag(tagMap);
							container.addView(item);
						}
					}else{
						Toast.makeText(mActivity, "没有数据", Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(mActivity, result, Toast.LENGTH_SHORT)
							.show();
				}
			}
		};
		task.execute();
		
		
		
		
		done.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				// Ensures put works when the server sent no saved values.
				if(info == null){
					info = new JSONObject();
				}
				
				// Each child's tag must be the map set while building the rows. An exception on
				// one row is printed and the loop moves on to the next row.
				for (int i = 0; i < container.getChildCount(); i++) {
					try {
						View view = container.getChildAt(i);
						Map<String, String> tagMap = (Map<String, String>) view
								.getTag();

						String type = tagMap.get("type");
						String name = tagMap.get("name");

						String str = null;
						if (type.equals("string") || type.equals("date")) {
							// Date rows also use name_edit as a TextView, so one branch reads both
							// kinds of row.
							TextView tv = (TextView) view
									.findViewById(R.id.name_edit);
							str = tv.getText().toString();
							info.put(name, str);
						} else if (type.equals("picture")) {

							JSONArray sry = new JSONArray();
							LinearLayout imgLayout = (LinearLayout) view
									.findViewById(R.id.imgLayout);

							int childCount = imgLayout
									.getChildCount();
							// Only children whose tag is a JSONObject with a "filePath" are saved.
							// A view with no tag or an entry without an uploaded path is left out.
							for (int j = 0; j < childCount; j++) {
								View childView = imgLayout.getChildAt(j);
								
								
								// uploadPic2 returns an empty object and fills it only when its
								// upload finishes. An image whose upload has not finished, or has
								// failed, therefore has no "filePath" yet and is not saved.
								JSONObject object =(JSONObject) childView.getTag();
										
								if(null!=object && object.has("filePath")){
									sry.put(object);	
								}
							}

							// Stored as text, the form read back when the rows are built.
							info.put(name,sry.toString());

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
					private ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = new ProgressDialog(mActivity);
						progressDialog.setMessage(mActivity.getResources()
								.getString(R.string.is_save));
						progressDialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						// Starts as the failure text. It becomes null only when the reply's
						// "result" is true; otherwise it holds the reply body or the exception
						// text, which onPostExecute shows.
						String result = mActivity.getResources().getString(R.string.failed);
						try {
							HttpResponse httpre = WebsiteServiceInvoker.saveUserEnterpriseInfo(info);
							JSONObject json = new JSONObject(info.toString());
							if (HttpUtil.isAvaliable(httpre)) {
								result = EntityUtils.toString(httpre.getEntity());
								JSONObject object = new JSONObject(result);
								Object obj = object.get("result");

								// Comparing the toString form accepts both a JSON boolean true and
								// the string "true".
								if (obj.toString().equals("true")) {
									result = null;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							result = e.toString();
						}
						return result;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
						if (null==result) {
							
							Toast.makeText(
									mActivity,
									mActivity.getResources().getString(
											R.string.save_successfully),
									Toast.LENGTH_SHORT).show();
							// The activity closes only after a successful save; on failure the
							// form stays open with its edits.
							mActivity.finish();
						} else {
							Toast.makeText(mActivity, result, Toast.LENGTH_SHORT)
									.show();
						}

					}
				};
				task.execute();

				

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Results other than RESULT_OK, such as a cancelled picker, are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == GALLERY_REQUEST_CODE) {

				@SuppressWarnings("unchecked")
				List<String> pathes = (List<String>) intent
						.getSerializableExtra("path_list");

				if (pathes == null || pathes.size() == 0) {
					return;
				}

				for (final String path : pathes) {
					// A null object makes createImgItem start an upload for each returned path.
					createImgItem(path, falgImgLayout,null);				
				}
			} else if (requestCode == PICTURES_REQUEST_BY_INTENT_CODE) {

				if (picPath != null) {

					File file = new File(picPath);

					if (file.exists()) {
						// Called with the same path as source and target, then the file is shown
						// and uploaded like a picked image.
						Utils.compressPicAndRotate(picPath, picPath);

						Utils.refreshGallery(this, picPath);

						createImgItem(picPath, falgImgLayout,null);
					}
				}
			}
		}
	}

	/**
	 * Adds one thumbnail with a delete button to imgLayout. Remote URLs load through FinalBitmap;
	 * local files are thumbnailed off the UI thread and set on it. The item's tag is the given
	 * object, or else the upload result that the save handler reads.
	 */
	private void createImgItem(final String path,
			final LinearLayout imgLayout, final JSONObject object) {
		final FrameLayout itemLayouyt = (FrameLayout) getLayoutInflater()
				.inflate(R.layout.item_img, null);
		final ImageView img_item = (ImageView) itemLayouyt
				.findViewById(R.id.img);
		final String url = getFilePath(path);

		// Only a path starting with "http" is loaded remotely; anything else is treated as a local
		// file.
		if (url.startsWith("http")) {
			FinalBitmap fb = FinalBitmap.create(mActivity,
					QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20,
					2);
			fb.display(img_item, url);
		} else {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					final Bitmap bm = Utils.createThumbnail(url, 100);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							img_item.setImageBitmap(bm);
						}
					});
				}
			});
			thread.start();

		}

		itemLayouyt.findViewById(R.id.del).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removing the view also drops its tag, so the image is left out of the
						// next save.
						imgLayout.removeView(itemLayouyt);
					}
				});

		if(object!=null){
			itemLayouyt.setTag(object);
		}else{
			// For a path that is not an existing file, uploadPic2 returns an empty object, which
			// the save handler skips.
			JSONObject obj = uploadPic2(url);
			itemLayouyt.setTag(obj);
		}

		imgLayout.addView(itemLayouyt);
	}

	private String getFilePath(String attach) {
		// An existing local file path is returned unchanged; any other value is replaced by
		// ApplicationFileServiceInvoker.getImagePath("", attach).
		if (!new File(attach).exists()) {
			WebsiteFileServiceInvoker.getImagePath(attach);
			ApplicationFileServiceInvoker.getImagePath("", attach);
			attach = ApplicationFileServiceInvoker.getImagePath("", attach);
		}
		return attach;
	}

	
	/**
	 * Written by every upload task on its background thread; it holds the map from whichever task
	 * wrote it last.
	 */
	Map<String, String> resultMap;
	
	/**
	 * Same list instance passed to every uploadFile call.
	 */
	private List<String> filesToDelete = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	JSONArray uploadPic(LinearLayout imgLayout) {
		JSONArray array = null;
		try {
			array = new JSONArray();
			if (imgLayout.getChildCount() > 0) {
				for (int i = 0; i < imgLayout.getChildCount(); i++) {


					final String filepath = imgLayout.getChildAt(i)
							.getTag().toString();
					
					File f = new File(filepath);
					
					if(f.exists()){
						final JSONArray newValueArray = array;
						AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
							
							private ProgressDialog progressDialog;
							
							
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progressDialog = new ProgressDialog(mActivity);
								progressDialog.setMessage(mActivity.getResources()
										.getString(R.string.is_save));
								progressDialog.show();
							}
							@Override
							protected String doInBackground(Void... params) {
								String result = null;
								
								JSONObject resultJson = new JSONObject();
								try {
									resultMap = SyncNoteService.uploadFile(
											filepath, -1,
											true, "1",
											filesToDelete, QyesApp.qyescode);

									String res = resultMap.toString();
								

									if (null != resultMap) {
										for (Map.Entry<String, String> entry : resultMap
												.entrySet()) {
											// Renames upload keys: cloudType to fileType,
											// cloudPath to filePath, localPath to imagePath;
											// fileNum and any other key are copied as they are.
											if (entry.getKey().equals("cloudType")) {
												resultJson.put("fileType", entry.getValue());
											} else if (entry.getKey().equals("cloudPath")) {
												resultJson.put("filePath",entry.getValue());
											} else if (entry.getKey().equals("localPath")) {
												resultJson.put("imagePath", entry.getValue());
											} else if (entry.getKey().equals("fileNum")) {
												resultJson.put("fileNum", entry.getValue());
											} else {
												resultJson.put(entry.getKey(), entry.getValue());
											}
										}
										
										newValueArray.put(resultJson);
										
									} else
										result = mActivity.getResources()
												.getString(R.string.failed);
								} catch (Exception e) {
								}

								if (null == resultMap) {
									result = mActivity.getResources().getString(
											R.string.failed);
								}

								return result;
							}

							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								progressDialog.dismiss();
								
							}
						};
						task.execute();
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(mActivity, e.toString(), Toast.LENGTH_SHORT).show();
			array = null;
		}
		return array;
	}
	
	@SuppressWarnings("unchecked")
	JSONObject uploadPic2(final String url) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			
			File f = new File(url);
			
			if(f.exists()){
				// Aliases the returned object, so the item tag already set by createImgItem
				// receives the upload fields in place.
				final JSONObject resultJson = object;
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
					
					private ProgressDialog progressDialog;
					
					
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progressDialog = new ProgressDialog(mActivity);
						progressDialog.setMessage(mActivity.getResources()
								.getString(R.string.is_save));
						progressDialog.show();
					}
					@Override
					protected String doInBackground(Void... params) {
						String result = null;
						
						try {
							resultMap = SyncNoteService.uploadFile(
									url, -1,
									true, "1",
									filesToDelete, QyesApp.qyescode);

							String res = resultMap.toString();
						

							if (null != resultMap) {
								for (Map.Entry<String, String> entry : resultMap
										.entrySet()) {
									if (entry.getKey().equals("cloudType")) {
										resultJson.put("fileType", entry.getValue());
									} else if (entry.getKey().equals("cloudPath")) {
										resultJson.put("filePath",entry.getValue());
									} else if (entry.getKey().equals("localPath")) {
										resultJson.put("imagePath", entry.getValue());
									} else if (entry.getKey().equals("fileNum")) {
										resultJson.put("fileNum", entry.getValue());
									} else {
										resultJson.put(entry.getKey(), entry.getValue());
									}
								}
								
							} else
								result = mActivity.getResources()
										.getString(R.string.failed);
						} catch (Exception e) {
							e.printStackTrace();
							result = mActivity.getResources().getString(R.string.failed);
						}

						// A null resultMap yields the "failed" text, which onPostExecute shows.
						if (null == resultMap) {
							result = mActivity.getResources().getString(
									R.string.failed);
						}

						return result;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
						// A toast appears only on failure; success is shown by nothing but the
						// dialog closing.
						if (null != result) {
							Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
						}
					}
				};
				task.execute();
			}
			
		} catch (Exception e) {
			Toast.makeText(mActivity, e.toString(), Toast.LENGTH_SHORT).show();
			// A null return becomes a null tag, which the save handler skips.
			object = null;
		}
		return object;
	}
}

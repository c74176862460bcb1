/*
 * Binds receivers of a message thread into grid cells for ShowReceiversActivity, one map per cell.
 * A map with no entries is the add/remove tile. It shows only when the activity's loginId equals
 * QyesApp.curAccount or isLock is not "1", and is hidden otherwise. The activity's shared del flag
 * decides whether delete badges show, and the remover icon toggles it. Tapping a cell whose badge
 * is visible calls kickout, which asks the server to drop that receiver. On success kickout
 * rewrites the receiverInfo JSON stored through MsgService and calls context.setAdapter so the
 * grid is rebuilt.
 */
package com.daltavex.sns.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BizcardShowActivity;
import com.daltavex.sns.activity.ReceiverIndexableActivity;
import com.daltavex.sns.activity.ShowReceiversActivity;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ReceiversGridAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ShowReceiversActivity context;
	private List<Map<String, String>> list;
	public ReceiversGridAdapter(ShowReceiversActivity c) {
		context = c;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * list stays null until this is called, and getCount, getItem and getView read it directly, so
	 * it must be set before the adapter is attached.
	 */
	public void setList(List<Map<String, String>> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
			return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = null;
		if (convertView == null) {
			v = mInflater.inflate(R.layout.item_receiver_grid, null);
		} else {
			v = convertView;
		}
		ImageView img = (ImageView) v.findViewById(R.id.itemImage);
		TextView textview = (TextView) v.findViewById(R.id.itemText);
		final Map<String, String> map = list.get(position);
		v.setTag(map);
		// An empty map marks the add/remove tile. Every other map is a receiver with keys such as
		// type, name, loginId, qyescode and deptId.
		if (map.size() == 0) {// 添加收件人图标
				// The owner of the thread, or anyone when isLock is not "1", may add receivers.
				// For anyone else the tile is hidden in the else branch below.
				if ((context.loginId != null && context.loginId
						.equals(QyesApp.curAccount)) || !context.isLock.equals("1")) {

					v.findViewById(R.id.del).setVisibility(View.INVISIBLE);
					v.findViewById(R.id.itemText).setVisibility(View.GONE);
					((ImageView) v.findViewById(R.id.itemImage))
							.setImageResource(R.drawable.addreceiver2);
					((ImageView) v.findViewById(R.id.remover))
							.setImageResource(R.drawable.removereceiver2);
					v.findViewById(R.id.itemImage).setOnClickListener(
							new OnClickListener() {

								@Override
								public void onClick(View view) {
									Intent intent = new Intent(context,
											ReceiverIndexableActivity.class);
									intent.putExtra("qyescode",
											context.fQyescode);
									context.startActivityForResult(intent, 100);
									// Skips the first and the last child of the grid. For example,
									// with 5 children only indices 1 to 3 have their badge reset.
									// Position 0 never shows a badge in any case.
									int count = parent.getChildCount();
									for (int i = 1; i < count - 1; i++) {
										View child = parent.getChildAt(i);
										child.findViewById(R.id.del)
												.setVisibility(View.INVISIBLE);
									}
									// Clearing del makes later getView calls render receiver
									// badges as hidden, matching the loop above.
									context.del = false;
								}
							});
					if (context.loginId == null
							|| !context.loginId.equals(QyesApp.curAccount)) {
						v.findViewById(R.id.del).setVisibility(View.GONE);
					}
					
					// Only the owner gets the remover icon, so a non-owner allowed in by isLock
					// sees the add icon alone.
					if (context.loginId != null
							&& context.loginId.equals(QyesApp.curAccount)) {
						v.findViewById(R.id.remover).setVisibility(View.VISIBLE);
					} else {
						v.findViewById(R.id.remover).setVisibility(View.GONE);
					}
					v.findViewById(R.id.remover).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The remover works as a toggle: one tap shows badges on the inner
							// children and sets del, the next tap hides them and clears del.
							if (context.del) {
								int count = parent.getChildCount();
								for (int i = 1; i < count - 1; i++) {
									View child = parent.getChildAt(i);
									child.findViewById(R.id.del)
											.setVisibility(View.INVISIBLE);
								}
								context.del = false;
							} else {
								int count = parent.getChildCount();
								for (int i = 1; i < count - 1; i++) {
									View child = parent.getChildAt(i);
									child.findViewById(R.id.del)
											.setVisibility(View.VISIBLE);
									child.findViewById(R.id.del).setBackgroundResource(R.drawable.del);
								}
								context.del = true;
							}
							
						}
					});
				} else {
					v.setVisibility(View.GONE);
				}
		} else {
			// The receiver at position 0 never gets a badge, so it can't be kicked out from this
			// grid.
			if(position!=0){
				if (context.del) {
					v.findViewById(R.id.del).setVisibility(View.VISIBLE);
					v.findViewById(R.id.del).setBackgroundResource(R.drawable.del);
				} else {
					v.findViewById(R.id.del).setVisibility(View.INVISIBLE);
				}
			}else {
				v.findViewById(R.id.del).setVisibility(View.INVISIBLE);
			}
			v.setVisibility(View.VISIBLE);
			// This view may be recycled from the add tile, so the remover is hidden explicitly.
			v.findViewById(R.id.remover).setVisibility(View.GONE);
			final String cpcode = list.get(position).get("qyescode");
			final String loginId = list.get(position).get("loginId");
			final	String type = list.get(position).get("type");
			// Types "0" and "1" are persons and get a head icon plus a business-card tap. Every
			// other type gets the company icon and reacts only to kickout.
			if ("0".equals(type) || "1".equals(type)) {
				String head_url = ApplicationFileServiceInvoker
						.getUserHeadIconSmall(cpcode, loginId);
				// A new loader is created on each bind. The two sizes are 1024*1024*2 and
				// 1024*1024*20 bytes, that is 2 MiB and 20 MiB.
				FinalBitmap fb = FinalBitmap.create(context, QyesApp.getCacheDir(), 1024 * 1024 * 2, 1024 * 1024 * 20, 2);
				
				fb.configLoadfailImage(R.drawable.myhead);
				fb.configLoadingImage(R.drawable.myhead);
				fb.display(img, head_url, 50, 50);
				// A recycled add tile may still carry the itemImage listener, so it is removed
				// here and the tap falls through to the cell's own listener.
				img.setOnClickListener(null);
				img.setClickable(false);
				final View view = v;
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The badge's current visibility, not the del flag, decides between
						// kickout and opening the business card.
						if(view.findViewById(R.id.del).getVisibility() == View.VISIBLE){
							kickout(map);
						}else{
							Intent intent = new Intent(context,
									BizcardShowActivity.class);
							intent.putExtra("accountId", loginId);
							intent.putExtra("fLoginId", loginId);
							intent.putExtra("fQyescode", cpcode);
							intent.putExtra("bizcard_type", "person_bizcard");
							// tQyescode is added only when the last '-' in rootid sits at index 3.
							// For example "abc-xyz" gives 3 and qualifies, while "ab-cd-e" gives 5
							// and does not.
							if(context.rootid.lastIndexOf("-")==3){
								intent.putExtra("tQyescode", context.serverCode);
							}
							context.startActivity(intent);
						}
						
					}
				});
			} else {
				img.setImageResource(R.drawable.mycompany);
				img.setOnClickListener(null);
				img.setClickable(false);
				final View view = v;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(view.findViewById(R.id.del).getVisibility() == View.VISIBLE){
							kickout(map);
						}
						
					}
				});
			}
			
			String name = list.get(position).get("name");
			// The literal string "null" is treated like a missing name. After this line name is
			// never null.
			if (name==null || "null".equals(name))
				name="";
			if (name!=null && !"".equals(name.trim())) {
				// When both '<' and '>' appear, only the text before the first '<' is shown. For
				// example "Sales <x>" becomes "Sales ".
				if (name.contains("<") && name.contains(">")) {
					int end = name.indexOf("<");
					name = name.substring(0, end);
					textview.setText(name);
				}else{
					textview.setText(name);
				}
				textview.setVisibility(View.VISIBLE);
				if ("0".equals(type) || "1".equals(type)) {
					// For persons, a memo stored in QyesApp.memoCache under the loginId replaces
					// the display name set above.
					if (QyesApp.memoCache.get(loginId)!=null) {
						textview.setText(QyesApp.memoCache.get(loginId));
					}else {
						textview.setText(name);
					}
				}
			}else {
				textview.setVisibility(View.INVISIBLE);
			}
			
		}
		return v;
	}
	/**
	 * Removes one receiver from the thread identified by context.rootid. Without a network it only
	 * shows a toast. Otherwise a progress dialog stays open while the request runs in the
	 * background.
	 */
	public void kickout(final Map<String,String> map) {
		if(!Utils.networkAvailable(context)){
			Toast.makeText(context, R.string.check_network, Toast.LENGTH_SHORT).show();
		}else {
			new AsyncTask<Void, Void, String>() {
				private ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getResources().getString(R.string.waiting));
					progressDialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						String kickoutInfo = null;
						final	String type = map.get("type");
						// The server identifies the receiver by loginId for persons. Types "2" and
						// "5" use "dep_" plus deptId, and any other type uses "grp_" plus deptId.
						// For example, type "2" with deptId "7" sends "dep_7".
						if ("0".equals(type) || "1".equals(type)) {
							kickoutInfo =  map.get("loginId");
						}else if ("2".equals(type)||"5".equals(type)) {
							kickoutInfo = "dep_"+map.get("deptId");
						}else {
							kickoutInfo = "grp_"+map.get("deptId");
						}
						HttpResponse httpResponse = ApplicationServiceInvoker
								.kickoutMessage(context.rootid, context.fQyescode,kickoutInfo);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String result = EntityUtils.toString(httpResponse
									.getEntity());
							JSONObject jsonObj = new JSONObject(result);
							if (jsonObj.has("result")
									&& "true".equals(jsonObj
											.getString("result"))) {
								// A null return signals success to onPostExecute. Any other path,
								// including a thrown exception, falls through to the failure
								// string.
								return null;
							}
						}
					} catch (Exception e) {
						if (e != null && e.getMessage() != null)
							Log.e(context.getClass().toString(),
									e.getMessage());
					}
					return context.getResources().getString(
							R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					progressDialog.dismiss();
					super.onPostExecute(result);
					if (result == null) {

						MsgService msgService = new MsgService(context);
						// The local copy of the receiver list is read from the stored message,
						// edited, and written back, so the grid matches the server without a new
						// download.
						String receiverstr =msgService.getMsgByRootMsgIdentity(
										context.rootid).get("receiverInfo");
						
						List<Map<String, String>> list_receiver = JSON.parseObject(receiverstr,
								new TypeReference<List<Map<String, String>>>() {
								});
						for (int i = 0; i < list_receiver.size(); i++) {
							Map<String, String> m = list_receiver.get(i);
							String type1=m.get("type");
							String type2=map.get("type");
							// Because type1 equals type2 at this point, the inner check holds
							// exactly for type "0" or "1", which are matched by loginId. Other
							// types are matched by deptId. Only the first match is removed, and
							// the break stops iteration right after the list is modified.
							if(type1.equals(type2)){
								if (type1.equals("0") || type2.equals("1")) {
									String loginId1=m.get("loginId");
									String loginId2=map.get("loginId");
									if(loginId1.equals(loginId2)){
										list_receiver.remove(m);
										break;
									}
								}else {
									String deptId1=m.get("deptId");
									String deptId2=map.get("deptId");
									if(deptId1.equals(deptId2)){
										list_receiver.remove(m);
										break;
									}
								}
							}
						}
						Map<String,String> map1 = new HashMap<String, String>();
						String receiverInfo = JSON.toJSONString(list_receiver); 
						map1.put("receiverInfo", receiverInfo);
						msgService.updateMsgByRootid(context.rootid, map1);
						// Rebuilding through the activity reloads the grid from the updated
						// receiverInfo.
						context.setAdapter();
					} else {
						Toast.makeText(context, result, Toast.LENGTH_SHORT)
								.show();
					}
				};

			}.execute();
		}
	}
}

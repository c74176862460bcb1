/*
 * Shows the receivers of the message whose id comes in the "rootid" extra, read from the local
 * message store through MsgService. In list mode, tapping a person returns their shown name as
 * REMIND_NAME, while tapping a department, team or company opens that screen for a result and
 * passes any REMIND_NAME back. In grid mode it shows the creator, the stored receivers and a
 * trailing empty map, and offers a lock switch only when the creator is the current account.
 * Receivers returned for request code 100 are deduplicated, sent to the server and, on success,
 * saved locally before the grid is rebuilt.
 */
package com.daltavex.sns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.adapter.ReceiversGridAdapter;
import com.daltavex.sns.db.FriendService;
import com.daltavex.sns.db.MsgService;
import com.daltavex.sns.department.DepartmentInfoActivity;
import com.daltavex.sns.department.TeamInfoActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收人显示Activity
 */
public class ShowReceiversActivity extends DaltavexActivity {
	
	/**
	 * Read from the SHOW_MODE extra; any value other than SHOW_MODE_LIST takes the grid branch in
	 * onCreate.
	 */
	public static final int SHOW_MODE_GRID = 1; // gridview类型
	public static final int SHOW_MODE_LIST = 2; // listview类型
	/**
	 * Taken from the stored message's "cpcode"; sent in both server calls and passed to the
	 * organization, department and team screens.
	 */
	public String fQyescode;
	/**
	 * The three request codes below are the ones whose results onActivityResult forwards to this
	 * activity's own caller.
	 */
	public static final int TO_ORGANIZATION_REQUEST_CODE = 101;
	public static final int TO_DEPARTMENT_REQUEST_CODE = 102;
	public static final int TO_TEAM_REQUEST_CODE = 103;
	/**
	 * Extra key for the displayed name of the chosen receiver, both when set here and when
	 * returned from a child screen.
	 */
	public static final String REMIND_NAME = "remind_name";
	public static final String SHOW_MODE = "show_mode";
	
	private static final String TAG = ShowReceiversActivity.class.getSimpleName();
	private GridView gridview;
	/**
	 * Key for every MsgService lookup and update and for both server calls.
	 */
	public String rootid;
	/**
	 * In grid mode this is the creator's loginId from the intent, compared with QyesApp.curAccount
	 * to decide whether the lock switch shows.
	 */
	public String loginId;
	public String serverCode;
	private ReceiversGridAdapter adapter;
	/**
	 * Grid contents in order: the creator, the stored receivers, then one empty map that is always
	 * kept last; onActivityResult skips that empty map when checking for duplicates.
	 */
	private List<Map<String, String>> list;
	private ImageView shangtanMsgNotice = null;
	private ImageView shangtanMsgNoticeOfYes = null;
	private ImageView shangtanMsgNoticeOfNo = null;
	private int showMode = SHOW_MODE_GRID;
	/**
	 * Holds "0" or "1"; it keeps "1" unless the stored message has an "isLock" value, and the back
	 * key returns it to the caller.
	 */
	public String isLock = "1"; // 上摊消息锁定标识
	public boolean del = false;
	/**
	 * Receivers picked in the latest request-100 result that were not already in list; ok() sends
	 * them. Because it is a HashSet of maps, two picks with equal entries collapse into one.
	 */
	private Set<Map<String, String>> addSet = new HashSet<Map<String, String>>();
	/**
	 * Built in onCreate from the intent extras with type "0", so it is treated like a user entry.
	 */
	public Map<String, String> creatorMap = new HashMap<String, String>();
	/**
	 * 跳转标识，Intent中如果带有此参数，说明是从显示接受人Activity中跳转
	 * 到此Activity的
	 */
	public static final String FROM_SHOW_RECEIVER_ACTIVITY = "fromShowReceiverActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_receivers);
		showMode = getIntent().getIntExtra(SHOW_MODE, SHOW_MODE_GRID);
		rootid = getIntent().getStringExtra("rootid");
		MsgService service = new MsgService(this);
		// First lookup only checks that the message exists; without it the activity closes before
		// touching any view.
		Map<String, String> msgMap = service.getMsgByRootMsgIdentity(rootid);
		if (msgMap == null || msgMap.isEmpty()) {
			finish();
			return;
		}
		fQyescode = msgMap.get("cpcode");
		// List mode replaces the grid layout before any view is looked up.
		if (showMode == SHOW_MODE_LIST) {
			setContentView(R.layout.show_receiver_list);
			ListView listView = (ListView) findViewById(R.id.listView);
			String receiverstr = msgMap.get("receiverInfo");
			// A missing or empty receiver list ends the activity in the else branch below.
			final List<Map<String, String>> list_receiver = JSON.parseObject(receiverstr, new TypeReference< List<Map<String, String>>>(){});
			if (list_receiver != null && list_receiver.size() > 0) {
				rootid = getIntent().getStringExtra("rootid");
				// The adapter is attached only when this second lookup of the same message is
				// non-null.
				Map<String, String> map = service.getMsgByRootMsgIdentity(rootid);
				if (map != null) {
					BaseAdapter adapter = new BaseAdapter() {
						
						@Override
						public View getView(int position, View view, ViewGroup parent) {
							// Rows are recycled, so the image and click listener are set again on
							// each call for the known types.
							if (view == null) {
								view = getLayoutInflater().inflate(R.layout.item_biscard1, null);
							}
							ImageView img = (ImageView) view.findViewById(R.id.myhead);
							final TextView textview = (TextView) view.findViewById(R.id.name);
							final Map<String, String> map = list_receiver.get(position);
							String cpcode = map.get("qyescode");
							final String loginId = map.get("loginId");
							String type = map.get("type");// 0.用户 1.企业号
							/* 公共号类型为 2 是部门 4团队 5企业*/
							if ("0".equals(type)||"1".equals(type)) {
								String head_url = ApplicationFileServiceInvoker.getUserHeadIconSmall(cpcode, loginId);
								// Cache sizes work out to 2 MiB (1024*1024*2) and 20 MiB
								// (1024*1024*20); a new instance is made for each bound row.
								FinalBitmap fb = FinalBitmap.create(ShowReceiversActivity.this, QyesApp.getCacheDir(),
										1024 * 1024 * 2, 1024 * 1024 * 20, 2);
								fb.configLoadfailImage(R.drawable.myhead);
								fb.configLoadingImage(R.drawable.myhead);
								// Falls back to the myhead drawable both while loading and on
								// failure.
								fb.display(img, head_url, 50, 50);
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent data = new Intent();
										// Returns the text currently shown, which may be the memo
										// name or the name cut before "<", not the raw "name"
										// value.
										data.putExtra(REMIND_NAME, textview.getText().toString());
										setResult(RESULT_OK, data);
										finish();
									}
								});
							} else {
								if ("5".equals(type)) {
	                                img.setImageResource(R.drawable.mycompany);
									// The image listener is cleared so a tap on the icon is
									// handled by the row listener.
									img.setOnClickListener(null);
									view.setOnClickListener(new View.OnClickListener() {
										@Override
			                            public void onClick(View v) {
			                                Intent intent = new Intent(ShowReceiversActivity.this, OrganizationActivity.class);
			                                intent.putExtra(FROM_SHOW_RECEIVER_ACTIVITY, true);
			            					intent.putExtra("qyescode", fQyescode);
			            					startActivityForResult(intent, TO_ORGANIZATION_REQUEST_CODE);
			                            }
			                        });
	                            } else if ("2".equals(type)) {
	                                img.setImageResource(R.drawable.mycompany);
	                                img.setOnClickListener(null);
	                                view.setOnClickListener(new View.OnClickListener() {
	                                    @Override
	                                    public void onClick(View v) {
	                                        // 跳转到部门
	                                        OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(fQyescode);
	                                        if (orgInfo != null) {
	                                            Intent intent = new Intent();
	                                            intent.setClass(ShowReceiversActivity.this, DepartmentInfoActivity.class);
	                                            intent.putExtra("title", textview.getText().toString());
	                                            intent.putExtra("companyid", orgInfo.getCompanyId());
	                                            // The row's "deptId" is sent as the department id;
	                                            // for teams the same key is sent as "teamid".
	                                            intent.putExtra("departmentid", map.get("deptId"));
	                                            intent.putExtra("tqyescode", fQyescode);
	                                            intent.putExtra("tloginid", orgInfo.getLoginId());
	                                            intent.putExtra("dep", true);
	                                            intent.putExtra(FROM_SHOW_RECEIVER_ACTIVITY, true);
	                                            startActivityForResult(intent, TO_DEPARTMENT_REQUEST_CODE);
	                                        }
	                                    }
	                                });
	                            } else if ("4".equals(type)) {
	                                img.setImageResource(R.drawable.mycompany);
	                                img.setOnClickListener(null);
	                                view.setOnClickListener(new View.OnClickListener() {
	                                    @Override
	                                    public void onClick(View v) {
	                                        // 跳转到团队
	                                        OrgInfoBean orgInfo = OrgManager.getInstance().getOrgInfo(fQyescode);
	                                        if (orgInfo != null) {
	                                            Intent intent = new Intent();
	                                            intent.setClass(ShowReceiversActivity.this, TeamInfoActivity.class);
	                                            intent.putExtra("title", textview.getText().toString());
	                                            intent.putExtra("companyid", orgInfo.getCompanyId());
	                                            intent.putExtra("teamid", map.get("deptId"));
	                                            intent.putExtra("tqyescode", fQyescode);
	                                            intent.putExtra("tloginid", orgInfo.getLoginId());
	                                            intent.putExtra(FROM_SHOW_RECEIVER_ACTIVITY, true);
	                                            startActivityForResult(intent, TO_TEAM_REQUEST_CODE);
	                                        }
	                                    }
	                                });
	                            }
							}
                              
							String name = map.get("name");
							// A literal "null" string is treated the same as a missing name.
							if (name != null && !"null".equals(name)) {
								
							} else {
								name = "";
							} 
							if (name != null && !"".equals(name.trim())) {
								// 名字中带有<...>时，只显示<之前的部分
								if (name.contains("<") && name.contains(">")) {
									int end = name.indexOf("<");
									name = name.substring(0, end);
									textview.setText(name);
								} else {
									textview.setText(name);
								}
								textview.setVisibility(View.VISIBLE);
								// For people a memo name from QyesApp.memoCache overrides the
								// parsed name.
								if ("0".equals(type)||"1".equals(type)) {
									if (QyesApp.memoCache.get(loginId) != null) {
										textview.setText(QyesApp.memoCache.get(loginId));
									} else {
										textview.setText(name);
									}
								}
							} else {
								// INVISIBLE rather than GONE keeps the row's height for nameless
								// entries.
								textview.setVisibility(View.INVISIBLE);
							}
							return view;
						}
						
						@Override
						public long getItemId(int position) {
							// Ids are just positions in list_receiver.
							return position;
						}
						
						@Override
						public Object getItem(int position) {
							return list_receiver.get(position);
						}
						
						@Override
						public int getCount() {
							return list_receiver.size();
						}
					};
					listView.setAdapter(adapter);
				}
			} else {
				finish();
			}
		} else {
			serverCode = getIntent().getStringExtra("serverCode");
			String title = getIntent().getStringExtra("title");
			((TextView) findViewById(R.id.title)).setText(title);
			gridview = (GridView) findViewById(R.id.gridview);
			// Creator details come from intent extras, not from the stored message.
			String name = getIntent().getStringExtra("name");
			loginId = getIntent().getStringExtra("loginId");
			String cpcode = getIntent().getStringExtra("cpcode");
			MsgService msgService = new MsgService(this);
			// Third lookup of the same message, used only for its "isLock" value.
			Map<String, String> msgmap_ = msgService.getMsgByRootMsgIdentity(rootid);
			String lock = msgmap_.get("isLock");
			if (lock != null) {
				isLock = lock;
			}
			creatorMap.put("name", name);
			creatorMap.put("type", "0");
			creatorMap.put("loginId", loginId);
			creatorMap.put("qyescode", cpcode);
			// Must run after creatorMap is filled, since setAdapter puts it first in the list.
			setAdapter();
			shangtanMsgNotice = (ImageView) findViewById(R.id.shangtanMsgNotice);
			shangtanMsgNoticeOfYes = (ImageView) findViewById(R.id.shangtanMsgNoticeOfYes);
			shangtanMsgNoticeOfNo = (ImageView) findViewById(R.id.shangtanMsgNoticeOfNo);
			shangtanMsgNotice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The "yes" icon is visible only in the locked state, so a tap requests the
					// opposite; if the icon is GONE nothing is sent.
					if (shangtanMsgNoticeOfYes.getVisibility() == View.VISIBLE) { // 关，即解锁
						operate4lock(0);
					} else if (shangtanMsgNoticeOfYes.getVisibility() == View.INVISIBLE) { // 开，即锁住
						operate4lock(1);
					}
				}
			});
			// Only the creator sees the separator and switch; for everyone else both are GONE.
			if (loginId != null && loginId.equals(QyesApp.curAccount)) {
				findViewById(R.id.separateLine).setVisibility(View.VISIBLE);
				findViewById(R.id.switchLayout).setVisibility(View.VISIBLE);
				/* 给予展示锁定/解锁 */
				if (isLock.equals("0")) { 
					unlock();
				} else { // 为1
					lock();
				}
			} else {
				findViewById(R.id.separateLine).setVisibility(View.GONE);
				findViewById(R.id.switchLayout).setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Rebuilds list from the local store each time, so entries not yet saved there disappear from
	 * the grid.
	 */
	public void setAdapter() {
		list = new ArrayList<Map<String, String>>();
		list.add(creatorMap);
		MsgService service = new MsgService(this);
		// 得到初次发送消息时候的json,从sqlite中
		Map<String, String> msgMap = service.getMsgByRootMsgIdentity(rootid);
		// On a missing message the activity finishes and the grid keeps its previous adapter.
		if (msgMap == null || msgMap.isEmpty()) {
			finish();
			return;
		}
		String receiverstr = msgMap.get("receiverInfo");
		final List<Map<String, String>> list_receiver = JSON.parseObject(receiverstr,
				new TypeReference<List<Map<String, String>>>() {});
		if (list_receiver != null) {
			list.addAll(list_receiver);
		}
		// Empty map kept as the last item; onActivityResult inserts new receivers just before it.
		list.add(new HashMap<String, String>());
		adapter = new ReceiversGridAdapter(this);
		adapter.setList(list);
		gridview.setAdapter(adapter);
	}
	
	/**
	 * The parameter shadows the isLock field; the field is set through ShowReceiversActivity.this
	 * only after the server agrees.
	 */
	private void operate4lock(final int isLock) {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog progressDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(ShowReceiversActivity.this);
				progressDialog.setMessage(getResources().getString(R.string.waiting));
				progressDialog.show();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				try {
					// Sends the requested state as "0" or "1".
					HttpResponse httpResponse = ApplicationServiceInvoker.lockMessage(rootid, fQyescode, 
							String.valueOf(isLock));
					if (HttpUtil.isAvaliable(httpResponse)) {
						String result = EntityUtils.toString(httpResponse.getEntity());
						JSONObject jsonObj = new JSONObject(result);
						// A null result means success for onPostExecute.
						if (jsonObj.has("result") && "true".equals(jsonObj.getString("result"))) {
							return null;
						} else {
							// Server code "10.101" maps to org_user_unauthority; any other
							// failure, unusable response or exception falls through to the generic
							// failed text.
							if (jsonObj.has("msg") && "10.101".equals(jsonObj.getString("msg"))) {
								return getResources().getString(R.string.org_user_unauthority);
							}
						}
					}
				} catch (Exception e) {
					if (e != null && e.getMessage() != null) {
						Log.e(ShowReceiversActivity.this.getClass().toString(), e.getMessage());
					}
				}
				return getResources().getString(R.string.failed);
			}
			
			@Override
			protected void onPostExecute(String result) {
				// The dialog is dismissed before the result is handled, on success and failure
				// alike.
				progressDialog.dismiss();
				super.onPostExecute(result);
				if (result == null) { 
					MsgService msgService = new MsgService(ShowReceiversActivity.this);
					Map<String, String> map = new HashMap<String, String>();
					map.put("isLock", String.valueOf(isLock));
					// The local store, the field and the icons change only after server success,
					// so a failed call leaves the switch unchanged.
					msgService.updateMsgByRootid(rootid, map);
					ShowReceiversActivity.this.isLock = String.valueOf(isLock);
					if (isLock == 1) { // 锁住
						lock();
					} else { // 解开
						unlock();
					}
				} else {
					Toast.makeText(ShowReceiversActivity.this, result, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
	/**
	 * @Description 锁住
	 */
	private void lock() {
		shangtanMsgNotice.setImageResource(R.drawable.ball_parent_on);
		// The click listener in onCreate reads this visibility to decide which state to request
		// next.
		shangtanMsgNoticeOfYes.setVisibility(View.VISIBLE);
		shangtanMsgNoticeOfNo.setVisibility(View.INVISIBLE);
	}

	/**
	 * @Description 解开
	 */
	private void unlock() {
		shangtanMsgNotice.setImageResource(R.drawable.ball_parent_off);
		shangtanMsgNoticeOfYes.setVisibility(View.INVISIBLE);
		shangtanMsgNoticeOfNo.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * 返回键时将锁定标识带回上一个界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes with RESULT_OK and the current lock flag even in list mode, where the flag
			// stays at its default.
			Intent intent = new Intent();
			intent.putExtra("isLock", isLock);
			setResult(RESULT_OK, intent); 
			finish();
			handled = true;
		} else {
			// Other keys keep the default handling.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean flag;
		String type;
		String deptId;
		String loginId;
		if (resultCode == RESULT_OK) {
			// Request code 100 returns the picked entries as a serializable list under "set".
			if (requestCode == 100) {
				// Cleared first so entries from an earlier pick are not sent again.
				addSet.clear();
				List<Map<String, String>> set = (List<Map<String, String>>) data.getSerializableExtra("set");
				for (Map<String, String> map : set) {
					flag = true;
					type = map.get("type");
					// People are matched by loginId and other types by deptId. For example, a pick
					// with type "0" and loginId "u7" is skipped when the creator also has loginId
					// "u7".
					if ("0".equals(type)||"1".equals(type)) {
						loginId = map.get("loginId");
						for (int i = 0; i < list.size(); i++) {
							Map<String, String> m = list.get(i);
							// Skips the trailing empty map.
							if (m.size() == 0) {
								continue;
							}
							if (m.get("loginId") != null && m.get("loginId").equals(loginId)) {
								flag = false;
								break;
							}
						}
					} else {
						deptId = map.get("deptId");
						for (int i = 0; i < list.size(); i++) {
							Map<String, String> m = list.get(i);
							if (m.size() == 0) {
								continue;
							}
							if (m.get("deptId") != null && m.get("deptId").equals(deptId)) {
								flag = false;
								break;
							}

						}
					}
					if (flag) {
						// Only the listed keys are copied; "deptId" is also stored as "id".
						Map<String, String> m = new HashMap<String, String>();
						if (map.containsKey("type")) {
							m.put("type", map.get("type"));
						}
						if (map.containsKey("tLoginId")) {
							m.put("tLoginId", map.get("tLoginId"));
						}
						if (map.containsKey("tQyescode")) {
							m.put("tQyescode", map.get("tQyescode"));
						}
						if (map.containsKey("loginId")) {
							m.put("loginId", map.get("loginId"));
						}
						if (map.containsKey("qyescode")) {
							m.put("qyescode", map.get("qyescode"));
						}
						if (map.containsKey("name")) {
							m.put("name", map.get("name"));
						}
						if (map.containsKey("deptId")) {
							m.put("id", map.get("deptId"));
							m.put("deptId", map.get("deptId"));
						}
						if (map.containsKey("type")) {
							m.put("type", map.get("type"));
						}
						if (map.containsKey("pyszm")) {
							m.put("pyszm", map.get("pyszm"));
						}
						if (map.containsKey("position")) {
							m.put("position", map.get("position"));
						}
						if (map.containsKey("name")) {
							m.put("name", map.get("name"));
						}
						addSet.add(m);
					}
				}
				// Local copy shadowing the field; the field list is not changed here, only the
				// adapter gets the copy.
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				list.addAll(this.list);
				if (addSet.size() != 0) {
					for (Map<String, String> m : addSet) {
						// 添加到倒数第二项
						list.add(list.size() - 1, m);
					}
					// 将空的Map调至最后
					Map<String, String> temp = new HashMap<String, String>();
					// Finds the first empty map again and moves it to the end, keeping the
					// trailing-slot rule.
					for (Map<String, String> m : list) {
						if (m.size() == 0) {
							temp = m;
							break;
						}
					}
					list.remove(temp);
					list.add(temp);
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
				// Always called, but ok() does nothing when addSet is empty.
				ok(new View(this));
			} else if (requestCode == TO_ORGANIZATION_REQUEST_CODE || requestCode == TO_DEPARTMENT_REQUEST_CODE || requestCode == TO_TEAM_REQUEST_CODE) {
				// 下级界面选择了提醒对象时，将结果继续返回
				if (data != null) {
					// Only a result carrying REMIND_NAME is passed on; anything else leaves this
					// screen open.
					String remindName = data.getStringExtra(REMIND_NAME);
					if (remindName != null) {
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
		}
	}

	public void ok(View v) {
		// Nothing is sent and the grid is not rebuilt when there are no new receivers.
		if (addSet.size() != 0) {
			new AsyncTask<Void, Integer, String>() {
				private ProgressDialog dialog;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(ShowReceiversActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting) + "...");
					// Not cancelable, so the user cannot leave while the request runs.
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(Void... params) {
					String message = null;
					// The network check comes first and skips the request entirely when offline.
					if (!Utils.networkAvailable(ShowReceiversActivity.this)) {
						message = getResources().getString(R.string.check_network);
					} else {
						// addSet is sent as one JSON array.
						String receiverInfo = JSON.toJSONString(addSet);
						try {
							HttpResponse httpResponse = ApplicationServiceInvoker.addReceiver(fQyescode, rootid, receiverInfo);
							if (HttpUtil.isAvaliable(httpResponse)) {
								String resultStr = EntityUtils.toString(httpResponse.getEntity());
								JSONObject jsonObj = new JSONObject(resultStr);
								String result = jsonObj.getString("result");
								if (!"true".equals(result)) {
									if (jsonObj.has("msg")) {
										// Server code "51.201" also marks the stored message
										// locked before returning msg_was_locked; "10.105" returns
										// no_permission_for_adding_receiver; other codes give
										// add_receiver_wrong.
										if ("51.201".equals(jsonObj.get("msg"))) {
											MsgService service = new MsgService(ShowReceiversActivity.this);
											Map<String, String> map = new HashMap<String, String>();
											map.put("isLock", "1");
											service.updateMsgByRootid(rootid, map);
											return getResources().getString(R.string.msg_was_locked);
										} else if ("10.105".equals(jsonObj.get("msg"))) {
											return getResources().getString(R.string.no_permission_for_adding_receiver);
										}
									}
									message = getResources().getString(R.string.add_receiver_wrong);
								}
							} else {
								message = getResources().getString(R.string.request_failed);
							}
						} catch (ClientProtocolException e) {
							Log.e(TAG, e.getMessage());
							message = e.getMessage();
						} catch (ParseException e) {
							Log.e(TAG, e.getMessage());
							message = e.getMessage();
						} catch (IOException e) {
							Log.e(TAG, String.valueOf(e.getMessage()));
							// An IOException with no message falls back to request_failed text.
							message = e.getMessage() != null ? e.getMessage() : getResources().getString(R.string.request_failed);
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							message = e.getMessage();
						} catch (Exception e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(R.string.request_failed);
							}
						}
					}
					// Stays null only when the server reports result "true". In that case the
					// success path runs.
					return message;
				}

				@Override
				protected void onPostExecute(String result) {
					dialog.dismiss();
					// Any non-null result is shown as a toast and the local store is left
					// unchanged.
					if (result != null) {
						Toast.makeText(ShowReceiversActivity.this, result, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ShowReceiversActivity.this, 
						        getResources().getString(R.string.add_receiver_success), Toast.LENGTH_SHORT).show();
						// 更新数据库
						MsgService service = new MsgService(ShowReceiversActivity.this);
						// Reads the stored receivers again, appends the new ones and writes the
						// merged JSON back under "receiverInfo".
						String receivers = service.getMsgByRootMsgIdentity(rootid).get("receiverInfo");
						List<Map<String, String>> receiverList = JSON.parseObject(receivers, new TypeReference<List<Map<String, String>>>(){});
						if (receiverList == null) {
							receiverList = new ArrayList<Map<String, String>>();
						}
						for (Map<String, String> m : addSet) {
							receiverList.add(m);
							// The field list also grows here, but setAdapter below rebuilds it
							// from the store.
							list.add(m);
						}
						Map<String, String> map = new HashMap<String, String>();
						map.put("receiverInfo", JSON.toJSONString(receiverList));
						service.updateMsgByRootid(rootid, map);
						if (addSet.size() > 0) {
							List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();
							peopleList.addAll(addSet);
							FriendService friendService = new FriendService(ShowReceiversActivity.this);
							// The newly added people are also passed to FriendService in one
							// batch.
							friendService.batchUpdatingFriend(peopleList);
						}
					}
					// Runs on failure too; then the grid is rebuilt from the unchanged store,
					// which drops the unsaved additions.
					setAdapter();
				}
			}.execute();
		}
	}
}

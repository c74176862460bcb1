package com.daltavex.sns.activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.form.BusinessFormActivity;
import com.daltavex.sns.db.DBHolder;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.exception.ExceptionHandler;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.BaseOptionsAdapter;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * create new a note
 * 
 */
public class CreateNoteActivity extends DaltavexActivity implements
		OnOptionsSelectedLinstener, SensorEventListener {

	public String fid;
	public String qyescode;
	public String formType;

	private List<Map<String, String>> formlist;
	private String TAG = "CreateNoteActivity";
	private Map<String, String> m;
	private LinearLayout myFormTypeLayout;
	private LinearLayout contentView;
	private String title;

	public PopupWindow selectPopupWindow = null;

	public boolean flag = false;
	private boolean loadingForm = false;
	public boolean showFormListOnWindowFocusChanged = true;
	public List<Map<String, String>> peopleList = new ArrayList<Map<String, String>>();

	/**
	 * 在表单类型弹出框中更新表单类型
	 * 
	 * @param optionAdapter
	 * @param qyescode
	 */
	public void updateForm(final BaseOptionsAdapter optionAdapter,
			final String qyescode) {
		if (Utils.networkAvailable(this)) {
			// loadingForm is set in onPreExecute and cleared in onPostExecute, so at most one
			// refresh runs at a time. A call made while a refresh is running does nothing, and no
			// refresh is queued.
			if (!loadingForm) {
				FormService service = new FormService(this);
				List<Map<String, String>> list = service
						.getFormsByQyescode(qyescode);
				JSONArray formJson = new JSONArray();
				for (Map<String, String> m : list) {
					JSONObject obj = new JSONObject();
					try {
						obj.put("formTypeId", m.get("fid"));
						obj.put("lastTime",
								m.get("updateTime"));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
						return;
					}
					formJson.put(obj);
				}
				// The JSON list of known forms is passed as params[0], but only the adapter in
				// params[1] is read. The task is started only when the network is available.
				new AsyncTask<Object, Integer, String>() {

					private BaseOptionsAdapter optionsAdapter;
					private List<String> formTypes = new ArrayList<String>();
					private boolean hasChanged = false;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						loadingForm = true;
					}

					@Override
					protected String doInBackground(Object... params) {
						String message = null;
						try {
							optionsAdapter = (BaseOptionsAdapter) params[1];

							// 获取时间戳，即最后一次更新的时间
							String lastTime = new TimeStampUtil().getTimeStamp(
									CreateNoteActivity.this, QyesApp.curAccount,
									"listFormType", qyescode, "");
							// 调用接口
							HttpResponse httpResponse = ApplicationServiceInvoker
									.listFormType(qyescode, null, "1", lastTime);
							if (HttpUtil.isAvaliable(httpResponse)) {
								String resultStr = EntityUtils
										.toString(httpResponse.getEntity());
								JSONObject jsonObj = new JSONObject(resultStr);
								if (jsonObj.getString("result").equals("true")) {
									String hasNewData = jsonObj.getJSONObject(
											"extra").getString("hasNewData");

									if ("true".equals(hasNewData)) {
										hasChanged = true;
										// 成功，获取时间戳，并保存
										lastTime = jsonObj.getJSONObject(
												"extra").getString("lastTime");

										// 保存所有更新的表单

										FormService service = new FormService(
												CreateNoteActivity.this);
										JSONArray formArray = jsonObj
												.getJSONArray("content");
										if (formArray != null
												&& formArray.length() > 0) {
											// One batch value for the whole response, taken from
											// the clock in milliseconds, for example
											// "1700000000000". Every updated or inserted row
											// carries it so the delete that follows can tell
											// current rows from stale ones.
											String batch = System
													.currentTimeMillis() + "";
											for (int i = 0; i < formArray
													.length(); i++) {
												JSONObject formJson = formArray
														.getJSONObject(i);
												String fid = formJson
														.getString("id");
												String name = formJson
														.getString("name");
												// Only an isFlow value of exactly "0" maps to type
												// "0". Any other value, including an empty one, maps
												// to "1".
												String type = "0"
														.equals(formJson
																.getString("isFlow")) ? "0"
														: "1";
												String updateTime = formJson
														.getString("lastTime");
												// 更新表单
												Map<String, String> mmUpdate = new HashMap<String, String>();
												mmUpdate.put(
														"flag",
														"1");
												mmUpdate.put(
														"updateTime",
														updateTime);
												mmUpdate.put(
														"type",
														type);
												mmUpdate.put(
														"batchno",
														batch);
												int updateNum = service
														.updateForm(fid,
																mmUpdate,
																qyescode);

												// A result below 1 means no row matched this fid and
												// qyescode, so the form is new. It is inserted with
												// flag "2" (definition still to be saved), while
												// existing rows get flag "1" (definition still to be
												// updated).
												if (updateNum < 1) {// 不存在此表单,保存此表单

													Map<String, String> mm = new HashMap<String, String>();
													mm.put("fid",
															fid);
													mm.put("name",
															name);
													mm.put("updateTime",
															updateTime);
													mm.put("flag",
															"2");
													mm.put("type",
															type);
													mm.put("qyescode",
															qyescode);
													mm.put("batchno",
															batch);
													if (formJson
															.has("typecode")) {
														mm.put("typecode",
																formJson.getString("typecode"));
													}
													service.saveForm(mm);
												}
											}
											// Rows whose batchno differs from the batch stamped in
											// this sync are deleted, so any local form the server
											// no longer lists is removed. This is only correct
											// because every form in the response was stamped with
											// the same batch value above, either by update or by
											// insert.
											DBHolder.execSQL(
													"delete from bisform where qyescode=? and batchno<>?",
													new String[] { qyescode,
															batch });
											formlist = service
													.getFormsByQyescode(qyescode);
											// Each option is encoded as "fid@qyescode,name", for
											// example "12@abc,Leave". onSelected splits it first
											// on "," and then on "@" to recover the fid and the
											// qyescode, so the format must stay in step with that
											// method.
											for (int i = 0; i < formlist.size(); i++) {
												Map<String, String> map = formlist
														.get(i);
												formTypes
														.add(map.get("fid")
																+ "@"

																+ map.get("qyescode")
																+ ","
																+ map.get("name"));
											}
										} else {
											// The server reported new data but returned an empty
											// content list. The local table and the saved
											// timestamp are left unchanged, and this text is shown
											// as a toast.
											return "没有更新表单";
										}

										// The timestamp is saved only after the local table is
										// rewritten. If the request fails partway, the next call
										// sends the old lastTime and the server resends the
										// changes.
										new TimeStampUtil().saveTimeStamp(
												CreateNoteActivity.this,
												QyesApp.curAccount,
												"listFormType", qyescode, "",
												lastTime);
									}
								} else {
									message = "请求异常";
								}
							}
						} catch (ClientProtocolException e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								// This fallback to the generic network text is used whenever the
								// exception carries no message.
								message = getResources().getString(
										R.string.network_failed);
							}
						} catch (ParseException e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						} catch (IOException e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						} catch (JSONException e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						} catch (Exception e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								message = e.getMessage();
							} else {
								message = getResources().getString(
										R.string.network_failed);
							}
						}

						return message;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						loadingForm = false;
						if (result != null) {
							Toast.makeText(CreateNoteActivity.this, result, 0)
									.show();
						} else {
							// The adapter is replaced only when the server had new data and no
							// error message came back. Otherwise the list already shown stays as
							// it is.
							if (hasChanged) {
								optionsAdapter.setList(formTypes);
								optionsAdapter.notifyDataSetChanged();
							}
						}
					}

				}.execute(formJson.toString(), optionAdapter);
			}
		}
	}

	/**
	 *  功能描述: 重建表单类型选择框，已存在的组织刷新添加表单的链接，如果原来没有，则创建它
	 */
	public void rebuildContentViewOfFormTypePopWindow() {
		List<OrgInfoBean> orgList = OrgManager.getInstance().getEnterprisesByOrgType(
				"1");

		OrgInfoBean myself = new OrgInfoBean();
		myself.setQyescode(QyesApp.qyescode);
		// The current organization is put at index 0 so it is always listed first. A list of size
		// 1 then means no other enterprise is joined, and the organization-name header is hidden.
		orgList.add(0, myself);
		if (orgList.size() == 1) {
			myFormTypeLayout.findViewById(R.id.orgName).setVisibility(
					View.GONE);
		} else {
			for (OrgInfoBean bean : orgList) {
				// 企业是否已经在contentView中
				if (contentView.findViewWithTag(String.valueOf(bean.getQyescode())) != null) {
					// 已存在，刷新添加表单的链接
					showAddFormType(
							bean.getQyescode(),
							(LinearLayout) contentView.findViewWithTag(String
									.valueOf(bean.getQyescode())));
				} else {
					// 不存在，创建它
					LinearLayout orgFormTypeLayout = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.popselect_options, null);
					((TextView) orgFormTypeLayout.findViewById(R.id.orgName)).setText(bean
							.getOrgShortName());
					// The tag is the qyescode string. On the next rebuild this tag identifies the
					// section, so the existing section is refreshed instead of a duplicate being
					// added.
					orgFormTypeLayout.setTag(String.valueOf(bean.getQyescode()));
					showAddFormType(bean.getQyescode(), orgFormTypeLayout);
					contentView.addView(orgFormTypeLayout);
				}
			}
		}
	}

	/**
	 * 根据管理权限决定是否显示添加表单的链接
	 * 
	 * @param qyescode
	 * @param orgFormTypeLayout
	 */
	private void showAddFormType(final String qyescode,
			LinearLayout orgFormTypeLayout) {
		OrgInfoBean bean = null;
		// 本地组织
		if (qyescode.equals(QyesApp.qyescode)) {
			bean = new OrgInfoBean();
			bean.setIsManager(1);
			bean.setIsSuperManager(1);
		} else {
			IOrgManager orgMgr = OrgManager.getInstance();
			bean = orgMgr.getOrgInfo(qyescode);
		}

		// 添加表单的链接
		View addFormTypeLink = orgFormTypeLayout
				.findViewById(R.id.add_formtype);

		// 如果不是组织超级管理员或者是部门管理员，则不显示
		if (!(bean.getIsSuperManager() == 1 || bean
				.getIsManager() == 1)) {
			addFormTypeLink.setVisibility(View.GONE);
		} else {
			addFormTypeLink.setVisibility(View.VISIBLE);
			addFormTypeLink.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 检查网络
					if (!Utils.networkAvailable(CreateNoteActivity.this)) {
						Toast.makeText(CreateNoteActivity.this,
								R.string.check_network, Toast.LENGTH_SHORT)
								.show();
					} else {
						flag = false;
						if (selectPopupWindow.isShowing()) {
							selectPopupWindow.dismiss();
						}
						// This stops the form list from reopening when focus returns from
						// BusinessFormActivity. Result code 900 identifies that return.
						showFormListOnWindowFocusChanged = false;
						CreateNoteActivity.this.qyescode = qyescode;
						Intent intent = new Intent(CreateNoteActivity.this,
								BusinessFormActivity.class);
						intent.putExtra("tQyescode", qyescode);
						startActivityForResult(intent, 900);
					}
				}

			});
		}
	}

	@Override
	public void onSelected(String option, BaseOptionsAdapter optionsAdapter) {
		// A title is taken only when a name part follows the comma. The split lines below still
		// assume the "fid@qyescode" part is present.
		if (option != null && option.split(",").length > 1) {
			title = option.split(",")[1];
		}
		selectPopupWindow.dismiss();
		fid = option.split(",")[0].split("@")[0];
		qyescode = option.split(",")[0].split("@")[1];
		peopleList.clear();
		initPeopleGrid(new JSONArray());
		FormService formService = new FormService(this);
		if (!formService.formDefineExists(fid, qyescode)) {
			buildFormFromNet(fid, qyescode, true);
		} else {
			Map<String, String> map = formService.getFormByIdAndQyescode(fid,
					qyescode);
			String flag = map.get("flag");
			// Flag "1" or "2" means the list entry was synced but its definition is stale or
			// missing, so the definition is fetched before the form is built. Any other flag
			// builds the form straight from local data.
			if (flag != null
					&& (flag.equals("2") || flag.equals("1"))) {
				updateOrAddFormType(optionsAdapter, map);
			} else {
				buildForm(map.get("fid"),
						map.get("name"),
						map.get("type"),
						map.get("qyescode"));
				optionsAdapter.setFlag(fid);
			}
		}
	}

	public void updateOrAddFormType(final BaseOptionsAdapter optionsAdapter,
			final Map<String, String> map) {
		new AsyncTask<String, Integer, String>() {

			private String qyescode;
			private String fid;
			private String name;
			private String flag;
			private String formType;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				fid = params[0];
				name = params[1];
				flag = params[2];
				formType = params[3];
				qyescode = params[4];
				// saveFormType is false here, so after the definition is stored the form row's
				// flag is reset to "0". This marks the row as up to date for the next selection.
				return getFormType(fid, qyescode, flag, false);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					Toast.makeText(CreateNoteActivity.this, result, 0).show();
				} else {
					buildForm(fid, name, formType, qyescode);
					if (optionsAdapter != null) {
						optionsAdapter.setFlag(fid + "@" + qyescode);
					}
				}
			}

		}.execute(new String[] { map.get("fid"),
				map.get("name"), map.get("flag"),
				map.get("type"),
				map.get("qyescode") });
	}

	private String getFormType(String fid, String qyescode, String flag,
			boolean saveFormType) {
		try {
			HttpResponse httpResponse = ApplicationServiceInvoker.getFormType(
					fid, qyescode);
			if (HttpUtil.isAvaliable(httpResponse)) {
				String resultStr = EntityUtils
						.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(resultStr);
				if ("true".equals(jsonObj.getString("result"))) {
					jsonObj = jsonObj.getJSONObject("content");
					Map<String, String> m = new HashMap<String, String>();
					m.put("fid", fid);
					if (jsonObj.has("components")) {
						m.put("components", jsonObj.getJSONArray("components")
								.toString());
					} else {
						m.put("components", new JSONArray().toString());
					}
					// This stores the activity field formType, not the type of the selected row.
					m.put("type", formType);
					if (jsonObj.has("current_node")) {
						m.put("current_node",
								jsonObj.getString("current_node"));
					}
					if (jsonObj.has("buttons")) {
						m.put("buttons", jsonObj.getJSONArray("buttons")
								.toString());
					}
					if (jsonObj.has("isrequired")) {
						m.put("isrequired", jsonObj.getString("isrequired")
								.toString());
					}
					if (jsonObj.has("islocation")) {
						m.put("islocation", jsonObj.getString("islocation")
								.toString());
					}
					if (jsonObj.has("chooseEmpsStr")) {
						m.put("chooseEmpsStr",
								jsonObj.getString("chooseEmpsStr").toString());
					}
					m.put("qyescode", qyescode);
					Map<String, String> m2 = new HashMap<String, String>();
					m2.put("flag", "0");
					FormService service = new FormService(this);
					if (flag != null
							&& "1".equals(flag)) {
						// 更新定义表单
						service.updateFormDefine(fid, m);
					}
					if (flag != null && "2".equals(flag)) {
						// 保存定义表单
						service.saveFormDefine(m);
					}
					if (!saveFormType) {
						service.updateForm(fid, m2, qyescode);
					} else {
						if (jsonObj.has("topictype")) {
							JSONObject typeJson = jsonObj
									.getJSONObject("topictype");
							Map<String, String> map = new HashMap<String, String>();
							map.put("fid", fid);
							map.put("name",
									typeJson.getString("typename"));
							map.put("flag", "0");
							String isflow = typeJson.getString("isflow");
							// Only an isflow value of exactly "@multi,0" gives type "1". Every
							// other value gives "0", which is the reverse of the isFlow rule used
							// when listing form types.
							if ("@multi,0".equals(isflow)) {
								map.put("type", "1");
							} else {
								map.put("type", "0");
							}
							if (typeJson.has("typecode")) {
								map.put("typecode",
										typeJson.getString("typecode"));
							}
							map.put("updateTime",
									typeJson.getString("lastmodifytime"));
							map.put("qyescode", qyescode);
							service.saveForm(map);
						}
					}
					return null;
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (Resources.NotFoundException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return e.getMessage();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
						"", "");
			}
			return e.getMessage();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			if (QyesApp.debug) {
				ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server",
						"", "");
			}
			return e.getMessage();
		}
		// This is reached when the response is unavailable or the result is not "true". A non-null
		// return is shown as a toast by the caller.
		return getResources().getString(R.string.failed);
	}

	private void buildFormFromNet(final String formTypeId,
			final String tQyescode, final boolean showDialog) {
		FormService formService = new FormService(this);
		final Map<String, String> map = formService.getFormByIdAndQyescode(
				formTypeId, tQyescode);
		// The row is read before the network call. Its values are used both for the saved
		// definition's type and for building the form afterwards.
		final String type = map.get("type");
		if (Utils.networkAvailable(this)) {
			new AsyncTask<Void, Void, String>() {

				private ProgressDialog dialog;
				private Map<String, String> m;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(CreateNoteActivity.this);
					dialog.setMessage(getResources().getString(
							R.string.waiting));
					// The dialog cannot be cancelled, so the user waits until the task ends. It is
					// created even when showDialog is false so that dismiss in onPostExecute works
					// the same in both cases.
					dialog.setCancelable(false);
					if (showDialog) {
						dialog.show();
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						HttpResponse httpResponse = ApplicationServiceInvoker
								.getFormType(formTypeId, tQyescode);
						if (HttpUtil.isAvaliable(httpResponse)) {
							String resultStr = EntityUtils
									.toString(httpResponse.getEntity());
							JSONObject jsonObj = new JSONObject(resultStr);
							if ("true".equals(jsonObj.getString("result"))) {
								jsonObj = jsonObj.getJSONObject("content");
								// A response without components saves nothing and falls through to
								// the generic failure text.
								if (jsonObj.has("components")) {
									m = new HashMap<String, String>();
									m.put("fid",
											formTypeId);
									m.put("components", jsonObj.getJSONArray(
											"components").toString());
									m.put("type", type);
									if (jsonObj.has("current_node")) {
										m.put("current_node",
												jsonObj.getString("current_node"));
									}
									if (jsonObj.has("buttons")) {
										m.put("buttons", jsonObj.getJSONArray(
												"buttons").toString());
									}
									if (jsonObj.has("isrequired")) {
										m.put("isrequired",
												jsonObj.getString("isrequired")
														.toString());
									}
									if (jsonObj.has("islocation")) {
										m.put("islocation",
												jsonObj.getString("islocation")
														.toString());
									}
									if (jsonObj.has("chooseEmpsStr")) {
										m.put("chooseEmpsStr",
												jsonObj.getString(
														"chooseEmpsStr")
														.toString());
									}
									m.put("qyescode",
											tQyescode);
									FormService service = new FormService(
											CreateNoteActivity.this);
									service.saveFormDefine(m);
									return null;
								}
							}
						}
					} catch (ParseException e) {
						// In debug builds the raw exception message is shown to the user.
						// Otherwise the localized failure text is shown.
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					} catch (Resources.NotFoundException e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					} catch (IOException e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					} catch (JSONException e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					} catch (Exception e) {
						return QyesApp.debug ? e.getMessage() : getResources()
								.getString(R.string.failed);
					}
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (result == null) {
						buildForm(map.get("fid"),
								map.get("name"),
								map.get("type"),
								map.get("qyescode"));
					} else {
						Toast.makeText(CreateNoteActivity.this, result, 0)
								.show();
					}
				}

			}.execute();
		} else {
			Toast.makeText(this, R.string.check_network, 0).show();
		}
	}
}

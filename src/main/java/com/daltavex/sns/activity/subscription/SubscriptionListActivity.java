/*
 * Shows the organisations of type "3" that the current user belongs to, first from the local
 * OrgManager store and then from the server on a background thread. load fetches the user's
 * company list, keeps only orgType "3" entries, clears the rows, calls deleteSubscription, and
 * saves and redraws each entry through createItem, switching the loading, list and no-data views
 * as it goes. Each row opens OrganizationActivity, and a RESULT_OK return triggers another load.
 * Rows whose super-manager flag is 0 get a context menu whose single item asks for confirmation
 * and calls exitCompany in an AsyncTask. On success it deletes the local record and hides the row.
 */
package com.daltavex.sns.activity.subscription;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.activity.BaseActivity;
import com.daltavex.sns.org.OrganizationActivity;
import com.daltavex.sns.organization.IOrgManager;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.pull.PullToRefreshBase;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.service.invoke.ApplicationFileServiceInvoker;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.service.invoke.WebsiteServiceInvoker;
import com.daltavex.sns.util.CompatUtil;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示已经订阅了的栏目列表
 */
public class SubscriptionListActivity extends BaseActivity {
	/**
	 * Pull-to-refresh wrapper; its inner ScrollView hosts linearLayout, to which createItem
	 * appends one row per organisation.
	 */
	private PullToRefreshScrollView mPullRefreshScrollView = null;
	private ScrollView scrollView = null;
	/**
	 * Shared by createItem and the UI-thread part of load; load clears it before redrawing from a
	 * successful response.
	 */
	public LinearLayout linearLayout = null;
	private EditText searchEditText;

	/**
	 * Passed to startActivityForResult when a row opens OrganizationActivity, and matched in
	 * onActivityResult to decide whether to reload.
	 */
	protected static final int TO_ORGNIZATION_REQUEST_CODE = 200;
	// Intent 参数：是否为转发图文选择订阅号
	public static final String IS_ARTICLE_SHARE = "isArticleShare";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.subscription_list);

		searchEditText = (EditText) findViewById(R.id.search_edittext);
		// On an editor action the keyboard is hidden first. In both branches, no network gives a
		// toast and returns true, and an available network hides the list. Only the branch where
		// Utils.isStrictlyEmpty holds for the text tags the field with "searching". Returning
		// false lets the default handling of the action continue.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				String search = Utils.getString(v.getText());
				if (Utils.isStrictlyEmpty(search)) {
					searchEditText.setTag("searching");

					if (!Utils
							.networkAvailable(SubscriptionListActivity.this)) {
						Toast.makeText(SubscriptionListActivity.this,
								R.string.check_network,
								Toast.LENGTH_SHORT).show();
						return true;
					} else {
						mPullRefreshScrollView.setVisibility(View.GONE);
					}
				} else {
					if (!Utils
							.networkAvailable(SubscriptionListActivity.this)) {
						Toast.makeText(SubscriptionListActivity.this,
								R.string.check_network,
								Toast.LENGTH_SHORT).show();
						return true;
					} else {
						mPullRefreshScrollView.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				View clearBtn = ((LinearLayout) searchEditText.getParent())
						.findViewById(R.id.clearBtn);
				// count is the number of characters just inserted, so the button follows the last
				// edit, not the remaining text: deleting one character from "abc" gives count 0
				// and hides it, although "ab" is left.
				clearBtn.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.subscriptionScrollview);
		scrollView = mPullRefreshScrollView.getRefreshableView();
		// A ScrollView takes a single direct child, so all rows live in this vertical, full-width
		// container whose height wraps its rows.
		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayout);

		// 从数据库里查询orgType为3的组织信息
		List<OrgInfoBean> myCardInfoList = OrgManager.getInstance().getEnterprisesByOrgType("3");

		// When stored organisations exist they are drawn at once, and the refresh keeps them
		// visible by passing showLoading false. With none stored, load shows the loading view
		// instead of an empty list.
		if (null != myCardInfoList && myCardInfoList.size() > 0) {
			for (OrgInfoBean orgInfo : myCardInfoList) {
				createItem(orgInfo);
			}
			load(false,null);
		} else {
			load(true,null);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// createItem wrote this tag as "qyescode,isSuperManager", so "Q1,0" gives tQyescode "Q1"
		// and isSuperManager "0". The tag must contain a comma, since index 1 of the split is
		// read.
		String operFlag = view.getTag().toString();
		int hiddenIndex = 0;
		String tQyescode = operFlag.split(",")[hiddenIndex];
		String isSuperManager = operFlag.split(",")[hiddenIndex + 1];
		// Carries the organisation code, the flag and operType "exitCompany" to
		// onContextItemSelected, which reads them back through item.getIntent().
		Intent intent = new Intent();
		intent.putExtra("tQyescode", tQyescode);
		intent.putExtra("isSuperManager", isSuperManager);
		intent.putExtra("operType", "exitCompany");
		menu.setHeaderTitle(R.string.operate);
		// Group 0, item id 0, order 0; onContextItemSelected acts only on id 0.
		MenuItem deleteMenuItem = menu.add(0, 0, 0,
				this.getResources().getString(R.string.exit_org));
		// Stores the long-pressed row on the menu item so the selection handler can hide that row
		// after a successful exit.
		CompatUtil.setActionView(deleteMenuItem, view);
		CompatUtil.setActionView(deleteMenuItem, view);
		deleteMenuItem.setIntent(intent);
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any other item id falls through to return true with no action.
		if (item.getItemId() == 0) {
			final View itemView = CompatUtil.getActionView(item);
			final Intent intent = item.getIntent();
			final Dialog dialog = new Dialog(this,
					com.daltavex.sns.R.style.confirm_dialog);
			dialog.setContentView(com.daltavex.sns.R.layout.confirm_dialog);
			final String operType = intent.getStringExtra("operType");
			TextView msgView = (TextView) dialog
					.findViewById(com.daltavex.sns.R.id.msg);
			msgView.setText(R.string.make_sure_leave_org);
			// A flag of "1" shows a toast instead of the dialog; createItem registers the menu
			// only for rows whose flag is 0.
			String isSuperManager = intent.getStringExtra("isSuperManager");
			if (isSuperManager.equals("1")) {
				Toast.makeText(this, R.string.exit_org, Toast.LENGTH_SHORT)
						.show();
			} else {
				dialog.show();
				// The listeners are set on views from the dialog's own content layout, after it is
				// shown.
				dialog.findViewById(com.daltavex.sns.R.id.ok).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
								// The dialog is already cancelled when the network check fails, so
								// the user sees only the toast and has to reopen the menu to
								// retry.
								if (!Utils
										.networkAvailable(SubscriptionListActivity.this)) {
									Toast.makeText(
											SubscriptionListActivity.this,
											R.string.check_network,
											Toast.LENGTH_SHORT).show();
									return;
								}
								// doInBackground returns null for success and an error text
								// otherwise; onPostExecute treats null as the success signal.
								AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
									private ProgressDialog progressDialog;

									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										progressDialog = new ProgressDialog(
												SubscriptionListActivity.this);
										progressDialog
												.setMessage(SubscriptionListActivity.this
														.getResources()
														.getString(
																R.string.waiting));
										progressDialog.show();
									}

									@Override
									protected String doInBackground(
											Void... params) {
										try {
											String tQyescode = intent
													.getStringExtra("tQyescode");
											String msg = "";
											HttpResponse response = WebsiteServiceInvoker
													.exitCompany(tQyescode);
											if (HttpUtil.isAvaliable(response)) {
												String result = EntityUtils
														.toString(response
																.getEntity());
												JSONObject jsonResult = new JSONObject(
														result);
												// Success requires a "result" field whose string
												// value is exactly "true"; anything else goes on to
												// the "msg" handling.
												if (jsonResult.has("result")
														&& "true"
																.equals(jsonResult
																		.getString("result"))) {
													return null;
												} else {
													if (jsonResult
															.has("msg")) {
														msg = jsonResult
																.getString("msg");
														String error = getResources()
																.getString(
																		R.string.failed);
														// The error text depends on operType and on the msg
														// code: each listed code maps to its own string
														// resource, and any other code keeps the generic
														// failed text.
														if (operType
																.equals("cancelFriend")) {
															if (msg.equals("10.106")) {
																error = getResources()
																		.getString(
																				R.string.forget_password_account_error);
															} else if (msg
																	.equals("13.105")) {
																error = getResources()
																		.getString(
																				R.string.not_friend);
															}
															return error;
														} else {
															if (msg.equals("11.102")) {
																error = getResources()
																		.getString(
																				R.string.org_has_been_dismissed_or_uncreated);
															} else if (msg
																	.equals("11.103")) {
																error = getResources()
																		.getString(
																				R.string.user_has_been_the_member_of_the_organization);
															} else if (msg
																	.equals("13.101")) {
																error = getResources()
																		.getString(
																				R.string.super_mgr_cannot_leave);
															}
															return error;
														}
													}
												}
											}
										} catch (Exception e) {
											// Any exception, including a JSON parse error, is only
											// logged. Control then reaches the final return of the
											// generic failed text, which is also returned for an
											// unavailable response or a non-true result with no
											// "msg" field.
											Log.e(SubscriptionListActivity.this
													.getClass().toString(), e
													.getMessage());
										}
										return SubscriptionListActivity.this
												.getResources().getString(
														R.string.failed);
									}

									@SuppressLint("NewApi")
									@Override
									protected void onPostExecute(String msg) {
										progressDialog.dismiss();
										super.onPostExecute(msg);
										// Null means the server confirmed the exit: the stored
										// record for that qyescode is deleted and the row is set
										// to GONE, which takes it out of the layout without
										// rebuilding the list.
										if (msg == null) {
											String tQyescode = intent
													.getStringExtra("tQyescode");

											IOrgManager orgManager = OrgManager
													.getInstance();
											orgManager
													.deleteOrgInfoByQyescode(tQyescode);
											if (itemView != null) {
												itemView.setVisibility(View.GONE);
											}
										} else {
											Toast.makeText(
													SubscriptionListActivity.this,
													msg, Toast.LENGTH_SHORT)
													.show();
										}
									}
								};
								task.execute();
							}
						});
				dialog.findViewById(com.daltavex.sns.R.id.cancel)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});

			}

		}
		return true;
	}

	/**
	 * Inflates one row showing the short name, or the full organisation name when the short name
	 * is null or empty. It starts an asynchronous load of the small head icon and appends the row
	 * to linearLayout.
	 */
	private void createItem(final OrgInfoBean orgInfoBean) {
		RelativeLayout mycompnayLayout = (RelativeLayout) this
				.getLayoutInflater().inflate(R.layout.item_mycompany_biscard,
						null);
		if (orgInfoBean.getOrgShortName() == null
				|| "".equals(orgInfoBean.getOrgShortName())) {
			TextView cpname = (TextView) mycompnayLayout
					.findViewById(R.id.cpname);
			cpname.setText(orgInfoBean.getOrgname());
		} else {
			TextView cpname = (TextView) mycompnayLayout
					.findViewById(R.id.cpname);
			cpname.setText(orgInfoBean.getOrgShortName());
		}

		String head_url = ApplicationFileServiceInvoker
				.getOrgHeadIconSmall(orgInfoBean.getQyescode());
		ImageView imgOrgIcon = (ImageView) mycompnayLayout
				.findViewById(R.id.mycompany);
		// The icon is cached in memory and on disk, with the subscription icon shown while loading
		// and on failure; RGB_565 decoding uses two bytes per pixel instead of four.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageOnLoading(R.drawable.subscription_icon)
				.showImageOnFail(R.drawable.subscription_icon)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(head_url, imgOrgIcon, options);
		linearLayout.addView(mycompnayLayout);

		mycompnayLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SubscriptionListActivity.this,
						OrganizationActivity.class);
				intent.putExtra("qyescode", orgInfoBean.getQyescode());
				startActivityForResult(intent, TO_ORGNIZATION_REQUEST_CODE);
			}
		});

		int isSuperManager = orgInfoBean.getIsSuperManager();
		// This "qyescode,isSuperManager" format is what onCreateContextMenu splits on the comma.
		mycompnayLayout.setTag(orgInfoBean.getQyescode() + ","
				+ isSuperManager);
		// Only rows with flag 0 get a long-press menu, so a super manager's row never offers the
		// exit item.
		if (isSuperManager == 0) {
			registerForContextMenu(mycompnayLayout);
		}
	}

	/**
	 * showLoading chooses whether the loading view or the current list stays visible during the
	 * request. When pullToRefresh is given, its dataLoaded is called on both the success and
	 * failure paths. The request runs on a new Thread, and every view change is posted back with
	 * runOnUiThread.
	 */
	public void load(final boolean showLoading,
			final PullToRefreshBase pullToRefresh) {
		if (showLoading) {
			findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
			mPullRefreshScrollView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.loadingLayout).setVisibility(View.GONE);
			mPullRefreshScrollView.setVisibility(View.VISIBLE);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = ApplicationServiceInvoker
							.listCompanyOfUser(QyesApp.qyescode);

					// A response that fails the availability check is handled like any other
					// failure by the catch below.
					if (HttpUtil.isAvaliable(response)) {
						final String responseBody = EntityUtils.toString(
								response.getEntity());

						SubscriptionListActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (pullToRefresh != null) {
									pullToRefresh.dataLoaded();
								}
								// Starts from the no-data state. The list becomes visible again
								// only when at least one type "3" organisation is parsed, so a
								// non-true result, a null content or an empty array each end with
								// no_data shown and the list hidden.
								try {
									findViewById(R.id.loadingLayout)
											.setVisibility(View.GONE);
									mPullRefreshScrollView
											.setVisibility(View.GONE);
									findViewById(R.id.no_data).setVisibility(View.VISIBLE);

									JSONObject jsonObject = new JSONObject(
											responseBody);
									if ("true".equals(jsonObject
											.getString("result"))) {
										if (!jsonObject.isNull("content")) {
											JSONArray content = jsonObject
													.getJSONArray("content");
											if (content.length() == 0) {
												findViewById(R.id.no_data)
														.setVisibility(
																View.VISIBLE);
												return;
											}
											List<OrgInfoBean> orgList = new ArrayList<OrgInfoBean>();
											for (int i = 0; i < content
													.length(); i++) {
												JSONObject obj = content
														.getJSONObject(i);
												String orgType = obj
														.getString("orgType");
												// Entries of other org types are skipped. isAdmin
												// and isCompanyAdmin arrive as strings and are
												// parsed to ints, and isEc is copied only when the
												// field exists.
												if (orgType.equals("3")) {
													OrgInfoBean orgInfoBean = new OrgInfoBean();
													orgInfoBean
															.setOrgShortName(obj
																	.getString("shortName"));
													orgInfoBean
															.setQyescode(obj
																	.getString("tQyescode"));
													orgInfoBean
															.setCompanyId(obj
																	.getString("tCompanyId"));
													orgInfoBean
															.setIsManager(Integer
																	.parseInt(obj
																			.getString("isAdmin")));
													orgInfoBean
															.setIsSuperManager(Integer
																	.parseInt(obj
																			.getString("isCompanyAdmin")));
													orgInfoBean.setLoginId(obj
															.getString("tLoginId"));
													orgInfoBean.setOrgType("3");
													if (obj.has("isEc")) {
														orgInfoBean
																.setIsEc(obj.getString("isEc"));
													}
													orgList.add(orgInfoBean);
												}
											}
											// When no entry passes the filter, the old rows stay
											// in linearLayout but the scroll view was hidden
											// above, so only no_data is visible.
											if (orgList.size() == 0) {
												findViewById(R.id.no_data)
														.setVisibility(
																View.VISIBLE);
											} else {
												// The order is to clear the rows, call
												// deleteSubscription, then save and draw each parsed
												// organisation, so both the stored set and the
												// screen are rebuilt from this response.
												linearLayout.removeAllViews();
												IOrgManager orgManager = OrgManager
														.getInstance();
												orgManager.deleteSubscription();
												for (OrgInfoBean oib : orgList) {
													orgManager.save(oib);
													createItem(oib);
												}
												mPullRefreshScrollView.setVisibility(View.VISIBLE);
												findViewById(R.id.no_data).setVisibility(View.GONE);
											}
										}
									}
								} catch (JSONException e) {
									// On a JSON error no_data is shown. The list was already
									// hidden above, and any partial changes made before the error
									// stay.
									findViewById(R.id.no_data).setVisibility(View.VISIBLE);
								}
							}
						});
					} else {
						throw new IllegalStateException("response unavailable");
					}
				} catch (Exception e) {
					// On failure the loading view is hidden and no_data is shown, but the scroll
					// view's visibility is left alone. Stored rows drawn with showLoading false
					// therefore stay visible alongside no_data.
					SubscriptionListActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (pullToRefresh != null) {
								pullToRefresh.dataLoaded();
							}
							findViewById(R.id.loadingLayout).setVisibility(
									View.GONE);
							findViewById(R.id.no_data).setVisibility(
									View.VISIBLE);
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from OrganizationActivity reloads, with showLoading false, so
		// the current rows stay on screen until the response arrives.
		if (resultCode == RESULT_OK
				&& requestCode == TO_ORGNIZATION_REQUEST_CODE) {
			load(false,null);
		}
	}
}

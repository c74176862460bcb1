/*
 * Shows a scrolling, paged list of message items for one group: form news filtered by thing type
 * or typecode, or a talk history when the intent asks for it. Item views go into one vertical
 * LinearLayout inside a pull-to-refresh scroll view. Cached rows, when present, are drawn first.
 * Every path then reaches load with a mode constant: search, pull gestures, returning from another
 * screen and the initial fill. load runs an AsyncTask that fetches PAGE_COUNT items from
 * listMessage at offset start, saves them locally and appends their views. The fields key,
 * parameters, start and refresh carry state between these calls.
 */
package com.daltavex.sns.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.async.NewsAsyncTask;
import com.daltavex.sns.db.FormNewsService;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.db.NewsService;
import com.daltavex.sns.pull.PullToRefreshScrollView;
import com.daltavex.sns.receiver.FormNewsReceiver;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShangtanShowByGroupActivity extends BaseActivity {

	public TextView titleTextView = null;

	public RelativeLayout progressLayout;

	private PullToRefreshScrollView mPullRefreshScrollView = null;
	private ScrollView scrollView = null;
	public LinearLayout linearLayout = null;

	private String queryParams = null;
	private String thingType;
	private String ownerQyescode;

	private TextView no_dataTextView;
	private EditText searchEditText;

	/**
	 * Search text sent to listMessage; search(String) sets it, and an empty string means no
	 * filter.
	 */
	private String key = "";
	public String group;
	public static final String HIDE_ADD = "hideAdd";

	/**
	 * Load modes passed to load. Modes 1, 3, 4, 5 and 7 reset start to 0 before fetching, while 2
	 * and 6 continue from the current offset. Modes 3 and 5 show the full-screen progress layout,
	 * and the others keep the list visible.
	 */
	private final int PULL_DOWN_TO_REFRESH = 1;
	private final int PULL_UP_TO_LOAD_MORE = 2;
	private final int LOAD_DATA = 3;
	private final int PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY = 6;
	private final int PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY = 7;
	private final int LOAD_DATA_IN_BACKGROUND = 4;
	public static final int LOAD_DATA_OF_HISTORY = 5;
	private final int DATA_TYPE_OF_HISTORY = 1;
	private final int DATA_TYPE_OF_FORM = 2;
	/**
	 * pullUpToLoadMore and pullDownToFresh use the form pull modes only while this equals
	 * DATA_TYPE_OF_FORM; loadTalkHistory sets it to another value, which routes pulls to the
	 * history modes.
	 */
	public int loadDataType = DATA_TYPE_OF_FORM;
	/**
	 * Offset of the next page, advanced by the number of items returned; after two full pages of
	 * 10 it is 20.
	 */
	public int start = 0;
	private final int PAGE_COUNT = 10;
	private boolean loadDataFromCache;
	/**
	 * Returned as the "refresh" extra on back; set before CreateNoteActivity is launched and
	 * whenever request 101 comes back.
	 */
	private boolean refresh = false;

	/**
	 * Query passed to listMessage: "type=all", "type=other" or "type=company" chosen from group,
	 * or the history "parameters" extra.
	 */
	private String parameters;
	public String typecode;
	/**
	 * True only while receiver is registered, so onDestroy unregisters it only in the non-history
	 * path.
	 */
	private boolean isRegisted = false;
	private FormNewsReceiver receiver;

	/**
	 * Request code for CreateNoteActivity; onActivityResult reloads in the background whenever it
	 * returns.
	 */
	private final int TO_CREATE_REQUEST_CODE = 103;

	public Dialog exitMegDialog;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with RESULT_OK and the refresh flag so the caller can decide whether to
		// reload; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("refresh", refresh);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		NewsActivity.createContextMenu(menu, v, this);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return NewsActivity.contextItemSelected(item, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangtan_show_by_group);

		no_dataTextView = (TextView) findViewById(R.id.no_data);
		titleTextView = (TextView) findViewById(R.id.shangtanShowByGroupTitle);
		progressLayout = (RelativeLayout) findViewById(R.id.shangtanShowLoadingLayout);
		searchEditText = (EditText) findViewById(R.id.search_edittext);

		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.shangtanShowByGroupScrollview);

		// The refreshable scroll view holds a single vertical LinearLayout; createItem appends
		// item views to it, and fresh loads clear it.
		scrollView = mPullRefreshScrollView.getRefreshableView();

		linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayout);

		ownerQyescode = getIntent().getStringExtra("ownerQyescode");
		if (getIntent().getBooleanExtra(HIDE_ADD, false)) {
			findViewById(R.id.add).setVisibility(View.INVISIBLE);
		}

		// History mode skips the search listeners, the local cache and the receiver registration,
		// so group and typecode stay null.
		if (getIntent().getBooleanExtra("LOAD_DATA_OF_HISTORY", false)) {
			// history is not filtered by thing type
			thingType="";
			loadTalkHistory(getIntent().getStringExtra("parameters"));
		} else {

			queryParams = getIntent().getStringExtra("typeName");
			thingType = getIntent().getStringExtra("thingType");
			group = getIntent().getStringExtra("group");

			typecode = getIntent().getStringExtra("typecode");

			titleTextView.setText(queryParams);

			searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					String key = Utils.getString(v.getText());

					// An empty query tags the field "searching" and searches with "" to clear the
					// filter. In both branches, no network returns true without searching, and
					// otherwise the list is hidden until load shows the progress layout.
					if (Utils.isStrictlyEmpty(key)) {
						searchEditText.setTag("searching");

						if (!Utils.networkAvailable(ShangtanShowByGroupActivity.this)) {
							Toast.makeText(ShangtanShowByGroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
							return true;
						}

						mPullRefreshScrollView.setVisibility(View.GONE);

						search("");
					} else {
						if (!Utils.networkAvailable(ShangtanShowByGroupActivity.this)) {
							Toast.makeText(ShangtanShowByGroupActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
							return true;
						}

						mPullRefreshScrollView.setVisibility(View.GONE);

						search(key);
					}
					// Returning false after a search leaves the action to the editor's default
					// handling.
					return false;
				}
			});

			searchEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// count is the number of characters just inserted, so the clear button's
					// visibility follows that count rather than the total text length.
					LinearLayout ll = (LinearLayout) searchEditText.getParent();
					View sw = ll.findViewById(R.id.clearBtn);
					if (count > 0)
						sw.setVisibility(View.VISIBLE);
					else
						sw.setVisibility(View.GONE);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			FormNewsService formNewsService = new FormNewsService();
			List<Map<String, String>> list = null;

			// With a typecode, cached news are read by typecode and the add button stays visible;
			// without one, they are read by thingType and add is hidden.
			if (typecode != null) {
				list = formNewsService.getFormNewsByTypecode(typecode);
			} else {
				list = formNewsService.getFormNewsByType(thingType);
				findViewById(R.id.add).setVisibility(View.INVISIBLE);
			}

			// group must be non-null here because it picks the server type filter.
			if (group.equals("chats")) {
				parameters = "type=all";
			} else if (group.equals("other")) {
				parameters = "type=other";
			} else {
				parameters = "type=company";
			}

			// An empty cache gets a blocking progress load. Otherwise cached items appear at once,
			// and a background load replaces them if it succeeds.
			if(list.size() == 0){
				load(LOAD_DATA);
			} else {
				createItem(list);
				load(LOAD_DATA_IN_BACKGROUND);
			}
			receiver = new FormNewsReceiver(this);
			IntentFilter intentFilter = new IntentFilter("com.daltavex.sns.receiver.FormNewsReceiver");
			registerReceiver(receiver, intentFilter);
			isRegisted = true;

		}
	}

	/**
	 * Opens CreateNoteActivity for this typecode. When the form type is not in the local cache, it
	 * first downloads the owner's form types and replaces the cache. It continues only if one of
	 * the downloaded types has this typecode; otherwise it shows the failure text.
	 */
	public void add(View view) {

		FormService formService = new FormService(this);

		Map<String, String> map = formService.getFormsByTypecode(typecode);
		if (map == null) {

			new AsyncTask<String, Void, String>() {
				String formName;
				
				private ProgressDialog dialog;

				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(ShangtanShowByGroupActivity.this);
					dialog.setMessage(getResources().getString(R.string.waiting));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected String doInBackground(String... arg0) {
					try {
						HttpResponse response = ApplicationServiceInvoker.listFormType(ownerQyescode, null, "1", "0");
						if (HttpUtil.isAvaliable(response)) {
							String result = EntityUtils.toString(response.getEntity());
							JSONObject jsonObject = new JSONObject(result);
							if ("true".equals(jsonObject.getString("result"))) {

								String hasNewData = jsonObject.getJSONObject("extra").getString("hasNewData");
								String lastTime = jsonObject.getJSONObject("extra").getString("lastTime");

								if ("true".equals(hasNewData)) {
									JSONArray jsonArray = jsonObject.getJSONArray("content");

									List<Map<String, String>> list = new ArrayList<Map<String, String>>();
									Map<String, String> map;

									// flag stays true until an item's typecode equals this
									// activity's typecode; that item's name becomes formName for
									// the create screen.
									boolean flag = true;
									for (int i = 0; i < jsonArray.length(); i++) {
										map = new HashMap<String, String>();
										jsonObject = jsonArray.getJSONObject(i);
										map.put("fid", jsonObject.getString("id"));
										String name = jsonObject.getString("name");
										map.put("name", name);
										map.put("flag", "0");
										map.put("type", "0".equals(jsonObject.getString("isFlow")) ? "0" : "1");
										map.put("qyescode", ownerQyescode);
										map.put("updateTime", jsonObject.getString("lastTime"));

										if (jsonObject.has("typecode")) {
											String typecode = jsonObject.getString("typecode");
											map.put("typecode", typecode);
											
											// This comparison throws if the activity's typecode is
											// null; the catch below then turns it into the failure
											// result.
											if(ShangtanShowByGroupActivity.this.typecode.equals(typecode)){
												flag = false;
												formName=name;
											}
										}
										list.add(map);
									}

									// The owner's cached form types are replaced wholesale, and
									// the server's lastTime is stored as the listFormType
									// timestamp.
									FormService service = new FormService(ShangtanShowByGroupActivity.this);
									service.deleteAllFormTypeByQyescode(ownerQyescode);
									service.batchSavingFormType(list);

									new TimeStampUtil().saveTimeStamp(ShangtanShowByGroupActivity.this, QyesApp.curAccount, "listFormType", ownerQyescode, "", lastTime);
									
									// null tells onPostExecute to open the create screen; any
									// string is shown as a toast.
									return flag ? getResources().getString(R.string.failed) : null;
								}
							}
						}
					} catch (Exception e) {
					}
					// Reached on an exception, an unavailable response, a result other than
					// "true", or hasNewData not being "true".
					return getResources().getString(R.string.failed);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					if (result == null) {
						Intent intent = new Intent(ShangtanShowByGroupActivity.this, CreateNoteActivity.class);
						intent.putExtra("typecode", typecode);
						intent.putExtra("formName", formName);
						refresh = true;
						startActivityForResult(intent, TO_CREATE_REQUEST_CODE);
					}else{
						Toast.makeText(ShangtanShowByGroupActivity.this, result, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();

		} else {
			Intent intent = new Intent(this, CreateNoteActivity.class);
			intent.putExtra("typecode", typecode);
			intent.putExtra("formName", map.get("name"));
			refresh = true;
			startActivityForResult(intent, TO_CREATE_REQUEST_CODE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Nulling linearLayout lets a load that finishes after destruction detect it in
		// onPostExecute and stop.
		linearLayout.removeAllViews();
		linearLayout = null;

		if (isRegisted) {
			unregisterReceiver(receiver);
			isRegisted = false;
		}
	}

	public void search(String key) {
		this.key = key;
		reload();
	}

	@Override
	public void reload() {
		load(LOAD_DATA);
	}

	/**
	 * Switches the screen to history: sets the title, removes the add button, stores the query and
	 * runs a blocking history load.
	 */
	public void loadTalkHistory(String parameters) {
		loadDataType = LOAD_DATA_OF_HISTORY;
		titleTextView.setText(R.string.history_talk);
		findViewById(R.id.add).setVisibility(View.GONE);
		this.parameters = parameters;
		load(LOAD_DATA_OF_HISTORY);
	}

	public void load(final int loadMode) {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// Offline pull modes still call dataLoaded so the pull indicator does not stay spinning.
		if (!Utils.networkAvailable(this)) {
			Toast.makeText(this, getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			if (loadMode == PULL_UP_TO_LOAD_MORE || loadMode == PULL_DOWN_TO_REFRESH || loadMode == PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY || loadMode == PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY) {
				mPullRefreshScrollView.dataLoaded();
			}
		} else {
			new AsyncTask<Void, Void, String>() {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();

				protected void onPreExecute() {
					super.onPreExecute();

					no_dataTextView.setVisibility(View.GONE);

					if (loadMode != LOAD_DATA && loadMode != LOAD_DATA_OF_HISTORY) {
						progressLayout.setVisibility(View.GONE);
						mPullRefreshScrollView.setVisibility(View.VISIBLE);
					} else {
						progressLayout.setVisibility(View.VISIBLE);
						mPullRefreshScrollView.setVisibility(View.GONE);
					}
				}

				@Override
				protected String doInBackground(Void... params) {
					try {
						// Fresh modes restart paging from the first item; load-more modes keep the
						// current offset.
						if (loadMode == LOAD_DATA || loadMode == PULL_DOWN_TO_REFRESH || loadMode == LOAD_DATA_IN_BACKGROUND || loadMode == LOAD_DATA_OF_HISTORY || loadMode == PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY) {
							start = 0;
						}

						HttpResponse response = ApplicationServiceInvoker.listMessage(start, PAGE_COUNT, parameters, ownerQyescode, thingType, key, null);
						if (HttpUtil.isAvaliable(response)) {
							String result = EntityUtils.toString(response.getEntity());

							JSONObject jsonObject = new JSONObject(result);
							String success = null;
							if (jsonObject.has("result")) {
								success = jsonObject.getString("result");
							}

							if ("true".equals(success)) {

								FormNewsService service = new FormNewsService();
								// Only fresh form loads clear the local cache first; with a
								// typecode, only unlocked entries are deleted. History modes and
								// load-more keep existing rows.
								if (loadMode == LOAD_DATA || loadMode == PULL_DOWN_TO_REFRESH || loadMode == LOAD_DATA_IN_BACKGROUND) {
									if (typecode != null) {
										service.deleteUnLockFormTypeByTypecode(typecode);
									} else {
										service.deleteFormTypeByType(thingType);
									}
								}
								JSONArray content = jsonObject.getJSONArray("content");
								for (int i = 0; i < content.length(); i++) {
									jsonObject = content.getJSONObject(i);
									Map<String, String> map = NewsAsyncTask.newJson2Map(jsonObject);

									// History items keep the type that newJson2Map set. Form items
									// are tagged with the typecode and "org", or with thingType
									// when there is no typecode.
									if (loadMode != LOAD_DATA_OF_HISTORY && loadMode != PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY && loadMode != PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY) {
										if (typecode != null) {
											map.put("typecode", typecode);
											map.put("type", "org");
										} else {
											map.put("type", thingType);
										}
									}

									list.add(map);
								}
								// For example, start 10 with 7 items returned gives 17 for the
								// next load-more.
								start += content.length();
								if (loadMode != LOAD_DATA_OF_HISTORY && loadMode != PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY && loadMode != PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY) {
									// The list returned by the save call replaces the built list,
									// and that returned list is what gets rendered.
									list = service.batchSavingFormNews(list);
								} else {
									list = new NewsService(ShangtanShowByGroupActivity.this).batchSavingNews(list);
								}
								return null;
							}
						}
					} catch (Exception e) {
						// Exceptions are only logged, and fall through to the failure text below.
						if (e != null && e.getMessage() != null)
							Log.e(ShangtanShowByGroupActivity.this.getClass().toString(), e.getMessage());
					}
					return getResources().getString(R.string.failed);
				}

				protected void onPostExecute(String result) {
					// Pull modes end the indicator whether or not the fetch succeeded.
					if (loadMode == PULL_UP_TO_LOAD_MORE || loadMode == PULL_DOWN_TO_REFRESH || loadMode == PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY || loadMode == PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY) {
						mPullRefreshScrollView.dataLoaded();
					}

					progressLayout.setVisibility(View.GONE);
					mPullRefreshScrollView.setVisibility(View.VISIBLE);
					no_dataTextView.setVisibility(View.GONE);

					// On failure the existing item views stay in place and only a toast is shown.
					if (result != null) {
						Toast.makeText(ShangtanShowByGroupActivity.this, result, Toast.LENGTH_SHORT).show();
					} else {
						if (loadMode == LOAD_DATA || loadMode == PULL_DOWN_TO_REFRESH || loadMode == LOAD_DATA_IN_BACKGROUND || loadMode == LOAD_DATA_OF_HISTORY || loadMode == PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY) {
							// A null layout means onDestroy already ran, so the activity finishes
							// instead of drawing.
							if (linearLayout == null) {
								finish();
								return;
							}
							linearLayout.removeAllViews();
						}

						if (linearLayout == null) {
							return;
						}

						createItem(list);

						// The no-data text appears only when the layout is still empty after
						// appending.
						if (linearLayout.getChildCount() == 0) {
							no_dataTextView.setVisibility(View.VISIBLE);
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Builds one view per row with NewsUtils.buildNews and appends it, so callers clear the layout
	 * first when they want replacement.
	 */
	public void createItem(List<Map<String, String>> dataList) {
		for (Map<String, String> map : dataList) {

			View view = NewsUtils.buildNews(map, this, false);
			linearLayout.addView(view);
		}
	}

	/**
	 * Both pull handlers pick the form or history variant of the mode from loadDataType.
	 */
	public void pullUpToLoadMore() {
		if (loadDataType == DATA_TYPE_OF_FORM) {
			load(PULL_UP_TO_LOAD_MORE);
		} else {
			load(PULL_UP_TO_LOAD_MORE_DATA_OF_HISTORY);
		}
	}

	public void pullDownToFresh() {
		if (loadDataType == DATA_TYPE_OF_FORM) {
			load(PULL_DOWN_TO_REFRESH);
		} else {
			load(PULL_DOWN_TO_REFRESH_DATA_OF_HISTORY);
		}
	}

	/**
	 * Handler for the search button. It applies the same network check as the editor action, but
	 * neither tags the field nor hides the list before searching.
	 */
	public void search(View v) {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String key = searchEditText.getText().toString();
		if (Utils.isStrictlyEmpty(key)) {
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
			} else {
				search("");
			}
		} else {
			if (!Utils.networkAvailable(this)) {
				Toast.makeText(this, R.string.check_network, Toast.LENGTH_SHORT).show();
				return;
			} else {
				search(key);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Request 100 hides the count badge on the item view tagged with the returned root
			// message identity.
			if (requestCode == 100 && data != null) {
				String rootMsgIdetity = data.getStringExtra("rootMsgIdetity");
				if (rootMsgIdetity != null && linearLayout.findViewWithTag(rootMsgIdetity) != null) {
					linearLayout.findViewWithTag(rootMsgIdetity).findViewById(R.id.countTextView).setVisibility(View.INVISIBLE);
				}
			}

			// Request 101 reloads in the background when the result reports no permission for the
			// message content.
			if (requestCode == 101 && data != null) {
				boolean no_permission_for_msg_content = data.getBooleanExtra("no_permission_for_msg_content", false);
				if (no_permission_for_msg_content) {
					load(LOAD_DATA_IN_BACKGROUND);
				}
			}
		}
		// Request 101 marks refresh whatever the result code, as does the create request below.
		if (requestCode == 101) {
			refresh = true;
		}
		if (requestCode == TO_CREATE_REQUEST_CODE) {
			load(LOAD_DATA_IN_BACKGROUND);
		}
	}
}

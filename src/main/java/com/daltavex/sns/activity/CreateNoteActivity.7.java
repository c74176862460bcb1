package com.daltavex.sns.activity;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.daltavex.sns.QyesApp;
import com.daltavex.sns.R;
import com.daltavex.sns.db.FormService;
import com.daltavex.sns.listener.OnOptionsSelectedLinstener;
import com.daltavex.sns.organization.OrgInfoBean;
import com.daltavex.sns.organization.OrgManager;
import com.daltavex.sns.service.invoke.ApplicationServiceInvoker;
import com.daltavex.sns.util.BaseOptionsAdapter;
import com.daltavex.sns.util.HttpUtil;
import com.daltavex.sns.util.I18NUtil;
import com.daltavex.sns.util.PopselectOptionsAdapter;
import com.daltavex.sns.util.StringUtil;
import com.daltavex.sns.util.TimeStampUtil;
import com.daltavex.sns.util.Utils;
import com.daltavex.sns.util.WidgetUtil;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNoteActivity extends DaltavexActivity implements
		OnOptionsSelectedLinstener, SensorEventListener {


	private Dialog builder;

	private String TAG = "CreateNoteActivity";

	public PopupWindow selectPopupWindow = null;
	private PopselectOptionsAdapter adapter_temp;
	private RelativeLayout notetypeLinearLayout;
	private LinearLayout contentView;

	public String fid;
	public String qyescode;

	private TextView titleTextView;
	private String title;


	private LinearLayout myFormTypeLayout;

	private LinearLayout ll_rootlayout;

	private int[] imageIds = new int[25];

	public String picPath;

	private int pwidth = 0;

	// 组织共享表单
	private boolean showFormsOfCompany = false;

	private String typecode;

	private boolean loadingForm = false;

	public boolean showFormListOnWindowFocusChanged = true;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The popup is built only when no type code is set and no "newsid" extra was passed, so
		// the template chooser appears only for a new note.
		if (typecode == null) {
			String paraNewsId = getIntent().getStringExtra("newsid");
			if (StringUtil.isNull(paraNewsId)) {
				// 初始化显示pop
				while (!flag) {
					createSelectPopwindow();
					flag = true;

					// Skipped when the state came from onRestoreInstanceState, so after a rotation
					// the restored activity does not reopen the template list over the previous
					// state.
					if (showFormListOnWindowFocusChanged) { // 如果有可能因为横竖屏的切换出发本事件，初始化状态可能会被破坏
															// 所以需要一个标记
						findViewById(R.id.typeClick).setVisibility(View.INVISIBLE);
						titleTextView.setText(R.string.choose_note_template);
						selectPopupWindow.showAtLocation(ll_rootlayout, Gravity.TOP, 0, 0);
						updateForm(adapter_temp, qyescode);
					}

				}

			}
		}
	}

	public boolean flag = false;

	/**
	 * 创建分类的弹出窗口
	 */
	private void createSelectPopwindow() {

		while (!flag) {
			initWedget();
			flag = true;
		}
	}

	private void initWedget() {
		// Runs from onWindowFocusChanged because view sizes read as zero until layout has
		// finished.
		pwidth = notetypeLinearLayout.getWidth();
		initPopuWindow();
	}

	public void initPopuWindow() {

		contentView = new LinearLayout(this);
		contentView.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(-1, -1);
		contentView.setLayoutParams(param);

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top; // 状态栏高度

		int h = notetypeLinearLayout.getHeight();

		// pop在状态栏的下面，默认如果有标题则是标题的下面
		contentView.setPadding(0, h + statusBarHeight, 0, 0);

		myFormTypeLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.popselect_options, null);
		// Tagged with the account's own code so that findViewWithTag can locate its block in the
		// same way as the organisation blocks.
		myFormTypeLayout.setTag(QyesApp.qyescode);
		myFormTypeLayout.findViewById(R.id.add_formtype)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showAddFormType(QyesApp.qyescode, myFormTypeLayout);
					}
				});

		contentView.addView(myFormTypeLayout);

		rebuildContentViewOfFormTypePopWindow();

		List<OrgInfoBean> list = OrgManager.getInstance()
				.getEnterprisesByOrgType("1");
		OrgInfoBean orgInfo = new OrgInfoBean();
		orgInfo.setQyescode(QyesApp.qyescode);
		// The user's own code is appended so that its block also gets an adapter; the list
		// returned by OrgManager is modified in place.
		list.add(orgInfo);

		// <qyescode,adapter>
		Map<String, PopselectOptionsAdapter> map = new HashMap<String, PopselectOptionsAdapter>();
		for (OrgInfoBean org : list) {
			PopselectOptionsAdapter adapter = buildFormTypesOfOrg(org
					.getQyescode(), (LinearLayout) contentView
					.findViewWithTag(org.getQyescode()));
			map.put(org.getQyescode(), adapter);
		}

		// Removing and re-adding the layout moves the user's own block to the last position, after
		// the organisation blocks.
		contentView.removeView(myFormTypeLayout);
		contentView.addView(myFormTypeLayout);

		// Falls back to the most recently used code from FormService when no code was passed in or
		// restored.
		if (qyescode == null) {
			FormService service = new FormService(this);
			qyescode = service.getQyescodeUsedLatest();
		}
		setShowStatusFormTypesOfOrg(qyescode);

		// Chooses the adapter for the current code; adapter_temp stays unchanged if no entry
		// matches.
		for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, PopselectOptionsAdapter> key = (Map.Entry<String, PopselectOptionsAdapter>) iterator
					.next();
			String qyescode = key.getKey();
			PopselectOptionsAdapter adp = key.getValue();
			if (qyescode.equals(this.qyescode)) {
				adapter_temp = adp;
				break;
			}
		}

		// Full-screen and focusable; the empty BitmapDrawable background is what lets outside
		// touches and the back key dismiss the popup.
		selectPopupWindow = new PopupWindow(contentView, -1, -1, true);

		selectPopupWindow.setOutsideTouchable(true);
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置背景
		selectPopupWindow
				.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						findViewById(R.id.bullshit).setVisibility(View.INVISIBLE);
						findViewById(R.id.typeClick).setVisibility(View.VISIBLE);
						titleTextView.setText(title);
					}

				});
	}

	/**
	 * 点击组织名称后展开相应的组织下的记事本
	 * 
	 * @param qyescode
	 */
	private BaseOptionsAdapter expandListView(String qyescode) {
		
		// With at most one block (only the user's own) there is nothing to fetch, so the list is
		// shown directly.
		if (contentView.getChildCount() <= 1) {
			// 首先隐藏其他组织下的记事本
			setShowStatusFormTypesOfOrg(qyescode);
			BaseOptionsAdapter adp = (BaseOptionsAdapter) ((ListView) contentView
					.findViewWithTag(qyescode).findViewById(R.id.list))
					.getAdapter();
			this.updateForm(adp, qyescode);
		} else {
			// 然后展现点击的组织
			LinearLayout orgFormTypeLayout = (LinearLayout) contentView
					.findViewWithTag(qyescode);
			ListView listView = (ListView) orgFormTypeLayout
					.findViewById(R.id.list);
			setShowStatusFormTypesOfOrg(qyescode);
			int i = listView.getAdapter().getCount();
			// An empty list means no cached templates for this organisation, so they are fetched
			// from the server once.
			if (i == 0) {
				// 先尝试获取记事本
				if (!Utils.networkAvailable(CreateNoteActivity.this) || loadingForm) {// 无网络或正在加载
					return null;
				}
				new AsyncTask<String, Void, String>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						loadingForm = true;
					}

					@Override
					protected String doInBackground(String... arg0) {
						try {
							HttpResponse response = ApplicationServiceInvoker
									.listFormType(qyescode, null, "1", "0");
							if (HttpUtil.isAvaliable(response)) {
								String resultStr = EntityUtils.toString(response.getEntity());
								JSONObject jsonObj = new JSONObject(resultStr);
								// A null return means success. Any string returned is shown as a
								// toast in onPostExecute.
								String result = jsonObj.getString("result");
								if ("true".equals(result) && jsonObj.has("content")
										&& !jsonObj.isNull("content")) {
									String hasNewData = jsonObj.getJSONObject("extra")
											.getString("hasNewData");
									// When hasNewData is not "true", the cache is left as it is
									// but the call still counts as a success.
									if ("true".equals(hasNewData)) {
										String lastTime = jsonObj.getJSONObject("extra")
												.getString("lastTime");
										JSONArray jsonArray = jsonObj
												.getJSONArray("content");
										List<Map<String, String>> list = new ArrayList<Map<String, String>>();

										for (int i = 0; i < jsonArray.length(); i++) {
											Map<String, String> map = new HashMap<String, String>();
											jsonObj = jsonArray.getJSONObject(i);
											map.put("fid", jsonObj.getString("id"));
											map.put("name", jsonObj.getString("name"));
											map.put("flag", "0");
											// Anything other than "0" for isFlow is stored as type
											// "1".
											map.put("type", "0".equals(jsonObj
													.getString("isFlow")) ? "0" : "1");
											map.put("qyescode", qyescode);
											map.put("updateTime", jsonObj.getString("lastTime"));
											if (jsonObj.has("typecode")) {
												map.put("typecode", jsonObj.getString("typecode"));
											}
											list.add(map);
										}

										FormService formService = new FormService(CreateNoteActivity.this);
										formService.batchSavingFormType(list);
										TimeStampUtil timeStampUtil = new TimeStampUtil();
										// The server's lastTime is stored per account and per code
										// for use by later listFormType calls.
										timeStampUtil.saveTimeStamp(
												CreateNoteActivity.this, QyesApp.curAccount,
												"listFormType", qyescode,
												"", lastTime);
									}
									return null;
								} else {
									return getResources().getString(R.string.failed);
								}
							} else {
								return getResources().getString(R.string.failed);
							}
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
							return e.getMessage();
						} catch (Exception e) {
							if (e != null && e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
								return e.getMessage();
							}
							return getResources().getString(R.string.failed);
						}

					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						loadingForm = false;
						if (result == null) {// 请求服务器成功
							LinearLayout orgFormTypeLayout = (LinearLayout) contentView
									.findViewWithTag(qyescode);
							// Rebuilds the list from the database so the newly saved templates
							// appear.
							buildFormTypesOfOrg(qyescode, orgFormTypeLayout);
							setShowStatusFormTypesOfOrg(qyescode);
						} else { // 请求服务器失败
							Toast.makeText(CreateNoteActivity.this, result,
									Toast.LENGTH_SHORT).show();
						}
					}

				}.execute();
			} else {
				setShowStatusFormTypesOfOrg(qyescode);
				BaseOptionsAdapter adp1 = (BaseOptionsAdapter) ((ListView) contentView
						.findViewWithTag(qyescode).findViewById(R.id.list))
						.getAdapter();
				this.updateForm(adp1, qyescode);
			}
		}
		return null;
	}

	/**
	 * 设置指定组织下的记事本的显示状态，其他组织下的记事本隐藏
	 * 
	 * @param qyescode
	 */
	public BaseOptionsAdapter setShowStatusFormTypesOfOrg(String qyescode) {
		// Every block is collapsed first, and hidden as well when showFormsOfCompany is set, so
		// only the requested block stays expanded.
		int count = contentView.getChildCount();
		for (int i = 0; i < count; i++) {
			LinearLayout cl = (LinearLayout) contentView.getChildAt(i);
			this.collapseFormTypes(cl);
			if (showFormsOfCompany) {
				cl.setVisibility(View.GONE);
			}
		}
		LinearLayout orgFormTypeLayout = (LinearLayout) contentView.findViewWithTag(qyescode);
		orgFormTypeLayout.setVisibility(View.VISIBLE);
		return this.expandFormTypes(orgFormTypeLayout, qyescode);
	}


	public void collapseFormTypes(LinearLayout orgFormTypeLayout) {
		orgFormTypeLayout.findViewById(R.id.contentLayout)
				.setVisibility(View.GONE);
		((TextView) orgFormTypeLayout.findViewById(R.id.orgName)).setTag("1");
		Drawable img_arrow_up = getResources().getDrawable(
				R.drawable.arrow_up_formtype);
		img_arrow_up.setBounds(0, 0, img_arrow_up.getMinimumWidth(),
				img_arrow_up.getMinimumHeight());
		((TextView) orgFormTypeLayout.findViewById(R.id.orgName))
				.setCompoundDrawables(null, null, img_arrow_up, null);
	}

	public BaseOptionsAdapter expandFormTypes(LinearLayout orgFormTypeLayout,
			String qyescode) {
		orgFormTypeLayout.findViewById(R.id.contentLayout)
				.setVisibility(View.VISIBLE);
		Drawable img_arrow_down = getResources().getDrawable(
				R.drawable.arrow_down_formtype);
		img_arrow_down.setBounds(0, 0, img_arrow_down.getMinimumWidth(),
				img_arrow_down.getMinimumHeight());
		((TextView) orgFormTypeLayout.findViewById(R.id.orgName))
				.setCompoundDrawables(null, null, img_arrow_down, null);
		((TextView) orgFormTypeLayout.findViewById(R.id.orgName)).setTag("2");

		ListView listView = (ListView) contentView.findViewWithTag(qyescode)
				.findViewById(R.id.list);
		((BaseOptionsAdapter) listView.getAdapter()).setFlag(fid + "@"
				+ this.qyescode);
		((BaseOptionsAdapter) listView.getAdapter()).notifyDataSetChanged();
		return (BaseOptionsAdapter) listView.getAdapter();
	}

	/**
	 * 创建指定组织的表单列表
	 * 
	 * @param qyescode
	 * @param orgFormTypeLayout
	 * @return
	 */
	private PopselectOptionsAdapter buildFormTypesOfOrg(final String qyescode,
			final LinearLayout orgFormTypeLayout) {
		TextView orgNameLayout = (TextView) orgFormTypeLayout
				.findViewById(R.id.orgName);
		orgNameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getTag().toString().equals("2")) {
					collapseFormTypes(orgFormTypeLayout);
				} else {
					expandListView(qyescode);
				}
			}

		});

		FormService formService = new FormService(this);
		List<Map<String, String>> orgFormTypeList = formService
				.getFormsByQyescode(qyescode);
		ListView optionListView = (ListView) orgFormTypeLayout
				.findViewById(R.id.list);
		List<String> list = new ArrayList<String>();
		for (Map<String, String> map : orgFormTypeList) {
			// Each entry is encoded as "fid@qyescode,name", for example "12@abc,Daily log".
			String str = map.get("fid") + "@" + map.get("qyescode") + ","
					+ map.get("name");
			list.add(str);
		}
		PopselectOptionsAdapter adp = new PopselectOptionsAdapter(this, list,
				this);
		adp.setFlag(fid + "@" + this.qyescode);
		optionListView.setAdapter(adp);
		return adp;
	}

	public void emotion(View v) {

		builder = new Dialog(this);

		GridView gridView = createGridView();
		builder.setContentView(gridView);// 设置view
		builder.setTitle(getResources().getString(R.string.emotion));
		builder.show();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 表情图片

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						imageIds[(arg2 % imageIds.length)]);
				ImageSpan imageSpan = new ImageSpan(CreateNoteActivity.this,
						bitmap);
				// 文字
				String str = Utils.getCharacter(arg2 + 1);
				SpannableString spannableString = new SpannableString(str);
				// 文字和表情组装
				spannableString.setSpan(imageSpan, 0, str.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// EditText可编辑
				View v = getCurrentFocus();
				// Inserts only when an EditText has focus; otherwise the tap just closes the
				// dialog.
				if (v != null && v instanceof EditText) {
					((EditText) v).append(spannableString);
				}

				builder.dismiss();
			}
		});
	}

	private GridView createGridView() {
		// 创建GridView
		GridView view = new GridView(this);
		// 生成数据源的列表项
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// 每次添加项时必须首先创建一个Map
		for (int i = 1; i <= 25; i++) {
			try {
				String field;
				if (i < 10) {
					field = "f0" + i;
				} else {
					field = "f" + i;
				}
				// Looked up by reflection on R.drawable, so renaming these drawables breaks the
				// lookup without any compile error.
				Field f = R.drawable.class.getDeclaredField(field);
				int j = Integer.parseInt(f.get(null).toString());
				imageIds[i - 1] = j;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", imageIds[i - 1]);
			listItems.add(listItem);
		}

		// 生成适配器的项和动态项相对应
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.team_layout_single_expression_cell, // GridView项的布局文件
				new String[] { "image" }, // 动态数组中的数据源的键
				new int[] { R.id.image }); // 与动态数组的元素相对应的ID

		// 设置适配器
		view.setAdapter(simpleAdapter);
		// Six columns across 25 icons gives five rows, with one icon on the last row.
		view.setNumColumns(6);
		view.setHorizontalSpacing(1);
		view.setVerticalSpacing(1);

		view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		// 设置列表项集中对齐
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.WHITE);
		return view;
	}

	public LinearLayout attachImgLayout;

	public void camera(View v) {
		Utils.stopPlayAudio();
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}
		int i = attachImgLayout.getChildCount();
		// At most nine images can be attached; the current count is passed so the picker can limit
		// the number of further choices.
		if (i < 9) {
			WidgetUtil.choosePicDialog(1000, 400, i, this, "intent", picPath, 9);
		} else {
			Toast.makeText(
					CreateNoteActivity.this,
					I18NUtil.getMessage(R.string.picture_limit_desc, new Object[] { 9 }),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// picPath must survive recreation because the camera result returns to a new instance.
		outState.putString("picPath", picPath);
		outState.putString("fid", fid);
		outState.putString("qyescode", qyescode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		picPath = savedInstanceState.getString("picPath");
		// Restored state means this is a recreation, so the popup is not reopened automatically.
		showFormListOnWindowFocusChanged = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy to release bitmaps held by this screen.
		recycleBitmap();
	}

}

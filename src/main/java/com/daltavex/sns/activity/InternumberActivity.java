/*
 * Shows a country list built from two parallel string arrays of names and dialling codes, grouped
 * by the first pinyin letter, with a side bar to jump to a letter and a search box that filters as
 * the user types. Tapping a row returns "+ " plus its code as the "result" extra with RESULT_OK
 * and closes. initView must run before initDada, which creates the adapter that the row, side bar
 * and search listeners all read.
 */
package com.daltavex.sns.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.adapter.SortAdapter;
import com.daltavex.sns.entity.SortModel;
import com.daltavex.sns.util.PinYinKit;
import com.daltavex.sns.util.PinyinComparator;
import com.daltavex.sns.util.base.AppConfigUtil;
import com.daltavex.sns.view.assortview.SearchEditText;
import com.daltavex.sns.view.assortview.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class InternumberActivity extends BaseActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initDada();
		initListener();
	}

	private void initView() {
		setContentView(R.layout.internumber_activity);
		back_img = (ImageView) findViewById(R.id.back_img);
		userListNumTxt = (TextView) findViewById(R.id.txt_user_list_user_num);
		sideBar = (SideBar) findViewById(R.id.sild_bar);
		dialogTxt = (TextView) findViewById(R.id.txt_dialog);
		findViewById(R.id.my_internumber_title).setBackgroundColor(AppConfigUtil.getAppColor(this, 1));

		sortListView = (ListView) findViewById(R.id.list_view_user_list);
		sortListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// E.g. a row whose info is 86 returns "+ 86".
				intent.putExtra("result", "+ " + ((SortModel) adapter.getItem(position)).getInfo());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		sideBar.setmTextDialog(dialogTxt);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// Positions of -1 are skipped, so a letter with no rows leaves the list where it
				// is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});
		mSearchEditText = (SearchEditText) findViewById(R.id.txt_filter_edit);
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
					filerData(s.toString());
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	private void initDada() {
		try {
			// Names and codes are paired by index.
			sortModelList = filledData(getResources().getStringArray(R.array.date), getResources().getStringArray(R.array.countrycode));
		} catch (BadHanyuPinyinOutputFormatCombination e1) {
			e1.printStackTrace();
		}
		// The count shows the full list and is not updated by filtering.
		userListNumTxt.setText("全部：\t" + sortModelList.size() + "个国家");
		// 根据a-z进行排序
		Collections.sort(sortModelList, comparator);
		adapter = new SortAdapter(getApplicationContext(), sortModelList);
		sortListView.setAdapter(adapter);
	}

	private void initListener() {
		back_img.setOnClickListener(this);
	}

	/**
	 * 根据输入的内容过滤ListView数据
	 * 
	 * @param str
	 * @throws BadHanyuPinyinOutputFormatCombination
	 */
	private void filerData(String str) throws BadHanyuPinyinOutputFormatCombination {
		// An empty query reuses sortModelList itself, not a copy, so the sort below re-sorts the
		// full list in place before the adapter gets it back.
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		if (TextUtils.isEmpty(str)) {
			filterDateList = sortModelList;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : sortModelList) {
				String name = sortModel.getName();

				// A row matches when its name contains the text, or its pinyin starts with the
				// text as typed or upper-cased; e.g. typing "zh" matches pinyin starting with
				// either "zh" or "ZH".
				if (name.indexOf(str.toString()) != -1 || PinYinKit.getPingYin(name).startsWith(str.toString())
						|| PinYinKit.getPingYin(name).startsWith(str.toUpperCase().toString())) {
					filterDateList.add(sortModel);
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, comparator);
		adapter.updateListView(filterDateList);
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @param date
	 * @param countrycode
	 * @return
	 * @throws BadHanyuPinyinOutputFormatCombination
	 */
	private List<SortModel> filledData(String[] date, String[] countrycode) throws BadHanyuPinyinOutputFormatCombination {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		// i and j move together, so the list is as long as the shorter array and extra entries of
		// the longer one are dropped.
		for (int i = 0, j = 0; i < date.length && j < countrycode.length; i++, j++) {
			SortModel sortModel = new SortModel();
			sortModel.setName(date[i]);
			String pinyin = PinYinKit.getPingYin(date[i]);
			// A pinyin that starts with a letter gets that letter as its section; one starting
			// with a digit or symbol gets "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
			sortModel.setInfo(countrycode[j]);
			mSortList.add(sortModel);
		}
		return mSortList;

	}

	/**
	 * The single comparator used for every sort in this class.
	 */
	public PinyinComparator comparator = new PinyinComparator();
	private List<SortModel> sortModelList;
	private SortAdapter adapter;
	private TextView userListNumTxt;
	private TextView dialogTxt;
	private SideBar sideBar;
	private ListView sortListView;
	private SearchEditText mSearchEditText;
	private ImageView back_img;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The back image is the only view registered with this listener.
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Sorts the caller's list in place and shows it, with a count label worded for contacts
	 * instead of countries.
	 */
	public void changeDatas(List<SortModel> mSortList, String type) {
		userListNumTxt.setText(type + "：\t" + mSortList.size() + "个联系人");
		// 根据a-z进行排序
		Collections.sort(mSortList, comparator);
		adapter.updateListView(mSortList);
	}
}

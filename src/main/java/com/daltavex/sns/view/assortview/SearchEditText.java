/*
 * An EditText subclass that adds nothing beyond passing its constructor arguments through.
 */
package com.daltavex.sns.view.assortview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 按首字母索引的列表上方的搜索框(输入即过滤，由调用者的 TextWatcher 处理)。
 */
public class SearchEditText extends EditText {

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * Fills the single long-text field on the create-note screen with a comma-separated list of what
 * has been attached, but only when the form type is "0". maintainDefaultNoteValue runs check
 * first. check walks inputLayout and accepts only if every non-Button child is a "LongText"
 * component and there is at most one of them. getMaintain then builds the label string from the
 * attachment views, and setMaintainValue writes it into any blank value field.
 */
package com.daltavex.sns.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.sns.R;
import com.daltavex.sns.util.StringUtil;

import java.util.Map;

/**
 * 
 * 新建流程页面，处理一些必须成功且比较繁琐的业务流程
 * 
 */
public class CreateNodeActivityHelper {

	/**
	 * 在新建记录页面，当类型为流程（type == 0），并且有且仅有一个文本框时，
	 * 用附件内容的描述填充该文本框的空值。
	 * 
	 * 
	 * @param activity
	 * @param inputLayout
	 * @param attachImgLayout
	 * @param attachmentLayout
	 * @param audioBtn
	 * @param locationTextView
	 */
	public static void maintainDefaultNoteValue(CreateNoteActivity activity, LinearLayout inputLayout,
			LinearLayout attachImgLayout, LinearLayout attachmentLayout, ImageButton audioBtn,
			TextView locationTextView) {

		// 检查文本框是否是唯一输入项
		boolean isMaintain = check(activity, inputLayout);

		// 拼接附件内容描述
		if (isMaintain) {
			// This only runs after check passed, so inputLayout holds at most one non-Button
			// child, and that child is a LongText field.
			String value = getMaintain(activity, attachImgLayout, attachmentLayout, audioBtn, locationTextView);
			setMaintainValue(inputLayout, value);
		}
	}

	/**
	 * 把文本框的值设置成 value, 目前只专门针对 CreateNoteActivity.inputLayout 进行value设置
	 * 
	 * @param inputLayout
	 * @param value
	 */
	private static void setMaintainValue(LinearLayout inputLayout, String value) {
		// Buttons are skipped, and every other child is cast to a LinearLayout holding an EditText
		// with id value. Only blank or whitespace-only text is replaced, so anything the user
		// typed is kept.
		for (int i = 0; i < inputLayout.getChildCount(); i++) {
			View child = inputLayout.getChildAt(i);
			if (!child.getClass().equals(Button.class)) {
				View valueView = ((LinearLayout) child).findViewById(R.id.value);
				String currentValue = ((EditText) valueView).getText().toString();
				if (StringUtil.isNull(currentValue) || currentValue.trim().equals("")) {
					((EditText) valueView).setText(value);
				}
			}
		}
	}

	/**
	 * 获取流程所有内容的描述
	 * 
	 * @param activity
	 * @param attachImgLayout
	 * @param attachmentLayout
	 * @param audioBtn
	 * @param locationTextView
	 * @return
	 */
	private static String getMaintain(CreateNoteActivity activity, LinearLayout attachImgLayout,
			LinearLayout attachmentLayout, ImageButton audioBtn, TextView locationTextView) {
		// Each attachment that is present adds "," plus a localized label, and the leading comma
		// is cut off at the end. For example, images plus a location give ",image,position", which
		// becomes "image,position". With nothing attached the result stays empty, and that empty
		// string is what gets written.
		String txtValue = "";

		if (attachImgLayout.getChildCount() > 0) {
			txtValue += "," + activity.getResources().getString(R.string.image);
		}

		if (attachmentLayout.getChildCount() > 0) {
			txtValue += "," + activity.getResources().getString(R.string.file_string);
		}

		// A recording counts as present when the audio button's tag is non-null.
		if (audioBtn.getTag() != null) {
			txtValue += "," + activity.getResources().getString(R.string.record);
		}

		if (!StringUtil.isNull((String) locationTextView.getText())) {
			txtValue += "," + activity.getResources().getString(R.string.position);
		}

		// 去掉第一个逗号
		if (txtValue.length() > 0) {
			txtValue = txtValue.substring(1);
		}

		return txtValue;
	}

	/**
	 * 检查是否唯一
	 * 
	 * @param activity
	 * @param inputLayout
	 * @return
	 */
	private static boolean check(CreateNoteActivity activity, LinearLayout inputLayout) {
		int i;
		int c = 0;
		boolean result = false;
		
		// Only form type "0" qualifies. Calling equals on the literal also makes a null formType
		// return false.
		if (!"0".equals(activity.formType)) {
			return result;
		}

		// The loop stops early at the first non-LongText child or at the second LongText. Because
		// of the ||, c is incremented only for LongText children. For example, [LongText, Button]
		// finishes with c=1 and returns true, while [LongText, LongText] breaks at i=1 and returns
		// false.
		for (i = 0; i < inputLayout.getChildCount(); i++) {
			View child = inputLayout.getChildAt(i);
			if (!child.getClass().equals(Button.class)) {
				LinearLayout layout = (LinearLayout) child;
				// 出现非长文本项或多于一个长文本项时不唯一
				if (!((String) ((Map) layout.getTag()).get("component")).equals("LongText") || ++c > 1) {
					break;
				}
			}
		}

		// Reaching the end of the loop without a break is the only way to accept, so a layout with
		// no non-Button children also passes.
		if (i == inputLayout.getChildCount()) {
			result = true;
		}
		
		return result;
	}
}

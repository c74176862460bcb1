/*
 * Files contact strings under index letters for an alphabetical list. The HashList is built with a
 * KeySort that maps each value through getFirstChar. Adding a value to the list therefore places
 * it under that key. Callers reach the list through getHashList.
 */
package com.daltavex.sns.view.assortview;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.R;

import net.sourceforge.pinyin4j.PinyinHelper;

public class AssortPinyinList {
	
	private HashList<String, String> hashList;

	public AssortPinyinList() {
		super();
		
		hashList = new HashList<String, String>(new KeySort<String, String>() {
			@Override
			public String getKey(String value) {
				return getFirstChar(value);
			}
		});
	}
	
	/**
	 * 获取数据的首字符
	 */
	public String getFirstChar(String info) {
		String recentContact = QYESApplication.getInstance().getResources().getString(R.string.recent_contacts);
		// An entry that begins with the recent-contacts label and a comma is keyed by the label
		// itself, before any pinyin lookup.
		if(info != null && info.startsWith(recentContact+",")){
			return recentContact;
		}
		
		char firstChar = info.charAt(0);
		String[] strs = PinyinHelper.toHanyuPinyinStringArray(firstChar);
		// With no pinyin reading, a lowercase ASCII letter is moved up by 32 to uppercase and any
		// other character falls under "#": "apple" gives "A" and "3abc" gives "#".
		if (strs == null) {
			char currChar = firstChar;
			if (firstChar >= 'a' && firstChar <= 'z') {
				currChar -= 32;
			}
			if (currChar >= 'A' && currChar <= 'Z') {
				strs = new String[] { String.valueOf(currChar) };
			} else {
				strs = new String[] { "#" };
			}
		} else {
			// Only the first pinyin reading is used; its leading lowercase letter is shifted by 32
			// to the matching capital.
			strs[0] = String.valueOf((char) (strs[0].charAt(0) - 32));
		}
		String result = strs[0];
		if (result == null) {
			result = "?";
		}
		return result;
	}
	
	public HashList<String, String> getHashList() {
		return hashList;
	}
	
}

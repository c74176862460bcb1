/*
 * Callback receiving a selected value and the adapter it came from.
 */
package com.daltavex.sns.listener;

import com.daltavex.sns.util.BaseOptionsAdapter;

public interface OnOptionsSelectedLinstener {

	void onSelected(String value, BaseOptionsAdapter adapter);
}

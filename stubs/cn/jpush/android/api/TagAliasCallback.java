/*
 * Stand-in for the JPush SDK's cn.jpush.android.api.TagAliasCallback (JPush is not available).
 * Told the outcome of JPushInterface.setAlias.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	/** code 为 0 表示设置成功，其他值为错误码 */
	void gotResult(int code, String alias, Set<String> tags);
}

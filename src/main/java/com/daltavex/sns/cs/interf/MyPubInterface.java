package com.daltavex.sns.cs.interf;

import org.json.JSONArray;

/**
 * MyPubAsyncTask 的回调：我发布的消息（服务端 content 数组）。
 */
public interface MyPubInterface {
	/**
	 * Receives the server's content array as is, not parsed further.
	 */
	void getMyPub(JSONArray contentArray);
}

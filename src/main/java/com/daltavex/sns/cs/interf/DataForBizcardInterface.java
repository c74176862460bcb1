/*
 * Callback contract that receives business card data as lists of string maps, with one call for
 * head rows and one for body rows.
 */
package com.daltavex.sns.cs.interf;

import java.util.List;
import java.util.Map;

/**
 * DataForBizcardAsyncTask 的回调：名片头部数据和名片主体数据。
 */
public interface DataForBizcardInterface {
	void getHeadData(List<Map<String, String>> headList);

	void getBodyData(List<Map<String, String>> bodyList);
}

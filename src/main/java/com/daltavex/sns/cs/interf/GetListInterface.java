/*
 * Single-method callback that receives one list of records as string maps.
 */
package com.daltavex.sns.cs.interf;

import java.util.List;
import java.util.Map;

/**
 * GetMyThingAsync 的回调：取到的一页记录。
 */
public interface GetListInterface {
	void getListData(List<Map<String, String>> list);
}

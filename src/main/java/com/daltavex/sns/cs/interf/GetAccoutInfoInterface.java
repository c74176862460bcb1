/*
 * Single-method callback that receives account details as one string map.
 */
package com.daltavex.sns.cs.interf;

import java.util.Map;

/**
 * GetAccoutInfoForNewBizAsyncTask 的回调：取到的名片头部信息。
 */
public interface GetAccoutInfoInterface {
	void getAccoutInfo(Map<String, String> map);
}

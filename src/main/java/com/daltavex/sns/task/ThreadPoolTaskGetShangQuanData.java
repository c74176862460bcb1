/*
 * Loads the whole list from ShangquanService.getAllShangquan when the pool runs this task and
 * passes it to the optional CallBack; onReady runs on the thread that executes run, not
 * necessarily the main thread.
 */
package com.daltavex.sns.task;

import com.daltavex.sns.db.ShangquanService;
import com.daltavex.sns.util.base.ThreadPoolTask;

import java.util.List;
import java.util.Map;

public class ThreadPoolTaskGetShangQuanData extends ThreadPoolTask {
	private static final String TAG = "ThreadPoolTaskGetShangQuanData";
	
	/**
	 * 方便主线程在数据加载完毕后工作
	 * */
	public static interface CallBack{
		public void onReady(List<Map<String, String>> datas);
	} 

	private ShangquanService service;
	private CallBack callBack;
	
	
	public ThreadPoolTaskGetShangQuanData(ShangquanService service,CallBack ca){
		this.callBack = ca;
		this.service = service;
	}
	
	@Override
	public void run() {
		List<Map<String, String>> datas = service.getAllShangquan();
		// A null callback is allowed; the data is then loaded and dropped.
		if( callBack != null ){
			callBack.onReady(datas);
		}
	}

}

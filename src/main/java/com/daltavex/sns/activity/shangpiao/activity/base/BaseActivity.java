/*
 * Gives activities two helpers that send GET or POST requests through the shared VolleyHttpClient
 * and route both outcomes into one ReqListener callback. It also looks up the base address stored
 * under the route key "sc:app". Callers tell success from failure by the code passed to resData
 * rather than by separate methods.
 */
package com.daltavex.sns.activity.shangpiao.activity.base;

import android.app.Activity;

import com.daltavex.sns.QYESApplication;
import com.daltavex.sns.activity.shangpiao.volley.Log;
import com.daltavex.sns.activity.shangpiao.volley.ReqListener;
import com.daltavex.sns.activity.shangpiao.volley.VolleyHttpClient;
import com.daltavex.sns.db.AppRouteService;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

public class BaseActivity extends Activity{
	
	/**
	 * Passed as the first argument of resData: REQ_OK comes with the response body and a null
	 * error, REQ_ERR with a null body and the VolleyError.
	 */
	static protected final int REQ_OK = 100;
	static protected final int REQ_ERR = 101;

	/**
	 * 向服务端发送POST请求
	 * @param reqUri
	 * @param map
	 * @param reqListener
	 */
	public void appReqToPost(String reqUri, Map<String, String> map,final ReqListener reqListener) {
		VolleyHttpClient.getInstance(getApplicationContext()).post(reqUri, map, null,new Response.Listener<String>(){
			@Override
			public void onResponse(String res) {
				reqListener.resData(REQ_OK, res, null);
			}
        }, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				reqListener.resData(REQ_ERR, null, error);
			}
		});




	}

	/**
	 * 向服务端发送GET请求
	 * @param reqUri
	 * @param map
	 * @param reqListener
	 */
	public void appReqToGet(String reqUri, Map<String, String> map,final ReqListener reqListener) {
		Log.e("@@request@@", "get请求的link:" + reqUri);
		VolleyHttpClient.getInstance(getApplicationContext()).
				getJson(reqUri, map, null,new Response.Listener<String>(){
            @Override
            public void onResponse(String res) {
                reqListener.resData(REQ_OK, res, null);
            }
        }, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				reqListener.resData(REQ_ERR, null, error);
			}
		});

	}

    /**
     * Builds a new AppRouteService on the application instance for each call, so it needs no
     * activity and can be called statically.
     */
    public static String getBaseShangPiaoUrl(){
        String base_url=new AppRouteService(QYESApplication.getInstance()).getRoute("sc:app");
        return base_url;
    }

}

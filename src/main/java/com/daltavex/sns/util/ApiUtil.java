/*
 * Turns JSON text and server responses into values without throwing. The small getters swallow
 * JSONException and return null, 0 or false instead, so callers must treat those results as
 * missing. processResultMsg sends a request through HttpUtil and packs the outcome into an ApiMsg,
 * which checkErr then inspects.
 */
package com.daltavex.sns.util;

import android.util.Log;

import com.daltavex.sns.QyesApp;
import com.daltavex.sns.cs.base.ApiMsg;
import com.daltavex.sns.cs.base.ErrorCode;
import com.daltavex.sns.exception.ExceptionHandler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtil {

	public static JSONObject getJSONObject(JSONArray arry,int index ){
		JSONObject obj = null;
		try {
			// An index out of range or an element that is not an object yields null.
			obj = arry.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	
	public static JSONArray initJsonArray(String json){
		JSONArray arry = null;
		try {
			arry = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arry;
	}
	
	public static JSONObject initJsonObj(String json){
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	
	/**
	 * A missing key, or a value that cannot be read as an int, yields 0, which looks the same as a
	 * real 0.
	 */
	public static int getInt(JSONObject json,String key){
		int i = 0;
		try {
			i = json.getInt(key);
		} catch (JSONException e) {}
		return i;
	}
	
	public static String getString(JSONObject json,String key){
		String i = null;
		try {
			i = json.getString(key);
		} catch (JSONException e) {}
		return i;
	}
	
	public static boolean getBoolean(JSONObject json,String key){
		boolean i = false;
		try {
			i = json.getBoolean(key);
		} catch (JSONException e) {}
		return i;
	}
	
	/**
	 * 检测ApiMsg是否有错
	 * @param msg
	 * @return false表明没错，true表明出错了
	 */
	public static boolean checkErr(ApiMsg msg){
		// Whitespace-only text counts as no error.
		if( msg.getErrMsg() != null && !"".equals(msg.getErrMsg().trim())  ){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * 处理返回的json数据处理
	 * @param url
	 */
	public static ApiMsg processResultMsg(String url){
		ApiMsg msg = new ApiMsg();
		// valid is cleared only when an exception is thrown; an unreachable server leaves it true
		// and reports only through errMsg.
		msg.setValid(true);	
		try {
			HttpResponse response = HttpUtil.postDataOfGet(url);
			if( !HttpUtil.isAvaliable(response) ){
				msg.setErrMsg(ErrorCode.NOT_CONNECT_SERVER);
			}else{
				String result = EntityUtils.toString(response.getEntity());	
				JSONObject resultObj = new JSONObject(result);
				// The body must be a JSON object with a boolean result. A missing key or a body
				// that is not JSON throws JSONException, which the final Exception branch catches.
				msg.setResult(resultObj.getBoolean("result"));
				if( !msg.getResult() ){
					msg.setErrMsg(resultObj.getString("msg"));
				}else{
					
					// content is optional on success, so getOrContent may stay unset.
					if( resultObj.has("content")){
						msg.setOrContent(resultObj.getString("content"));
					}
				}
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is an IOException, so this branch must stay ahead of the
			// IOException branch. Outside debug mode errMsg is left unset, so checkErr returns
			// false even though valid is false.
			msg.setValid(false);	
			Log.e(">>>>>>>>", String.valueOf(e.getMessage()));
			if( QyesApp.debug ) msg.setErrMsg(e.getMessage());
		} catch (ParseException e) {
			// As in the branch above, errMsg is set only in debug mode; otherwise the message is
			// only logged.
			msg.setValid(false);	
			Log.e(">>>>>>>>", String.valueOf(e.getMessage()));
			if( QyesApp.debug ) msg.setErrMsg(e.getMessage());
		} catch (IOException e) {
			msg.setValid(false);	
			Log.e(">>>>>>>>", String.valueOf(e.getMessage()));
			if( QyesApp.debug ) ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", msg.getOrContent()!=null?msg.getOrContent():"","");
			msg.setErrMsg(ErrorCode.DATA_ERROR+e.getMessage());
		} catch (Exception e) {
			msg.setValid(false);
			if( e == null || e.getMessage() == null ){
				msg.setErrMsg(ErrorCode.REQUEST_ERROR);
			}else{
				Log.e(">>>>>>>>", e.getMessage());
				if( QyesApp.debug ) ExceptionHandler.saveExceptionInfo2File(e.getMessage(), "Server", msg.getOrContent()!=null?msg.getOrContent():"","");
				msg.setErrMsg(ErrorCode.REQUEST_ERROR+e.getMessage());
			}
		}
		return msg;
	}
	
	
	
}

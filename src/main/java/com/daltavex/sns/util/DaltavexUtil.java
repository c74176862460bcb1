package com.daltavex.sns.util;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DaltavexUtil {
	public JSONObject httpRequestToSend(Activity activity,String url,String httpOrHttps,boolean isNewThread){//需考虑异步
		JSONObject returnJsonObj=new JSONObject();
		if(httpOrHttps.equals("https")){//https请求
			String resultStr;
			InputStream inputStream;
			byte[] buffer;
			HttpsURLConnection conn;
			boolean isHttpsOrHttpUrl;
			try {//调用HTTPS连接,使用系统默认的证书校验
				isHttpsOrHttpUrl=url.startsWith("https://");//验证是否是https地址
				if(isHttpsOrHttpUrl){
					// init with null managers uses the default key and trust managers, and
					// setDefaultSSLSocketFactory changes every later HttpsURLConnection in the
					// process, not only this one.
					SSLContext sc=SSLContext.getInstance("TLS");
					sc.init(null,null,new SecureRandom());
					HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
					conn=(HttpsURLConnection) new URL(url).openConnection();//打开url
					conn.setDoOutput(true);//设置是否向输出写
					conn.setDoInput(true);//设置是否从HttpsURLConnection读入
					// Only connecting is bounded, at 5000 ms; no read timeout is set.
					conn.setConnectTimeout(5000);
					conn.connect();//链接
					inputStream=conn.getInputStream();
					buffer=new byte[10240];
					// Reads repeat until the stream ends, so bodies of any length arrive whole.
					ByteArrayOutputStream bodyStream=new ByteArrayOutputStream();
					int len;
					while((len=inputStream.read(buffer))!=-1){
						bodyStream.write(buffer,0,len);
					}
					// The body is decoded with the platform default charset.
					resultStr=new String(bodyStream.toByteArray());
					// Only the bytes actually read are passed on to the JSON parser.
					returnJsonObj=new JSONObject(resultStr);
				}
			} catch (NoSuchAlgorithmException e) {
				Log.e("error", "错误!");
			} catch (KeyManagementException e) {
				Log.e("error", "错误!");
			} catch (MalformedURLException e) {
				Log.e("error", "错误!");
			} catch (IOException e) {
				Log.e("error", "错误!");
			} catch (JSONException e) {
				Log.e("error", "json转换出错!");
			}
		} else{
			HttpResponse httpResponse;
			HttpGet httpGet;
			String resultStr;
			try {
				httpGet=new HttpGet(url);
				httpResponse=new DefaultHttpClient().execute(httpGet);
				// When HttpUtil.isAvaliable rejects the response, the body is never read and the
				// empty object is returned.
				if(HttpUtil.isAvaliable(httpResponse)){
					resultStr=EntityUtils.toString(httpResponse.getEntity());
					returnJsonObj=new JSONObject(resultStr);
				}
			} catch (ClientProtocolException e) {
				Log.e("error", "错误!");
			} catch (IOException e) {
				Log.e("error", "错误!");
			} catch (JSONException e) {
				Log.e("error", "json转换出错!");
			}
		}
		return returnJsonObj;
	}
}

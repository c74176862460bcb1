/*
 * Receives the JPush result of an alias request: success is logged and toasted, each listed
 * failure code is logged with its reason, and codes not treated as bad input start a retry. The
 * retry waits two seconds on a new thread, reinitialises JPush and sends the same alias again,
 * passing this callback as the listener. Each retry result therefore comes back into gotResult,
 * which decides again whether to stop or retry.
 */
package com.daltavex.sns.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.daltavex.sns.QyesApp;

import java.util.Set;

public class JpushTagAliasCallback implements TagAliasCallback{
	private Context context;
	/**
	 * Holds this callback so the anonymous Runnable can pass it to setAlias; inside the Runnable,
	 * `this` would mean the Runnable itself.
	 */
	private JpushTagAliasCallback instance;

	public JpushTagAliasCallback(Context context){
		this.context = context;
		instance = this;
	}
	
	@Override
	public void gotResult(int code, final String alias, Set<String> tags) {
		if(code==0){//设置成功
			Log.e(context.getClass().toString(), "设置alias成功");
			Toast.makeText(context.getApplicationContext(), "设置alias成功", Toast.LENGTH_SHORT).show();
		}else{
			switch(code){
			case 6001:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",无效的设置，tag/alias 不应参数都为 null");
				break;
			case 6002:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",设置超时");
				break;
			case 6003:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",alias 字符串不合法");
				break;
			case 6004:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",alias超长。最多 40个字节");
				break;
			case 6005:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",某一个 tag 字符串不合法");
				break;
			case 6006:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",某一个 tag 超长。一个 tag 最多 40个字节");
				break;
			case 6007:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",tags 数量超出限制。最多 100个");
				break;
			case 6008:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",tag/alias 超出总长度限制。总长度最多 1K 字节");
				break;
			case 6011:
				Log.e(context.getClass().toString(), "设置alias失败，code="+code+",10s内设置tag或alias大于3次");
				break;
			}
			// Codes 6001 and 6003 to 6008 describe bad alias or tag input per the messages above,
			// so they stop here; 6002 (timeout), 6011 (too many calls in 10s) and any unlisted
			// code fall through to the retry.
			if(code==6001 || (code>=6003 && code<=6008)){
				Log.e(context.getClass().toString(), "设置alias失败，code="+code);
				return;
			}
			// Other non-zero codes, including the ones not listed above, start a retry; if it
			// keeps failing, this loops with a new thread every two seconds.
			new Thread(new Runnable(){
				@Override
				public void run(){
					try {//延迟2000毫秒后重新初始化并设置alias
						// If the sleep is interrupted, the stack trace is printed and the retry
						// runs at once instead of after the full delay.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Debug mode is applied from QyesApp.debug on every retry, right before JPush
					// is initialised again.
					if(QyesApp.debug){
						JPushInterface.setDebugMode(true);	// 设置调试模式
						
					}else{
						JPushInterface.setDebugMode(false);
					}
					// 初始化JPush
					JPushInterface.init(context);
					// Uses the alias captured from this result, so a retry always resends the same
					// value.
					JPushInterface.setAlias(context.getApplicationContext(), alias, instance);
				}
			}).start();
			
			Log.e(context.getClass().toString(), "设置alias失败，code="+code);
		}
	}

}

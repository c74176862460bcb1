package com.talbevel.mtoken.k5.calllback;

/**
 * 连接设备的回调：GATT 连接建立（可以收发）时 success()，连接断开时 disconnect()
 */
public abstract class ConnectedCallBack {

	public abstract void success();

	public abstract void disconnect();
}

/*
 * Stand-in for the K5 Bluetooth token library (outside code that can't be had here; the first commit
 * holds only some of its files): its connection callback, written from its callers.
 */
package com.talbevel.mtoken.k5.calllback;

/**
 * 连接设备的回调：GATT 连接建立（可以收发）时 success()，连接断开时 disconnect()
 */
public abstract class ConnectedCallBack {

	public abstract void success();

	public abstract void disconnect();
}

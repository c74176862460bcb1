/*
 * Stand-in for the K5 Bluetooth token library (outside code that can't be had here; the first commit
 * holds only some of its files): its device-scan callback, written from its callers.
 */
package com.talbevel.mtoken.k5.calllback;

/**
 * 监听设备（SOF_WaitForDevEvent）的回调：发现新设备时以设备名（无名时为 MAC 地址）通知
 */
public interface ScanCallBack {

	void onReceive(String deviceName, int event);
}

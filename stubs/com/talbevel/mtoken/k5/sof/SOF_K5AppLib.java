/*
 * Stand-in for the K5 Bluetooth token library (outside code that can't be had here; the first commit
 * holds only some of its files): its opened-application handle, written from its callers.
 */
package com.talbevel.mtoken.k5.sof;

import com.talbevel.mtoken.k5.ble.BleLib;

/**
 * Key 上一个已打开的应用（SOF_K5DeviceLib.SOF_GetInstance 得到）
 */
public class SOF_K5AppLib {

	private final BleLib ble;
	private final String applicationName;
	private final int appId;

	public SOF_K5AppLib(BleLib ble, String applicationName, int appId) {
		this.ble = ble;
		this.applicationName = applicationName;
		this.appId = appId;
	}

	/**
	 * 校验用户 PIN：先向设备取 8 字节随机数，再以它校验 PIN。返回 0 表示通过；
	 * retryLeft[0] 为剩余重试次数，失败原因由 SOF_K5DeviceLib.SOF_GetLastError() 取得。
	 */
	public int SOF_Login(String pin, int[] retryLeft) {
		if (pin == null || pin.length() == 0) {
			ble.BLE_SetLastError(-6);
			return 1;
		}
		byte[] random = new byte[8];
		if (ble.BLE_GenRandom(8, random) != 0) {
			return 2;
		}
		return ble.BLE_Login(appId, random, pin.getBytes(), retryLeft) == 0 ? 0 : 3;
	}
}

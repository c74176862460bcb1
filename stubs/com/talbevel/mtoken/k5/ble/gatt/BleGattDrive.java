/*
 * Stand-in for the K5 Bluetooth token library (outside code that can't be had here; the first commit
 * holds only some of its files): its GATT driver interface (BleGattDriveService stands in for the driver), written from its callers.
 */
package com.talbevel.mtoken.k5.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;

import java.util.List;

/**
 * 最底层的 GATT 驱动：连接设备、发现服务、写特征值；设备通知来的数据交给注册的消息栈
 */
public interface BleGattDrive {

	/** 收到的数据交给 stack.onReceive */
	void registerReceive(MessageStack stack);

	/** 连接状态：0 未连接，3 已连接（可以收发） */
	int getConnState();

	BluetoothGattCharacteristic getWriteCharacteristic();

	/** 写出特征值当前的值 */
	boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);

	/** 开始连接，返回 0 表示已发起；连上后（另一线程）回调 callback.success() */
	int connection(BluetoothDevice device, ConnectedCallBack callback);

	void disconnect();

	/** 发现服务，返回 0 表示成功 */
	int discoverServices();

	BluetoothGattCharacteristic getCharacteristic(String uuid);

	/** 该版本设备需要打开通知的特征值 UUID */
	List<String> getNotifyAttributes(int version);

	/** 设备的协议版本：1 或 2 */
	int getRemoteDeviceVersion();

	boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);
}

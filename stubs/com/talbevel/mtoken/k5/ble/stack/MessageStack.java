/*
 * Stand-in for the K5 Bluetooth token library (outside code that can't be had here; the first commit
 * holds only some of its files): its message layer base (implemented by the given BleMessageStack), written from its callers.
 */
package com.talbevel.mtoken.k5.ble.stack;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;

import java.io.IOException;

/**
 * 消息层：把 APDU 按帧协议写给 GATT 驱动，并从驱动收到的数据中取出应答（实现为 BleMessageStack）
 */
public abstract class MessageStack {

	/** 接上 GATT 驱动（驱动收到的数据经 onReceive 交回） */
	public abstract void setGattDrive(BleGattDrive bleDrive);

	public abstract int getTimeOut();

	/** 等待应答的超时，毫秒 */
	public abstract void setTimeOut(int timeOut);

	/** 驱动收到设备发来的数据 */
	public abstract void onReceive(byte[] buffer, String random) throws IOException;

	public abstract int write(byte[] apdu);

	/** 发送 apdu[off, off+len)，protocol 为帧的协议字节；返回 0 表示收到了应答 */
	public abstract int write(byte[] apdu, int off, int len, int protocol);

	public abstract byte[] read();

	/** 最近一次应答里的 APDU，失败时为 null */
	public abstract byte[] read(int protocol);

	/** 连接断开时停止 */
	public abstract void destroy();

	/** 连接建立时开始收数据 */
	public abstract void init();
}

/*
 * Wraps APDUs in @STX/@ETX frames, writes them to the BLE peripheral through the GATT write
 * characteristic in pieces, and blocks until a matching reply arrives or the timeout passes.
 * Incoming notification bytes go into a shared pool via onReceive, which wakes a WorkThread. That
 * thread cuts whole frames out of the pool, checks the sequence byte against the last one sent,
 * turns the frame's status code into a send state, and notifies the writer waiting on send_lock.
 * setGattDrive must be called before init, and init starts the worker only when the connection
 * state is 3; read then unpads the last reply accepted with status 0.
 */
package com.talbevel.mtoken.k5.ble.stack;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.util.Int2Bytes;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/************************************************************************
 *
 *  类::
 *      BleMessageStack
 *  功能::
 *		BLE消息层
 * 
 ************************************************************************/
public class BleMessageStack extends MessageStack {
	
	private static final String TAG = BleMessageStack.class.getSimpleName();
	
	//蓝牙协议帧	: @STX[4 bytes] 协议[1 byte] 序号[1 byte] 长度[2 bytes] APDU[len bytes] 状态码[4 bytes] @ETX[4 bytes]
	//蓝牙消息头尾	: @STX => [0x40 0x53 0x54 0x58]; @ETX => [0x40 0x45 0x54 0x58]
	
	private static final int SEND_OK = 0;
	/**
	 * SEND_ING is set while bleSendApdu is writing pieces, and SEND_WAIT once every piece is
	 * written; the worker thread then replaces SEND_WAIT with OK, DATA or PROTOCOL.
	 */
	private static final int SEND_ING = 1;
	private static final int SEND_WAIT = 2;
	private static final int SEND_TIMEOUT = 3;
	private static final int SEND_DATA = 4;
	private static final int SEND_PROTOCOL = 5;
	
 	/**
 	 * Static and volatile, so every instance shares one send state, and the writer thread sees the
 	 * worker thread's updates.
 	 */
 	private static volatile int sendState;
	/**
	 * Passed to Object.wait in milliseconds, so 0 means waiting with no limit.
	 */
	private int timeOut;
 	/**
 	 * Pre-incremented before each attempt, so the first frame carries 0x81, and after 0x7F the
 	 * byte wraps to 0x80.
 	 */
 	private static volatile byte counter = -0x80; // 0x80~0xFF 0x00~0x7F
	private BleGattDrive bleDrive;
	private byte[] readBuffer;
	/**
	 * Null before init and after destroy; onReceive throws IllegalStateException in that state.
	 */
	private ByteArrayOutputStream pool;
	private WorkThread work;
	
	private static final byte[] _STX = "@STX".getBytes();
	private static final byte[] _ETX = "@ETX".getBytes();
	
	/**
	 * The writer waits on this monitor and the worker thread notifies it.
	 */
	private static final Object send_lock = new Object();
	
	@Override
	public void setGattDrive(BleGattDrive bleDrive) {
		// Registers this stack so the drive delivers notification bytes to onReceive.
		bleDrive.registerReceive(this);
		this.bleDrive = bleDrive;
	}
	@Override
	public int getTimeOut() {
		LogUtil.d(TAG, "getTimeOut()");
		return timeOut;
	}
	@Override
	public void setTimeOut(int timeOut) {
		LogUtil.d(TAG, "setTimeOut() timeOut:"+timeOut);
		this.timeOut = timeOut;
	}
	@Override
	public void onReceive(byte[] buffer, String random)
			throws IOException {
		LogUtil.d(TAG, "onReceive() - buffer:"+Byte2HexStr(buffer, buffer.length)+" random: "+random);
		if (pool != null) {
			// Locks the same monitor as the synchronized extract, so an append never interleaves
			// with frame extraction.
			synchronized (this) {
				pool.write(buffer);
			}
			synchronized (work) {
				LogUtil.d(TAG, "WorkThread.notify() - random:"+random);
				// The pending flag keeps a wake-up from being lost when it arrives while the
				// worker is busy, because the worker checks the flag before it waits.
				work.pending = true;
				work.notify();
			}
		} else {
			throw new IllegalStateException();
		}
	}
	@Override
	public int write(byte[] apdu) {
		LogUtil.d(TAG, "write()");
		return write(apdu, 0, apdu.length, 0x80);
	}
	@Override
	public int write(byte[] apdu, int off, int len, int protocol) {
		LogUtil.d(TAG, "writeEx()");
		// padding leaves the protocol and sequence bytes zero, and they are filled in below at
		// offsets 4 and 5.
		byte[] cmd = BleMessageStack.padding(apdu, off, len);
		if (cmd == null) {
			return 1;
		} else {
			// 支持的协议类型
			switch (protocol) {
			case 0:
			case 128:
			case 240:
			case 241:
			case 242:
			case 255:
				cmd[4] = (byte) protocol;
				break;
			default:
				return 2;
			}

			if (bleDrive.getConnState() != 3) {
				return 2;
			}
			int errorCount;
			errorCount = 0;

			while (errorCount < 3) {
				// Each retry takes a new sequence number, so a late reply to an earlier attempt
				// fails the worker's counter check.
				cmd[5] = ++counter;

				LogUtil.w(TAG, Byte2HexStr(cmd, cmd.length));
				// 发送到外设 开始
				int rtn = bleSendApdu(cmd);
				// 发送到外设 结束
				if (rtn != 0) {
					return 3;
				}
				synchronized (send_lock) {
					try { // 等待 回复
						LogUtil.d(TAG, "send_lock.waiting()");
						// Skips the wait if the worker already posted a result between the send
						// and this point, so the writer does not sleep for the full timeout.
						if (sendState == SEND_WAIT) {
							send_lock.wait(timeOut);
						}
						LogUtil.d(TAG, "send_lock.waited()");
					} catch (InterruptedException e) {
						LogUtil.e(TAG, "send_lock.wait()", e);
						return 4;
					}
				}
				// Status 0 returns 0 and a key-exchange error returns 6. SEND_DATA retries.
				// SEND_WAIT (timed out) retries if still connected, otherwise returns 5. Any other
				// state, such as SEND_ING, returns 7.
				switch (sendState) {
				case SEND_OK:
					LogUtil.d(TAG, "Send success");
					return 0;
				case SEND_PROTOCOL:
					LogUtil.w(TAG, "Key exchange failed");
					return 6;
				case SEND_DATA:
					LogUtil.w(TAG, "Send failed");
					break;
				case SEND_WAIT: // 超时未回复 重发APDU
					if (bleDrive.getConnState() != 3) {
						LogUtil.d(TAG, "The connection is not valid.");
						return 5;
					}
					LogUtil.w(TAG, "Send timeout " + errorCount +" sendState:"+sendState);
					break;
				default: // 其他错误
					return 7;
				}
				errorCount++;
			}
			// Reached after three attempts that ended in SEND_DATA or a timeout.
			return 8;
		}
	}
	@Override
	public byte[] read() {
		LogUtil.d(TAG, "read()");
		return read(0x80);
	}
	@Override
	public byte[] read(int protocol) {
		LogUtil.d(TAG, "readEx()");
		// The protocol argument is not used; readBuffer holds the last whole frame the worker
		// accepted with status 0.
		return unpadding(readBuffer);
	}
	
	public int bleSendApdu(byte[] cmd) {
		LogUtil.d(TAG, "bleSendApdu()  counter: "+counter);
		sendState = SEND_ING;
		BluetoothGattCharacteristic writeCharacteristic = bleDrive.getWriteCharacteristic();
		if (writeCharacteristic == null) {
			return 1;
		}

		boolean sendFlag = false;
		byte[] data;

		byte[] tmp = new byte[8];
		System.arraycopy(cmd, 0, tmp, 0, 8);
		writeCharacteristic.setValue(tmp);
		sendFlag = bleDrive.writeCharacteristic(writeCharacteristic);
		if (!sendFlag) {
			return 2;
		}
		// Frame length minus 16 header and trailer bytes equals the APDU length.
		data = new byte[cmd.length-16];
		System.arraycopy(cmd, 8, data, 0, data.length);
		int nCount = data.length/20;
		int nleft = data.length%20;

		for(int i=0; i<nCount; i++){
			tmp = new byte[20];
			System.arraycopy(data, i*20, tmp, 0, 20);
			writeCharacteristic.setValue(tmp);
			sendFlag = bleDrive.writeCharacteristic(writeCharacteristic);
			if (!sendFlag) {
				return 3;
			}
		}
		if(nleft > 0) {
			tmp = new byte[nleft];
			System.arraycopy(data, nCount * 20, tmp, 0, nleft);
			writeCharacteristic.setValue(tmp);
			sendFlag = bleDrive.writeCharacteristic(writeCharacteristic);
			if (!sendFlag) {
				return 4;
			}
		}
		tmp = new byte[8];
		System.arraycopy(cmd, cmd.length-8, tmp, 0, 8);
		writeCharacteristic.setValue(tmp);
		sendFlag = bleDrive.writeCharacteristic(writeCharacteristic);
		if (!sendFlag) {
			return 5;
		}
		// Set only after all writes succeed; after a failed write the state stays SEND_ING.
		sendState = SEND_WAIT;
		return 0;
	}
	
	@Override
	public synchronized void destroy() {
		LogUtil.d(TAG, "destroy()");
		if(work != null){
			work.cancel();
			work = null;
		}
		// With pool null, later onReceive calls throw.
		pool = null;
		readBuffer = null;
	}

	private synchronized byte[] extract() {
		LogUtil.d(TAG, "extract()");
		if (pool == null) {
			return null;
		}
		byte[] buffer = pool.toByteArray();

		int endIndex = indexOf(buffer, _ETX);
		if (endIndex == -1) {
			return null;
		}

		byte[] data = null;
		int remainderLength = buffer.length - (endIndex + 4);
		
		int beginIndex = lastIndexOf(buffer, _STX, endIndex);
		if (beginIndex == -1) {
			pool.reset();
			pool.write(buffer, endIndex + 4, remainderLength);
			if (remainderLength >= 16) {
				data = extract();
			}
		} else {
			ByteArrayOutputStream _tmp = new ByteArrayOutputStream();
			// Includes the 4-byte @ETX, so the frame ends exactly at the marker.
			int len = endIndex - beginIndex + 4;
			_tmp.write(buffer, beginIndex, len);
			pool.reset();
			pool.write(buffer, endIndex + 4, remainderLength);
			data = _tmp.toByteArray();
		}
		return data;
	}
	/**
	 * 查找 buffer中第一次出现value
	 *
	 * @return 不存在返回 -1, 否则返回 buffer中第一次出现value的索引位置
	 */
	private int indexOf(byte[] buffer, byte[] value) {
		// Last start position where value still fits; a buffer shorter than value makes this
		// negative, so the loop is skipped and -1 is returned.
		final int buff_len = buffer.length - value.length;
		final int val_len = value.length;
		for (int i = 0; i <= buff_len; i++) {
			if (buffer[i] != value[0]) {
				continue;
			} else if (val_len > 1) {
				for (int j = 1; j < val_len; j++) {
					if (buffer[i + j] != value[j]) {
						break;
					}
					if (j == val_len - 1) {
						return i;
					}
				}
			} else {
				return i;
			}
		}
		return -1;
	}
	/**
	 * 查找 buffer中从fromIndex开始向前寻找 找到的第一个value所在位置
	 *
	 * @return 不存在返回 -1, 否则返回 buffer中从fromIndex开始向前寻找 找到的第一个value所在位置
	 */
	private int lastIndexOf(byte[] buffer, byte[] value, final int fromIndex) {
		final int val_len = value.length;
		int index;

		// Clamps the start so buffer[i + j] stays in bounds.
		if (fromIndex > buffer.length - val_len) {
			index = buffer.length - val_len;
		} else {
			index = fromIndex;
		}

		for (int i = index; i >= 0; i--) {
			if (buffer[i] != value[0]) {
				continue;
			}
			if (val_len > 1) {
				for (int j = 1; j < val_len; j++) {
					if (buffer[i + j] != value[j]) {
						break;
					}
					if (j == val_len - 1) {
						return i;
					}
				}
			} else {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 拼接 @STX + 协议(1byte) + 序号(1byte) + 长度(2bytes) + APDU + 状态码(4bytes) + @ETX
	 * 协议和序号由发送方填写
	 * 
	 * @param apdu
	 *            apdu数据
	 * @param off
	 *            apdu数据起始位置
	 * @param length
	 *            apdu数据长度
	 * @return CMD
	 */
	public static byte[] padding(byte[] apdu, int off, final int length) {
		// Builds a frame of 16 + length bytes; for example, a 3-byte APDU gives 19 bytes with the
		// status field left zero.
		LogUtil.d(TAG, "padding()");
		// APDU数据长度
		byte[] BLELen = Int2Bytes.int2byte(length, 2, false); // 2bytes 数据长度
		// 数据帧 STX:4bytes + 协议:1byte + 序号:1byte + 长度:2bytes
		// + apdu:len bytes + 状态码:4bytes + ETX:4bytes
		byte[] CMD = new byte[_STX.length + 4 + length + 4 + _ETX.length];
		/* 消息头@STX */
		System.arraycopy(_STX, 0, CMD, 0, 4);
		/* APDU 总长度 */
		System.arraycopy(BLELen, 0, CMD, 0 + 4 + 2, 2);
		/* APDU数据 */
		System.arraycopy(apdu, off, CMD, 0 + 4 + 2 + 2, length);
		/* 消息尾@ETX */
		System.arraycopy(_ETX, 0, CMD, 0 + 4 + 2 + 2 + length + 4,
				4);
		return CMD;
	}
	/**
	 * 拆分 CMD
	 * 
	 * @param CMD
	 *            @STX + 协议 + 序号 + 长度 + APDU + 状态码 + @ETX
	 * @return APDU数据, 状态码非0时返回null
	 */
	public static byte[] unpadding(byte[] CMD) {
		LogUtil.d(TAG, "unpadding()");
		// APDU中的ErrorCode
		int errorCode = getApduErrorCode(CMD);
		// Also rejects the negative markers -6 and -11 from getApduErrorCode.
		if (errorCode != 0) {
			return null;
		}
		// APDU数据长度
		byte[] BLELen = {CMD[0 + 4 + 2 +
				0], CMD[0 + 4 + 2 + 1]
		}; // 2bytes 数据长度
		int i_BLELen = Int2Bytes.bytes2int(BLELen, false);
		// The declared length must fit within the frame minus its 16 fixed bytes.
		if (i_BLELen < 0 || i_BLELen > CMD.length - (_STX.length + 4 + 4 + _ETX.length)) {
			return null;
		}
		/* 提取出APDU 数据 */
		byte[] apdu = new byte[i_BLELen]; // APDU数据帧 （apdu数据）
		System.arraycopy(CMD, 0 + 4 + 2 + 2, apdu, 0, i_BLELen);
		return apdu;
	}

	public static int getApduErrorCode(byte[] cmd) {
		LogUtil.d(TAG, "getApduErrorCode() - cmd: "+BleMessageStack.Byte2HexStr(cmd, cmd.length));
		String STX = new String(cmd);
		if(!STX.startsWith("@STX"))return -6;
		
		// APDU数据长度
		byte[] BLELen = {
		cmd[0 + _STX.length + 2], 
		cmd[0 + _STX.length + 2 + 1]
		}; // 2bytes 数据长度
		int _BLELen = Int2Bytes.bytes2int(BLELen, false);
		byte[] ErrorCode = new byte[4];
		try{
		ErrorCode[0] = cmd[0 + _STX.length +BLELen.length+ 2 + _BLELen];
		ErrorCode[1] = cmd[0 + _STX.length +BLELen.length+ 2 + _BLELen+1];
		ErrorCode[2] = cmd[0 + _STX.length +BLELen.length+ 2 + _BLELen+2];
		ErrorCode[3] = cmd[0 + _STX.length +BLELen.length+ 2 + _BLELen+3];
		}catch(Exception e){
			return -11;
		}
		int errorCode = Int2Bytes.bytes2int(ErrorCode, false);
		return errorCode;
	}
	
	/**
	 * Writes two uppercase hex digits for each of the first length bytes; for example, {0x0A,
	 * (byte) 0xFF} becomes "0AFF".
	 */
	public static String Byte2HexStr(byte[] buf, final int length) {
		
		StringBuffer sb = new StringBuffer();
		int i = 0;
		String s;
		for (; i < length; i++) {
			// Masking with 255 stops sign extension, so 0xFF prints as "ff" and not "ffffffff".
			s = Integer.toHexString(buf[i] & 255);
			if (s.length() == 1)
				s = '0' + s;
			sb.append(s.toUpperCase());
		}
		return sb.toString();
	}
	@Override
	public void init() {
		LogUtil.d(TAG, "init()");
		// When the connection state is not 3, this returns without starting a worker and pool
		// stays unchanged.
		if (bleDrive.getConnState() != 3) {
			return;
		}
		if (work != null) {
			work.cancel();
			work = null;
		}
		// Cancels any older worker first, then starts with an empty pool of 4096 initial capacity
		// and no stored reply.
		pool = new ByteArrayOutputStream(4096);
		readBuffer = null;
		work = new WorkThread();
		work.start();
	}
	
	private class WorkThread extends Thread {
		private String TAG = BleMessageStack.class.getSimpleName();
		
		private boolean runState;
		private boolean pending;
		public WorkThread() {
			this.runState = true;
		}
		@Override
		public void run() {
			LogUtil.w(TAG, "WorkThread run");
			int e;
			byte[] cmd;
			while (this.runState) {
				cmd = extract();
				if (cmd != null) {
					// Only a reply whose sequence byte matches the last one sent may change
					// sendState.
					if (cmd[5] == counter) { // 判断回复包序号与发包序号是否一致
						e = getApduErrorCode(cmd);
						// Status 0 stores the frame for read, status 1 to 3 means a data error,
						// and 225 to 229 or 239 means a key-exchange error. Other codes leave
						// sendState as it is, so a writer still in SEND_WAIT wakes and retries.
						switch (e) {
						case 0:
							readBuffer = cmd;
							sendState = SEND_OK;
							break;
						case 1:
						case 2:
						case 3:
							sendState = SEND_DATA;
							break;
						case 225:
						case 226:
						case 227:
						case 228:
						case 229:
						case 239:
							//e = 225~229;239 网络通信密钥协商错误 000000E1~000000E5;000000EF
							sendState = SEND_PROTOCOL;
							break;
						default:
							// 不做处理,
							break;
						}
						// If the writer is not waiting yet, this notify has no effect, but the
						// writer checks sendState before it waits.
						synchronized (send_lock) {
							LogUtil.d(TAG, "send_lock.notify()  e:"+e+" sendState:"+sendState);
							send_lock.notify();
						}
					} else {
						LogUtil.w(TAG, "counter:"+(int)cmd[5] + " do not match.");
						LogUtil.w(TAG, Byte2HexStr(cmd, cmd.length));
					}
				} else {
					LogUtil.w(TAG, "extract() is null");
				}
				synchronized (this) {
					try {
						LogUtil.d(TAG, "WorkThread.waiting()");
						// Each pass extracts at most one frame, then sleeps until the next
						// onReceive or cancel, unless a wake-up is already pending.
						if (runState && !pending) {
							wait();
						}
						pending = false;
						LogUtil.d(TAG, "WorkThread.waited()");
					} catch (InterruptedException e2) {
						LogUtil.e(TAG,"WorkThread.wait()",e2);
					}
				}
			}
			LogUtil.w(TAG, "WorkThread end");
		}
		public void cancel() {
			LogUtil.d(TAG, "WorkThread cancel()");
			// Clears the flag before notifying, so a waiting run loop wakes, sees false and exits.
			this.runState = false;
			synchronized (this) {
				LogUtil.d(TAG, "WorkThread.notify()");
				notify();
			}
		}
	}
}

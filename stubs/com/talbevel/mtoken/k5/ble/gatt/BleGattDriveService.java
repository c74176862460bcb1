/*
 * Stand-in for the K5 token library's GATT driver (on a phone it talks to the token through
 * android.bluetooth.BluetoothGatt; no token and no Bluetooth stack can be had here). It connects
 * to the stand-in token (StandInK5Token) when the scanned device is that token: protocol version 1
 * (plain APDUs, no session key), one notify and one write characteristic. The frames that
 * BleMessageStack writes (8-byte head, 20-byte pieces, 8-byte tail) are put together; a complete
 * frame's APDU goes to the token, and its answer comes back a few milliseconds later, on another
 * thread as a phone's GATT notification would, framed the same way (same protocol and sequence
 * byte, status 0) through MessageStack.onReceive.
 */
package com.talbevel.mtoken.k5.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.stack.BleMessageStack;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;
import com.talbevel.mtoken.k5.util.Int2Bytes;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BleGattDriveService implements BleGattDrive {

	private static final String TAG = BleGattDriveService.class.getSimpleName();

	static final String NOTIFY_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
	static final String WRITE_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb";
	/** 连接、应答的延迟（毫秒），如同设备 */
	private static final int DELAY = 20;

	private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY_UUID),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(WRITE_UUID),
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

	private volatile int state = 0;
	private MessageStack stack;
	private ConnectedCallBack callback;
	private StandInK5Token token;
	private boolean notifying;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

	public void registerReceive(MessageStack stack) {
		this.stack = stack;
	}

	public int getConnState() {
		return state;
	}

	public BluetoothGattCharacteristic getWriteCharacteristic() {
		return state == 3 ? write : null;
	}

	/** 设备不在（扫描到的不是替身 Key）时不会连上：BleMessageService 等待后报连接失败 */
	public int connection(BluetoothDevice device, final ConnectedCallBack callback) {
		LogUtil.d(TAG, "connection() " + device.getAddress());
		this.callback = callback;
		final boolean present = StandInK5Token.isMe(device.getName()) || StandInK5Token.isMe(device.getAddress());
		later(new Runnable() {
			public void run() {
				if (present) {
					token = StandInK5Token.get();
					frame.reset();
					notifying = false;
					state = 3;
					callback.success();
				}
			}
		});
		return 0;
	}

	public void disconnect() {
		if (state == 0) {
			return;
		}
		state = 0;
		token = null;
		later(new Runnable() {
			public void run() {
				if (callback != null) {
					callback.disconnect();
				}
			}
		});
	}

	public int discoverServices() {
		return state == 3 ? 0 : 1;
	}

	public BluetoothGattCharacteristic getCharacteristic(String uuid) {
		if (NOTIFY_UUID.equals(uuid)) {
			return notify;
		} else if (WRITE_UUID.equals(uuid)) {
			return write;
		}
		return null;
	}

	public List<String> getNotifyAttributes(int version) {
		return Collections.singletonList(NOTIFY_UUID);
	}

	public int getRemoteDeviceVersion() {
		return 1;
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (state != 3 || characteristic != notify) {
			return false;
		}
		notifying = enabled;
		return true;
	}

	/** 收下一段；凑成一帧（@STX 协议 序号 长度 APDU 状态 @ETX）就交给设备 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (state != 3 || characteristic != write || characteristic.getValue() == null) {
			return false;
		}
		byte[] value = characteristic.getValue();
		frame.write(value, 0, value.length);
		byte[] cmd = frame.toByteArray();
		if (cmd.length >= 8) {
			int length = Int2Bytes.bytes2int(new byte[] { cmd[6], cmd[7] }, false);
			if (cmd.length >= length + 16) {
				frame.reset();
				answer(cmd, Arrays.copyOfRange(cmd, 8, 8 + length));
			}
		}
		return true;
	}

	private void answer(byte[] cmd, byte[] apdu) {
		final StandInK5Token device = token;
		if (device == null || !notifying) {
			return;
		}
		byte[] out = device.process(apdu);
		final byte[] reply = BleMessageStack.padding(out, 0, out.length);
		reply[4] = cmd[4];
		reply[5] = cmd[5];
		later(new Runnable() {
			public void run() {
				try {
					if (state == 3 && stack != null) {
						stack.onReceive(reply, "");
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "onReceive()", e);
				}
			}
		});
	}

	private static void later(final Runnable r) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(DELAY);
				} catch (InterruptedException e) {
					return;
				}
				r.run();
			}
		}.start();
	}
}

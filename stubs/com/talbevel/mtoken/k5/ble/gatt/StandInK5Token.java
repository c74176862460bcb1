/*
 * Stand-in for the K5 Bluetooth token itself (a hardware device; none can be had here). It holds
 * one application "K5RSA" with user PIN 123456 and 6 tries, and answers the APDUs of the stand-in
 * packer (skf.ndk.SKF_BleCMDPackerService): open application -> handle, random number, verify PIN
 * (the PIN comes XOR-ed with the last random number it gave out) -> 9000, 63Cn (n tries left) or
 * 6983 (locked). It advertises as NAME / MAC; the host (the test) plays the phone's LE scan.
 */
package com.talbevel.mtoken.k5.ble.gatt;

import java.util.Arrays;
import java.util.Random;

public class StandInK5Token {

	public static final String NAME = "K5-0001";
	public static final String MAC = "00:11:22:33:44:55";
	public static final String APP_NAME = "K5RSA";
	public static final String USER_PIN = "123456";
	public static final int MAX_RETRY = 6;

	private static final int SW_OK = 0x9000;
	private static final int SW_NOT_FOUND = 0x6A82;
	private static final int SW_BAD_INS = 0x6D00;
	private static final int SW_BAD_DATA = 0x6A80;
	private static final int SW_NO_RANDOM = 0x6985;
	private static final int SW_LOCKED = 0x6983;
	private static final int APP_ID = 1;

	private static StandInK5Token token = new StandInK5Token();

	private final Random random = new Random();
	private int retryLeft = MAX_RETRY;
	private byte[] lastRandom;
	private boolean loggedIn;

	/** 这台设备 */
	public static synchronized StandInK5Token get() {
		return token;
	}

	/** 换一台出厂状态的设备（PIN 次数复原） */
	public static synchronized void reset() {
		token = new StandInK5Token();
	}

	/** 设备名或 MAC 是这台设备的 */
	static boolean isMe(String nameOrMac) {
		return NAME.equals(nameOrMac) || MAC.equalsIgnoreCase(String.valueOf(nameOrMac));
	}

	public synchronized boolean isLoggedIn() {
		return loggedIn;
	}

	public synchronized int getRetryLeft() {
		return retryLeft;
	}

	/** 处理一条 APDU（CLA INS P1 P2 Lc 数据），返回应答（数据 + 状态字） */
	synchronized byte[] process(byte[] apdu) {
		if (apdu.length < 5 || apdu.length != 5 + (apdu[4] & 0xFF)) {
			return sw(SW_BAD_DATA);
		}
		byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
		switch (apdu[1] & 0xFF) {
		case 0x26: // 打开应用
			if (!APP_NAME.equals(new String(data))) {
				return sw(SW_NOT_FOUND);
			}
			return reply(new byte[] { 0, 0, 0, APP_ID }, SW_OK);
		case 0x50: // 随机数
			int length = apdu[2] & 0xFF;
			if (length == 0) {
				return sw(SW_BAD_DATA);
			}
			lastRandom = new byte[length];
			random.nextBytes(lastRandom);
			return reply(lastRandom, SW_OK);
		case 0x18: // 校验 PIN
			return verifyPin(data);
		default:
			return sw(SW_BAD_INS);
		}
	}

	private byte[] verifyPin(byte[] data) {
		if (data.length < 5) {
			return sw(SW_BAD_DATA);
		}
		int appId = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		if (appId != APP_ID) {
			return sw(SW_NOT_FOUND);
		}
		if (retryLeft == 0) {
			return sw(SW_LOCKED);
		}
		if (lastRandom == null) {
			return sw(SW_NO_RANDOM);
		}
		byte[] pin = new byte[data.length - 4];
		for (int i = 0; i < pin.length; i++) {
			pin[i] = (byte) (data[4 + i] ^ lastRandom[i % lastRandom.length]);
		}
		// 随机数只用一次
		lastRandom = null;
		if (USER_PIN.equals(new String(pin))) {
			retryLeft = MAX_RETRY;
			loggedIn = true;
			return sw(SW_OK);
		}
		retryLeft--;
		loggedIn = false;
		return sw(retryLeft == 0 ? SW_LOCKED : 0x63C0 | retryLeft);
	}

	private static byte[] sw(int sw) {
		return reply(new byte[0], sw);
	}

	private static byte[] reply(byte[] data, int sw) {
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte) (sw >> 8);
		out[data.length + 1] = (byte) sw;
		return out;
	}
}

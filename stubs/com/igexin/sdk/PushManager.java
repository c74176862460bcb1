/*
 * Stand-in for the Getui SDK's com.igexin.sdk.PushManager (Getui is not available).
 * There is no push service behind it: it keeps the on/off state, accepts every alias and gives a
 * client id made on this device. A Getui push reaches the app as a broadcast that
 * receiver/SnsReceiver reads: int extra "action" 10001 with the message bytes in "payload", or
 * 10002 with the client id in "clientid".
 */
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	private boolean turnedOn = true;
	private String clientId;

	private PushManager() {
	}

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void turnOnPush(Context context) {
		turnedOn = true;
	}

	public void turnOffPush(Context context) {
		turnedOn = false;
	}

	public boolean isPushTurnedOn(Context context) {
		return turnedOn;
	}

	/** 绑定别名，总是成功 */
	public boolean bindAlias(Context context, String alias) {
		return true;
	}

	/** 本设备的客户端 ID，首次调用时生成 */
	public synchronized String getClientid(Context context) {
		// Never null here; Getui's client id can be null before registration.
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
		}
		return clientId;
	}
}

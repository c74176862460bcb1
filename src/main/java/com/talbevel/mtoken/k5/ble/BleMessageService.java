/*
 * Drives a BLE cryptographic token through one fixed request/response cycle. Each BLE_ operation
 * first checks that the GATT driver reports connection state 3. It then has the SKF_CMDPacker
 * build a request into a scratch buffer, trims it, and exchanges it through send() over the
 * MessageStack. The reply goes to the packer's matching parser, which yields a parse code and a
 * status word that must be 0x9000. Connecting runs in a fixed order: the connect callback readies
 * the stack, then init discovers services, picks the APDU mode from the remote version, enables
 * notifications, initialises the packer and, in mode 128, derives a session key before any other
 * command. Every operation resets a lock-guarded last-error code to 0 and stores the failing
 * step's code, while the driver and stack must be injected through the setters before any call.
 */
package com.talbevel.mtoken.k5.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;
import com.talbevel.mtoken.k5.skf.SKF_CMDPacker;
import com.talbevel.mtoken.k5.skf.ndk.SKF_BleCMDPackerService;
import com.talbevel.mtoken.k5.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Each device operation returns 0 on success, or otherwise the number of the step that failed.
 * Most often that is 1 for a connection state other than 3, 2 for a request the packer could not
 * build, 3 for no reply, 4 for an unparsable reply and 5 for a status word other than 0x9000.
 * BLE_ExtRSAEncrypt, BLE_ECCSignData, BLE_ECCVerify and BLE_ExtECCEncrypt insert an input length
 * check as step 2 and shift the later numbers up by one.
 */
public class BleMessageService implements BleLib {

	private final static String TAG = BleMessageService.class.getSimpleName();

	/**
	 * Protocol value passed to the message stack by every send that does not name one. init sets
	 * it to 0 for remote version 1 and to 128 for version 2, and setApduMode can override it.
	 * Because it is static, a mode chosen while one instance connects is also used by every other
	 * instance.
	 */
	private static int apduMode;
	private BleGattDrive bleGattDrive;

	/**
	 * Builds every request and parses every reply; it is created here, but SKF_Init is only called
	 * by init, after notifications are enabled and before the first packed request is sent.
	 */
	private SKF_CMDPacker packer = new SKF_BleCMDPackerService();

	/**
	 * Framing layer for the link. The connect callbacks call init() on it once the link is up and
	 * destroy() when it drops, and send() uses it for every exchange, so it must be injected
	 * before connecting.
	 */
	private MessageStack messageStack;

	/**
	 * Guards lastErrorCode, which is written by whichever thread runs an operation (including the
	 * worker thread started for async connects) and read through BLE_GetLastError.
	 */
	private Object errorCodeLock = new Object();
	/**
	 * Detail for the most recent failure. Negative values are set locally, such as -10 when the
	 * state is not 3 and -14 when a request cannot be packed. The packer's parse result or the
	 * device's raw status word is stored as returned.
	 */
	private int lastErrorCode;

	/**
	 * Used only as monitors: BLE_Connect waits on this one until the connect callback's success
	 * notifies it, and BLE_Disconnect waits on the next one until the disconnect callback does.
	 */
	private Object notifyConnLock = new Object();
	private Object notifyDisConnLock = new Object();
	/**
	 * Only stored and returned through the work-state accessors; no code in this class reads it to
	 * change its behaviour.
	 */
	private int workState;

	/**
	 * Injects the GATT driver used for connecting, service discovery and the state 3 check at the
	 * start of every device operation; each of those dereferences it, so it must be set first.
	 */
	@Override
	public void setBleGattDrive(BleGattDrive bleGattDrive) {
		LogUtil.d(TAG, "setBleGattDrive()");
		this.bleGattDrive = bleGattDrive;
	}

	/**
	 * Injects the stack that frames writes and reads; the connect callbacks call init on it, so it
	 * must be set before BLE_Connect or BLE_ConnectAsync.
	 */
	@Override
	public void setMessageStack(MessageStack messageStack) {
		LogUtil.d(TAG, "setMessageStack()");
		this.messageStack = messageStack;
	}

	/**
	 * Connects synchronously. It starts the GATT connection, blocks up to 10 seconds for the
	 * callback, checks that the driver reports state 3, then runs init. Returns 1 for a null
	 * device, 2 if the connection cannot be started, 3 if the state is not 3 after the wait, and 4
	 * if init fails, in which case the link is closed again.
	 */
	@Override
	public int BLE_Connect(BluetoothDevice device, byte[] authCode) {
		LogUtil.d(TAG, "BLE_Connect()");
		int result = 0;
		setLastError(0);
		// A do-while(false) gives a block that each failed step leaves with break, so exactly one
		// result value reaches the single return at the bottom; the device operations below use
		// the same shape.
		do {
			if (device == null) {
				result = 1;
				break;
			}

			// 实现连接设备的回调对象
			ConnectedCallBack callback = new ConnectedCallBack() {
				@Override
				public void success() {
					messageStack.init();
					notifyConn();
				}
				@Override
				public void disconnect() {
					messageStack.destroy();
					notifyDisConn();
				}
			};

			// 连接设备
			int rtn = bleGattDrive.connection(device, callback);
			// A nonzero return means the driver did not start connecting, so there is no callback
			// to wait for and the wait is skipped.
			if (rtn != 0) {
				setLastError(-3);
				result = 2;
				break;
			} else { // 等待连接完成
				try {
					// The wait ends on notifyConn or after 10000 ms, and which of the two happened
					// is not recorded; the state check below alone decides the outcome.
					synchronized (notifyConnLock) {
						notifyConnLock.wait(10000);
					}
				} catch (InterruptedException e) {
					// An interruption is recorded but not returned. The state check still runs
					// and, if the state is not 3, overwrites this code with -3.
					setLastError(-11);
					LogUtil.e(TAG, "BLE_Connect() InterruptedException", e);
				}
			}

			// 连接服务状态失败
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-3);
				result = 3;
				break;
			}
			
			// 初始化
			if (init(authCode) != 0) {
				bleGattDrive.disconnect();
				result = 4;
				break;
			}
			
		} while (false);
		return result;
	}
	
	/**
	 * Starts the connection and returns at once, so 0 only means the driver accepted the request.
	 * The stack init and init itself run later through ConnAsyncCallBack, which calls the caller's
	 * success only after init returns 0.
	 */
	@Override
	public int BLE_ConnectAsync(BluetoothDevice device, byte[] authCode, ConnectedCallBack callback) {
		LogUtil.d(TAG, "BLE_ConnectAsync()");
		int result = 0;
		setLastError(0);
		do {
			if (device == null) {
				result = 1;
				break;
			}

			// 连接设备
			int rtn = bleGattDrive.connection(device, new ConnAsyncCallBack(authCode, callback));
			if (rtn != 0) {
				setLastError(-3);
				result = 2;
				break;
			}
		} while (false);
		return result;
	}
	
	/**
	 * Prepares a fresh link for commands. Returns 0, or the step that failed: 1 service discovery,
	 * 2 unknown remote version, 3 missing characteristic, 4 notification refused, 5 no reply to
	 * the version 2 setting message, 6 wrong echo, 7 session key derivation. The order matters
	 * because the mode and the packer must be set before any packed request is sent.
	 */
	private int init(byte[] authCode){
		LogUtil.d(TAG, "init()");
		int result = 0;
		// 初始化服务
		int rtn = bleGattDrive.discoverServices();
		if (rtn == 0) {
			// The remote version selects the protocol value used by every later send: version 1
			// gives mode 0 and version 2 gives mode 128. Any other version stops initialisation
			// with -13.
			int version = bleGattDrive.getRemoteDeviceVersion();
			switch (version) {
			case 1: apduMode = 0; break;
			case 2: apduMode = 128; break;
			default:
				setLastError(-13);
				return 2;
			}
			
			// Each notify UUID listed for this version must resolve to a characteristic that
			// accepts notification. The loop stops at the first one that does not, and
			// subscriptions made earlier in the loop stay in place.
			List<String> list = bleGattDrive.getNotifyAttributes(version);
			for (String notify_UUID : list) {
				// 取得对应UUID的特征值
				BluetoothGattCharacteristic characteristic = bleGattDrive.getCharacteristic(notify_UUID);
				if (characteristic == null) {
					LogUtil.w(TAG, "No find Characteristic " + notify_UUID);
					setLastError(-13);
					return 3;
				}
				// 接受特征值通知
				if (!bleGattDrive.setCharacteristicNotification(characteristic, true)) {
					LogUtil.w(TAG, "set Characteristic " + notify_UUID + " failure");
					setLastError(-11);
					return 4;
				}
			}
			
			// 初始化指令打包器
			packer.SKF_Init();
			
			// 版本2需要设置通知返回数量
			if (version == 2) {
				// Sent with protocol 255 instead of the current mode and with a 5000 ms timeout.
				// The reply's first byte must echo the 0x1 that was sent; otherwise init returns 6
				// without storing an error code.
				byte[] apdu = send(new byte[]{0x1}, 5000, 255);
				if (apdu == null) {
					LogUtil.w(TAG, "set notify return number failure");
					setLastError(-13);
					return 5;
				} else if (apdu[0] != 0x1) {
					return 6;
				}
			}
			
			//由于使用了加密apdu模式需要进行协商安全密钥
			if (apduMode == 128) {
				if (BLE_DeriveCommSessionKey(authCode, authCode.length) != 0) {
					return 7;
				}
			}
			
		} else { // 初始化服务失败
			// A discovery failure skips every later step, so neither the mode nor the packer is
			// set up for this link.
			setLastError(-3);
			result = 1;
		}
		return result;
	}
	

	/**
	 * Wakes one thread waiting in BLE_Connect; it is called from that call's connect callback only
	 * after the message stack has been initialised.
	 */
	private void notifyConn() {
		LogUtil.d(TAG, "notifyConn()");
		synchronized (notifyConnLock) {
			notifyConnLock.notify();
		}
	}

	/**
	 * Wakes a thread waiting in BLE_Disconnect; it is called from the connect callback's
	 * disconnect after the message stack has been destroyed.
	 */
	private void notifyDisConn() {
		LogUtil.d(TAG, "notifyDisConn()");
		synchronized (notifyDisConnLock) {
			LogUtil.d(TAG, "notifyDisConnLock.notify");
			notifyDisConnLock.notify();
		}
	}
	
	/**
	 * Chooses the timeout from the packed length: a 300-byte request waits 5000 ms, while a
	 * request of 512 bytes or more waits 10000 ms.
	 */
	private byte[] send(byte[] data) {
		return data.length<512 ? send(data, 5000) : send(data, 10000);
	}

	/**
	 * Sends with the current static apduMode as the protocol, so requests follow whichever mode
	 * init or setApduMode set last.
	 */
	private byte[] send(byte[] data, int timeOut) {
		return send(data, timeOut, apduMode);
	}
	
	/**
	 * Makes one synchronous exchange. The timeout is stored on the stack first so this exchange
	 * uses it, and a nonzero write result skips the read. Returns the reply or null. On null the
	 * last error is already set: -20 for write result 6, -1 for other write failures, or -2 for a
	 * missing reply. Callers therefore only test for null.
	 */
	private byte[] send(byte[] data, int timeOut, int protocol) {
		byte[] apdu = null;
		messageStack.setTimeOut(timeOut);
		int rtn = messageStack.write(data, 0, data.length, protocol);
		if (rtn != 0) {
			if (rtn == 6) {
				setLastError(-20);
			} else {
				setLastError(-1);
			}
		} else {
			apdu = messageStack.read(protocol);
			if (apdu == null) {
				setLastError(-2);
				apdu = null;
			}
		}
		return apdu;
	}

	/**
	 * Closes the link only when the state is 3; in any other state it returns 0 without touching
	 * the last error. After asking the driver to disconnect, it waits up to 1000 ms for the
	 * callback and then requires state 0, otherwise storing -9 and returning 1.
	 */
	@Override
	public int BLE_Disconnect() {
		LogUtil.d(TAG, "BLE_Disconnect()");
		if (bleGattDrive.getConnState() == 3) {
			bleGattDrive.disconnect();
			try {
				LogUtil.d(TAG, "notifyDisConnLock.wait");
				synchronized (notifyDisConnLock) {
					notifyDisConnLock.wait(1000);
				}
				LogUtil.d(TAG, "notifyDisConnLock.waited");
			} catch (InterruptedException e) {
				setLastError(-11);
				LogUtil.e(TAG, "BLE_Connect() InterruptedException", e);
			}
			// Whether the wait ended by notify or by timeout is not recorded; only the state read
			// here decides whether the disconnect completed.
			if (bleGattDrive.getConnState() != 0) {
				setLastError(-9);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Negotiates the communication session key. Unlike the other operations, it always sends with
	 * protocol 240 and a 5000 ms timeout, whatever apduMode holds. init calls it right after
	 * choosing mode 128, and callers can also call it directly.
	 */
	@Override
	public int BLE_DeriveCommSessionKey(byte[] authCode, int codeLen) {
		LogUtil.d(TAG, "BLE_DeriveCommSessionKey()");
		setLastError(0);
		int result = 0;
		do {

			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			// 512 bytes is the scratch size for this request. The packer returns how many bytes it
			// wrote, and a count of 0 or less means it could not build the request.
			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_DeriveCommSessionKey_Request(authCode, codeLen, buffer);
			
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			// Copying out only the packed prefix keeps the unused tail of the scratch buffer off
			// the link.
			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu, 5000, 240);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			// The parser reports two things: its own return code, nonzero when the reply cannot be
			// parsed, and the device status word in errorCode[0]. Either one is stored unchanged
			// as the last error, so the last error can hold a parser code or a raw status word as
			// well as the negative local codes.
			int[] errorCode = new int[1];
			int rtn = packer.SKF_DeriveCommSessionKey_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) { // 状态字 9000 表示成功
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
			
		} while (false);
		return result;
	}
	
	/**
	 * Runs the internal-authentication command. It takes no input, so the request comes entirely
	 * from the packer, and it is sent with the current apduMode and the length-based timeout.
	 */
	@Override
	public int BLE_DeviceInternalAuth() {
		LogUtil.d(TAG, "BLE_DeviceInternalAuth()");
		setLastError(0);
		int result = 0;
		do {

			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_DeviceInternalAuth_Request(buffer);
			
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			// The trimmed length is what send() measures, so a request shorter than 512 bytes gets
			// the 5000 ms timeout.
			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DeviceInternalAuth_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
			
		} while (false);
		return result;
	}

	/**
	 * Opens the application named by appName; on success the parser writes the application handle
	 * into appId[0], so the caller must pass an array of at least one element.
	 */
	@Override
	public int BLE_OpenApp(byte[] appName, int[] appId) {
		LogUtil.d(TAG, "BLE_OpenApp()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_OpenApplication_Request(appName, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_OpenApplication_Response(rtnBuff, errorCode, appId);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Asks the device for length random bytes, which the parser writes into random. The argument
	 * check runs before the last error is reset, so an IllegalArgumentException leaves the
	 * previous code in place. For example, length 16 with an 8-byte array throws before anything
	 * is sent.
	 */
	@Override
	public int BLE_GenRandom(int length, byte[] random) {
		LogUtil.d(TAG, "BLE_GenRandom() - length:" + length);
		if (random == null || random.length < length) {
			throw new IllegalArgumentException();
		}
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_GenRandom_Request(length, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int[] len = new int[1];
			int rtn = packer.SKF_GenRandom_Response(rtnBuff, errorCode, random, len);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Verifies a PIN with pinType fixed to 1; this is the same as calling the five-argument form
	 * with that type.
	 */
	@Override
	public int BLE_Login(int appId, byte[] random, byte[] pin, int[] retryCount) {
		LogUtil.d(TAG, "BLE_LogUtilin()");
		return BLE_Login(appId, 1, random, pin, retryCount);
	}
	
	/**
	 * Verifies the PIN for appId. random and pin go to the packer to build the request, and
	 * retryCount[0] is filled by the parser from the reply. A status word other than 0x9000 gives
	 * result 5, with that word as the last error.
	 */
	@Override
	public int BLE_Login(int appId, int pinType, byte[] random, byte[] pin, int[] retryCount) {
		LogUtil.d(TAG, "BLE_LogUtilin()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_VerifyPIN_Request(appId, pinType, random, pin, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_VerifyPIN_Response(rtnBuff, errorCode, retryCount);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Clears the security state for appId; the reply carries nothing beyond the status word.
	 */
	@Override
	public int BLE_ClearSecureState(int appId) {
		LogUtil.d(TAG, "BLE_ClearSecureState()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_ClearSecureState_Request(appId, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ClearSecureState_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Changes a PIN with pinType fixed to 1 by delegating to the full form.
	 */
	@Override
	public int BLE_ChangePin(int appId, byte[] random, byte[] oldPin, byte[] newPin, int[] retryCount) {
		LogUtil.d(TAG, "BLE_ChangePin()");
		return BLE_ChangePin(appId, 1, random, oldPin, newPin, retryCount);
	}

	/**
	 * Replaces oldPin with newPin for appId and pinType. retryCount[0] is filled by the parser,
	 * and failures follow the usual steps 1 to 5.
	 */
	@Override
	public int BLE_ChangePin(int appId, int pinType, byte[] random, byte[] oldPin, byte[] newPin, int[] retryCount) {
		LogUtil.d(TAG, "BLE_ChangePin()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_ChangePIN_Request(appId, pinType, random, oldPin, newPin, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ChangePIN_Response(rtnBuff, errorCode, retryCount);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Lists container names by appending them to the caller's list, which is not cleared first.
	 * The reply is parsed into namesBuff, which is sized to the reply, and length[0] gives how
	 * many of its bytes are valid.
	 */
	@Override
	public int BLE_EnumContainers(int appId, List<String> containerNames) {
		LogUtil.d(TAG, "BLE_EnumContainers()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_EnumContainer_Request(appId, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			byte[] namesBuff = new byte[rtnBuff.length];
			int[] length = new int[1];
			int rtn = packer.SKF_EnumContainer_Response(rtnBuff, errorCode, namesBuff, length);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}

			// 名称以 0 分隔
			int index = 0;
			// Each zero byte ends a name that started at index, but a zero found at index itself
			// adds nothing. For bytes a b 0 c d 0 0 with length 7, the zeros at 2 and 5 add "ab"
			// and "cd", and the zero at 6 is skipped because index is already 6. Bytes after the
			// last zero are never added, and names are decoded with the platform default charset.
			for (int pos = 0; pos < length[0]; pos++) {
				if (namesBuff[pos] == 0 && index != pos) {
					byte[] name = new byte[pos - index];
					System.arraycopy(namesBuff, index, name, 0, (pos - index));
					containerNames.add(new String(name));
					index = pos + 1;
				}
			}
		} while (false);
		return result;
	}

	/**
	 * Opens the named container inside appId; the parser places the container handle in
	 * containerId[0].
	 */
	@Override
	public int BLE_OpenContainer(int appId, byte[] containerName, int[] containerId) {
		LogUtil.d(TAG, "BLE_OpenContainer()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_OpenContainer_Request(appId, containerName, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_OpenContainer_Response(rtnBuff, errorCode, containerId);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Closes the given container handle; only the status word is checked.
	 */
	@Override
	public int BLE_CloseContainer(int appId, int containerId) {
		LogUtil.d(TAG, "BLE_CloseContainer()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_CloseContainer_Request(appId, containerId, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_CloseContainer_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Reads a container's type, key lengths and certificate flags into five one-element arrays,
	 * all filled by one parser call on a single reply.
	 */
	@Override
	public int BLE_GetContainerType(int appId, byte[] containerName, int[] containerType, int[] signKeyLen,
			int[] exchKeyLen, int[] signCertFlag, int[] exchCertFlag) {
		LogUtil.d(TAG, "BLE_GetContainerType()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_GetContainerType_Request(appId, containerName, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_GetContainerType_Response(rtnBuff, errorCode, containerType, signKeyLen, exchKeyLen,
					signCertFlag, exchCertFlag);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Reads a certificate that may arrive in several replies. The state is checked once before the
	 * loop. Each pass resends the same request with a 10000 ms timeout and appends the parsed
	 * chunk. Status 0x6A9E loops again and 0x9000 finishes. With chunks of 200 and then 150 bytes,
	 * certLen[0] becomes 350, and cert needs at least 350 bytes or IllegalArgumentException is
	 * thrown.
	 */
	@Override
	public int BLE_ExportCertificate(int appId, int containerId, int signFlag, byte[] cert, int[] certLen)
			throws IllegalArgumentException {
		LogUtil.d(TAG, "BLE_ExportCertificate()");
		setLastError(0);
		if (bleGattDrive.getConnState() != 3) {
			setLastError(-10);
			return 1;
		}
		int result = 0;
		// Collects the chunks across passes. Only the final total is copied out, so cert and
		// certLen are left untouched unless the last reply has status 0x9000 and fits in cert.
		ByteArrayOutputStream certBos = new ByteArrayOutputStream();
		boolean isProcess = true;
		int isFirst = 1;
		do {
			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_ExportCertificate_Request(appId, containerId, signFlag, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				isProcess = false;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu, 10000);
			if (rtnBuff == null) {
				result = 3;
				isProcess = false;
				break;
			}

			int[] errorCode = new int[1];
			int[] length = new int[1];
			// Each chunk buffer is sized to its own reply, and length[0] says how many of its
			// bytes belong to the certificate.
			byte[] _certTmp = new byte[rtnBuff.length];
			int rtn = packer.SKF_ExportCertificate_Response(rtnBuff, isFirst, errorCode, _certTmp, length);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				isProcess = false;
				break;
			} else if (errorCode[0] == 0x6A9E) { // 还有后续数据
				certBos.write(_certTmp, 0, length[0]);
				isFirst = 0;
			} else if (errorCode[0] == 0x9000) {
				certBos.write(_certTmp, 0, length[0]);
				// The size check runs only after the last chunk has arrived, so a cert array that
				// is too small still costs every exchange before the exception is thrown.
				if (certBos.size() > cert.length) {
					throw new IllegalArgumentException();
				}
				System.arraycopy(certBos.toByteArray(), 0, cert, 0, certBos.size());
				certLen[0] = certBos.size();
				isProcess = false;
			} else {
				setLastError(errorCode[0]);
				result = 5;
				isProcess = false;
			}
		} while (isProcess);
		return result;
	}

	/**
	 * Signs data with a key in the container. keySpec and hash_algo are only handed to the packer,
	 * and the parser writes the signature into signature and its length into signLen[0].
	 */
	@Override
	public int BLE_RSASignData(int appId, int containerId, int keySpec, int hash_algo, byte[] data, int dataLen,
			byte[] signature, int[] signLen) throws NoSuchAlgorithmException {
		LogUtil.d(TAG, "BLE_RSASignData()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_RSASignData_Request(appId, containerId, keySpec, hash_algo, data, dataLen,
					buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_RSASignData_Response(rtnBuff, errorCode, signature, signLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Has the device check signature over data. The result is 0 only when the device returned
	 * status 0x9000. Any other status word gives result 5, and a parse failure gives result 4.
	 */
	@Override
	public int BLE_RSAVerify(int appId, int containerId, int keySpec, int hash_algo, byte[] data, int dataLen,
			byte[] signature, int signLen) throws NoSuchAlgorithmException {
		LogUtil.d(TAG, "BLE_RSAVerify()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_RSAVerify_Request(appId, containerId, keySpec, hash_algo, data, dataLen,
					signature, signLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_RSAVerify_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Loads a key of length bytes for algoId into the container; the parser returns the device's
	 * key handle in keyId[0].
	 */
	@Override
	public int BLE_SetSymtricKey(int appId, int containerId, int algoId, byte[] key, int length, int[] keyId) {
		LogUtil.d(TAG, "BLE_SetSymtricKey()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_SetSymtricKey_Request(appId, containerId, algoId, key, length, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_SetSymtricKey_Response(rtnBuff, errorCode, keyId);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Deletes the key handle keyId from the container; nothing but the status word comes back.
	 */
	@Override
	public int BLE_DestroySymtricKey(int appId, int containerId, int keyId) {
		LogUtil.d(TAG, "BLE_DestroySymtricKey()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_DestroySymtricKey_Request(appId, containerId, keyId, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DestroySymtricKey_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Starts an encryption with the key handle, IV and padding type. The request uses the 512-byte
	 * scratch buffer, like other commands that carry no bulk data.
	 */
	@Override
	public int BLE_EncryptInit(int appId, int containerId, int keyId, byte[] iv, int ivLen, int paddingType) {
		LogUtil.d(TAG, "BLE_EncryptInit()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_EncryptInit_Request(appId, containerId, keyId, iv, ivLen, paddingType, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_EncryptInit_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Encrypts one block of input. The 2048-byte scratch buffer leaves room for the data, and when
	 * the packed request reaches 512 bytes send() waits 10000 ms instead of 5000 ms.
	 */
	@Override
	public int BLE_EncryptUpdate(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] output,
			int[] outputLen) {
		LogUtil.d(TAG, "BLE_EncryptUpdate()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_EncryptUpdate_Request(appId, containerId, keyId, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_EncryptUpdate_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Final encryption step. The input is packed with the key handle, and the parser fills output
	 * and outputLen[0].
	 */
	@Override
	public int BLE_EncryptFinal(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] output,
			int[] outputLen) {
		LogUtil.d(TAG, "BLE_EncryptFinal()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_EncryptFinal_Request(appId, containerId, keyId, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_EncryptFinal_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Starts decryption with the same shape as BLE_EncryptInit, with the IV length passed as
	 * length.
	 */
	@Override
	public int BLE_DecryptInit(int appId, int containerId, int keyId, byte[] iv, int length, int paddingType) {
		LogUtil.d(TAG, "BLE_DecryptInit()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_DecryptInit_Request(appId, containerId, keyId, iv, length, paddingType, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DecryptInit_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Decrypts one block, using the 2048-byte scratch buffer and the length-based timeout.
	 * input_len goes to the packer and output_len[0] is written by the parser.
	 */
	@Override
	public int BLE_DecryptUpdate(int appId, int containerId, int keyId, byte[] input, int input_len, byte[] output,
			int[] output_len) {
		LogUtil.d(TAG, "BLE_DecryptUpdate()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_DecryptUpdate_Request(appId, containerId, keyId, input, input_len, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DecryptUpdate_Response(rtnBuff, errorCode, output, output_len);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Last decryption step. output and outputLen[0] are only written by the parser, so after
	 * results 1 to 3 they are left as the caller passed them.
	 */
	@Override
	public int BLE_DecryptFinal(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] output,
			int[] outputLen) {
		LogUtil.d(TAG, "BLE_DecryptFinal()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_DecryptFinal_Request(appId, containerId, keyId, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DecryptFinal_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Starts a digest on the device with algoId; only the status word is checked.
	 */
	@Override
	public int BLE_DigestInit(int algoId) {
		LogUtil.d(TAG, "BLE_DigestInit()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_DigestInit_Request(algoId, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DigestInit_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Feeds inputLen bytes of input to the device digest; nothing comes back but the status word.
	 */
	@Override
	public int BLE_DigestUpdate(byte[] input, int inputLen) {
		LogUtil.d(TAG, "BLE_DigestUpdate()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_DigestUpdate_Request(input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DigestUpdate_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Sends the last input and receives the digest into output, with its length in outputLen[0].
	 */
	@Override
	public int BLE_DigestFinal(byte[] input, int inputLen, byte[] output, int[] outputLen) {
		LogUtil.d(TAG, "BLE_DigestFinal()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_DigestFinal_Request(input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DigestFinal_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Reads the label, serial number and version into the caller's arrays. It sends with a fixed
	 * 5000 ms timeout rather than the length-based one.
	 */
	@Override
	public int BLE_GetDevInfo(byte[] label, byte[] serialNumber, int[] version) {
		LogUtil.d(TAG, "BLE_GetDevInfo()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_GetDevInfo_Request(buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu, 5000);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_GetDevInfo_Response(rtnBuff, errorCode, label, serialNumber, version);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;

	}

	/**
	 * Exports the public key for keySpec from the container into publicKeyBlob, with its length in
	 * blobLen[0].
	 */
	@Override
	public int BLE_RSAExportPublicKey(int appId, int containerId, int keySpec, byte[] publicKeyBlob, int[] blobLen) {
		LogUtil.d(TAG, "BLE_RSAExportPublicKey()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_RSAExportPublicKey_Request(appId, containerId, keySpec, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_RSAExportPublicKey_Response(rtnBuff, errorCode, publicKeyBlob, blobLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Encrypts with a public key supplied by the caller. Input above 512 bytes is refused with -6
	 * before packing, so the later steps are numbered one higher than usual: 3 packing, 4 no
	 * reply, 5 parse, 6 status. Only the first blobLen bytes of pubKeyBlob are packed; a blobLen
	 * larger than the array makes System.arraycopy throw IndexOutOfBoundsException.
	 */
	@Override
	public int BLE_ExtRSAEncrypt(byte[] pubKeyBlob, int blobLen, byte[] input, int inputLen, byte[] output,
			int[] outputLen) {
		LogUtil.d(TAG, "BLE_ExtRSAEncrypt()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			if (inputLen > 512) {
				setLastError(-6);
				result = 2;
				break;
			}
			byte[] key = new byte[blobLen];
			System.arraycopy(pubKeyBlob, 0, key, 0, blobLen);

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ExtRSAEncrypt_Request(key, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 3;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 4;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ExtRSAEncrypt_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 5;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 6;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Decrypts input with the container's private key for keySpec; output and outputLen[0] come
	 * from the parser.
	 */
	@Override
	public int BLE_RSADecrypt(int appId, int containerId, int keySpec, byte[] input, int inputLen, byte[] output,
			int[] outputLen) {
		LogUtil.d(TAG, "BLE_RSADecrypt()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_RSADecrypt_Request(appId, containerId, keySpec, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_RSADecrypt_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Verifies with a caller-supplied public key. Unlike the other external-key methods it has no
	 * input length check, so failures keep the usual numbers 1 to 5. The blob is trimmed to
	 * blobLen bytes before packing.
	 */
	@Override
	public int BLE_ExtRSAVerify(byte[] pubKeyBlob, int blobLen, int hash_algo, byte[] data, int dataLen, byte[] signature,
			int signLen) throws NoSuchAlgorithmException {
		LogUtil.d(TAG, "BLE_ExtRSAVerify()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] blob = new byte[blobLen];
			System.arraycopy(pubKeyBlob, 0, blob, 0, blobLen);

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ExtRSAVerify_Request(blob, hash_algo, data, dataLen, signature, signLen,
					buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ExtRSAVerify_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Signs with the container's ECC key. Input above 1024 bytes is refused with -6 as result 2,
	 * which shifts the later results to 3 to 6. The whole userId array is packed, and its length
	 * is taken from the array itself, so userId cannot be null.
	 */
	@Override
	public int BLE_ECCSignData(int appId, int containerId, int inputMode, int keySpec, byte[] userId, byte[] input,
			int inputLen, byte[] signature, int[] signLen) {
		LogUtil.d(TAG, "BLE_ECCSignData()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			if (inputLen > 1024) {
				setLastError(-6);
				result = 2;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ECCSignData_Request(appId, containerId, inputMode, keySpec, userId,
					userId.length, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 3;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 4;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ECCSignData_Response(rtnBuff, errorCode, signature, signLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 5;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 6;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Verifies an ECC signature with a caller-supplied key. It has the same 1024-byte input limit
	 * and shifted result numbers as BLE_ECCSignData, and the key is trimmed to blobLen bytes.
	 */
	@Override
	public int BLE_ECCVerify(byte[] pubKeyBlob, int blobLen, byte[] input, int inputLen, byte[] signature, int signLen) {

		LogUtil.d(TAG, "BLE_ECCVerify()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			if (inputLen > 1024) {
				setLastError(-6);
				result = 2;
				break;
			}

			byte[] key = new byte[blobLen];
			System.arraycopy(pubKeyBlob, 0, key, 0, blobLen);

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ECCVerify_Request(key, input, inputLen, signature, signLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 3;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 4;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ECCVerify_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 5;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 6;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Encrypts with a caller-supplied ECC public key, with the same 1024-byte limit and results 1
	 * to 6; output and outputLen[0] come from the parser.
	 */
	@Override
	public int BLE_ExtECCEncrypt(byte[] pubKeyBlob, int blobLen, byte[] input, int inputLen, byte[] output,
			int[] outputLen) {
		LogUtil.d(TAG, "BLE_ExtECCEncrypt()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			if (inputLen > 1024) {
				setLastError(-6);
				result = 2;
				break;
			}
			byte[] key = new byte[blobLen];
			System.arraycopy(pubKeyBlob, 0, key, 0, blobLen);

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ExtECCEncrypt_Request(key, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 3;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 4;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ExtECCEncrypt_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 5;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 6;
				break;
			}
		} while (false);

		return result;
	}

	/**
	 * Decrypts with the container's private key chosen by signFlag. No length limit is applied
	 * here, so results run from 1 to 5.
	 */
	@Override
	public int BLE_ECCPrivateDecrypt(int appId, int containerId, int signFlag, byte[] input, int inputLen,
			byte[] output, int[] outputLen) {
		LogUtil.d(TAG, "BLE_ECCPrivateDecrypt()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ECCPrivateDecrypt_Request(appId, containerId, signFlag, input, inputLen,
					buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ECCPrivateDecrypt_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Lists file names by appending them to the caller's list without clearing it first; the reply
	 * is split the same way as in BLE_EnumContainers.
	 */
	@Override
	public int BLE_EnumFiles(int appId, List<String> files) {
		LogUtil.d(TAG, "BLE_EnumFiles()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_EnumFiles_Request(appId, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			byte[] filesBuff = new byte[rtnBuff.length];
			int[] length = new int[1];
			int rtn = packer.SKF_EnumFiles_Response(rtnBuff, errorCode, filesBuff, length);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}

			// 文件名以 0 分隔
			int flag = 0;
			// flag marks where the current name starts. For bytes x 0 y z 0 with length 5, the
			// zero at 1 adds "x" and sets flag to 2, and the zero at 4 adds "yz" and sets flag to
			// 5.
			for (int pos = 0; pos < length[0]; pos++) {
				if (filesBuff[pos] == 0 && flag != pos) {
					byte[] file = new byte[pos - flag];
					System.arraycopy(filesBuff, flag, file, 0, (pos - flag));
					files.add(new String(file));
					flag = pos + 1;
				}
			}
		} while (false);
		return result;
	}

	/**
	 * Reads the size and the read and write rights of fileName into three one-element arrays.
	 */
	@Override
	public int BLE_GetFileInfo(int appId, byte[] fileName, int[] fileSize, int[] readRights, int[] writeRights) {
		LogUtil.d(TAG, "BLE_GetFileInfo()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_GetFileInfo_Request(appId, fileName, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_GetFileInfo_Response(rtnBuff, errorCode, fileSize, readRights, writeRights);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Reads readLen bytes from offset of fileName into output, with the count in outputLen[0]. The
	 * request is short, so the length-based rule would pick 5000 ms; a fixed 10000 ms is used
	 * instead.
	 */
	@Override
	public int BLE_ReadFile(int appId, byte[] fileName, int offset, int readLen, byte[] output, int[] outputLen) {
		LogUtil.d(TAG, "BLE_ReadFile()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_ReadFile_Request(appId, fileName, offset, readLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu, 10000);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ReadFile_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Writes inputLen bytes at offset into fileName. The 2048-byte scratch buffer holds the data,
	 * and a packed request of 512 bytes or more gets 10000 ms from send().
	 */
	@Override
	public int BLE_WriteFile(int appId, byte[] fileName, int offset, byte[] input, int inputLen) {
		LogUtil.d(TAG, "BLE_WriteFile()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_WriteFile_Request(appId, fileName, offset, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_WriteFile_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Returns the code stored by the most recent operation. Reading under errorCodeLock makes a
	 * value written on a callback or worker thread visible here.
	 */
	@Override
	public int BLE_GetLastError() {
		LogUtil.d(TAG, "BLE_GetLastError()");
		synchronized (errorCodeLock) {
			return lastErrorCode;
		}
	}

	/**
	 * Lets callers store a code directly; it does the same as setLastError apart from the log
	 * text.
	 */
	@Override
	public void BLE_SetLastError(int errorCode) {
		LogUtil.d(TAG, "BLE_SetLastError() - errorCode:"+errorCode);
		synchronized (errorCodeLock) {
			lastErrorCode = errorCode;
		}
	}

	/**
	 * Returns the value last passed to setWorkState, or 0 if it was never set.
	 */
	@Override
	public int getWorkState() {
		LogUtil.d(TAG, "getWorkState()");
		return this.workState;
	}

	/**
	 * Stores the work state for later reads; no code in this class acts on it.
	 */
	@Override
	public void setWorkState(int state) {
		LogUtil.d(TAG, "setWorkState()");
		this.workState = state;
	}

	/**
	 * Used by every step in this class to record failures. It is public, so code outside the class
	 * can also overwrite the last error.
	 */
	public void setLastError(int errorCode) {
		LogUtil.d(TAG, "setLastError() errorCode:"+errorCode);
		synchronized (errorCodeLock) {
			lastErrorCode = errorCode;
		}
	}

	/**
	 * Creates fileName in appId with the given size and rights; only the status word comes back.
	 */
	@Override
	public int BLE_CreaterFile(int appId, byte[] fileName, int fileSize, int readRights, int writeRights) {
		LogUtil.d(TAG, "BLE_CreaterFile()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_CreaterFile_Request(appId, fileName, fileSize, readRights, writeRights, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_CreaterFile_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Deletes fileName from appId, using the 2048-byte scratch buffer for the request.
	 */
	@Override
	public int BLE_DeleteFile(int appId, byte[] fileName) {
		LogUtil.d(TAG, "BLE_DeleteFile()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_DeleteFile_Request(appId, fileName, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DeleteFile_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Sets the device label; the request goes through the 2048-byte scratch buffer.
	 */
	@Override
	public int BLE_SetLabel(byte[] label) {
		LogUtil.d(TAG, "BLE_SetLabel()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_SetLabel_Request(label, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_SetLabel_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Reads the maximum and remaining retry counts and the defaultPin value for pinType into three
	 * one-element arrays.
	 */
	@Override
	public int BLE_GetPINInfo(int appId, int pinType, int[] maxRetryCount, int[] retryCount, int[] defaultPin) {
		LogUtil.d(TAG, "BLE_GetPINInfo()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_GetPINInfo_Request(appId, pinType, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_GetPINInfo_Response(rtnBuff, errorCode, maxRetryCount, retryCount, defaultPin);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Unblocks the PIN for appId using soPin, uPin and random; the parser writes a retry count
	 * into retryCount[0].
	 */
	@Override
	public int BLE_UnblockPIN(int appId, byte[] random, byte[] soPin, byte[] uPin, int[] retryCount) {
		LogUtil.d(TAG, "BLE_UnblockPIN()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_UnblockPIN_Request(appId, random, soPin, uPin, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_UnblockPIN_Response(rtnBuff, errorCode, retryCount);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Creates a container by name in appId; the new handle is written into containerId[0].
	 */
	@Override
	public int BLE_CreateContainer(int appId, byte[] containerName, int[] containerId) {
		LogUtil.d(TAG, "BLE_CreateContainer()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_CreateContainer_Request(appId, containerName, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_CreateContainer_Response(rtnBuff, errorCode, containerId);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Deletes the named container from appId; only the status word is checked.
	 */
	@Override
	public int BLE_DeleteContainer(int appId, byte[] containerName) {
		LogUtil.d(TAG, "BLE_DeleteContainer()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_DeleteContainer_Request(appId, containerName, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DeleteContainer_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Each call makes one exchange carrying phase, cert and certLen; splitting a certificate
	 * across several phases is left to the caller.
	 */
	@Override
	public int BLE_ImportCertificate(int appId, int containerId, int signFlag, int phase, byte[] cert, int certLen) {
		LogUtil.d(TAG, "BLE_ImportCertificate()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ImportCertificate_Request(appId, containerId, signFlag, phase, cert, certLen,
					buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ImportCertificate_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Generates an RSA key pair of bitLen bits. The public key goes to pubKey, with its length in
	 * keyLen[0].
	 */
	@Override
	public int BLE_GenRSAKeyPair(int appId, int containerId, int signFlag, int bitLen, byte[] pubKey, int[] keyLen) {
		LogUtil.d(TAG, "BLE_GenRSAKeyPair()");

		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_GenRSAKeyPair_Request(appId, containerId, signFlag, bitLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff;
			// Key generation gets a longer timeout that depends on size: bitLen 1024 waits 10000
			// ms, while 2048 crosses the 1025 bound and waits 30000 ms.
			if (bitLen < 1025) {
				rtnBuff = send(apdu, 10000);
			} else {
				rtnBuff = send(apdu, 30000);
			}

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_GenRSAKeyPair_Response(rtnBuff, errorCode, pubKey, keyLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Imports an RSA key pair. The wrapped key and encrypted data are packed together with algId,
	 * phase and bitLen, and only a status word comes back.
	 */
	@Override
	public int BLE_ImportRSAKeyPair(int appId, int containerId, int algId, int phase, int bitLen, byte[] wrappedKey,
			int wrappedKeyLen, byte[] encryptedData, int encryptedDataLen) {
		LogUtil.d(TAG, "BLE_ImportRSAKeyPair()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ImportRSAKeyPair_Request(appId, containerId, algId, phase, bitLen, wrappedKey,
					wrappedKeyLen, encryptedData, encryptedDataLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ImportRSAKeyPair_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Generates an ECC key pair with the length-based timeout rather than the fixed longer
	 * timeouts used by BLE_GenRSAKeyPair; pubKey and keyLen[0] come from the parser.
	 */
	@Override
	public int BLE_GenECCKeyPair(int appId, int containerId, int signFlag, int bitLen, byte[] pubKey, int[] keyLen) {
		LogUtil.d(TAG, "BLE_GenECCKeyPair()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_GenECCKeyPair_Request(appId, containerId, signFlag, bitLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_GenECCKeyPair_Response(rtnBuff, errorCode, pubKey, keyLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Imports an enveloped ECC key blob of envelopedKeyBlobLen bytes into the container.
	 */
	@Override
	public int BLE_ImportECCKeyPair(int appId, int containerId, byte[] envelopedKeyBlob, int envelopedKeyBlobLen) {
		LogUtil.d(TAG, "BLE_ImportECCKeyPair()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ImportECCKeyPair_Request(appId, containerId, envelopedKeyBlob,
					envelopedKeyBlobLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ImportECCKeyPair_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Imports an external RSA key blob for the given phase and signFlag into the container; only
	 * the status word is checked.
	 */
	@Override
	public int BLE_ImportExtRSAKeyPair(int appId, int containerId, int signFlag, int phase, byte[] blob, int blobLen) {

		LogUtil.d(TAG, "BLE_ImportExtRSAKeyPair()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_ImportExtRSAKeyPair_Request(appId, containerId, signFlag, phase, blob,
					blobLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ImportExtRSAKeyPair_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Sets the device LED; state and interval are passed to the packer unchanged.
	 */
	@Override
	public int BLE_LedControl(int state, int interval) {
		LogUtil.d(TAG, "BLE_LedControl() - state:" + state + " interval:" + interval);
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_LedControl_Request(state, interval, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_LedControl_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);

		return result;
	}

	/**
	 * Exports the ECC public key for keySpec into publicKeyBlob, with its length in blobLen[0],
	 * using the same steps as BLE_RSAExportPublicKey.
	 */
	@Override
	public int BLE_ECCExportPublicKey(int appId, int containerId, int keySpec, byte[] publicKeyBlob, int[] blobLen) {
		LogUtil.d(TAG, "BLE_ECCExportPublicKey()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_ECCExportPublicKey_Request(appId, containerId, keySpec, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_ECCExportPublicKey_Response(rtnBuff, errorCode, publicKeyBlob, blobLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Hashes locally through the packer without any device exchange. There is no state check, the
	 * last error is not reset, and the packer's return value is passed back unchanged.
	 */
	@Override
	public int BLE_SM3Digest(byte[] data, int length, byte[] digest, int[] digestLen) {
		LogUtil.d(TAG, "BLE_SM3Digest()");
		return packer.SKF_SM3Digest(data, length, digest, digestLen);
	}
	
	/**
	 * Encrypts input with the container's key for keySpec; output and outputLen[0] come from the
	 * parser.
	 */
	@Override
	public int BLE_RSAEncrypt(int appId, int containerId, int keySpec, byte[] input, int inputLen, byte[] output,
			int[] outputLen) {
		LogUtil.d(TAG, "BLE_RSAEncrypt()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[2048];
			int buff_length = packer.SKF_RSAEncrypt_Request(appId, containerId, keySpec, input, inputLen, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);

			byte[] rtnBuff = send(apdu);

			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_RSAEncrypt_Response(rtnBuff, errorCode, output, outputLen);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Changes the protocol value in both places that use it: the static field read by send() and
	 * the packer that builds requests. The next init overwrites the field from the remote version.
	 */
	@Override
	public void setApduMode(int mode) {
		apduMode = mode;
		packer.SKF_SetApduMode(mode);
	}
	
	/**
	 * Returns the static mode, which is shared by all instances.
	 */
	@Override
	public int getApduMode() {
		return apduMode;
	}

	/**
	 * Authenticates to the device with random and devAuthKey, both packed into a 512-byte request;
	 * only the status word is checked.
	 */
	@Override
	public int BLE_DeviceAuth(byte[] random, byte[] devAuthKey) {
		LogUtil.d(TAG, "BLE_DeviceAuth()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_DeviceAuth_Request(random, devAuthKey, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DeviceAuth_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Creates an application from appName, the admin and user PINs with their retry counts, and
	 * the file-creation rights, all packed into one request.
	 */
	@Override
	public int BLE_CreateApplication(byte[] appName, byte[] adminPin, int adminPinRetryCount, byte[] userPin,
			int userPinRetryCount, int dwCreateFileRights) {
		LogUtil.d(TAG, "BLE_CreateApplication()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_CreateApplication_Request(appName, adminPin, adminPinRetryCount, userPin,
					userPinRetryCount, dwCreateFileRights, buffer);
			
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_CreateApplication_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Deletes the named application; only the status word is checked.
	 */
	@Override
	public int BLE_DeleteApplication(byte[] appName) {
		LogUtil.d(TAG, "BLE_DeleteApplication()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_DeleteApplication_Request(appName, buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_DeleteApplication_Response(rtnBuff, errorCode);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}
		} while (false);
		return result;
	}

	/**
	 * Unlike the container and file listings, this returns the application names as the raw bytes
	 * the parser writes into appNames, with their byte count in length[0]. The bytes are not split
	 * here.
	 */
	@Override
	public int BLE_EnumApplication(byte[] appNames, int[] length) {
		LogUtil.d(TAG, "BLE_EnumApplication()");
		setLastError(0);
		int result = 0;
		do {
			if (bleGattDrive.getConnState() != 3) {
				setLastError(-10);
				result = 1;
				break;
			}

			byte[] buffer = new byte[512];
			int buff_length = packer.SKF_EnumApplication_Request(buffer);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 2;
				break;
			}

			byte[] apdu = new byte[buff_length];
			System.arraycopy(buffer, 0, apdu, 0, buff_length);
			byte[] rtnBuff = send(apdu);
			if (rtnBuff == null) {
				result = 3;
				break;
			}

			int[] errorCode = new int[1];
			int rtn = packer.SKF_EnumApplication_Response(rtnBuff, errorCode, appNames, length);
			if (rtn != 0) {
				setLastError(rtn);
				result = 4;
				break;
			} else if (errorCode[0] != 0x9000) {
				setLastError(errorCode[0]);
				result = 5;
				break;
			}

		} while (false);
		return result;
	}

	/**
	 * Builds an enveloped ECC key blob locally from its parts, without contacting the device, so
	 * there is no state check and no reset of the last error. The packer returns the blob length.
	 * A value of 0 or less stores -14 and returns 1; otherwise blobLen[0] receives it.
	 */
	@Override
	public int BLE_Construct_ECC_EnvlopedKeyBlob(int symmAlgID, 
			byte[] sm2cipher_x,
			byte[] sm2cipher_y, 
			byte[] sm2cipher_hash, 
			byte[] sm2cipher_text, 
			int sm2_Bits,
			byte[] sm2_pubKey_x, 
			byte[] sm2_pubKey_y, 
			byte[] sm2_EncryptedPrivateKey, 
			byte[] blob, int[] blobLen) {
		LogUtil.d(TAG, "BLE_Construct_ECC_EnvlopedKeyBlob()");
		int result = 0;
		do {
			int buff_length = packer.SKF_Construct_ECC_EnvlopedKeyBlob(symmAlgID, 
					sm2cipher_x,
					sm2cipher_y,
					sm2cipher_hash, 
					sm2cipher_text, 
					sm2_Bits, 
					sm2_pubKey_x, 
					sm2_pubKey_y, 
					sm2_EncryptedPrivateKey, 
					blob);
			if (buff_length <= 0) {
				setLastError(-14);
				result = 1;
				break;
			}
			blobLen[0] = buff_length;
		} while (false);
		return result;
	}

	/**
	 * Connect callback used by BLE_ConnectAsync. It keeps the auth code and the caller's callback
	 * so that init can run once the link is up and its outcome can be reported.
	 */
	private class ConnAsyncCallBack extends ConnectedCallBack {
		/**
		 * Shadows the outer TAG so this class logs under its own name.
		 */
		private String TAG = ConnAsyncCallBack.class.getSimpleName();
		byte[] authCode;
		ConnectedCallBack callback;
		
		public ConnAsyncCallBack(byte[] authCode, ConnectedCallBack callback) {
			this.authCode = authCode;
			this.callback = callback;
		}
		
		/**
		 * Readies the stack on the callback's thread, then runs init on a new thread so this
		 * callback returns without waiting on init's exchanges. If init fails the link is closed
		 * and the caller's success is not called; otherwise success is forwarded when a callback
		 * was given.
		 */
		@Override
		public void success() {
			LogUtil.d(TAG, "success()");
			messageStack.init();
			new Thread(new Runnable(){
				@Override
				public void run() {
					int rtn = init(authCode);
					if (rtn != 0) {
						bleGattDrive.disconnect();
					} else if (callback != null) {
						callback.success();
					}
				}}).start();
		}

		/**
		 * Destroys the stack before forwarding to the caller's disconnect; a null caller callback
		 * is skipped.
		 */
		@Override
		public void disconnect() {
			LogUtil.d(TAG, "disconnect()");
			messageStack.destroy();
			if (callback != null) {
				callback.disconnect();
			}
		}
	}
	
}

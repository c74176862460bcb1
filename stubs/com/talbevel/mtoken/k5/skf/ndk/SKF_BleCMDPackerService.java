/*
 * Stand-in for the K5 token library's native SKF command packer (libSKF, reached through JNI on a
 * phone; the native library can't be had here). It packs the commands that token login uses -
 * open application, random number, verify PIN - into plain APDUs (CLA 80, INS, P1, P2, Lc, data;
 * replies end with the two-byte status word, 9000 = OK), the encoding the stand-in token
 * (ble.gatt.StandInK5Token) reads. Every other command is not packed by this stand-in: its
 * _Request returns 0 (BleMessageService reports packing error -14) and its _Response returns
 * NOT_SUPPORTED.
 */
package com.talbevel.mtoken.k5.skf.ndk;

import com.talbevel.mtoken.k5.skf.SKF_CMDPacker;

public class SKF_BleCMDPackerService implements SKF_CMDPacker {

	public static final int CLA = 0x80;
	public static final int INS_OPEN_APP = 0x26;
	public static final int INS_RANDOM = 0x50;
	public static final int INS_VERIFY_PIN = 0x18;
	public static final int SW_OK = 0x9000;

	/** 本替身不打包的命令、应答不是本编码时 _Response 的返回值 */
	private static final int NOT_SUPPORTED = -14;
	private static final int BAD_RESPONSE = -11;

	private int apduMode;

	public void SKF_Init() {
		apduMode = 0;
	}

	public void SKF_SetApduMode(int mode) {
		apduMode = mode;
	}

	/** 打开应用：80 26 00 00 Lc 应用名 */
	public int SKF_OpenApplication_Request(byte[] appName, byte[] buffer) {
		return command(INS_OPEN_APP, 0, appName, buffer);
	}

	/** 应答：应用句柄(4 字节) + 状态字 */
	public int SKF_OpenApplication_Response(byte[] rtnBuff, int[] errorCode, int[] appId) {
		if (!status(rtnBuff, errorCode)) {
			return NOT_SUPPORTED;
		}
		if (errorCode[0] == SW_OK) {
			if (rtnBuff.length != 6) {
				return BAD_RESPONSE;
			}
			appId[0] = readInt(rtnBuff, 0);
		}
		return 0;
	}

	/** 取随机数：80 50 长度 00 00 */
	public int SKF_GenRandom_Request(int length, byte[] buffer) {
		return command(INS_RANDOM, length, new byte[0], buffer);
	}

	/** 应答：随机数 + 状态字 */
	public int SKF_GenRandom_Response(byte[] rtnBuff, int[] errorCode, byte[] random, int[] len) {
		if (!status(rtnBuff, errorCode)) {
			return NOT_SUPPORTED;
		}
		if (errorCode[0] == SW_OK) {
			len[0] = rtnBuff.length - 2;
			if (len[0] > random.length) {
				return BAD_RESPONSE;
			}
			System.arraycopy(rtnBuff, 0, random, 0, len[0]);
		}
		return 0;
	}

	/**
	 * 校验 PIN：80 18 PIN类型 00 Lc 应用句柄(4) + PIN 与随机数逐字节异或（随机数循环使用），
	 * 设备用它发出的随机数还原 PIN
	 */
	public int SKF_VerifyPIN_Request(int appId, int pinType, byte[] random, byte[] pin, byte[] buffer) {
		byte[] data = new byte[4 + pin.length];
		writeInt(data, 0, appId);
		for (int i = 0; i < pin.length; i++) {
			data[4 + i] = (byte) (pin[i] ^ random[i % random.length]);
		}
		return command(INS_VERIFY_PIN, pinType, data, buffer);
	}

	/** 应答：状态字；PIN 错误时为 63 Cn，n 为剩余重试次数 */
	public int SKF_VerifyPIN_Response(byte[] rtnBuff, int[] errorCode, int[] retryCount) {
		if (!status(rtnBuff, errorCode)) {
			return NOT_SUPPORTED;
		}
		if ((errorCode[0] & 0xFFF0) == 0x63C0) {
			retryCount[0] = errorCode[0] & 0x0F;
		}
		return 0;
	}

	/** CLA INS P1 P2 Lc 数据，写入 buffer，返回长度 */
	private int command(int ins, int p1, byte[] data, byte[] buffer) {
		if (data.length > 255 || buffer.length < 5 + data.length) {
			return 0;
		}
		buffer[0] = (byte) CLA;
		buffer[1] = (byte) ins;
		buffer[2] = (byte) p1;
		buffer[3] = 0;
		buffer[4] = (byte) data.length;
		System.arraycopy(data, 0, buffer, 5, data.length);
		return 5 + data.length;
	}

	/** 应答末尾两字节是状态字 */
	private static boolean status(byte[] rtnBuff, int[] errorCode) {
		if (rtnBuff == null || rtnBuff.length < 2) {
			return false;
		}
		errorCode[0] = ((rtnBuff[rtnBuff.length - 2] & 0xFF) << 8) | (rtnBuff[rtnBuff.length - 1] & 0xFF);
		return true;
	}

	static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}

	public int SKF_ChangePIN_Request(int appId, int pinType, byte[] random, byte[] oldPin, byte[] newPin, byte[] buffer) {
		return 0;
	}

	public int SKF_ChangePIN_Response(byte[] rtnBuff, int[] errorCode, int[] retryCount) {
		return NOT_SUPPORTED;
	}

	public int SKF_ClearSecureState_Request(int appId, byte[] buffer) {
		return 0;
	}

	public int SKF_ClearSecureState_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_CloseContainer_Request(int appId, int containerId, byte[] buffer) {
		return 0;
	}

	public int SKF_CloseContainer_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_Construct_ECC_EnvlopedKeyBlob(int symmAlgID, byte[] sm2cipher_x, byte[] sm2cipher_y, byte[] sm2cipher_hash, byte[] sm2cipher_text, int sm2_Bits, byte[] sm2_pubKey_x, byte[] sm2_pubKey_y, byte[] sm2_EncryptedPrivateKey, byte[] blob) {
		return NOT_SUPPORTED;
	}

	public int SKF_CreateApplication_Request(byte[] appName, byte[] adminPin, int adminPinRetryCount, byte[] userPin, int userPinRetryCount, int dwCreateFileRights, byte[] buffer) {
		return 0;
	}

	public int SKF_CreateApplication_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_CreateContainer_Request(int appId, byte[] containerName, byte[] buffer) {
		return 0;
	}

	public int SKF_CreateContainer_Response(byte[] rtnBuff, int[] errorCode, int[] containerId) {
		return NOT_SUPPORTED;
	}

	public int SKF_CreaterFile_Request(int appId, byte[] fileName, int fileSize, int readRights, int writeRights, byte[] buffer) {
		return 0;
	}

	public int SKF_CreaterFile_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DecryptFinal_Request(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_DecryptFinal_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_DecryptInit_Request(int appId, int containerId, int keyId, byte[] iv, int length, int paddingType, byte[] buffer) {
		return 0;
	}

	public int SKF_DecryptInit_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DecryptUpdate_Request(int appId, int containerId, int keyId, byte[] input, int input_len, byte[] buffer) {
		return 0;
	}

	public int SKF_DecryptUpdate_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] output_len) {
		return NOT_SUPPORTED;
	}

	public int SKF_DeleteApplication_Request(byte[] appName, byte[] buffer) {
		return 0;
	}

	public int SKF_DeleteApplication_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DeleteContainer_Request(int appId, byte[] containerName, byte[] buffer) {
		return 0;
	}

	public int SKF_DeleteContainer_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DeleteFile_Request(int appId, byte[] fileName, byte[] buffer) {
		return 0;
	}

	public int SKF_DeleteFile_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DeriveCommSessionKey_Request(byte[] authCode, int codeLen, byte[] buffer) {
		return 0;
	}

	public int SKF_DeriveCommSessionKey_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DestroySymtricKey_Request(int appId, int containerId, int keyId, byte[] buffer) {
		return 0;
	}

	public int SKF_DestroySymtricKey_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DeviceAuth_Request(byte[] random, byte[] devAuthKey, byte[] buffer) {
		return 0;
	}

	public int SKF_DeviceAuth_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DeviceInternalAuth_Request(byte[] buffer) {
		return 0;
	}

	public int SKF_DeviceInternalAuth_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DigestFinal_Request(byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_DigestFinal_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_DigestInit_Request(int algoId, byte[] buffer) {
		return 0;
	}

	public int SKF_DigestInit_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_DigestUpdate_Request(byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_DigestUpdate_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_ECCExportPublicKey_Request(int appId, int containerId, int keySpec, byte[] buffer) {
		return 0;
	}

	public int SKF_ECCExportPublicKey_Response(byte[] rtnBuff, int[] errorCode, byte[] publicKeyBlob, int[] blobLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_ECCPrivateDecrypt_Request(int appId, int containerId, int signFlag, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ECCPrivateDecrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_ECCSignData_Request(int appId, int containerId, int inputMode, int keySpec, byte[] userId, int arg5, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ECCSignData_Response(byte[] rtnBuff, int[] errorCode, byte[] signature, int[] signLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_ECCVerify_Request(byte[] key, byte[] input, int inputLen, byte[] signature, int signLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ECCVerify_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_EncryptFinal_Request(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_EncryptFinal_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_EncryptInit_Request(int appId, int containerId, int keyId, byte[] iv, int ivLen, int paddingType, byte[] buffer) {
		return 0;
	}

	public int SKF_EncryptInit_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_EncryptUpdate_Request(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_EncryptUpdate_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_EnumApplication_Request(byte[] buffer) {
		return 0;
	}

	public int SKF_EnumApplication_Response(byte[] rtnBuff, int[] errorCode, byte[] appNames, int[] length) {
		return NOT_SUPPORTED;
	}

	public int SKF_EnumContainer_Request(int appId, byte[] buffer) {
		return 0;
	}

	public int SKF_EnumContainer_Response(byte[] rtnBuff, int[] errorCode, byte[] namesBuff, int[] length) {
		return NOT_SUPPORTED;
	}

	public int SKF_EnumFiles_Request(int appId, byte[] buffer) {
		return 0;
	}

	public int SKF_EnumFiles_Response(byte[] rtnBuff, int[] errorCode, byte[] filesBuff, int[] length) {
		return NOT_SUPPORTED;
	}

	public int SKF_ExportCertificate_Request(int appId, int containerId, int signFlag, byte[] buffer) {
		return 0;
	}

	public int SKF_ExportCertificate_Response(byte[] rtnBuff, int isFirst, int[] errorCode, byte[] _certTmp, int[] length) {
		return NOT_SUPPORTED;
	}

	public int SKF_ExtECCEncrypt_Request(byte[] key, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ExtECCEncrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_ExtRSAEncrypt_Request(byte[] key, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ExtRSAEncrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_ExtRSAVerify_Request(byte[] blob, int hash_algo, byte[] data, int dataLen, byte[] signature, int signLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ExtRSAVerify_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_GenECCKeyPair_Request(int appId, int containerId, int signFlag, int bitLen, byte[] buffer) {
		return 0;
	}

	public int SKF_GenECCKeyPair_Response(byte[] rtnBuff, int[] errorCode, byte[] pubKey, int[] keyLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_GenRSAKeyPair_Request(int appId, int containerId, int signFlag, int bitLen, byte[] buffer) {
		return 0;
	}

	public int SKF_GenRSAKeyPair_Response(byte[] rtnBuff, int[] errorCode, byte[] pubKey, int[] keyLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_GetContainerType_Request(int appId, byte[] containerName, byte[] buffer) {
		return 0;
	}

	public int SKF_GetContainerType_Response(byte[] rtnBuff, int[] errorCode, int[] containerType, int[] signKeyLen, int[] exchKeyLen, int[] signCertFlag, int[] exchCertFlag) {
		return NOT_SUPPORTED;
	}

	public int SKF_GetDevInfo_Request(byte[] buffer) {
		return 0;
	}

	public int SKF_GetDevInfo_Response(byte[] rtnBuff, int[] errorCode, byte[] label, byte[] serialNumber, int[] version) {
		return NOT_SUPPORTED;
	}

	public int SKF_GetFileInfo_Request(int appId, byte[] fileName, byte[] buffer) {
		return 0;
	}

	public int SKF_GetFileInfo_Response(byte[] rtnBuff, int[] errorCode, int[] fileSize, int[] readRights, int[] writeRights) {
		return NOT_SUPPORTED;
	}

	public int SKF_GetPINInfo_Request(int appId, int pinType, byte[] buffer) {
		return 0;
	}

	public int SKF_GetPINInfo_Response(byte[] rtnBuff, int[] errorCode, int[] maxRetryCount, int[] retryCount, int[] defaultPin) {
		return NOT_SUPPORTED;
	}

	public int SKF_ImportCertificate_Request(int appId, int containerId, int signFlag, int phase, byte[] cert, int certLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ImportCertificate_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_ImportECCKeyPair_Request(int appId, int containerId, byte[] envelopedKeyBlob, int envelopedKeyBlobLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ImportECCKeyPair_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_ImportExtRSAKeyPair_Request(int appId, int containerId, int signFlag, int phase, byte[] blob, int blobLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ImportExtRSAKeyPair_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_ImportRSAKeyPair_Request(int appId, int containerId, int algId, int phase, int bitLen, byte[] wrappedKey, int wrappedKeyLen, byte[] encryptedData, int encryptedDataLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ImportRSAKeyPair_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_LedControl_Request(int state, int interval, byte[] buffer) {
		return 0;
	}

	public int SKF_LedControl_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_OpenContainer_Request(int appId, byte[] containerName, byte[] buffer) {
		return 0;
	}

	public int SKF_OpenContainer_Response(byte[] rtnBuff, int[] errorCode, int[] containerId) {
		return NOT_SUPPORTED;
	}

	public int SKF_RSADecrypt_Request(int appId, int containerId, int keySpec, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_RSADecrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_RSAEncrypt_Request(int appId, int containerId, int keySpec, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_RSAEncrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_RSAExportPublicKey_Request(int appId, int containerId, int keySpec, byte[] buffer) {
		return 0;
	}

	public int SKF_RSAExportPublicKey_Response(byte[] rtnBuff, int[] errorCode, byte[] publicKeyBlob, int[] blobLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_RSASignData_Request(int appId, int containerId, int keySpec, int hash_algo, byte[] data, int dataLen, byte[] buffer) {
		return 0;
	}

	public int SKF_RSASignData_Response(byte[] rtnBuff, int[] errorCode, byte[] signature, int[] signLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_RSAVerify_Request(int appId, int containerId, int keySpec, int hash_algo, byte[] data, int dataLen, byte[] signature, int signLen, byte[] buffer) {
		return 0;
	}

	public int SKF_RSAVerify_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_ReadFile_Request(int appId, byte[] fileName, int offset, int readLen, byte[] buffer) {
		return 0;
	}

	public int SKF_ReadFile_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_SM3Digest(byte[] data, int length, byte[] digest, int[] digestLen) {
		return NOT_SUPPORTED;
	}

	public int SKF_SetLabel_Request(byte[] label, byte[] buffer) {
		return 0;
	}

	public int SKF_SetLabel_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}

	public int SKF_SetSymtricKey_Request(int appId, int containerId, int algoId, byte[] key, int length, byte[] buffer) {
		return 0;
	}

	public int SKF_SetSymtricKey_Response(byte[] rtnBuff, int[] errorCode, int[] keyId) {
		return NOT_SUPPORTED;
	}

	public int SKF_UnblockPIN_Request(int appId, byte[] random, byte[] soPin, byte[] uPin, byte[] buffer) {
		return 0;
	}

	public int SKF_UnblockPIN_Response(byte[] rtnBuff, int[] errorCode, int[] retryCount) {
		return NOT_SUPPORTED;
	}

	public int SKF_WriteFile_Request(int appId, byte[] fileName, int offset, byte[] input, int inputLen, byte[] buffer) {
		return 0;
	}

	public int SKF_WriteFile_Response(byte[] rtnBuff, int[] errorCode) {
		return NOT_SUPPORTED;
	}
}

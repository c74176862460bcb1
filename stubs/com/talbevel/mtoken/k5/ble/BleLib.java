/*
 * Stand-in for the K5 Bluetooth token library (outside code that can't be had here; the first commit
 * holds only some of its files): its logical command interface (implemented by the given BleMessageService), written from its callers.
 */
package com.talbevel.mtoken.k5.ble;

import android.bluetooth.BluetoothDevice;

import com.talbevel.mtoken.k5.ble.gatt.BleGattDrive;
import com.talbevel.mtoken.k5.ble.stack.MessageStack;
import com.talbevel.mtoken.k5.calllback.ConnectedCallBack;

import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 蓝牙 Key 的逻辑接口（由 BleMessageService 实现）：连接、应用、PIN、容器、证书、密钥、文件等命令，
 * 每个命令把请求经指令打包器打成 APDU，经消息栈发给设备，再解出应答；返回 0 表示成功，
 * 否则错误码由 BLE_GetLastError() 取得。
 */
public interface BleLib {

	void setBleGattDrive(BleGattDrive bleGattDrive);

	void setMessageStack(MessageStack messageStack);

	int BLE_Connect(BluetoothDevice device, byte[] authCode);

	int BLE_ConnectAsync(BluetoothDevice device, byte[] authCode, ConnectedCallBack callback);

	int BLE_Disconnect();

	int BLE_DeriveCommSessionKey(byte[] authCode, int codeLen);

	int BLE_DeviceInternalAuth();

	int BLE_OpenApp(byte[] appName, int[] appId);

	int BLE_GenRandom(int length, byte[] random);

	int BLE_Login(int appId, byte[] random, byte[] pin, int[] retryCount);

	int BLE_Login(int appId, int pinType, byte[] random, byte[] pin, int[] retryCount);

	int BLE_ClearSecureState(int appId);

	int BLE_ChangePin(int appId, byte[] random, byte[] oldPin, byte[] newPin, int[] retryCount);

	int BLE_ChangePin(int appId, int pinType, byte[] random, byte[] oldPin, byte[] newPin, int[] retryCount);

	int BLE_EnumContainers(int appId, List<String> containerNames);

	int BLE_OpenContainer(int appId, byte[] containerName, int[] containerId);

	int BLE_CloseContainer(int appId, int containerId);

	int BLE_GetContainerType(int appId, byte[] containerName, int[] containerType, int[] signKeyLen, int[] exchKeyLen, int[] signCertFlag, int[] exchCertFlag);

	int BLE_ExportCertificate(int appId, int containerId, int signFlag, byte[] cert, int[] certLen) throws IllegalArgumentException;

	int BLE_RSASignData(int appId, int containerId, int keySpec, int hash_algo, byte[] data, int dataLen, byte[] signature, int[] signLen) throws NoSuchAlgorithmException;

	int BLE_RSAVerify(int appId, int containerId, int keySpec, int hash_algo, byte[] data, int dataLen, byte[] signature, int signLen) throws NoSuchAlgorithmException;

	int BLE_SetSymtricKey(int appId, int containerId, int algoId, byte[] key, int length, int[] keyId);

	int BLE_DestroySymtricKey(int appId, int containerId, int keyId);

	int BLE_EncryptInit(int appId, int containerId, int keyId, byte[] iv, int ivLen, int paddingType);

	int BLE_EncryptUpdate(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] output, int[] outputLen);

	int BLE_EncryptFinal(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] output, int[] outputLen);

	int BLE_DecryptInit(int appId, int containerId, int keyId, byte[] iv, int length, int paddingType);

	int BLE_DecryptUpdate(int appId, int containerId, int keyId, byte[] input, int input_len, byte[] output, int[] output_len);

	int BLE_DecryptFinal(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] output, int[] outputLen);

	int BLE_DigestInit(int algoId);

	int BLE_DigestUpdate(byte[] input, int inputLen);

	int BLE_DigestFinal(byte[] input, int inputLen, byte[] output, int[] outputLen);

	int BLE_GetDevInfo(byte[] label, byte[] serialNumber, int[] version);

	int BLE_RSAExportPublicKey(int appId, int containerId, int keySpec, byte[] publicKeyBlob, int[] blobLen);

	int BLE_ExtRSAEncrypt(byte[] pubKeyBlob, int blobLen, byte[] input, int inputLen, byte[] output, int[] outputLen);

	int BLE_RSADecrypt(int appId, int containerId, int keySpec, byte[] input, int inputLen, byte[] output, int[] outputLen);

	int BLE_ExtRSAVerify(byte[] pubKeyBlob, int blobLen, int hash_algo, byte[] data, int dataLen, byte[] signature, int signLen) throws NoSuchAlgorithmException;

	int BLE_ECCSignData(int appId, int containerId, int inputMode, int keySpec, byte[] userId, byte[] input, int inputLen, byte[] signature, int[] signLen);

	int BLE_ECCVerify(byte[] pubKeyBlob, int blobLen, byte[] input, int inputLen, byte[] signature, int signLen);

	int BLE_ExtECCEncrypt(byte[] pubKeyBlob, int blobLen, byte[] input, int inputLen, byte[] output, int[] outputLen);

	int BLE_ECCPrivateDecrypt(int appId, int containerId, int signFlag, byte[] input, int inputLen, byte[] output, int[] outputLen);

	int BLE_EnumFiles(int appId, List<String> files);

	int BLE_GetFileInfo(int appId, byte[] fileName, int[] fileSize, int[] readRights, int[] writeRights);

	int BLE_ReadFile(int appId, byte[] fileName, int offset, int readLen, byte[] output, int[] outputLen);

	int BLE_WriteFile(int appId, byte[] fileName, int offset, byte[] input, int inputLen);

	int BLE_GetLastError();

	void BLE_SetLastError(int errorCode);

	int getWorkState();

	void setWorkState(int state);

	int BLE_CreaterFile(int appId, byte[] fileName, int fileSize, int readRights, int writeRights);

	int BLE_DeleteFile(int appId, byte[] fileName);

	int BLE_SetLabel(byte[] label);

	int BLE_GetPINInfo(int appId, int pinType, int[] maxRetryCount, int[] retryCount, int[] defaultPin);

	int BLE_UnblockPIN(int appId, byte[] random, byte[] soPin, byte[] uPin, int[] retryCount);

	int BLE_CreateContainer(int appId, byte[] containerName, int[] containerId);

	int BLE_DeleteContainer(int appId, byte[] containerName);

	int BLE_ImportCertificate(int appId, int containerId, int signFlag, int phase, byte[] cert, int certLen);

	int BLE_GenRSAKeyPair(int appId, int containerId, int signFlag, int bitLen, byte[] pubKey, int[] keyLen);

	int BLE_ImportRSAKeyPair(int appId, int containerId, int algId, int phase, int bitLen, byte[] wrappedKey, int wrappedKeyLen, byte[] encryptedData, int encryptedDataLen);

	int BLE_GenECCKeyPair(int appId, int containerId, int signFlag, int bitLen, byte[] pubKey, int[] keyLen);

	int BLE_ImportECCKeyPair(int appId, int containerId, byte[] envelopedKeyBlob, int envelopedKeyBlobLen);

	int BLE_ImportExtRSAKeyPair(int appId, int containerId, int signFlag, int phase, byte[] blob, int blobLen);

	int BLE_LedControl(int state, int interval);

	int BLE_ECCExportPublicKey(int appId, int containerId, int keySpec, byte[] publicKeyBlob, int[] blobLen);

	int BLE_SM3Digest(byte[] data, int length, byte[] digest, int[] digestLen);

	int BLE_RSAEncrypt(int appId, int containerId, int keySpec, byte[] input, int inputLen, byte[] output, int[] outputLen);

	void setApduMode(int mode);

	int getApduMode();

	int BLE_DeviceAuth(byte[] random, byte[] devAuthKey);

	int BLE_CreateApplication(byte[] appName, byte[] adminPin, int adminPinRetryCount, byte[] userPin, int userPinRetryCount, int dwCreateFileRights);

	int BLE_DeleteApplication(byte[] appName);

	int BLE_EnumApplication(byte[] appNames, int[] length);

	int BLE_Construct_ECC_EnvlopedKeyBlob(int symmAlgID, byte[] sm2cipher_x, byte[] sm2cipher_y, byte[] sm2cipher_hash, byte[] sm2cipher_text, int sm2_Bits, byte[] sm2_pubKey_x, byte[] sm2_pubKey_y, byte[] sm2_EncryptedPrivateKey, byte[] blob, int[] blobLen);
}

/*
 * Stand-in for the K5 Bluetooth token library (outside code that can't be had here; the first commit
 * holds only some of its files): its SKF command packer interface (SKF_BleCMDPackerService stands in for the native packer), written from its callers.
 */
package com.talbevel.mtoken.k5.skf;

/**
 * SKF 指令打包器：X_Request(参数..., buffer) 把命令打成 APDU 写入 buffer，返回其长度（不大于 0 表示
 * 打包失败）；X_Response(应答, errorCode, 输出...) 解出设备的状态字（0x9000 为成功）放入
 * errorCode[0] 及各输出，返回 0 表示应答格式正确。
 */
public interface SKF_CMDPacker {

	int SKF_ChangePIN_Request(int appId, int pinType, byte[] random, byte[] oldPin, byte[] newPin, byte[] buffer);

	int SKF_ChangePIN_Response(byte[] rtnBuff, int[] errorCode, int[] retryCount);

	int SKF_ClearSecureState_Request(int appId, byte[] buffer);

	int SKF_ClearSecureState_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_CloseContainer_Request(int appId, int containerId, byte[] buffer);

	int SKF_CloseContainer_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_Construct_ECC_EnvlopedKeyBlob(int symmAlgID, byte[] sm2cipher_x, byte[] sm2cipher_y, byte[] sm2cipher_hash, byte[] sm2cipher_text, int sm2_Bits, byte[] sm2_pubKey_x, byte[] sm2_pubKey_y, byte[] sm2_EncryptedPrivateKey, byte[] blob);

	int SKF_CreateApplication_Request(byte[] appName, byte[] adminPin, int adminPinRetryCount, byte[] userPin, int userPinRetryCount, int dwCreateFileRights, byte[] buffer);

	int SKF_CreateApplication_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_CreateContainer_Request(int appId, byte[] containerName, byte[] buffer);

	int SKF_CreateContainer_Response(byte[] rtnBuff, int[] errorCode, int[] containerId);

	int SKF_CreaterFile_Request(int appId, byte[] fileName, int fileSize, int readRights, int writeRights, byte[] buffer);

	int SKF_CreaterFile_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DecryptFinal_Request(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] buffer);

	int SKF_DecryptFinal_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_DecryptInit_Request(int appId, int containerId, int keyId, byte[] iv, int length, int paddingType, byte[] buffer);

	int SKF_DecryptInit_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DecryptUpdate_Request(int appId, int containerId, int keyId, byte[] input, int input_len, byte[] buffer);

	int SKF_DecryptUpdate_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] output_len);

	int SKF_DeleteApplication_Request(byte[] appName, byte[] buffer);

	int SKF_DeleteApplication_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DeleteContainer_Request(int appId, byte[] containerName, byte[] buffer);

	int SKF_DeleteContainer_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DeleteFile_Request(int appId, byte[] fileName, byte[] buffer);

	int SKF_DeleteFile_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DeriveCommSessionKey_Request(byte[] authCode, int codeLen, byte[] buffer);

	int SKF_DeriveCommSessionKey_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DestroySymtricKey_Request(int appId, int containerId, int keyId, byte[] buffer);

	int SKF_DestroySymtricKey_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DeviceAuth_Request(byte[] random, byte[] devAuthKey, byte[] buffer);

	int SKF_DeviceAuth_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DeviceInternalAuth_Request(byte[] buffer);

	int SKF_DeviceInternalAuth_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DigestFinal_Request(byte[] input, int inputLen, byte[] buffer);

	int SKF_DigestFinal_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_DigestInit_Request(int algoId, byte[] buffer);

	int SKF_DigestInit_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_DigestUpdate_Request(byte[] input, int inputLen, byte[] buffer);

	int SKF_DigestUpdate_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_ECCExportPublicKey_Request(int appId, int containerId, int keySpec, byte[] buffer);

	int SKF_ECCExportPublicKey_Response(byte[] rtnBuff, int[] errorCode, byte[] publicKeyBlob, int[] blobLen);

	int SKF_ECCPrivateDecrypt_Request(int appId, int containerId, int signFlag, byte[] input, int inputLen, byte[] buffer);

	int SKF_ECCPrivateDecrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_ECCSignData_Request(int appId, int containerId, int inputMode, int keySpec, byte[] userId, int arg5, byte[] input, int inputLen, byte[] buffer);

	int SKF_ECCSignData_Response(byte[] rtnBuff, int[] errorCode, byte[] signature, int[] signLen);

	int SKF_ECCVerify_Request(byte[] key, byte[] input, int inputLen, byte[] signature, int signLen, byte[] buffer);

	int SKF_ECCVerify_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_EncryptFinal_Request(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] buffer);

	int SKF_EncryptFinal_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_EncryptInit_Request(int appId, int containerId, int keyId, byte[] iv, int ivLen, int paddingType, byte[] buffer);

	int SKF_EncryptInit_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_EncryptUpdate_Request(int appId, int containerId, int keyId, byte[] input, int inputLen, byte[] buffer);

	int SKF_EncryptUpdate_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_EnumApplication_Request(byte[] buffer);

	int SKF_EnumApplication_Response(byte[] rtnBuff, int[] errorCode, byte[] appNames, int[] length);

	int SKF_EnumContainer_Request(int appId, byte[] buffer);

	int SKF_EnumContainer_Response(byte[] rtnBuff, int[] errorCode, byte[] namesBuff, int[] length);

	int SKF_EnumFiles_Request(int appId, byte[] buffer);

	int SKF_EnumFiles_Response(byte[] rtnBuff, int[] errorCode, byte[] filesBuff, int[] length);

	int SKF_ExportCertificate_Request(int appId, int containerId, int signFlag, byte[] buffer);

	int SKF_ExportCertificate_Response(byte[] rtnBuff, int isFirst, int[] errorCode, byte[] _certTmp, int[] length);

	int SKF_ExtECCEncrypt_Request(byte[] key, byte[] input, int inputLen, byte[] buffer);

	int SKF_ExtECCEncrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_ExtRSAEncrypt_Request(byte[] key, byte[] input, int inputLen, byte[] buffer);

	int SKF_ExtRSAEncrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_ExtRSAVerify_Request(byte[] blob, int hash_algo, byte[] data, int dataLen, byte[] signature, int signLen, byte[] buffer);

	int SKF_ExtRSAVerify_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_GenECCKeyPair_Request(int appId, int containerId, int signFlag, int bitLen, byte[] buffer);

	int SKF_GenECCKeyPair_Response(byte[] rtnBuff, int[] errorCode, byte[] pubKey, int[] keyLen);

	int SKF_GenRSAKeyPair_Request(int appId, int containerId, int signFlag, int bitLen, byte[] buffer);

	int SKF_GenRSAKeyPair_Response(byte[] rtnBuff, int[] errorCode, byte[] pubKey, int[] keyLen);

	int SKF_GenRandom_Request(int length, byte[] buffer);

	int SKF_GenRandom_Response(byte[] rtnBuff, int[] errorCode, byte[] random, int[] len);

	int SKF_GetContainerType_Request(int appId, byte[] containerName, byte[] buffer);

	int SKF_GetContainerType_Response(byte[] rtnBuff, int[] errorCode, int[] containerType, int[] signKeyLen, int[] exchKeyLen, int[] signCertFlag, int[] exchCertFlag);

	int SKF_GetDevInfo_Request(byte[] buffer);

	int SKF_GetDevInfo_Response(byte[] rtnBuff, int[] errorCode, byte[] label, byte[] serialNumber, int[] version);

	int SKF_GetFileInfo_Request(int appId, byte[] fileName, byte[] buffer);

	int SKF_GetFileInfo_Response(byte[] rtnBuff, int[] errorCode, int[] fileSize, int[] readRights, int[] writeRights);

	int SKF_GetPINInfo_Request(int appId, int pinType, byte[] buffer);

	int SKF_GetPINInfo_Response(byte[] rtnBuff, int[] errorCode, int[] maxRetryCount, int[] retryCount, int[] defaultPin);

	int SKF_ImportCertificate_Request(int appId, int containerId, int signFlag, int phase, byte[] cert, int certLen, byte[] buffer);

	int SKF_ImportCertificate_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_ImportECCKeyPair_Request(int appId, int containerId, byte[] envelopedKeyBlob, int envelopedKeyBlobLen, byte[] buffer);

	int SKF_ImportECCKeyPair_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_ImportExtRSAKeyPair_Request(int appId, int containerId, int signFlag, int phase, byte[] blob, int blobLen, byte[] buffer);

	int SKF_ImportExtRSAKeyPair_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_ImportRSAKeyPair_Request(int appId, int containerId, int algId, int phase, int bitLen, byte[] wrappedKey, int wrappedKeyLen, byte[] encryptedData, int encryptedDataLen, byte[] buffer);

	int SKF_ImportRSAKeyPair_Response(byte[] rtnBuff, int[] errorCode);

	void SKF_Init();

	int SKF_LedControl_Request(int state, int interval, byte[] buffer);

	int SKF_LedControl_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_OpenApplication_Request(byte[] appName, byte[] buffer);

	int SKF_OpenApplication_Response(byte[] rtnBuff, int[] errorCode, int[] appId);

	int SKF_OpenContainer_Request(int appId, byte[] containerName, byte[] buffer);

	int SKF_OpenContainer_Response(byte[] rtnBuff, int[] errorCode, int[] containerId);

	int SKF_RSADecrypt_Request(int appId, int containerId, int keySpec, byte[] input, int inputLen, byte[] buffer);

	int SKF_RSADecrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_RSAEncrypt_Request(int appId, int containerId, int keySpec, byte[] input, int inputLen, byte[] buffer);

	int SKF_RSAEncrypt_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_RSAExportPublicKey_Request(int appId, int containerId, int keySpec, byte[] buffer);

	int SKF_RSAExportPublicKey_Response(byte[] rtnBuff, int[] errorCode, byte[] publicKeyBlob, int[] blobLen);

	int SKF_RSASignData_Request(int appId, int containerId, int keySpec, int hash_algo, byte[] data, int dataLen, byte[] buffer);

	int SKF_RSASignData_Response(byte[] rtnBuff, int[] errorCode, byte[] signature, int[] signLen);

	int SKF_RSAVerify_Request(int appId, int containerId, int keySpec, int hash_algo, byte[] data, int dataLen, byte[] signature, int signLen, byte[] buffer);

	int SKF_RSAVerify_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_ReadFile_Request(int appId, byte[] fileName, int offset, int readLen, byte[] buffer);

	int SKF_ReadFile_Response(byte[] rtnBuff, int[] errorCode, byte[] output, int[] outputLen);

	int SKF_SM3Digest(byte[] data, int length, byte[] digest, int[] digestLen);

	void SKF_SetApduMode(int mode);

	int SKF_SetLabel_Request(byte[] label, byte[] buffer);

	int SKF_SetLabel_Response(byte[] rtnBuff, int[] errorCode);

	int SKF_SetSymtricKey_Request(int appId, int containerId, int algoId, byte[] key, int length, byte[] buffer);

	int SKF_SetSymtricKey_Response(byte[] rtnBuff, int[] errorCode, int[] keyId);

	int SKF_UnblockPIN_Request(int appId, byte[] random, byte[] soPin, byte[] uPin, byte[] buffer);

	int SKF_UnblockPIN_Response(byte[] rtnBuff, int[] errorCode, int[] retryCount);

	int SKF_VerifyPIN_Request(int appId, int pinType, byte[] random, byte[] pin, byte[] buffer);

	int SKF_VerifyPIN_Response(byte[] rtnBuff, int[] errorCode, int[] retryCount);

	int SKF_WriteFile_Request(int appId, byte[] fileName, int offset, byte[] input, int inputLen, byte[] buffer);

	int SKF_WriteFile_Response(byte[] rtnBuff, int[] errorCode);
}

/*
 * Thin wrapper that hands MD5 hashing to Md5Encode.md5 unchanged.
 */
package com.daltavex.sns.util;

/**
 * 加密工具。登录时密码以MD5（32位小写十六进制）发送给服务器。
 */
public class CryptUtils {

	/**
	 * 返回字符串的MD5十六进制摘要，与 Md5Encode.md5 相同。
	 */
	public static String encryptToMD5(String str) {
		return Md5Encode.md5(str);
	}
}

package com.daltavex.sns.cs.base;

/**
 * 客户端一侧的错误信息（ApiUtil 放进 ApiMsg.errMsg，调用方直接提示给用户）。
 * DATA_ERROR、REQUEST_ERROR 后面会接上异常信息。
 */
public class ErrorCode {
	/** 请求没有得到正常的应答 */
	public static final String NOT_CONNECT_SERVER = "无法连接到服务器";
	/** 读取服务端返回的数据出错 */
	public static final String DATA_ERROR = "服务端返回数据异常：";
	/** 请求过程中的其他异常 */
	public static final String REQUEST_ERROR = "请求异常：";
}

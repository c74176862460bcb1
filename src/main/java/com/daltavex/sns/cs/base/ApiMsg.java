/*
 * Plain holder for the outcome of one API call, filled through setters by the code that runs the
 * request. valid has a setter but no getter, so it cannot be read back through this class.
 */
package com.daltavex.sns.cs.base;

/**
 * 接口调用结果（ApiUtil.processResultMsg 生成）：
 * valid - 请求过程没有异常；result - 服务端返回的 result；
 * errMsg - 错误信息（非空即出错，见 ApiUtil.checkErr）；orContent - 服务端返回的原始 content 字符串。
 */
public class ApiMsg {
	private boolean valid;
	private boolean result;
	private String errMsg;
	private String orContent;

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getOrContent() {
		return orContent;
	}

	public void setOrContent(String orContent) {
		this.orContent = orContent;
	}
}

/*
 * Checked exception carrying the HTTP status and the server's error body, with the body mapped to
 * an ErrorCode at construction.
 */
package com.nd.smartcan.accountclient.core;

import com.nd.smartcan.net.core.ResultCode;
import com.nd.smartcan.net.core.ServerErrorInfo;

/**
 * API异常处理
 * 
 */
public final class ApiException extends Exception {

	private ResultCode status;
	private ServerErrorInfo result;
	private ErrorCode errorCode;

	public ApiException(ResultCode status, ServerErrorInfo result) {
		super();
		this.status = status;
		this.result = result;
		this.errorCode = ErrorCode.of(result);
	}

	public String getErrorDescription() {
		// A null body, as when no response arrived, yields a fixed network-unavailable message.
		return result == null ? "网络不可用" : result.getMessage();
	}

	/**
	 * 打印错误信息
	 */
	@Override
	public void printStackTrace() {
		if (null != status) {
			System.out.println(String.format("http status : %d , description : %s", status.getCode(), status.getMessage()));
		}
		if (null != errorCode) {
			System.out.println(String.format("business error code : %s , description : %s", errorCode.getCode(), errorCode.getDescription()));
		}
		// The status and business-code lines go to standard output before the normal stack trace.
		super.printStackTrace();
	}
}

/*
 * Checked exception carrying a ResultCode and an optional ServerErrorInfo. When server details are
 * attached, their message replaces the code's message in getMessage.
 */
package com.nd.smartcan.net.core;

/**
 * 业务异常
 * 
 */
public final class ApiException extends Exception {
	private ResultCode errorCode;
	private ServerErrorInfo errorInfo;
	
	public ApiException(ResultCode errorCode) {
		this.errorCode = errorCode;
	}

	public ResultCode getErrorCode() {
		return errorCode;
	}
	
	public ServerErrorInfo getErrorInfo() {
		return errorInfo;
	}
	
	public void setErrorInfo(ServerErrorInfo errorInfo) {
		this.errorInfo = errorInfo;
	}

	@Override
	public String getMessage() {
		String message = errorCode.getMessage();
		message = message == null ? "" : message;
		// An attached ServerErrorInfo wins even when its own message is empty; without one, a null
		// code message becomes "".
		return errorInfo != null ? errorInfo.getMessage() : message;
	}

	static ApiException create(String content, Throwable cause) {
		// A fresh ResultCode with the 422 code is built, so appending the response content never
		// changes the shared UNPROCESSABLE constant.
		ResultCode errorCode = new ResultCode(ResultCode.UNPROCESSABLE.getCode());
		if (content != null && content.length() > 0) {
			errorCode.setMessage(ResultCode.UNPROCESSABLE.getMessage() + "  response content: " + content);
		}
		ApiException exception = new ApiException(errorCode);
		if (cause != null) {
			exception.initCause(cause);
		}
		return exception;
	}
}

/*
 * Value type for HTTP status codes and for local network error codes such as timeout or
 * interception, each with an optional message. Equality and hashing use only the numeric code.
 */
package com.nd.smartcan.net.core;

public class ResultCode {
	
	public static final ResultCode OK = new ResultCode(200);
	public static final ResultCode ACCEPTED = new ResultCode(202);
	public static final ResultCode CREATED = new ResultCode(201);
	public static final ResultCode NO_CONTENT = new ResultCode(204);
	public static final ResultCode UNAUTHORIZED  = new ResultCode(401);
	public static final ResultCode UNPROCESSABLE = new ResultCode(422);

	public static final ResultCode UNKNOWN_HOST_ERROR = new ResultCode(0, "没有网络抛出unknownhost的情况");
	public static final ResultCode NETWORK_UNKNOWN_ERROR = new ResultCode(1000, "网络连接未知错误");
	public static final ResultCode NETWORK_ERROR = new ResultCode(1001, "网络连接失败");
	public static final ResultCode TIMEOUT = new ResultCode(1002, "网络连接超时");
	public static final ResultCode INTERCEPTED = new ResultCode(1101, "请求拦截器终止请求");
	public static final ResultCode PENDING_NOT_ENABLED = new ResultCode(1200, "PendingRequest未启用");

	private int code;
	/**
	 * Defaults to empty, so codes built without a message, such as OK or UNPROCESSABLE, report "".
	 */
	private String message = "";

	public ResultCode(int code) {
		this.code = code;
	}

	public ResultCode(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final int getCode() {
		return this.code;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final String getMessage() {
		return this.message;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof ResultCode) {
			return ((ResultCode) obj).getCode() == this.code;
		}

		return false;
	}

	@Override
	public final int hashCode() {
		// Hashes the decimal string of the code, which stays consistent with equals.
		return (getCode() + "").hashCode();
	}

	public static boolean isClientError(int statusCode) {
		// Bounds are inclusive: 400 and 499 count, 500 does not. isServerError covers 500 to 599
		// the same way.
		return statusCode >= 400 && statusCode <= 499;
	}

	public static boolean isServerError(int statusCode) {
		return statusCode >= 500 && statusCode <= 599;
	}
}

package com.nd.smartcan.error;

/**
 * 表示网络请求发生的异常信息
 */
public class NetworkException extends Exception {

	/**
	 * 错误码
	 */
	public int code;

	/**
	 * 内部异常。
	 */
	private Exception innerException;

	/**
	 * 内部异常。
	 */
	public Exception getInnerException() {
		return innerException;
	}

	/**
	 * 初始化NetworkException类的新实例。
	 * 
	 * @param code  错误码
	 * @param msg
	 *            异常描述信息。
	 */
	public NetworkException(int code, String msg) {
		this(code, msg, null);
	}

	/**
	 * 使用内部异常，初始化NetworkException类的新实例。
	 * 
	 * @param code  错误码
	 * @param msg
	 *            异常描述信息。
	 * @param innerException
	 *            内部异常。
	 */
	public NetworkException(int code, String msg, Exception innerException) {
		// The message goes to Exception, while the inner exception is kept only in its own field
		// and is not passed on as the cause.
		super(msg);
		this.code = code;
		this.innerException = innerException;
	}

}

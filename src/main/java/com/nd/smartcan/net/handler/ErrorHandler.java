package com.nd.smartcan.net.handler;

import com.nd.smartcan.net.core.ApiException;

/**
 * Handlers are called newest first; returning 1 skips the rest.
 */
public interface ErrorHandler {
	/**
	 * 生命周期：    错误发生后
	 * 返回值：     返回1时不再调用其余的处理器
	 * 抛出异常类型：         该方法不抛出异常
	 * @param request 本次http请求
	 * @param error 捕获的异常信息  
	 *  
	 **/
	public int handle(Request request, ApiException error);

}

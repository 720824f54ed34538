package com.nd.smartcan.net.handler;

import com.nd.smartcan.net.core.ApiException;

/**
 * Interceptors run in list order. Throwing stops the remaining interceptors.
 */
public interface RequestInterceptor {
	
	/**
	 * 主要作用：    对请求进行处理
	 * 抛出异常类型： ApiException
	 * 抛出异常作用： 后续的拦截器不再执行，异常交给外层处理
	 **/
	public void intercept(Request request) throws ApiException;

}

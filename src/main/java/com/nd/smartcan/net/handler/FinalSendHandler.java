package com.nd.smartcan.net.handler;

import com.nd.smartcan.net.core.ApiException;

/**
 * Last hook before sending. A thrown ApiException propagates out of runFinalSendHandler.
 */
public interface FinalSendHandler {
	/**
	 * 返回值：     无 
	 * 抛出异常类型：   ApiException
	 * 	
	 * @param request  最后的HTTP请求，包括头部、HOST、PATH和端口
	 *  @throws ApiException  异常
	 **/
	public void process(HttpRequest request) throws ApiException;
}

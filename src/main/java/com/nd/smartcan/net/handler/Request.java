package com.nd.smartcan.net.handler;

/**
 * Mutable view of an outgoing request for interceptors and error handlers.
 */
public interface Request {

	/**
	 * 设置请求的头
	 * @param name 头名
	 * @param value 头值
	 */
	public void setHeader(final String name, final String value);
	
	/**
	 * 获取请求的host
	 */
	public String getHost();
	
	/**
	 * 获取请求url的路径部分，除去host和端口号
	 */
	public String getPath();

	/**
	 * 获取请求的端口
	 */
	public int getPort();
	
}

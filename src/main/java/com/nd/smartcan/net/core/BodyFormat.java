package com.nd.smartcan.net.core;

/**
 * Chooses how a request body is encoded.
 */
public enum BodyFormat {
	/**
	 * 发送JSON格式的请求体
	 */
	JSON,
	
	/**
	 * 发送如下格式的请求体 name=val&name2=val2&name3=val3
	 */
	FORM
}

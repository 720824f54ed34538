package com.nd.smartcan.api.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 上传Token的Json对象
 */
public class TokenInfo {
	/**
	 * 服务端返回的token
	 */
	@JsonProperty("token")
	public String token;
	/**
	 * 服务端返回的策略
	 */
	@JsonProperty("policy")
	public String policy;
	/**
	 * 过期时间
	 */
	@JsonProperty("expire_at")
	public  String expireAt;
}

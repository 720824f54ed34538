package com.nd.smartcan.api.request;

import com.d.a.a.u_2;

/**
 * 上传Token的Json对象
 */
public class TokenInfo {
	/**
	 * 服务端返回的token
	 */
	@u_2(a = "token")
	public String token;
	/**
	 * 服务端返回的策略
	 */
	@u_2(a = "policy")
	public String policy;
	/**
	 * 过期时间
	 */
	@u_2(a = "expire_at")
	public  String expireAt;
}

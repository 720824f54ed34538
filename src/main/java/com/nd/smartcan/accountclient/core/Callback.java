package com.nd.smartcan.accountclient.core;

import com.nd.smartcan.accountclient.Account;

/**
 * API回调
 * 
 */
public interface Callback {

	/**
	 * 成功返回数据
	 * 
	 * @param data
	 * 
	 */
	void onResult(String data);

	/**
	 * 登录成功返回账户
	 * 
	 * @param account
	 */
	void onSuccess(Account account);

	/**
	 * 回调成功或者失败都会返回
	 */
	void onComplete();
}

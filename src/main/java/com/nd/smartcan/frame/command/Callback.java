package com.nd.smartcan.frame.command;

/**
 * 定义命令执行结束后的回调方法
 */
public interface Callback<T> {

	/**
	 * Sync commands call it on the posting thread, async ones on the main thread once their task
	 * ends.
	 */
	void onSuccess (T t) ;
	
	void onError (Exception e) ;
}

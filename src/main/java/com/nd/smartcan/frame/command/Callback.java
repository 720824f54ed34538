package com.nd.smartcan.frame.command;

/**
 * 定义命令执行结束后的回调方法
 */
public interface Callback<T> {

	/**
	 * Called only for async commands. Sync commands never reach either method.
	 */
	void onSuccess (T t) ;
	
	void onError (Exception e) ;
}

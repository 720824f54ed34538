/*
 * Unit of work that tells CommandHandler whether to run inline or as a task, and may supply its
 * own executor.
 */
package com.nd.smartcan.frame.command;

import java.util.concurrent.Executor;

/**
 * 定义一个命令
 */
public interface Command<T> {

	/**
	 * 判断该命令是否进行同步或异步处理
	 * @return true表示异步处理; false表示同步处理
	 */
	boolean isAsync () ;
	
	T execute () throws Exception ;
	
	Executor getExecutor () ;
	
}

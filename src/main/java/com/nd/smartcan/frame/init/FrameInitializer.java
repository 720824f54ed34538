/*
 * Sets up framework-wide resources from the Application. It stores the application context and
 * runs AppInitializer. It registers a NetworkListener with the NetworkNotifier singleton and a
 * NetworkChangerReceiver for connectivity broadcasts. It then starts the TaskThread keyed by
 * ExpireKeys.informThreadKey, whose InformProcessor requests each queued URL. All state is static;
 * release only unregisters the receiver and leaves the listener and thread in place.
 */
package com.nd.smartcan.frame.init;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nd.smartcan.api2.ActionHandler;
import com.nd.smartcan.cache.ExpireKeys;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.manager.AppInitializer;
import com.nd.smartcan.datalayer.util.TaskThread;
import com.nd.smartcan.frame.receiver.NetworkChangerReceiver;
import com.nd.smartcan.net.core.ClientResource;

import java.util.Map;

/**
 * 针对项目框架进行资源初始化 
 */
public final class FrameInitializer {

	/** 程序的上下文 */
	private static Context appContext;
	
	/** 网络状态监听 */
	private static NetworkListener networkListener;
	
	/** 网络状态广播接收者 */
	private static NetworkChangerReceiver networkReceiver = new NetworkChangerReceiver();

	/**
	 * 为framework进行资源初始化
	 * 
	 * @param application 应用
	 */
	public static void init(Application application) {
		appContext = application.getApplicationContext();
		AppInitializer.init(application);

		networkListener = new NetworkListener();
		NetworkNotifier.getInstance().addListener(networkListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver is registered on the application context, so release must unregister it on
		// that same context.
		appContext.registerReceiver(networkReceiver, filter);

		// 缓存过期通知线程: 处理 CacheProxy.sendInformUrl 排入的地址
		TaskThread informThread = TaskThread.create(ExpireKeys.informThreadKey);
		informThread.setProcessor(new InformProcessor());
		// Thread.start throws IllegalThreadStateException for a thread already started, so only a
		// NEW thread is started, e.g. on a repeated init.
		if (informThread.getState() == Thread.State.NEW) {
			informThread.start();
		}
	}

	/** 释放资源  */
	public static void release(){
		// Before init, appContext is null and this does nothing.
		if (appContext != null) {
			if(networkReceiver != null) {
				appContext.unregisterReceiver(networkReceiver);
			}
		}
	}

	/** 依次请求通知队列中的地址 */
	public static final class InformProcessor implements ActionHandler {

		@Override
		public Object handle(Map<String, Object> params) {
			try {
				// Expects a String under "url". The response body is fetched and discarded. Any
				// exception is logged as a warning and swallowed, so one failing URL doesn't stop
				// the thread's later items.
				new ClientResource((String) params.get("url")).fetchAsClass(String.class);
			} catch (Exception e) {
				Log2.warn("FrameInitializer", "inform url failed: " + e.getMessage());
			}
			return null;
		}
	}

	/** 网络状态监听 */
	public static final class NetworkListener implements NetworkNotifier.NetworkStateListener {

		@Override
		public void onStateChanged(boolean isConnected) {
			// Only a reconnect wakes all TaskThreads, so one waiting for the network resumes. A
			// disconnect is ignored.
			if (isConnected) {
				TaskThread.stopAll();
			}
		}
	}
}

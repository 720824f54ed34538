package com.nd.smartcan.frame.init;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nd.smartcan.manager.AppInitializer;
import com.nd.smartcan.d.util.TaskThread;
import com.nd.smartcan.frame.receiver.NetworkChangerReceiver;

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
		// release() needs this context, because the receiver must be unregistered on the same
		// context it was registered with.
		appContext = application.getApplicationContext();
		AppInitializer.init(application);

		networkListener = new NetworkListener();
		NetworkNotifier.getInstance().addListener(networkListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		appContext.registerReceiver(networkReceiver, filter);
	}

	/** 释放资源  */
	public static void release(){
		// Calling release() before init() does nothing, because appContext is still null.
		if (appContext != null) {
			if(networkReceiver != null) {
				appContext.unregisterReceiver(networkReceiver);
			}
		}
	}

	/** 网络状态监听 */
	public static final class NetworkListener implements NetworkNotifier.NetworkStateListener {

		@Override
		public void onStateChanged(boolean isConnected) {
			// Only a reconnect stops all TaskThread tasks. A disconnect is ignored.
			if (isConnected) {
				TaskThread.stopAll();
			}
		}
	}
}

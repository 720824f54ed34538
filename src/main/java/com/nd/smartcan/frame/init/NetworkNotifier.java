/*
 * Keeps a process-wide list of NetworkStateListener objects and passes connect and disconnect
 * events to each, in the order they were added. getInstance creates the singleton lazily with
 * double-checked locking. The add, remove and notify methods all synchronize on the instance, so
 * the list can't change from another thread during a broadcast. The int state starts at -100000
 * and is only read and written through getState and setState; no notify method touches it.
 */
package com.nd.smartcan.frame.init;

import java.util.ArrayList;
import java.util.List;

/**
 * 针对网络的通知
 * 
 */
public final class NetworkNotifier {

	/** 单例 */
	private static NetworkNotifier instance;
	/** 网络状态的监听器 */
	private List<NetworkStateListener> listeners;
	/** 全局状态标志 */
	private int state = -100000;

	/**
	 * 网络状态改变侦听器
	 */
	public interface NetworkStateListener {
		/**
		 * 状态变化侦听进口
		 * 
		 * @param isConnected
		 *            网络是否已连接
		 */
		void onStateChanged(boolean isConnected);
	}

	/** 构造方法 */
	public NetworkNotifier() {
		listeners = new ArrayList<NetworkStateListener>();
	}

	/**
	 * 单例实现
	 * 
	 * @return NetworkNotifier
	 */
	public static NetworkNotifier getInstance() {
		if (instance == null) {
			synchronized (NetworkNotifier.class) {
				if (instance == null) {
					instance = new NetworkNotifier();
				}
			}
		}
		return instance;
	}

	/**
	 * 添加网络状态改变侦听器
	 * 
	 * @param listener
	 *            NetworkStateListener
	 */
	public synchronized void addListener(NetworkStateListener listener) {
		listeners.add(listener);
	}

	/**
	 * 移除网络状态改变侦听器
	 * 
	 * @param listener
	 *            NetworkStateListener
	 */
	public synchronized void removeListener(NetworkStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 通知各网络已连接
	 */
	public synchronized void notifyConnected() {
		// Listeners run on the caller's thread while the lock is held. A listener must not add or
		// remove listeners from onStateChanged, because the list is being iterated and would throw
		// ConcurrentModificationException.
		for (NetworkStateListener listener : listeners) {
			listener.onStateChanged(true);
		}
	}

	/**
	 * 通知网络已断开
	 */
	public synchronized void notifyDisconnected() {
		for (NetworkStateListener listener : listeners) {
			listener.onStateChanged(false);
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}

/*
 * Lazily created singleton that hands out one NetworkClientOkImpl per distinct SslConfig, matched
 * through SslConfig's equals and hashCode, and one shared default client for a null config.
 */
package com.nd.android.network;

import com.nd.smartcan.log.Log2;

import java.util.HashMap;

/**
 * 负责管理，创建，维护不同的NetworkClient，确保同一配置的请求客户端的唯一性
 */
public final class NetworkClientManager {

	/**
	 * volatile lets the double-checked null test in getInstance see a fully built instance.
	 */
	private volatile static NetworkClientManager instance;
	private HashMap<SslConfig, NetworkClientOkImpl> clientCache;
	private NetworkClientOkImpl defaultClient;

	private NetworkClientManager() {
		clientCache = new HashMap<SslConfig, NetworkClientOkImpl>();
		defaultClient = new NetworkClientOkImpl();
	}

	public static NetworkClientManager getInstance() {
		if (instance == null) {
			synchronized (NetworkClientManager.class) {
				if (instance == null) {
					instance = new NetworkClientManager();
				}
			}

		}
		return instance;
	}

	/**
	 * Synchronized so two callers with equal configs can't both miss the cache and create separate
	 * clients.
	 */
	public synchronized NetworkClientOkImpl getClient(SslConfig sslConfig) {
		if (sslConfig == null) {
			return defaultClient;
		}
		NetworkClientOkImpl client = clientCache.get(sslConfig);
		if (null == client) {
			client = new NetworkClientOkImpl(sslConfig.getSocketFactory(), sslConfig.getHostnameVerifier());
			clientCache.put(sslConfig, client);
			Log2.error("NetworkClientManager", "创建了一个新的NetworkClientOkImpl--------------------");
		}
		return client;
	}

}

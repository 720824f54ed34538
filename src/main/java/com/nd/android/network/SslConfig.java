/*
 * Key for caching network clients by TLS settings. A config built from a certificate path and
 * password gets a cacheKey derived from both, and equals and hashCode use that key instead of the
 * factory object, so two configs built from the same path and password match. Neither constructor
 * sets the hostname verifier, so it stays null.
 */
package com.nd.android.network;

import com.nd.android.http.util.SslSocketFactoryUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * 对https请求的socketFactory/hostnameVerifier进行封装，用于缓存client
 */
public class SslConfig {

	private SSLSocketFactory socketFactory = null;
	private HostnameVerifier hostnameVerifier = null;

	private int cacheKey = -1;

	public SSLSocketFactory getSocketFactory() {
		return socketFactory;
	}

	public HostnameVerifier getHostnameVerifier() {
		return hostnameVerifier;
	}

	public SslConfig() {

	}

	/**
	 *
	 * @param pfxPath  证书key
	 * @param password 密码
	 */

	public SslConfig(String pfxPath, String password) {
		socketFactory = SslSocketFactoryUtils.createSocketFactory(pfxPath, password);
		if (socketFactory != null) {
			// The default password only feeds the key, after the factory was built with the
			// caller's value; with no factory, cacheKey stays -1.
			if (password == null || password.trim().length() == 0) {
				password = "SSL";
			}
			cacheKey = pfxPath.hashCode() * 31 + password.hashCode();
		}
	}

	/**
	 * 当 sslSocketFactory 与 hostnameVerifier 都为空时返回相同的HashCode
	 */
	@Override
	public int hashCode() {
		int hash = socketFactory != null ? cacheKey : "sslSocketFactory".hashCode();
		return hash * 31 + (hostnameVerifier != null ? hostnameVerifier.hashCode() : "hostnameVerifier".hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (null == o) {
			return false;
		}
		if (o instanceof SslConfig) {
			SslConfig config = (SslConfig) o;
			// A config without a factory never equals one with a factory.
			if (getSocketFactory() != null || config.getSocketFactory() == null) {
				boolean factoryMatches;
				if (cacheKey != -1) {
					factoryMatches = cacheKey == config.cacheKey;
				} else {
					// 两者的socketFactory都为空时视为相同
					factoryMatches = getSocketFactory() == null || getSocketFactory().equals(config.getSocketFactory());
				}
				boolean verifierMatches = getHostnameVerifier() == config.getHostnameVerifier();
				return factoryMatches && verifierMatches;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}

/*
 * NetworkClient whose connections come from an OkUrlFactory wrapped around its own OkHttpClient,
 * keeping the base class's request, retry and TLS handling; the no-argument form passes no socket
 * factory or verifier.
 */
package com.nd.android.network;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * 通过URL工厂打开连接的NetworkClient实现
 * 
 */
public class NetworkClientOkImpl extends NetworkClient {

	private OkUrlFactory urlFactory;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpURLConnection openConnection(URL url) throws IOException {
		return urlFactory.open(url);
	}

	public NetworkClientOkImpl(SSLSocketFactory socketFactory, HostnameVerifier verifier) {
		super(socketFactory, verifier);
		urlFactory = new OkUrlFactory(new OkHttpClient());
	}

	public NetworkClientOkImpl() {
		this(null, null);
	}
}

/*
 * Builds an SSLSocketFactory whose trust decisions rest only on one Base64-encoded X.509
 * certificate. The certificate goes into an in-memory KeyStore, that store seeds a
 * TrustManagerFactory, and its trust managers initialise an SSLContext for the given protocol. Any
 * failure is logged and yields null rather than an exception.
 */
package com.nd.android.http.util;

import android.util.Base64;

import com.nd.smartcan.log.Log2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslSocketFactoryUtils {

	private static final String TAG = "SSLSocketFactoryUtils";

	/**
	 * 创建 SSLSocketFactory
	 */
	public static SSLSocketFactory createSocketFactory(String certificate, String protocol) {
		// A missing or whitespace-only certificate returns null before any parsing is tried.
		if (certificate == null || certificate.trim().length() == 0) {
			Log2.debug(TAG, "证书内容是空-----------");
			return null;
		}
		
		if (protocol == null || protocol.trim().length() == 0) {
			Log2.debug(TAG, "没有设置协议 protocol 使用默认协议SSL");
			protocol = "SSL";
		}

		SSLSocketFactory factory = null;
		try {
			CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
			// 1、读取证书并生证书对象
			InputStream caInput = new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT));
			Certificate ca;
			try {
				X509Certificate caTemp = (X509Certificate) cerFactory.generateCertificate(caInput);
				ca = caTemp;
				Log2.error(TAG, "ca=" + caTemp.getSubjectDN());
			} finally {
				// Closing in finally releases the stream even when the certificate fails to parse.
				caInput.close();
			}

			// 2、建立包含证书信息的 KeyStore 
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null makes an empty store; without a load, setCertificateEntry would
			// throw.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// 3、为 KeyStore 建立信任管理器
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

			tmf.init(keyStore);

			TrustManager[] tms = tmf.getTrustManagers();

			// 4、创建一个包含信任证书管理器的SSL环境
			SSLContext context = SSLContext.getInstance(protocol);

			// No key managers means no client certificate is offered; a null random uses the
			// default source.
			context.init(null, tms, null);

			// 5、获取连接工厂
			factory = context.getSocketFactory();

		} catch (Exception e) {
			// Any parsing, keystore or context error ends here, leaving factory null for the
			// caller.
			Log2.debug(TAG, "获取证书失败" + e.getMessage());
		}

		return factory;
	}

}

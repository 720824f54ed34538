/*
 * Adapts a ClientResource to the HttpRequest view that interceptors and the final send handler
 * receive. The resolved URI is normalized once in the constructor and cached. Host and path are
 * derived from that cached string on each call, while header writes go straight to the
 * ClientResource.
 */
package com.nd.smartcan.net.core;

import android.text.TextUtils;

import com.nd.smartcan.net.handler.HttpRequest;
import com.squareup.okhttp.HttpUrl;

import java.net.URI;
import java.util.List;

import org.apache.http.Header;

public class RequestDelegateImpl implements HttpRequest {
	private ClientResource source;
	private int port;
	private String url;

	private boolean stripAuthorization = false;
	
	public RequestDelegateImpl(ClientResource cr, int port, boolean stripAuthorization) {
		source = cr;
		this.port = port;
		this.stripAuthorization = stripAuthorization;
		if (source != null) {
			try {
				url = normalizeUrl(source.getResolvedUri());
			} catch (Exception e) {
				Logger.info("RequestDelegateImpl", "RequestDelegateImpl Exception " + e.getMessage());
			}
		}
	}

	protected static String normalizeUrl(String url) {
		HttpUrl parsed = HttpUrl.parse(url);
		if (parsed != null) {
			return parsed.toString();
		} else {
			return url;
		}
	}

	@Override
	public final int getPort() {
		return port;
	}

	@Override
	public final void setHeader(String name, String value) {
		if (name.compareToIgnoreCase("Cookie") == 0) {
			// Splits at the first '=' only, so "a=1; b=2" adds cookie a with value "1; b=2". A
			// value with no '=' becomes a cookie name with a null value.
			int index = value.indexOf('=');
			if (index == -1) {
				source.addCookie(value, null);
			} else {
				source.addCookie(value.substring(0, index), value.substring(index + 1));
			}
		} else {
			// With stripAuthorization set, an Authorization header in any letter case is dropped
			// silently.
			if (stripAuthorization && "Authorization".equalsIgnoreCase(name)) {
				return;
			}
			source.addHeader(name, value);
		}
	}

	@Override
	public final String getHost() {
		return extractHost(this.url);
	}
	
	protected static String extractHost(String url) {
		String hostname = "";
		try {
			URI uri = URI.create(url);
			hostname = uri.getAuthority();
		} catch (Exception e) {
			Logger.error("RequestDelegateImpl", "String getHost() Exception " + e.getMessage());
		}

		return hostname;
	}
	
	@Override
	public final String getPath() {
		return extractPath(this.url);
	}
	
	protected static String extractPath(String url) {
		String path = "";
		String host = extractHost(url);
		if (!TextUtils.isEmpty(host)) {
			// The path is everything after the first occurrence of the host, query included, so
			// the example above gives "/a?x=1". An empty or null host gives "".
			int index = url.indexOf(host);
			if (index >= 0) {
				path = url.substring(index + host.length());
			}
		}
		return path;
	}

	@Override
	public List<Header> getHeaders() {
		if (source != null) {
			return source.getHeaders();
		} else {
			return null;
		}
	}
}

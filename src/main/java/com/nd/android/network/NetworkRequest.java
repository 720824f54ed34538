package com.nd.android.network;

import com.nd.android.http.body.FormBody;
import com.nd.android.http.body.TypedOutput;
import com.nd.android.http.retry.RetryPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * http请求的参数
 * 
 */
public class NetworkRequest {
	private String url;

	/**
	 * 0 means GET. setMethod lists the valid codes, and any other value makes applyMethod throw
	 * IllegalStateException.
	 */
	private int method = 0;

	private boolean allowRewrite = true;

	/**
	 * Milliseconds, passed to HttpURLConnection: 15 s to connect, 20 s to read.
	 */
	private int connectTimeout = 15000;

	private int readTimeout = 20000;

	private List<Header> headers = new ArrayList<Header>();
	private TypedOutput body;

	private RetryPolicy retryPolicy = RetryPolicy.DEFAULT.copy();

	public static NetworkRequest create(String url) {
		NetworkRequest request = new NetworkRequest();
		request.setUrl(url);
		return request;
	}

	public String getUrl() {
		return url;
	}

	public int getMethod() {
		return method;
	}

	public boolean isAllowRewrite() {
		return allowRewrite;
	}

	/**
	 * This is the live list, so changes to it change the request's headers.
	 */
	public List<Header> getHeaders() {
		return headers;
	}

	public int getConnectTimeout() {

		return connectTimeout;
	}

	public int getReadTimeout() {

		return readTimeout;
	}

	/**
	 *
	 * @param method
	 *            取值: -1 GET或POST, 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 HEAD, 5 OPTIONS, 6 TRACE, 7 PATCH
	 * @return
	 */
	public NetworkRequest setMethod(int method) {
		this.method = method;
		return this;
	}

	/**
	 * url rewrite设置 如果客户端不重写url，需要在这里取消
	 *
	 * @param allowRewrite
	 * @return
	 */
	public NetworkRequest setAllowRewrite(boolean allowRewrite) {
		this.allowRewrite = allowRewrite;
		return this;
	}

	/**
	 * Returns the body rather than this, so a typed body can be filled after it is set.
	 */
	public <T extends TypedOutput> T setBody(T body) {
		this.body = body;
		return body;
	}

	public NetworkRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public NetworkRequest addHeader(String name, String value) {
		if (name == null || value == null)
			return this;
		return addHeader(new BasicHeader(name, value));
	}

	/**
	 * Adds the specified header to the request.
	 *
	 * @param aHeader
	 *            The header to be added.
	 * @return A reference to 'this' after adding the header (for convenience).
	 */
	public NetworkRequest addHeader(Header aHeader) {

		if (aHeader == null || aHeader.getName() == null || aHeader.getName() == "") {
			return this;
		}

		// Remove any old header with the same name.
		this.removeHeader(aHeader.getName());

		// A header with a null value still removes any existing header of that name but adds
		// nothing.
		if (aHeader.getValue() != null)
			headers.add(aHeader);
		return this;
	}

	/**
	 * Adds a set of headers to the request.
	 *
	 * @param aHeaders
	 *            A list of headers to be added.
	 * @return A reference to 'this' after adding the headers (for convenience).
	 */
	public NetworkRequest addHeaders(List<Header> aHeaders) {
		if (aHeaders != null)
			for (Header h : aHeaders) {
				removeHeader(h.getName());
				addHeader(h);
			}

		return this;
	}

	/**
	 * Removes any headers with the specified name from the request.
	 *
	 * @param aHeaderName
	 *            The name of the header that should be removed.
	 * @return A reference to 'this' after removing the headers (for
	 *         convenience).
	 */
	public NetworkRequest removeHeader(String aHeaderName) {
		if (aHeaderName == null || aHeaderName == "")
			return this;

		// Walks backwards so removals do not shift entries still to visit. Names match
		// case-sensitively.
		for (int i = headers.size() - 1; i >= 0; i--) {
			Header h = headers.get(i);
			if (aHeaderName.equals(h.getName())) {
				headers.remove(h);
			}
		}

		return this;
	}

	public NetworkRequest setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public NetworkRequest setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public TypedOutput getBody() {
		// An empty FormBody is created on demand, so callers never get null.
		if (this.body == null) {
			this.body = new FormBody();
		}
		return this.body;
	}

	public String getContentType() {
		// applyMethod calls getBody before this, so body is set by then.
		return this.body.getMimeType();
	}

	public RetryPolicy getRetryPolicy() {
		return this.retryPolicy;
	}
}

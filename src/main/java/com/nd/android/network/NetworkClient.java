/*
 * Runs a NetworkRequest over HttpURLConnection and returns an Apache HttpResponse. execute calls
 * doRequest in a loop: a non-2xx status throws ResponseException except for one retry on 408,
 * timeouts go to the request's retry policy, and other failures are mapped to HttpException types.
 * doRequest can rewrite the URL through UrlRewriterHolder, keeps the original host in the Host
 * header, applies method and body, then copies status, body stream and headers into the response.
 * Subclasses change how connections are opened by overriding openConnection.
 */
package com.nd.android.network;

import com.nd.android.http.body.TypedOutput;
import com.nd.android.core.network.common.BufferPool;
import com.nd.android.http.error.HttpException;
import com.nd.android.http.error.ResponseException;
import com.nd.android.http.error.StatusException;
import com.nd.android.http.error.UnexpectedResponseException;
import com.nd.android.http.retry.RetryPolicy;
import com.nd.smartcan.log.Log2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * http请求
 * 
 * 
 */
public class NetworkClient {
	private final HostnameVerifier hostnameVerifier;
	private final SSLSocketFactory socketFactory;

	protected final BufferPool bufferPool;

	/**
	 * Held on the instance and reset at the start of each execute, so it counts 408 retries for
	 * the current call.
	 */
	private int _retryCount = 0;

	public NetworkClient(SSLSocketFactory socketFactory, HostnameVerifier verifier) {
		this.hostnameVerifier = verifier;
		this.socketFactory = socketFactory;
		this.bufferPool = new BufferPool(DEFAULT_POOL_SIZE);
	}

	public HttpResponse execute(NetworkRequest request) throws HttpException {
		_retryCount = 0;
		while (true) {
			try {

				HttpResponse ret = doRequest(request);

				int statusCode = ret.getStatusLine().getStatusCode();
				if (statusCode < 200 || statusCode > 299) {
					// The first 408 bumps the count to 1 and loops; a second 408 throws
					// ResponseException.
					if (statusCode == 408 && _retryCount < 1) {
						_retryCount += 1;
						continue;
					} else {
						throw new ResponseException(ret);
					}
				}
				return ret;

			} catch (SocketTimeoutException e) {
				// If the retry policy returns normally the loop tries again; if it throws, that
				// HttpException ends execute.
				applyRetryPolicy(request, new StatusException());
			} catch (ConnectTimeoutException e) {
				applyRetryPolicy(request, new StatusException());
			} catch (MalformedURLException e) {
				throw new RuntimeException("Bad URL " + request.getUrl(), e);
			} catch (IOException e) {
				// The timeout and bad-URL catches above must stay ahead of this one, since their
				// exceptions are IOException subclasses; a rewriter block or a -1 status also
				// lands here.
				throw new UnexpectedResponseException(e);
			}
			// 初始化连接参数失败，如非法的http method
			catch (IllegalStateException e) {
				// Raised by applyMethod for an unknown method code.
				throw new HttpException(e);
			}
		}
	}

	private boolean isHttp(URL url) {

		if (url != null && "http".equals(url.getProtocol()))
			return true;

		return false;

	}

	/**
	 * Url Rewrite
	 * 
	 * @throws java.io.IOException
	 */
	private BasicHttpResponse doRequest(NetworkRequest request) throws IOException {

		String strUrl = request.getUrl();
		URL url = new URL(strUrl);
		// Host and port come from the original URL before any rewrite; port is -1 when the URL
		// names none.
		String host = url.getHost();
		int port = url.getPort();

		boolean isRewrited = false;
		// Every pass returns or throws, so the body runs once.
		while (true) {

			// Rewriting applies only to plain http URLs, with a rewriter installed and the request
			// allowing it; a null result stops the request.
			if (UrlRewriterHolder.getRewriter() != null && request.isAllowRewrite() && isHttp(url)) {
				String rewrittenUrl = UrlRewriterHolder.getRewriter().rewrite(strUrl);
				if (rewrittenUrl == null) {
					throw new IOException("URL blocked by rewriter: " + strUrl);
				}
				url = new URL(rewrittenUrl);
				isRewrited = true;
			}

			HttpURLConnection connection = configureConnection(url, request);
			for (Header header : request.getHeaders()) {
				connection.addRequestProperty(header.getName(), header.getValue());
			}

			// Host头使用原始url的host,有端口时带上端口
			connection.setRequestProperty("Host", port < 0 ? host : host + ":" + port);
			// Host is set after the request headers so it replaces any Host they carry; a
			// rewritten request also sends the original host in three extra headers.
			if (isRewrited) {
				connection.setRequestProperty("FiddlerHost", port < 0 ? host : host + ":" + port);
				connection.setRequestProperty("x-online-host", port < 0 ? host : host + ":" + port);
				connection.setRequestProperty("SDPHost", port < 0 ? host : host + ":" + port);
			}

			applyMethod(connection, request);

			final ProtocolVersion version = new ProtocolVersion("HTTP", 1, 1);

			// Reading the response code sends the request and waits for the reply, so method and
			// body must already be applied.
			int responseCode = connection.getResponseCode();

			// ///////////////// log ///////////////////
			if (responseCode < HttpStatus.SC_OK || responseCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
				logResponse(connection, strUrl, responseCode + "");
			}
			// ///////////////// log ///////////////////

			if (responseCode == -1) {
				// A -1 code means no valid status could be read.
				throw new IOException("Could not retrieve response code from HttpUrlConnection.");
			}

			StatusLine responseStatus = new BasicStatusLine(version, connection.getResponseCode(),
					connection.getResponseMessage());

			BasicHttpResponse response = new BasicHttpResponse(responseStatus);
			// The entity wraps the live connection stream, so the caller must read and close it.
			response.setEntity(buildEntity(connection));

			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The null key holds the status line; only the first value of each header is
				// copied.
				if (header.getKey() != null) {
					response.addHeader(new BasicHeader(header.getKey(), (header.getValue()).get(0)));
				}
			}

			return response;

		}
	}

	private void logResponse(HttpURLConnection connection, String strUrl, String responseCode) {

		try {
			if (connection != null) {

				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append("status " + responseCode + "\n").append("原始的url是 " + strUrl + "\n").append("connection.getURL()是 " + connection.getURL() + "\n");
				Log2.info("NetworkClientImpl", strBuffer.toString());
			}
		} catch (Exception e) {

			Log2.debug("NetworkClientImpl", "打印请求日志信息异常，对业务没有影响" + e.getMessage());

		}

	}

	private static void applyRetryPolicy(NetworkRequest request, HttpException e) throws HttpException {

		RetryPolicy retryPolicy = request.getRetryPolicy();
		try {
			retryPolicy.retryOrThrow(e);
		} catch (HttpException ex) {
			throw ex;
		}

	}

	private static HttpEntity buildEntity(HttpURLConnection connection) {

		BasicHttpEntity entity = new BasicHttpEntity();

		InputStream inputStream;
		try {
			// getInputStream throws for error statuses, so the error stream is used instead; it
			// can be null when there is no body.
			inputStream = connection.getInputStream();
		} catch (IOException err) {
			inputStream = connection.getErrorStream();
		}

		entity.setContent(inputStream);

		entity.setContentLength(connection.getContentLength());
		entity.setContentEncoding(connection.getContentEncoding());
		entity.setContentType(connection.getContentType());
		return entity;
	}

	/**
	 * Hook for subclasses to supply connections from another factory.
	 */
	protected HttpURLConnection openConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}

	/**
	 *
	 * @param url
	 * @param request
	 * @return
	 * @throws java.io.IOException
	 */
	private HttpURLConnection configureConnection(URL url, NetworkRequest request) throws IOException {

		HttpURLConnection connection = openConnection(url);

		connection.setConnectTimeout(request.getConnectTimeout());
		connection.setReadTimeout(request.getReadTimeout());

		connection.setUseCaches(false);
		connection.setDoInput(true);

		// Custom TLS settings apply only to https, each only when supplied; otherwise the
		// connection keeps its defaults.
		if ("https".equals(url.getProtocol())) {

			if (socketFactory != null) {
				((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
			}
			if (hostnameVerifier != null) {
				((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
			}

		}

		return connection;
	}

	/**
	 *
	 * @param connection
	 * @param request
	 * @throws java.io.IOException
	 */
	static void applyMethod(HttpURLConnection connection, NetworkRequest request) throws IOException {
		// getBody creates an empty FormBody when none is set, so body is never null here.
		TypedOutput body = request.getBody();
		switch (request.getMethod()) {
		case -1: // GET或POST,有请求体时使用POST
			// Ensure backwards compatability.
			if (body.getLength() > 0) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.addRequestProperty("Content-Type", request.getContentType());
				DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
				request.getBody().writeTo(stream);
				stream.close();
			}
			break;
		case 0:
			connection.setRequestMethod("GET");
			break;
		case 1:
			connection.setRequestMethod("POST");
			writeBody(connection, body);
			break;
		case 2:
			connection.setRequestMethod("PUT");
			writeBody(connection, body);
			break;
		case 4:
			connection.setRequestMethod("HEAD");
			break;
		case 3:
			connection.setRequestMethod("DELETE");
			break;
		case 5:
			connection.setRequestMethod("OPTIONS");
			break;
		case 6:
			connection.setRequestMethod("TRACE");
			break;
		case 7:
			connection.setRequestMethod("PATCH");
			writeBody(connection, body);
			break;
		default:
			// execute turns this into an HttpException.
			throw new IllegalStateException("Unknown method type.");
		}
	}

	/**
	 *
	 * @param connection
	 * @param body
	 * @throws java.io.IOException
	 */
	private static void writeBody(HttpURLConnection connection, TypedOutput body) throws IOException {
		// A POST, PUT or PATCH with an empty body is sent without Content-Type or output.
		if (body.getLength() > 0) {
			connection.setDoOutput(true);
			connection.addRequestProperty("Content-Type", body.getMimeType());

			DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
			body.writeTo(stream);
			stream.close();
		}
	}

	private static final int DEFAULT_POOL_SIZE = 4096;
}

/*
 * Fetches a URI over HttpURLConnection and returns its body as a buffered DownloadResponse with
 * the reported content length. download sends HTTP and HTTPS to getStreamFromHttp and rejects
 * every other scheme. Every connection, including each redirect hop, is opened by openConnection,
 * which encodes the URL and applies the caller's headers and the fixed timeouts. A failure to
 * obtain the body stream is recorded as an event and rethrown as an HttpStatusException.
 */
package com.nd.smartcan.download.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.nd.android.datacollection.EventUtil;
import com.nd.smartcan.download.core.DownloadResponse;
import com.nd.smartcan.download.exception.HttpStatusException;
import com.nd.smartcan.log2.StreamCloser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads from http and https URIs, relying on {@link java.net.HttpURLConnection} class.
 * Other schemes are not supported by default.
 *
 */
public class HttpUrlFileDownloader implements FileDownloader {

/**
 * Used only when recording failure events; it stays null with the no-argument constructor.
 */
private  Context context;
	
	/**
	 * Values are in milliseconds: 5 s to connect and 20 s between reads, set on every connection
	 * including redirect hops.
	 */
	private final int connectTimeout = 5 * 1000;
    private final int readTimeout = 20 * 1000;

    public HttpUrlFileDownloader(){};
    public HttpUrlFileDownloader(Context context){this.context=context;};

    @Override
    public DownloadResponse download(String uri, Object extra,Map<String,Object> headers) throws IOException {
        switch (Scheme.fromUrl(uri)) {
            case HTTP:
            case HTTPS:
                return getStreamFromHttp(uri, extra,headers);
            default:
                return getStreamFromOtherSource(uri, extra);
        }
    }

    /**
     * Reached for every non-HTTP(S) scheme, so download never returns for those; a subclass can
     * override this to add support.
     */
    protected DownloadResponse getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        throw new UnsupportedOperationException(String.format(
                "UIL doesn't support scheme(protocol) by default [%s]. " + "You should implement this support yourself (BaseFileDownLoader.getStreamFromOtherSource(...))",
                imageUri));
    }

    /** 
     * 获取远程服务器返回的输入流对象，最多跟随5次重定向
     * @throws HttpStatusException 读取失败时抛出，状态码为-1，包含连接对象的reason phrase
     */
    protected DownloadResponse getStreamFromHttp(String imageUri, Object extra,Map<String,Object> headers) throws IOException {
        HttpURLConnection conn = openConnection(imageUri, extra, headers);

        int redirectCount = 0;
        // A 3xx status triggers a new request to the Location header with the same headers and
        // timeouts. After five hops the last connection is used as it is, whatever its status.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
            conn = openConnection(conn.getHeaderField("Location"), extra, headers);
            redirectCount++;
        }

        InputStream imageStream;
        try {
            imageStream = conn.getInputStream();
            conn.getResponseCode();
        } catch (IOException e) {
            Map<String,Object> data = new HashMap<String,Object>();

            Map<String,Object>request=new HashMap<String,Object>();
            request.put("url",imageUri);
            request.put("headers",conn.getHeaderFields());
            data.put("request",request);
            data.put("error", Log.getStackTraceString(e));
            // The event holds the URI originally requested, not the redirected one, along with the
            // response headers and the stack trace.
            EventUtil.record(context,"appfactoryfile","BaseFileDownLoader",data);
            StreamCloser.close(conn.getErrorStream());
            HttpStatusException hse= new HttpStatusException(e.getMessage(),e.getCause());
            // -1 marks a failure to get the stream rather than a real HTTP status; the reason
            // phrase comes from the connection.
            hse.setStatusCode(-1);
            hse.setReasonPhrase(conn.getResponseMessage());
            throw hse;
        }

        return new DownloadResponse(new BufferedInputStream(imageStream, 32 * 1024), conn.getContentLength());
    }

    protected HttpURLConnection openConnection(String imageUrl, Object extra,Map<String,Object> headers) throws IOException {
    	// Characters in the allowed set, including '%', are kept as they are, so existing escapes
    	// are not encoded again; a space becomes %20.
    	String encodedUrl = Uri.encode(imageUrl, "@#&=*+-_.,:!?()/~'%");
        HttpURLConnection conn = (HttpURLConnection) new URL(encodedUrl).openConnection();
        if(headers!=null&&headers.size()>0){
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                // Header values must be Strings; any other type throws ClassCastException here.
                conn.setRequestProperty(header.getKey(), (String) header.getValue());
            }
        }

        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

}

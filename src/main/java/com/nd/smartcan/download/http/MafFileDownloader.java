/*
 * Fetches a URL through MafDownloadRequest regardless of scheme and wraps the entity content as a
 * buffered DownloadResponse with the entity's length. createRequest builds the request with the
 * caller's headers and the fixed timeouts. getStreamFromMaf executes it and records an event at
 * either failure point, the request itself or reading the entity, before rethrowing.
 */
package com.nd.smartcan.download.http;

import android.content.Context;

import com.nd.android.datacollection.EventUtil;
import com.nd.smartcan.download.core.DownloadResponse;
import com.nd.smartcan.download.exception.HttpStatusException;
import com.nd.smartcan.log2.StreamCloser;
import com.nd.smartcan.net.core.ApiException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Downloads through {@link MafDownloadRequest}, regardless of the URI scheme.
 *
 */
public class MafFileDownloader implements FileDownloader {

	/**
	 * Passed only to failure event recording; it is null when built with the no-argument
	 * constructor.
	 */
	private  Context context;
	
	/**
	 * Values are in milliseconds and are set on every request by createRequest.
	 */
	private final int connectTimeout = 5 * 1000;
    private final int readTimeout = 20 * 1000;

    public MafFileDownloader(){};

    public MafFileDownloader(Context context){this.context=context;};

    /**
     * {@inheritDoc}
     *
     * @throws IOException if some I/O error occurs reading from InputStream
     */
    @Override
    public DownloadResponse download(String uri, Object extra,Map<String,Object> headers) throws ApiException, IOException {
        return getStreamFromMaf(uri, extra,headers);
    }


    /**
     * 获取远程服务器返回的输入流对象
     *
     * @throws HttpStatusException 读取失败时抛出，状态码为-1，包含响应的reason phrase
     */
    protected DownloadResponse getStreamFromMaf(String url, Object downloadTask, Map<String,Object> headers) throws ApiException, IOException {
        MafDownloadRequest request = createRequest(url,downloadTask,headers);
        HttpResponse response;
        InputStream stream = null;
        try {
            // An ApiException is recorded and then rethrown unchanged, so callers see the network
            // layer's own exception.
            response = request.fetchResponse();
        } catch (ApiException ce) {
            EventUtil.recordError(context,"appfactoryfile","BaseFileDownLoaderByMaf",headers,ce,request);
            throw ce;
        }
        try {
            stream = response.getEntity().getContent();
            response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            EventUtil.recordError(context,"appfactoryfile","BaseFileDownLoaderByMaf",headers,e,request);
            // Closes a partly opened stream; stream may still be null if getContent itself failed.
            StreamCloser.closeQuietly(stream);
            HttpStatusException hse= new HttpStatusException(e.getMessage(),e.getCause());
            // -1 signals a failure to read the body, not an HTTP status; the reason phrase is
            // taken from the status line when there is one.
            hse.setStatusCode(-1);

            hse.setReasonPhrase(response == null || response.getStatusLine() == null ? null : response.getStatusLine().getReasonPhrase());

            throw hse;
        }

        // The length is whatever the entity reports, and a 32 KB buffer wraps the raw entity
        // stream.
        return new DownloadResponse(new BufferedInputStream(stream, 32 * 1024), response.getEntity().getContentLength());
    }

    protected MafDownloadRequest createRequest(String url, Object extra,Map<String,Object> headers) throws IOException {

        MafDownloadRequest request =  new MafDownloadRequest(url);
        if(headers!=null&&headers.size()>0){
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                // String.valueOf accepts any value type, so a null value is sent as the text
                // "null".
                request.addHeader(header.getKey(), String.valueOf(header.getValue()));
            }
        }

        request.setConnectTimeout(connectTimeout);
        request.setReadTimeout(readTimeout);

        return request;
    }

}

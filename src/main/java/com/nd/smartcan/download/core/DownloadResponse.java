/*
 * Input stream that forwards reads and close to the wrapped response body and adds the length
 * reported for it.
 */
package com.nd.smartcan.download.core;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * 下载响应: 数据流及其长度(服务端未给出时为-1)
 */
public class DownloadResponse extends FilterInputStream {

    private final long contentLength;

    public DownloadResponse(InputStream in, long contentLength) {
        super(in);
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }
}

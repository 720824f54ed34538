/*
 * Closes streams without letting exceptions escape: close logs a failure through Log2.debug,
 * closeQuietly drops it, and closeResponse hands a DownloadResponse to closeQuietly.
 */
package com.nd.smartcan.log2;

import com.nd.smartcan.download.core.DownloadResponse;
import com.nd.smartcan.log.Log2;

import java.io.Closeable;

/**
 * 关闭流, null 安全, 不抛出异常
 */
public final class StreamCloser {

    private StreamCloser() {
    }

    /**
     * 关闭流, 失败时记录日志
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Catching Exception rather than only IOException also keeps runtime errors from close
            // inside.
            closeable.close();
        } catch (Exception e) {
            Log2.debug("StreamCloser", "close:" + e.getMessage());
        }
    }

    /**
     * 关闭流, 忽略失败
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void closeResponse(DownloadResponse response) {
        closeQuietly(response);
    }
}

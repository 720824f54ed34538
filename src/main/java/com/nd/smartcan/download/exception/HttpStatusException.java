/*
 * IOException carrying an HTTP status code that is set after construction; getStatusCode reads 0
 * until setStatusCode is called.
 */
package com.nd.smartcan.download.exception;

import java.io.IOException;

/**
 * 下载请求得到错误状态时抛出, 带状态码(错误内容和原因短语无人读取, 不保留)
 */
public class HttpStatusException extends IOException {

    private int statusCode;

    public HttpStatusException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setBody(String body) {
    }

    public void setReasonPhrase(String reasonPhrase) {
    }
}

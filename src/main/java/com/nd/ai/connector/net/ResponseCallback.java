/*
 * Called with either the data or an error.
 */
package com.nd.ai.connector.net;

/**
 * 请求结果的回调
 */
public interface ResponseCallback<T> {

    void onSuccess(T data);

    void onError(ErrorInfo error);
}

/*
 * Single-method callback that receives each log line as one string.
 */
package com.nd.sdp.android.im.push.sdk.callback;

/**
 * push sdk 日志回调
 */
public interface ILoggerCallback {

    void print(String msg);
}

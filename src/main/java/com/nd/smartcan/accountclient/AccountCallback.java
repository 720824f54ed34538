/*
 * Single callback that callers implement to learn an operation finished.
 */
package com.nd.smartcan.accountclient;

/**
 * 回调处理
 */
public interface AccountCallback {
    void onDone();
}

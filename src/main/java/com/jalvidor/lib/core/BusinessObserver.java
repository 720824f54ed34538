/*
 * Receives results, filtered by manager id, from AppRuntime.
 */
package com.jalvidor.lib.core;

/**
 * 业务结果的监听者: 注册到 AppRuntime, 只收到 deliveryByManager() 里列出的 manager 的结果
 */
public interface BusinessObserver {

    int[] deliveryByManager();

    void onResponse(boolean isSuccess, String tag, Object data);
}

/*
 * Base class that a manager extends so it can publish results. Before attach, notifyObserver drops
 * results.
 */
package com.jalvidor.lib.core;

/**
 * 业务 manager 的基类: 由 AppRuntime 按 id 创建, 结果经 notifyObserver 交给运行时分发
 */
public abstract class BusinessManager {

    /**
     * 没有数据时的占位
     */
    public static final Object NULL = new Object();

    /**
     * Set by AppRuntime.attach; null before that.
     */
    private AppRuntime appRuntime;
    private int managerId;

    void attach(AppRuntime runtime, int id) {
        appRuntime = runtime;
        managerId = id;
    }

    protected void notifyObserver(boolean isSuccess, String tag, Object data) {
        if (appRuntime != null) {
            appRuntime.dispatch(managerId, isSuccess, tag, data);
        }
    }

    public void onDestroy() {
    }
}

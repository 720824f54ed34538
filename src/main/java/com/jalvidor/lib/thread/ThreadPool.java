/*
 * Gives one shared main-thread handler and one lazily started background handler for protocol
 * work.
 */
package com.jalvidor.lib.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * 应用的线程: 处理协议的后台线程, 主线程
 */
public class ThreadPool {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private static Handler protocolHandler;

    /**
     * Synchronized, so concurrent first calls start only one HandlerThread; nothing here quits
     * that thread.
     */
    public static synchronized Handler getProtocolHandler() {
        if (protocolHandler == null) {
            HandlerThread thread = new HandlerThread("protocol", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            // getLooper waits until the started thread has prepared its looper.
            protocolHandler = new Handler(thread.getLooper());
        }
        return protocolHandler;
    }

    public static Handler getUIHandler() {
        return uiHandler;
    }
}

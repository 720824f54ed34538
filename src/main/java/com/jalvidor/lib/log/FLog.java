/*
 * Thin logging wrapper around android.util.Log.
 */
package com.jalvidor.lib.log;

import android.util.Log;

/**
 * 应用日志
 */
public class FLog {

    public static void d(String tag, String msg) {
        // String.valueOf writes a null msg as the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t, String msg) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /**
     * 登录后按用户取日志配置; 这一版没有远程日志配置, 一直用默认的级别
     */
    public static void requestLogConfig() {
    }
}

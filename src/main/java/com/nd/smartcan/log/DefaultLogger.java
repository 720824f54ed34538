/*
 * Implements Logger by passing each level, with the same tag and message, to the matching
 * android.util.Log call: verbose to Log.v, warn to Log.w, error to Log.e, debug to Log.d and info
 * to Log.i.
 */
package com.nd.smartcan.log;

import android.util.Log;

/**
 * Log2 的默认输出: 直接写到 logcat, 直到 setLogger 换成其它实现。
 */
public class DefaultLogger implements Logger {

    @Override
    public void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }
}

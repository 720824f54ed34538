package com.nd.smartcan.log;

import android.util.Log;

/**
 * Log2 的默认输出: 直接写到 logcat, 直到 setLogger 换成其它实现。
 */
public class DefaultLogger implements Logger {

    @Override
    public void verbose(String tag, String error) {
        Log.v(tag, error);
    }

    @Override
    public void warn2(String tag, String error) {
        Log.w(tag, error);
    }

    @Override
    public void error2(String tag, String error) {
        Log.e(tag, error);
    }

    @Override
    public void debug2(String tag, String error) {
        Log.d(tag, error);
    }

    @Override
    public void info2(String tag, String error) {
        Log.i(tag, error);
    }
}

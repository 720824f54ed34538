package com.nd.sdp.hyacinthpush.util;

import android.util.Log;

/**
 * Stand-in for the manufacturer-push aggregator's (hyacinthpush, not served by any registry here) log: only the
 * members the push SDK calls, written to the Android log.
 */
public class PushLog {

    private static final String TAG = "HyacinthPush";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}

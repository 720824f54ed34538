package com.nd.sdp.hyacinthpush.log;

import android.util.Log;

/**
 * Stand-in for the manufacturer-push aggregator's (hyacinthpush, not served by any registry here) logger: writes to
 * the Android log.
 */
public class PushLogger {

    public static void log(String msg) {
        Log.d("HyacinthPush", msg);
    }
}

package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any registry here): only the members the app
 * calls. Page reports are written to the log instead of being sent.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    /**
     * Logs only; Umeng's SDK records the session for upload.
     */
    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getName());
    }
}

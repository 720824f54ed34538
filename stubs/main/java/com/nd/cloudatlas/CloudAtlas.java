package com.nd.cloudatlas;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the CloudAtlas analytics SDK (not served by any registry here): only the members the app calls. Page
 * and event reports are written to the log instead of being sent.
 */
public class CloudAtlas {

    private static final String TAG = "CloudAtlas";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getName());
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(String eventId, String label) {
        Log.d(TAG, "event " + eventId + " " + label);
    }
}

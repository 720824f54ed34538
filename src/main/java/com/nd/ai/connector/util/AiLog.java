/*
 * Writes info-level logs under one fixed tag.
 */
package com.nd.ai.connector.util;

import android.util.Log;

/**
 * Ai连接器的日志
 */
public class AiLog {

    private static final String TAG = "AiConnector";

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}

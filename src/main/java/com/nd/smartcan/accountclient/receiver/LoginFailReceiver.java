/*
 * Passes the "error_code" string extra of each login-failure broadcast to the static Callback's
 * onResult, and drops the broadcast when no listener is set.
 */
package com.nd.smartcan.accountclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.smartcan.accountclient.core.Callback;

public final class LoginFailReceiver extends BroadcastReceiver {
    private static Callback listener;

    /**
     * The receiver is made by the system for each broadcast, so the listener is kept for all of them.
     */
    public static void setListener(Callback callback) {
        listener = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read before the listener check. getStringExtra yields null when the extra is absent, and
        // that null is passed on as is.
        String errorCode = intent.getStringExtra("error_code");
        if (listener != null) {
            listener.onResult(errorCode);
        }
    }
}

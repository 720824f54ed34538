package com.nd.smartcan.accountclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.smartcan.accountclient.core.Callback;

public final class LoginFailReceiver extends BroadcastReceiver {
    private Callback listener;
    @Override
    public void onReceive(Context context, Intent intent) {
        String errorCode = intent.getStringExtra("error_code");
        if (listener != null) {
            listener.onResult(errorCode);
        }
    }
}

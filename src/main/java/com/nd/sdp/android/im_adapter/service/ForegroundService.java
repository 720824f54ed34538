/*
 * Short-lived service that enters the foreground and relays a start request. onCreate makes sure
 * the package-named channel exists, then calls startForeground with a bare notification on it.
 * onStartCommand then rebuilds an Intent from the received extras and starts that service. It uses
 * the action, component and data stored under serviceAction, serviceComponent and serviceData. Any
 * failure while starting the target is printed and ignored, and the service stops itself
 * afterwards.
 */
package com.nd.sdp.android.im_adapter.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.nd.sdp.android.im_adapter.compat.NotificationChannelHelper;

public class ForegroundService extends Service {
    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        String packageName = getPackageName();
        NotificationChannelHelper.getOrCreateChannel(packageName, this);
        // The builder is bound to the channel created just above, which is why that call must come
        // first.
        Notification.Builder builder = new Notification.Builder(this, packageName);
        Notification fakeIt = builder.build();
        // The notification id comes from the package name's hash, so it is the same on every
        // start.
        startForeground(Math.abs(packageName.hashCode()), fakeIt);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without extras there is nothing to relay, but the service still stops itself below.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle extras = intent.getExtras();
                startService(buildServiceIntent(extras));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopSelf();
        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        return START_NOT_STICKY;
    }

    private static Intent buildServiceIntent(Bundle bundle) {
        Intent intent = new Intent();
        // All extras, including the three control keys, are copied onto the relayed intent.
        intent.putExtras(bundle);
        String action = bundle.getString("serviceAction");
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        ComponentName component = bundle.getParcelable("serviceComponent");
        if (component != null) {
            intent.setComponent(component);
        }
        Uri data = bundle.getParcelable("serviceData");
        if (data != null) {
            intent.setData(data);
        }
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

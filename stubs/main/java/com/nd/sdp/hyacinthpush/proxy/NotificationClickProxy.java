package com.nd.sdp.hyacinthpush.proxy;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Stand-in for the manufacturer-push aggregator's (hyacinthpush, not served by any registry here) click handling of
 * a vendor notification: opens the app from its launcher entry, as a tap on the notification does.
 */
public class NotificationClickProxy {

    public void onNotificationClicked(Context context, String content, Map<String, String> extras) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

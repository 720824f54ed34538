/*
 * Concrete dispatcher that does nothing with messages carrying an event. For a notification tap,
 * it opens the app's launcher activity when no uri is given, and otherwise fires a VIEW intent for
 * the uri.
 */
package com.nd.sdp.android.im.push.callback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.nd.sdp.android.im.push.sdk.callback.IMPushMessage;

public class DefaultNotificationDispatcher extends NotificationDispatcher {

    public DefaultNotificationDispatcher(Context context) {
        super(context);
    }

    @Override
    protected void handleMessage(IMPushMessage message) {

    }

    @Override
    protected PendingIntent genPendingIntent(Context context, int id, String uri) {
        Log.d("DispatchNotification", "genPendingIntent: " + uri);
        Intent intent = null;
        if (TextUtils.isEmpty(uri)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // A push with a uri opens that uri.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        // This is null only when the package has no launcher activity. Returning null makes
        // postNotification skip the notification.
        if (intent == null) {
            return null;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification id is the request code, so FLAG_UPDATE_CURRENT refreshes the extras of
        // an existing intent with the same id instead of adding another. FLAG_IMMUTABLE is
        // required for apps targeting Android 12 and above.
        return PendingIntent
                .getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

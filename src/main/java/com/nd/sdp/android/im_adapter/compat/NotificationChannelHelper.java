/*
 * Looks up a notification channel by id and creates it when it does not exist, named from the
 * other-channel string resource with default importance. Returns null only when the notification
 * service is unavailable. It needs API 26.
 */
package com.nd.sdp.android.im_adapter.compat;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.nd.sdp.android.im_adapter.android_o.R;

public class NotificationChannelHelper {

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel getOrCreateChannel(String channelId, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }
        String name = context.getResources().getString(R.string.im_adapter_android_o_other_channel_name);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // An existing channel is returned as is, so the settings below only take effect when the
        // channel is first created.
        if (channel == null) {
            //重要性默认
            channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        return channel;
    }
}

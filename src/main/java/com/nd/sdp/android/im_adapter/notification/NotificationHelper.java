/*
 * Posts a notification, rebuilding it on a channel when channels apply. show uses the package name
 * as the channel id and the default provider. showOnChannel looks up the channel and asks the
 * provider for one if it is missing. It drops the notification if no channel results or the
 * channel's importance is NONE. Where channels do not apply, the notification is posted unchanged.
 */
package com.nd.sdp.android.im_adapter.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Icon;

import com.nd.sdp.android.im_adapter.compat.ChannelSupport;

public class NotificationHelper {

    @SuppressLint("NewApi")
    public static void show(Context context, int id, Notification notification) {
        DefaultChannelProvider channelProvider = new DefaultChannelProvider(context);
        showOnChannel(context, id, notification, channelProvider.getPackageName(), channelProvider);
    }

    @SuppressLint("NewApi")
    public static void showOnChannel(Context context,
                                     int id,
                                     Notification notification,
                                     String channelId,
                                     ChannelProvider channelProvider) {
        // Without a notification service, nothing is posted and no error is raised.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        Notification final2Show = notification;
        //Android 8.0之前用旧方法
        if (ChannelSupport.isChannelSupported(context)) {
            //Android 8.0支持channel
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            //如果该channel还不存在，则创建
            if (channel == null) {
                // A provider is only needed when the channel is missing; an existing channel works
                // with a null provider.
                if (channelProvider == null) {
                    throw new IllegalArgumentException("channelId is not valid");
                }
                channel = channelProvider.createChannel(channelId);
                if (channel != null) {
                    // Registers whatever the provider returned; with the default provider the
                    // helper has already registered it.
                    manager.createNotificationChannel(channel);
                }
            }
            //如果设置了channel，且channel的Importance不为零时，通知栏才会显示消息，
            // 反之，不调用notify方法就不会显示通知消息
            if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return;
            }
            // Only selected fields are copied onto a new builder bound to channelId; the title and
            // text travel inside extras, and fields not listed here are not carried over.
            Notification.Builder notificationBuilder = new Notification.Builder(context, channelId);
            notificationBuilder.setExtras(notification.extras);
            if (notification.contentIntent != null) {
                notificationBuilder.setContentIntent(notification.contentIntent);
            }
            if (notification.deleteIntent != null) {
                notificationBuilder.setDeleteIntent(notification.deleteIntent);
            }
            if (notification.actions != null) {
                notificationBuilder.setActions(notification.actions);
            }
            // Zero or negative values are treated as unset and skipped, leaving the builder
            // defaults in place.
            if (notification.when > 0) {
                notificationBuilder.setWhen(notification.when);
            }
            if (notification.color != 0) {
                notificationBuilder.setColor(notification.color);
            }
            if (notification.getSmallIcon() != null) {
                notificationBuilder.setSmallIcon(notification.getSmallIcon());
            }
            if (notification.largeIcon != null) {
                notificationBuilder.setLargeIcon(Icon.createWithBitmap(notification.largeIcon));
            }
            if (notification.number > 0) {
                notificationBuilder.setNumber(notification.number);
            }
            final2Show = notificationBuilder.build();
            // Flags are copied after build, so the original's flags replace whatever the builder
            // set.
            final2Show.flags = notification.flags;
        }
        // Posting again with the same id replaces the earlier notification.
        manager.notify(id, final2Show);
    }
}

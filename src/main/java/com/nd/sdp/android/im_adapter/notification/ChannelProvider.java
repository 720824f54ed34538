/*
 * Supplies a channel for an id that has none yet; returning null suppresses the notification.
 */
package com.nd.sdp.android.im_adapter.notification;

import android.app.NotificationChannel;

public interface ChannelProvider {

    NotificationChannel createChannel(String channelId);
}
